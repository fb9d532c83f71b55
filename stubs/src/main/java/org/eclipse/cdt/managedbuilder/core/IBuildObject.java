/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a managed build object, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An object of the managed build model.
 */
public interface IBuildObject {

    /** @return the id */
    String getId();

    /** @return the name */
    String getName();
}
