/*
 * Stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the C model, with the members the plug-in calls. The build settings of the projects are kept in memory, and
 * printed when a project's are set.
 */
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The C model: the build settings of the projects.
 */
public abstract class CoreModel {

    private static final CoreModel DEFAULT = new Model();

    /** @return the C model */
    public static CoreModel getDefault() {
        return DEFAULT;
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

    /** The build settings of each project. */
    private static final class Model extends CoreModel {
        private final Map<IProject, ICProjectDescription> descriptions = new HashMap<IProject, ICProjectDescription>();

        @Override
        public synchronized ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
            ICProjectDescription existing = descriptions.get(project);
            return loadIfExists && existing != null ? existing : new Description();
        }

        @Override
        public synchronized void setProjectDescription(IProject project, ICProjectDescription description) {
            descriptions.put(project, description);
            System.out.println("CDT: build configurations of " + project.getName() + ": " + description);
        }
    }

    /** The build settings of a project: its configurations. */
    private static final class Description implements ICProjectDescription {
        private final List<CConfigurationData> configurations = new ArrayList<CConfigurationData>();

        public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
            configurations.add(data);
            return new ICConfigurationDescription() {
            };
        }

        @Override
        public String toString() {
            return configurations.toString();
        }
    }
}
