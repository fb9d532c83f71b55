package cern.fesa.control.deploymentSystem.helpers;

/**
 * A timing library version of the deployment system's catalogue, with the script that a FEC's nfsinit folder links
 * to.
 */
public class TimingVersions {

    private final String timingVersion;
    private final String script;
    private final String firmware;
    private final String description;

    /**
     * @param timingVersion the timing library version
     * @param script the script that loads it on a FEC
     * @param firmware the timing receiver firmware it goes with
     * @param description what the version is
     */
    public TimingVersions(String timingVersion, String script, String firmware, String description) {
        this.timingVersion = timingVersion;
        this.script = script;
        this.firmware = firmware;
        this.description = description;
    }

    public String getTimingVersion() {
        return timingVersion;
    }

    public String getScript() {
        return script;
    }
}
