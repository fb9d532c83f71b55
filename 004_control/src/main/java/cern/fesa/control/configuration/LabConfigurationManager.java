package cern.fesa.control.configuration;

/**
 * The settings of the GSI lab, set through the setters by the application context.
 */
public class LabConfigurationManager implements ConfigurationManager {

    // Set through their setters
    private String customPythonExecutable;
    private boolean subsetImplementation;

    @Override
    public String getCustomPythonExecutable() {
        return customPythonExecutable;
    }

    /**
     * @param customPythonExecutable the path of the python executable that runs the code generation scripts,
     *            empty to run the <code>python</code> found on the path
     */
    public void setCustomPythonExecutable(String customPythonExecutable) {
        this.customPythonExecutable = customPythonExecutable;
    }

    @Override
    public boolean getSubsetImplementation() {
        return subsetImplementation;
    }

    /**
     * @param subsetImplementation <code>true</code> if the lab uses class subsets
     */
    public void setSubsetImplementation(boolean subsetImplementation) {
        this.subsetImplementation = subsetImplementation;
    }
}
