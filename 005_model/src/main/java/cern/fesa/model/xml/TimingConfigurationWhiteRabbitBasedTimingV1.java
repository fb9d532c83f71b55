package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The White Rabbit based timing configuration, version 1 (<code>TimingConfigurationWR_V1.xml</code>):
 * the accelerators, their timing domains with their codes, and the zones of each timing domain:
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18"&gt;
 *         &lt;timing-domain name="SIS18_RING" code="300"&gt;
 *             &lt;accelerator-zone name="SIS18_RING"/&gt;
 *         &lt;/timing-domain&gt;
 *     &lt;/accelerator&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 * 
 */
public class TimingConfigurationWhiteRabbitBasedTimingV1 extends XmlBasedDocument {

    /** Separator between a timing domain's name and its code */
    private static final String CODE_SEPARATOR = "#";

    /**
     * Builds a new White Rabbit based timing configuration from the specified XML document
     * 
     * @param xmlDocument the XML document
     */
    public TimingConfigurationWhiteRabbitBasedTimingV1(final Document xmlDocument) {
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

    /**
     * Returns the zones of a timing domain of an accelerator
     * 
     * @param accelerator the name of the accelerator
     * @param timingDomain the name of the timing domain, without code
     * @return a new, modifiable, sorted set of zone names, empty if either is unknown
     * @throws FesaException if the document cannot be queried
     */
    public SortedSet<String> getZonesPerAccelerator(final String accelerator, final String timingDomain)
            throws FesaException {
        return getAttributeValues("/*/accelerator[@name='" + accelerator + "']/timing-domain[@name='" + timingDomain
                + "']/accelerator-zone", "name");
    }

    /**
     * Returns the timing domains of an accelerator with their codes, as <code>name#code</code>
     * 
     * @param accelerator the name of the accelerator
     * @return a new, modifiable, sorted set of timing domains, empty if the accelerator is unknown
     * @throws FesaException if the document cannot be queried
     */
    public SortedSet<String> getTimingDomainsInclCode(final String accelerator) throws FesaException {
        final SortedSet<String> timingDomains = new TreeSet<>();
        for (final Element timingDomain : getElements("/*/accelerator[@name='" + accelerator + "']/timing-domain")) {
            timingDomains.add(timingDomain.getAttribute("name") + CODE_SEPARATOR + timingDomain.getAttribute("code"));
        }
        return timingDomains;
    }
}
