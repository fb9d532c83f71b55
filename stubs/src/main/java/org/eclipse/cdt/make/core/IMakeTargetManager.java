/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the manager of the make targets, with the members the plug-in calls.
 */
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps the make targets of the projects.
 */
public interface IMakeTargetManager {

    /**
     * @param container a project or folder
     * @param name the name of a target
     * @return the target, or <code>null</code>
     * @throws CoreException if the targets cannot be read
     */
    IMakeTarget findTarget(IContainer container, String name) throws CoreException;

    /**
     * @param project a project
     * @return the ids of the builders of its targets
     */
    String[] getTargetBuilders(IProject project);

    /**
     * @param container a project or folder
     * @return its targets
     * @throws CoreException if they cannot be read
     */
    IMakeTarget[] getTargets(IContainer container) throws CoreException;

    /**
     * @param project a project
     * @param name the name of the new target
     * @param targetBuilderID the id of its builder
     * @return the new target, not yet added
     * @throws CoreException if it cannot be created
     */
    IMakeTarget createTarget(IProject project, String name, String targetBuilderID) throws CoreException;

    /**
     * @param container a project or folder
     * @param targets its targets
     * @throws CoreException if they cannot be set
     */
    void setTargets(IContainer container, IMakeTarget[] targets) throws CoreException;
}
