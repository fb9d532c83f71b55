package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of the objects that wrap an XML document. It gives XPath queries on the document:
 * the queries without a context node are evaluated with the document node as context, so that both
 * absolute (<code>/deploy-unit/class</code>) and relative (<code>deploy-unit/class</code>) paths
 * select from the root.
 * 
 */
public abstract class XmlBasedDocument {

    /** The wrapped XML document */
    protected final Document xmlDocument;

    /**
     * Builds a new <code>XmlBasedDocument</code> wrapping the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    protected XmlBasedDocument(final Document xmlDocument) {
        this.xmlDocument = xmlDocument;
    }

    /**
     * Returns the wrapped XML document
     * 
     * @return the XML document
     */
    public Document getXmlDocument() {
        return xmlDocument;
    }

    /**
     * Returns an XPath API for queries on the specified document. A new API is returned on each
     * call: a <code>CachedXPathAPI</code> keeps a snapshot of the nodes it has walked, so a kept one
     * would not see later changes to the document.
     * 
     * @param document the document to query
     * @return an XPath API for the document's current content
     */
    public static CachedXPathAPI getXPathAPI(final XmlBasedDocument document) {
        return new CachedXPathAPI();
    }

    /**
     * Returns the nodes that match the XPath query, from the document node
     * 
     * @param xPathQuery an XPath query
     * @return the matching nodes, in document order
     * @throws FesaException if the query cannot be evaluated
     */
    public List<Node> getNodes(final String xPathQuery) throws FesaException {
        return getNodes(xmlDocument, xPathQuery);
    }

    /**
     * Returns the nodes that match the XPath query, from the specified context node
     * 
     * @param base the context node, <code>null</code> matches nothing
     * @param xPathQuery an XPath query, relative to the context node
     * @return the matching nodes, in document order
     * @throws FesaException if the query cannot be evaluated
     */
    public List<Node> getNodes(final Node base, final String xPathQuery) throws FesaException {
        if (base == null) {
            return new ArrayList<>();
        }
        final NodeList nodeList;
        try {
            nodeList = getXPathAPI(this).selectNodeList(base, xPathQuery);
        }
        catch (TransformerException e) {
            throw new FesaXmlException("Could not evaluate XPath query " + xPathQuery, base, e);
        }
        final List<Node> nodes = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodes.add(nodeList.item(i));
        }
        return nodes;
    }

    /**
     * Returns the elements that match the XPath query, from the document node. Matching nodes that
     * are not elements are left out.
     * 
     * @param xPathQuery an XPath query
     * @return the matching elements, in document order
     * @throws FesaException if the query cannot be evaluated
     */
    public List<Element> getElements(final String xPathQuery) throws FesaException {
        return getElements(xmlDocument, xPathQuery);
    }

    /**
     * Returns the elements that match the XPath query, from the specified context node. Matching
     * nodes that are not elements are left out.
     * 
     * @param base the context node, <code>null</code> matches nothing
     * @param xPathQuery an XPath query, relative to the context node
     * @return the matching elements, in document order
     * @throws FesaException if the query cannot be evaluated
     */
    public List<Element> getElements(final Node base, final String xPathQuery) throws FesaException {
        final List<Element> elements = new ArrayList<>();
        for (final Node node : getNodes(base, xPathQuery)) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Returns the first node that matches the XPath query, from the document node
     * 
     * @param xPathQuery an XPath query
     * @return the first matching node or <code>null</code> if none
     * @throws FesaException if the query cannot be evaluated
     */
    public Node getSingleNode(final String xPathQuery) throws FesaException {
        return getSingleNode(xmlDocument, xPathQuery);
    }

    /**
     * Returns the first node that matches the XPath query, from the specified context node
     * 
     * @param base the context node, <code>null</code> matches nothing
     * @param xPathQuery an XPath query, relative to the context node
     * @return the first matching node or <code>null</code> if none
     * @throws FesaException if the query cannot be evaluated
     */
    public Node getSingleNode(final Node base, final String xPathQuery) throws FesaException {
        if (base == null) {
            return null;
        }
        try {
            return getXPathAPI(this).selectSingleNode(base, xPathQuery);
        }
        catch (TransformerException e) {
            throw new FesaXmlException("Could not evaluate XPath query " + xPathQuery, base, e);
        }
    }

    /**
     * Returns the first element that matches the XPath query, from the document node
     * 
     * @param xPathQuery an XPath query
     * @return the first matching element or <code>null</code> if none
     * @throws FesaException if the query cannot be evaluated
     */
    public Element getSingleElement(final String xPathQuery) throws FesaException {
        return getSingleElement(xmlDocument, xPathQuery);
    }

    /**
     * Returns the first element that matches the XPath query, from the specified context node
     * 
     * @param base the context node, <code>null</code> matches nothing
     * @param xPathQuery an XPath query, relative to the context node
     * @return the first matching element or <code>null</code> if none
     * @throws FesaException if the query cannot be evaluated
     */
    public Element getSingleElement(final Node base, final String xPathQuery) throws FesaException {
        final List<Element> elements = getElements(base, xPathQuery);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * Returns the tag names of the elements that match the XPath query, from the document node
     * 
     * @param xPathQuery an XPath query
     * @return the tag names of the matching elements, in document order
     * @throws FesaException if the query cannot be evaluated
     */
    public List<String> getTagNames(final String xPathQuery) throws FesaException {
        final List<String> tagNames = new ArrayList<>();
        for (final Element element : getElements(xPathQuery)) {
            tagNames.add(element.getTagName());
        }
        return tagNames;
    }

    /**
     * Returns the values of the specified attribute on the elements that match the XPath query,
     * from the document node. Elements without the attribute are left out.
     * 
     * @param xPathQuery an XPath query
     * @param attribute the name of the attribute
     * @return a new, modifiable, sorted set of the attribute values
     * @throws FesaException if the query cannot be evaluated
     */
    public SortedSet<String> getAttributeValues(final String xPathQuery, final String attribute)
            throws FesaException {
        final SortedSet<String> values = new TreeSet<>();
        for (final Element element : getElements(xPathQuery)) {
            if (element.hasAttribute(attribute)) {
                values.add(element.getAttribute(attribute));
            }
        }
        return values;
    }
}
