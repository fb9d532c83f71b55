package cern.fesa.control.deploymentSystem.helpers;

/**
 * An OS image of the deployment system's catalogue that FECs boot by PXE.
 */
public class OSImage {

    private final String name;
    private final String linkName;
    private final String script;
    private final String description;

    /**
     * @param name the name of the image: its boot configuration file in the PXE configuration folder, to which a
     *            FEC's boot configuration links
     * @param linkName the name of the file the image is known by
     * @param script the path of the image's boot configuration
     * @param description what the image is
     */
    public OSImage(String name, String linkName, String script, String description) {
        this.name = name;
        this.linkName = linkName;
        this.script = script;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getLinkName() {
        return linkName;
    }

    public String getScript() {
        return script;
    }
}
