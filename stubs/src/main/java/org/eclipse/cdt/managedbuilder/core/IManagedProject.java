/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a managed project, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A project whose build is managed.
 */
public interface IManagedProject extends IBuildObject {

    /**
     * @param parent the configuration the new one inherits from
     * @param id the id of the new configuration
     * @return the new configuration
     */
    IConfiguration createConfiguration(IConfiguration parent, String id);
}
