/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the build information of a project, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * The build information of a project.
 */
public interface IManagedBuildInfo {

    /** @param project the managed project */
    void setManagedProject(IManagedProject project);

    /** @return the default configuration */
    IConfiguration getDefaultConfiguration();
}
