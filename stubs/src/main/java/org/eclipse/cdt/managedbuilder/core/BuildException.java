/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the managed build error, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An error of the managed build.
 */
public class BuildException extends Exception {

    private static final long serialVersionUID = 1L;

    /** @param message the message */
    public BuildException(String message) {
        super(message);
    }
}
