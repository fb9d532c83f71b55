/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the description of a C project, with the members the plug-in calls.
 */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.runtime.CoreException;

/**
 * The build settings of a project.
 */
public interface ICProjectDescription {

    /**
     * @param buildSystemId the build system
     * @param data the data of the configuration
     * @return the new configuration
     * @throws CoreException if it cannot be created
     */
    ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data)
            throws CoreException;
}
