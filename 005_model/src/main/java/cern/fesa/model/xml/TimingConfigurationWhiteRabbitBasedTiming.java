package cern.fesa.model.xml;

import org.w3c.dom.Document;

/**
 * The White Rabbit based timing configuration (<code>TimingConfigurationWR.xml</code>), in the
 * form read by {@link AcceleratorZones}.
 * 
 */
public class TimingConfigurationWhiteRabbitBasedTiming extends XmlBasedDocument {

    /**
     * Builds a new White Rabbit based timing configuration from the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    public TimingConfigurationWhiteRabbitBasedTiming(final Document xmlDocument) {
        super(xmlDocument);
    }
}
