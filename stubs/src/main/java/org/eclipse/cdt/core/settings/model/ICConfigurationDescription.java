/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a configuration of a C project, with the members the plug-in calls.
 */
package org.eclipse.cdt.core.settings.model;

/**
 * A build configuration of a project.
 */
public interface ICConfigurationDescription {
}
