package cern.fesa.model.entity;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlBasedDocument;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.SortedSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a generic class entity such as a class, a deploy unit or a server.
 * 
 */
public abstract class FesaEntity extends XmlBasedDocument {

    /** XML namespace attribute declaration */
    protected static final String XMLNS_XSI_ATTRIBUTE = "xmlns:xsi";

    /** XML namespace value */
    protected static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /** Schema location attribute declaration */
    protected static final String SCHEMA_ATTRIBUTE = "xsi:noNamespaceSchemaLocation";

    /** Basic definition for an identifier (in a FESA entity) */
    public static final String IDENTIFIER_REGEX = "[A-Za-z][A-Za-z0-9_]*";

    /** Regex for the name of the notified property in acquisition/stimulus */
    public static final String UPPERCASE_IDENTIFIER_REGEX = "[A-Z][A-Za-z0-9_]*";

    /** Right assignable qualified name (property or language entity) */
    public static final String UPPERCASE_QUALIFIED_IDENTIFIER_REGEX = "[A-Z]([A-Za-z0-9_]|:{2})*";

    /** XPath query for the entity include node */
    static final String XPATH_INCLUDE = "/*/include";

    /** XPath query for the entity creator node */
    static final String XPATH_CREATOR = "/*/ownership/creator";

    /** XML ID attribute declaration */
    public static final String ID_ATTR = "id";

    /** XML name attribute declaration */
    public static final String NAME_ATTR = "name";

    /** XML value attribute declaration */
    public static final String VALUE_ATTR = "value";

    /** XML value creator declaration */
    public static final String LOGIN_ATTR = "login";

    /**
     * Defines all the possible values for an attribute of the Xml files.
     * 
     */
    public interface AttributeValue {

        /**
         * Checks the equality of the given value with the one of the enumeration.
         * 
         * @param value The value to compare with the one of the enumeration
         * @return <code>boolean</code> true if the value are equals, <code>false</code> in the other
         *         case
         */
        boolean equalsValue(String value);
    }

    /**
     * Builds a new <code>FesaEntity</code> based on the specified XML document
     * 
     * @param document the XML document
     */
    protected FesaEntity(final Document document) {
        // The document is passed as is. All accessors below read and modify this same DOM in
        // place.
        super(document);
    }

    /**
     * Returns the class information embedded in the document
     * 
     * @return the class information
     * @throws FesaException if the class information cannot be extracted
     */
    public abstract Header getHeader() throws FesaException;

    /**
     * Returns the entity's name
     * 
     * @return the entity's name
     * @throws FesaException if the entity's name cannot be extracted
     */
    public String getName() throws FesaException {
        // Each call asks the subclass for a fresh header built from the current document. Nothing
        // is cached here, so changes made through setName are seen by the next read.
        return getHeader().getName();
    }

    /**
     * Sets the entity's name
     * 
     * @param name the new entity's name
     * @throws FesaException if the entity's name cannot be set
     */
    public void setName(final String name) throws FesaException {
        getHeader().setName(name);
    }

    /**
     * Returns the version of the FESA XML document schema
     * 
     * @return the FESA document version
     * @throws FesaException if the FESA version cannot be extracted
     */
    public Version getFesaVersion() throws FesaException {
        return getHeader().getFesaVersion();
    }

    /**
     * Sets the FESA XML document version
     * 
     * @param version the new document version
     * @throws FesaException if the FESA document version cannot be set
     */
    public void setFesaVersion(final Version version) throws FesaException {
        getHeader().setFesaVersion(version);
    }

    /**
     * Returns the entity's version
     * 
     * @return the version of the entity
     * @throws FesaException if the entity's version cannot be extracted
     */
    public Version getVersion() throws FesaException {
        return getHeader().getVersion();
    }

    /**
     * Sets the entity's version
     * 
     * @param version the new entity version
     * @throws FesaException if the new entity version cannot be set
     */
    public void setVersion(final Version version) throws FesaException {
        getHeader().setVersion(version);
    }

    /**
     * Sets the creator of the document
     * 
     * @param userName the user's name
     * @throws FesaException if the creator cannot be set
     */
    public void setCreator(final String userName) throws FesaException {
        // Setting requires an existing creator element and never creates one, unlike getCreator,
        // which tolerates its absence.
        final Element creator = getSingleElement(XPATH_CREATOR);
        if (creator != null) {
            creator.setAttribute(LOGIN_ATTR, userName);
        }
        else {
            throw new FesaException("Could not set document's creator");
        }
    }

