package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * The legacy timing configuration (<code>TimingConfiguration.xml</code>), which lists the
 * accelerators:
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18" timing-domain="SIS"/&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 * 
 */
public class TimingConfiguration extends XmlBasedDocument {

    /**
     * Builds a new timing configuration from the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    public TimingConfiguration(final Document xmlDocument) {
        super(xmlDocument);
    }

    /**
     * Returns the names of the accelerators
     * 
     * @return a new, modifiable, sorted set of accelerator names
     * @throws FesaException if the document cannot be queried
     */
    public SortedSet<String> getAccelerators() throws FesaException {
        return getAttributeValues("/*/accelerator", "name");
    }
}
