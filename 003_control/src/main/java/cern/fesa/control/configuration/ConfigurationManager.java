package cern.fesa.control.configuration;

/**
 * Settings of the tooling that a lab chooses in its application context.
 */
public interface ConfigurationManager {

    /**
     * @return the path of the python executable that runs the code generation scripts, <code>null</code> or
     *         empty to run the <code>python</code> found on the path
     */
    String getCustomPythonExecutable();

    /**
     * @return <code>true</code> if the lab uses class subsets, so that the editors offer to define them
     */
    boolean getSubsetImplementation();
}
