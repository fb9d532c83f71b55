/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the C model, with the members the plug-in calls.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The C model: the build settings of the projects.
 */
public abstract class CoreModel {

    /** @return the C model */
    public static CoreModel getDefault() {
        throw new UnsupportedOperationException("CDT is not available");
    }

    /**
     * @param project a project
     * @param loadIfExists whether to load the description the project has
     * @return a new description of the project
     * @throws CoreException if it cannot be created
     */
    public abstract ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists)
            throws CoreException;

    /**
     * @param project a project
     * @param description its new description
     * @throws CoreException if it cannot be set
     */
    public abstract void setProjectDescription(IProject project, ICProjectDescription description)
            throws CoreException;
}