    /**
     * Returns the creator of the document
     * 
     * @return the creator of the document or <code>null</code> if no creator declared
     * @throws FesaException if the document creator cannot be extracted
     */
    public String getCreator() throws FesaException {
        final Element creator = getSingleElement(XPATH_CREATOR);
        if (creator != null) {
            // null is returned only when the creator element is missing. A creator element without
            // a login attribute yields the DOM default for an absent attribute instead.
            return creator.getAttribute(LOGIN_ATTR);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the XSD schema used by the document
     * 
     * @return the entity's XSD schema files
     * @throws FesaException if the entity's schema cannot be extracted
     */
    public File getSchema() throws FesaException {
        final Element root = xmlDocument.getDocumentElement();
        try {
            // The attribute must hold an absolute URL such as the one setSchema writes. A bare
            // relative path fails as malformed and is reported as FesaXmlException.
            final URL schemaUrl = new URL(root.getAttribute(SCHEMA_ATTRIBUTE));
            // toURI().getPath() decodes escapes. For example, "file:/opt/my%20xsd/du.xsd" becomes
            // the File "/opt/my xsd/du.xsd".
            return new File(schemaUrl.toURI().getPath());
        }
        catch (MalformedURLException | URISyntaxException e) {
            throw new FesaXmlException("Could not extract entity's schema", root, e);
        }
    }

    /**
     * Sets the schema used by the specified entity
     * 
     * @param schema the XSD schema file to link
     * @throws FesaException if the entity's schema cannot be set
     */
    public void setSchema(final File schema) throws FesaException {
        final Element root = xmlDocument.getDocumentElement();
        try {
            // xmlns:xsi is declared together with the schema location so the xsi prefix on that
            // attribute is bound. An existing declaration is overwritten.
            root.setAttribute(XMLNS_XSI_ATTRIBUTE, XML_SCHEMA_NAMESPACE);
            // The value is written in File.toURI form, which is the form getSchema parses back.
            root.setAttribute(SCHEMA_ATTRIBUTE, schema.toURI().toString());
        }
        catch (DOMException e) {
            throw new FesaXmlException("Could not set entity's schema", root, e);
        }
    }

    /**
     * Returns the <code>include</code> XML node used to import XML schema types
     * 
     * @return an XML node or <code>null</code> that corresponds to the imported schema types
     * @throws FesaException if the include node cannot be extracted
     */
    public Node getIncludeNode() throws FesaException {
        return getSingleNode(XPATH_INCLUDE);
    }

    /**
     * Sets the specified <code>include</code> node in the XML document
     * 
     * @param includeNode the new include node to add to the XML document
     * @throws FesaException if the include node cannot be set
     */
    public void setIncludeNode(final Node includeNode) throws FesaException {
        final Element root = xmlDocument.getDocumentElement();
        final Node oldNode = getSingleNode(XPATH_INCLUDE);
        // There are four cases: replace, insert, remove, and do nothing when both nodes are null.
        // The new node must belong to this document; a DOMException from these calls is not caught
        // here.
        if (oldNode != null && includeNode != null) {
            // Node is to be changed
            root.replaceChild(includeNode, oldNode);
        }
        else if (oldNode == null && includeNode != null) {
            // No existing node to change
            root.insertBefore(includeNode, root.getFirstChild());
        }
        else if (oldNode != null && includeNode == null) {
            // Node to be removed and replaced by nothing
            root.removeChild(oldNode);
        }
    }

    /**
     * Similar to {@link #getAttributeValues(String, String)} but the returned list contains the
     * values of all elements' <code>name</code> attributes that correspond to the specified XPath
     * query
     * 
     * @param xPathQuery an XPath query
     * @return the values of all node attributes matching the XPath query
     * @throws FesaException if the list cannot be returned
     */
    protected SortedSet<String> getNameAttributes(final String xPathQuery) throws FesaException {
        // Duplicates collapse, and the names come back in String natural order, not document
        // order.
        return getAttributeValues(xPathQuery, NAME_ATTR);
    }
}
