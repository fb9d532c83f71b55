package cern.fesa.control.deploymentSystem.helpers;

/**
 * A FESA version of the deployment system's catalogue, with the environment scripts that a FEC's nfsinit folder
 * links to in development and in production.
 */
public class FESAversions {

    private final String fesaVersion;
    private final String scriptDev;
    private final String scriptPro;
    private final String stateDev;
    private final String statePro;
    private final String scriptDevNoRT;
    private final String scriptProNoRT;

    /**
     * @param fesaVersion the FESA version
     * @param scriptDev the environment script of a FEC in development
     * @param scriptPro the environment script of a FEC in production
     * @param stateDev the name of the development environment (development)
     * @param statePro the name of the production environment (production)
     * @param scriptDevNoRT the development environment script without real-time rights for the user
     * @param scriptProNoRT the production environment script without real-time rights for the user
     */
    public FESAversions(String fesaVersion, String scriptDev, String scriptPro, String stateDev, String statePro,
            String scriptDevNoRT, String scriptProNoRT) {
        this.fesaVersion = fesaVersion;
        this.scriptDev = scriptDev;
        this.scriptPro = scriptPro;
        this.stateDev = stateDev;
        this.statePro = statePro;
        this.scriptDevNoRT = scriptDevNoRT;
        this.scriptProNoRT = scriptProNoRT;
    }

    public String getFESAversion() {
        return fesaVersion;
    }

    public String getScriptDev() {
        return scriptDev;
    }

    public String getScriptPro() {
        return scriptPro;
    }

    public String getStateDev() {
        return stateDev;
    }

    public String getStatePro() {
        return statePro;
    }
}
