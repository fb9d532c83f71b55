/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a project type, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A type of managed project, defined by an extension.
 */
public interface IProjectType extends IBuildObject {

    /**
     * @param id the id of a configuration
     * @return the configuration, or <code>null</code>
     */
    IConfiguration getConfiguration(String id);
}
