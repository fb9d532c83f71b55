/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the data of a configuration, with the members the plug-in calls.
 */
package org.eclipse.cdt.core.settings.model.extension;

/**
 * The data of a build configuration.
 */
public abstract class CConfigurationData {
}
