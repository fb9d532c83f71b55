/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a tool, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool of a tool chain.
 */
public interface ITool extends IHoldsOptions {
}
