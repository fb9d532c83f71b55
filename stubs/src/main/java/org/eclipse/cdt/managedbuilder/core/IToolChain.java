/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a tool chain, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool chain of a configuration.
 */
public interface IToolChain extends IBuildObject {

    /**
     * @param id the id of a tool or of one they inherit from
     * @return the tools
     */
    ITool[] getToolsBySuperClassId(String id);
}
