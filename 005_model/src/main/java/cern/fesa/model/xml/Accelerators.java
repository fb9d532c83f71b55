package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The accelerators of a timing configuration, each with its timing domain:
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18" timing-domain="SIS"/&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 * 
 */
public class Accelerators extends XmlBasedDocument {

    /**
     * Builds new accelerators from the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    public Accelerators(final Document xmlDocument) {
        super(xmlDocument);
    }

    /**
     * Returns the timing domain of an accelerator
     * 
     * @param accelerator the name of the accelerator
     * @return the timing domain, or <code>null</code> if the accelerator is unknown
     * @throws FesaException if the document cannot be queried
     */
    public String getTimingDomain(final String accelerator) throws FesaException {
        final Element element = getSingleElement("/*/accelerator[@name='" + accelerator + "']");
        return element == null ? null : element.getAttribute("timing-domain");
    }
}
