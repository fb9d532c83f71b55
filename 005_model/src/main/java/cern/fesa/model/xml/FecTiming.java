package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The timing configuration of a FEC (<code>&lt;fec&gt;/&lt;fec&gt;Timing.xml</code>), whose root
 * holds the name of the timing network the FEC is connected to:
 * 
 * <pre>
 * &lt;fec-timing&gt;
 *     &lt;timing-network&gt;SIS&lt;/timing-network&gt;
 *     ...
 * &lt;/fec-timing&gt;
 * </pre>
 * 
 */
public class FecTiming extends XmlBasedDocument {

    /** Tag of the timing network element */
    private static final String TIMING_NETWORK_TAG = "timing-network";

    /**
     * Builds a new FEC timing configuration from the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    public FecTiming(final Document xmlDocument) {
        super(xmlDocument);
    }

    /**
     * Sets the timing network of the FEC, adding the <code>timing-network</code> element to the
     * root if needed
     * 
     * @param timingNetwork the name of the timing network, e.g. <code>SIS</code> or <code>NONE</code>
     * @throws FesaException if the document cannot be queried
     */
    public void setTimingNetwork(final String timingNetwork) throws FesaException {
        Element element = getSingleElement("/*/" + TIMING_NETWORK_TAG);
        if (element == null) {
            element = XmlUtils.createChildElement(xmlDocument.getDocumentElement(), TIMING_NETWORK_TAG);
        }
        element.setTextContent(timingNetwork);
    }
}
