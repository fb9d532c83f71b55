package cern.fesa.control.deploymentSystem.helpers;

/**
 * An option of a FEC's configuration in the deployment system's catalogue (the user comfort: nice shortcuts), with
 * the script that a FEC's nfsinit folder links to when it is chosen.
 */
public class Misc {

    private final String name;
    private final boolean value;
    private final String script;
    private final String linkName;
    private final String description;

    /**
     * @param name the name of the option
     * @param value whether it is chosen
     * @param script the script of the option
     * @param linkName the name of the link to the script in a FEC's nfsinit folder
     * @param description what the option is
     */
    public Misc(String name, boolean value, String script, String linkName, String description) {
        this.name = name;
        this.value = value;
        this.script = script;
        this.linkName = linkName;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public boolean isValue() {
        return value;
    }

    public String getScript() {
        return script;
    }
}
