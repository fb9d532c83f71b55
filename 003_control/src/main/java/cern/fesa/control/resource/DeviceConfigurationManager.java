package cern.fesa.control.resource;

import java.util.SortedSet;

/**
 * Knows the timing configuration that devices refer to: accelerators, their zones and timing
 * domains, and the timing fields.
 */
public interface DeviceConfigurationManager {

    /**
     * @param timingDomain a timing domain
     * @return the accelerators of the timing domain, <code>null</code> if no timing configuration is
     *         known
     */
    SortedSet<String> getAccelerators(String timingDomain);

    /**
     * @param accelerator an accelerator
     * @return the zones of the accelerator
     */
    SortedSet<String> getAcceleratorZones(String accelerator);

    /**
     * @param accelerator an accelerator
     * @param timingDomain a timing domain
     * @return the zones of the accelerator in the timing domain
     */
    SortedSet<String> getAcceleratorZones(String accelerator, String timingDomain);

    /**
     * @param accelerator an accelerator
     * @return the timing domain of the accelerator, <code>null</code> if it is unknown
     */
    String getTimingDomain(String accelerator);

    /**
     * @param accelerator an accelerator
     * @return the timing domains of the accelerator
     */
    SortedSet<String> getTimingDomains(String accelerator);

    /**
     * @param timingDomain a timing domain
     * @return the timing fields of the timing domain
     */
    SortedSet<String> getTimingFields(String timingDomain);
}
