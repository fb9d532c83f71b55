package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the documentation of a design class (root tag "documentation", file
 * extension <code>.xmldoc</code>). Its <code>information</code> element identifies the documented
 * class like a design's: <code>class-name</code>, <code>class-major-version</code>,
 * <code>class-minor-version</code>, <code>class-tiny-version</code> and <code>fesa-version</code>.
 * 
 */
public class DocumentationClass extends FesaEntity {

    /** The root tag name */
    public static final String ROOT_TAG = "documentation";

    /** XPath query for the documentation information node */
    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information";

    /**
     * Builds a new documentation class based on the given XML document
     * 
     * @param xmlDocument the documentation XML document
     */
    public DocumentationClass(final Document xmlDocument) {
        super(xmlDocument);
    }

    @Override
    public Header getHeader() throws FesaException {
        final Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot != null) {
            return new DesignClassHeader(headerRoot);
        }
        else {
            throw new FesaXmlException("Could not extract documentation information", xmlDocument);
        }
    }
}
