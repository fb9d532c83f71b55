/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a make target, with the members the plug-in calls.
 */
package org.eclipse.cdt.make.core;

import org.eclipse.core.runtime.CoreException;

/**
 * A make target of a project.
 */
public interface IMakeTarget {

    /** The attribute of the make target; not a compile-time constant, so the IDE's value is read at run time */
    String BUILD_TARGET = String.valueOf("org.eclipse.cdt.make.core.build.target");

    /** @return the name */
    String getName();

    /**
     * @param name an attribute
     * @param defaultValue its default
     * @return its value
     */
    String getBuildAttribute(String name, String defaultValue);

    /**
     * @param name an attribute
     * @param value its value
     * @throws CoreException if it cannot be set
     */
    void setBuildAttribute(String name, String value) throws CoreException;

    /**
     * @param useDefault whether the default build command is used
     * @throws CoreException if it cannot be set
     */
    void setUseDefaultBuildCmd(boolean useDefault) throws CoreException;
}
