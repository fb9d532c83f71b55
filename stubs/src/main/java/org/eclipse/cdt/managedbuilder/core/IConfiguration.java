/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a build configuration, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

/**
 * A build configuration of a managed project.
 */
public interface IConfiguration extends IBuildObject {

    /** @return the data of the configuration */
    CConfigurationData getConfigurationData();

    /** @return the tool chain */
    IToolChain getToolChain();
}
