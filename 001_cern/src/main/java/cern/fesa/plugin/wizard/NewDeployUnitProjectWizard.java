/*
 * Deploy-unit wizard: it appends a class-selection page to the base wizard's pages and hands the
 * checked classes to the project creator when the base wizard creates the files.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.wizard.page.ClassSelectionPage;

import java.io.File;

/**
 * Wizard of a new FESA deploy-unit project: its name, FESA version and classes.
 */
public class NewDeployUnitProjectWizard extends NewProjectWizard {

	private ClassSelectionPage classSelectionPage;

	/**
	 * Constructor
	 */
	public NewDeployUnitProjectWizard() {
		// The nature id given here is set on the Eclipse project after its files are created.
		super(ProjectType.DEPLOY_UNIT_PROJECT, "cern.fesa.plugin.core.fesaDeployProjectNature");
	}

	@Override
	public void addPages() {
		super.addPages();
		classSelectionPage = new ClassSelectionPage();
		addPage(classSelectionPage);
	}

	@Override
	protected void createProjectFiles(String name, Version fesaVersion, File workspace) throws FesaException {
		// getSelectedClasses gives an empty array, not null, when no class is checked, so the
		// creator can receive zero classes.
		FesaProjectCreator.createDeployUnitProject(name, fesaVersion, workspace,
				classSelectionPage.getSelectedClasses());
	}
}
