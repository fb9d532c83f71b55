package cern.fesa.control.instantiation;

import java.util.Map;

/**
 * The definition of an instantiation unit of a deploy unit, as the configuration database holds it: the server,
 * its FEC and the FEC's configuration.
 */
public class InstantiationDefinition {

    private final String deployUnitName;
    private final String serverName;
    private final String fecName;
    private final Map<String, String> fecConfig;

    /**
     * @param deployUnitName the name of the deploy unit
     * @param serverName the name of the server
     * @param fecName the name of the FEC
     * @param fecConfig the configuration of the FEC (see {@link InstantiationManager#getFecConfigs()})
     */
    public InstantiationDefinition(String deployUnitName, String serverName, String fecName, Map<String, String> fecConfig) {
        this.deployUnitName = deployUnitName;
        this.serverName = serverName;
        this.fecName = fecName;
        this.fecConfig = fecConfig;
    }

    /** @return the name of the deploy unit */
    public String getDeployUnitName() {
        return deployUnitName;
    }

    /** @return the name of the server */
    public String getServerName() {
        return serverName;
    }

    /** @return the name of the FEC */
    public String getFecName() {
        return fecName;
    }

    /** @return the configuration of the FEC */
    public Map<String, String> getFecConfig() {
        return fecConfig;
    }
}
