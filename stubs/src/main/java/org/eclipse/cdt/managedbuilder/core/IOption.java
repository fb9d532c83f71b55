/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a tool option, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option of a tool.
 */
public interface IOption extends IBuildObject {

    /** @return the tool or tool chain that holds the option */
    IBuildObject getParent();
}
