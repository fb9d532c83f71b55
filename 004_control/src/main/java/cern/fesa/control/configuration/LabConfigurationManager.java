package cern.fesa.control.configuration;

/**
 * The settings of the GSI lab, set through the setters by the application context.
 */
public class LabConfigurationManager implements ConfigurationManager {

    // Set through their setters
    private String customPythonExecutable;
    private boolean subsetImplementation;
    private String repositoryUrlClasses;
    private String repositoryUrlDeployUnits;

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

    /**
     * @return the repository URL of the class projects (<code>&lt;url&gt;/&lt;project&gt;/trunk</code>,
     *         <code>&lt;url&gt;/&lt;project&gt;/tags/&lt;version&gt;</code>)
     */
    public String getRepositoryUrlClasses() {
        return repositoryUrlClasses;
    }

    /**
     * @param repositoryUrlClasses the repository URL of the class projects
     */
    public void setRepositoryUrlClasses(String repositoryUrlClasses) {
        this.repositoryUrlClasses = repositoryUrlClasses;
    }

    /**
     * @return the repository URL of the deploy-unit projects (<code>&lt;url&gt;/&lt;project&gt;/trunk</code>,
     *         <code>&lt;url&gt;/&lt;project&gt;/tags/&lt;version&gt;</code>)
     */
    public String getRepositoryUrlDeployUnits() {
        return repositoryUrlDeployUnits;
    }

    /**
     * @param repositoryUrlDeployUnits the repository URL of the deploy-unit projects
     */
    public void setRepositoryUrlDeployUnits(String repositoryUrlDeployUnits) {
        this.repositoryUrlDeployUnits = repositoryUrlDeployUnits;
    }
}
