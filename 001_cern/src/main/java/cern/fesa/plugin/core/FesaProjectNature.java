package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nature of the FESA class and deploy-unit projects (the natures that {@link PluginUtils} checks): when a project gets
 * it, its CDT build configuration, make targets and include paths are set up.
 */
public class FesaProjectNature implements IProjectNature {

	/** The logger fields **/
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaProjectNature.class);

	private IProject project;

	@Override
	public void configure() throws CoreException {
		try {
			CDTProjectManager.configureCDTSettings(project);
		} catch (Exception e) {
			LOGGER.error("Could not configure the CDT settings of {}: {}", project.getName(), e.getMessage());
		}
		CDTProjectManager.configureMakeTargets(project);
		CDTProjectManager.configureIncludes(project);
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
