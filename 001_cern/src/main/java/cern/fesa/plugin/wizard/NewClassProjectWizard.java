/*
 * Class-project wizard: it adds a template page after the pages of NewProjectWizard and, when the
 * base wizard runs its creation step, passes that page's choice to the project creator.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.wizard.page.ClassTemplatePage;

import java.io.File;

/**
 * Wizard of a new FESA class project: its name, FESA version and template.
 */
public class NewClassProjectWizard extends NewProjectWizard {

	private ClassTemplatePage classTemplatePage;

	/**
	 * Constructor
	 */
	public NewClassProjectWizard() {
		// The nature id passed here is the one the base wizard sets on the new Eclipse project.
		super(ProjectType.CLASS_PROJECT, "cern.fesa.plugin.core.fesaClassProjectNature");
	}

	@Override
	public void addPages() {
		super.addPages();
		classTemplatePage = new ClassTemplatePage();
		addPage(classTemplatePage);
	}

	@Override
	protected void createProjectFiles(String name, Version fesaVersion, File workspace) throws FesaException {
		// getTemplate returns null when the empty template is chosen, so the creator receives null
		// in that case.
		FesaProjectCreator.createClassProject(name, fesaVersion, workspace, classTemplatePage.getTemplate());
	}
}
