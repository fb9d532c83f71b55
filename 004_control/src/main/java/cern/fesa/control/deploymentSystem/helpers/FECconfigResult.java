package cern.fesa.control.deploymentSystem.helpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FEC configuration chosen by the user: OS image, FESA version, environment, timing library version and user
 * comfort.
 */
public class FECconfigResult {

    private static final Logger LOGGER = LoggerFactory.getLogger(FECconfigResult.class);

    private final String fecName;
    private final OSImage osImage;
    private final FESAversions fesaVersion;
    private final String state;
    private final TimingVersions timingVersion;
    private final Misc misc;

    /**
     * @param fecName the FEC
     * @param osImage its OS image
     * @param fesaVersion its FESA version
     * @param state its environment: development, production, or "" if none is chosen
     * @param timingVersion its timing library version
     * @param misc its user comfort
     */
    public FECconfigResult(String fecName, OSImage osImage, FESAversions fesaVersion, String state,
            TimingVersions timingVersion, Misc misc) {
        this.fecName = fecName;
        this.osImage = osImage;
        this.fesaVersion = fesaVersion;
        this.state = state;
        this.timingVersion = timingVersion;
        this.misc = misc;
    }

    public String getFecName() {
        return fecName;
    }

    public OSImage getOsImage() {
        return osImage;
    }

    public FESAversions getFesaVersion() {
        return fesaVersion;
    }

    public String getState() {
        return state;
    }

    public TimingVersions getTimingVersion() {
        return timingVersion;
    }

    public Misc getMisc() {
        return misc;
    }

    /**
     * Logs the configuration.
     */
    public void print() {
        LOGGER.info("DS: FEC {}: OS image {}, FESA {}, environment {}, timing {}, {} {}", fecName, osImage.getName(),
                fesaVersion.getFESAversion(), state, timingVersion.getTimingVersion(), misc.getName(), misc.isValue());
    }
}
