package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * The accelerator zones of the White Rabbit based timing configuration
 * (<code>TimingConfigurationWR.xml</code>):
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18"&gt;
 *         &lt;accelerator-zone name="SIS18_RING"/&gt;
 *     &lt;/accelerator&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 * 
 */
public class AcceleratorZones extends XmlBasedDocument {

    /**
     * Builds new accelerator zones from the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    public AcceleratorZones(final Document xmlDocument) {
        super(xmlDocument);
    }

    /**
     * Returns the names of the zones of an accelerator
     * 
     * @param accelerator the name of the accelerator
     * @return a new, modifiable, sorted set of zone names, empty if the accelerator is unknown
     * @throws FesaException if the document cannot be queried
     */
    public SortedSet<String> getAcceleratorZoneNames(final String accelerator) throws FesaException {
        return getAttributeValues("/*/accelerator[@name='" + accelerator + "']/accelerator-zone", "name");
    }
}
