/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the managed build manager, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Reads and writes the build information of the projects.
 */
public final class ManagedBuildManager {

    private ManagedBuildManager() {
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("CDT is not available");
    }

    /**
     * @param resource a project
     * @return its new build information
     */
    public static IManagedBuildInfo createBuildInfo(IResource resource) {
        throw unavailable();
    }

    /**
     * @param id the id of a project type
     * @return the project type, or <code>null</code>
     */
    public static IProjectType getProjectType(String id) {
        throw unavailable();
    }

    /**
     * @param resource a project
     * @param type its type
     * @return the managed project
     * @throws BuildException if it cannot be created
     */
    public static IManagedProject createManagedProject(IResource resource, IProjectType type) throws BuildException {
        throw unavailable();
    }

    /**
     * @param id the id of the parent
     * @param suffix a suffix, or <code>null</code> for a generated one
     * @return the id of a child
     */
    public static String calculateChildId(String id, String suffix) {
        throw unavailable();
    }

    /**
     * @param resource a project
     * @return whether it has build information
     */
    public static boolean canGetBuildInfo(IResource resource) {
        throw unavailable();
    }

    /**
     * @param resource a project
     * @return its build information
     */
    public static IManagedBuildInfo getBuildInfo(IResource resource) {
        throw unavailable();
    }

    /**
     * @param config a configuration
     * @param holder the holder of the option
     * @param option the option
     * @param value its new value
     * @return the option set
     * @throws BuildException if it cannot be set
     */
    public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value)
            throws BuildException {
        throw unavailable();
    }

    /**
     * @param project a project
     * @param force whether to save even when unchanged
     * @return whether it was saved
     */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        throw unavailable();
    }
}
