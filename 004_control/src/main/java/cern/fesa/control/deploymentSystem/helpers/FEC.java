package cern.fesa.control.deploymentSystem.helpers;

/**
 * The configuration of a FEC as the deployment system records it: its OS image, timing library, FESA version,
 * environment (development or production) and user comfort (true or false).
 */
public class FEC {

    private final String hostName;
    private String os;
    private String timing;
    private String fesaVersion;
    private String state;
    private String userComfort;

    /**
     * @param hostName the host name of the FEC
     */
    public FEC(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getTiming() {
        return timing;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public String getFesaVersion() {
        return fesaVersion;
    }

    public void setFesaVersion(String fesaVersion) {
        this.fesaVersion = fesaVersion;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUserComfort() {
        return userComfort;
    }

    public void setUserComfort(String userComfort) {
        this.userComfort = userComfort;
    }
}
