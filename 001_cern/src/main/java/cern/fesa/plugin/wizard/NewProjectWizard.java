package cern.fesa.plugin.wizard;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.wizard.page.ProjectNamePage;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the wizards of a new FESA project: the project's files are created in the workspace folder by the
 * {@link cern.fesa.control.creation.FesaProjectCreator}, then the Eclipse project is created and opened on them and
 * gets its FESA nature (which configures its CDT build), and it is shared in the repository if the user asks to.
 */
public abstract class NewProjectWizard extends Wizard implements INewWizard {

	private final ProjectType projectType;

	private final String natureId;

	private ProjectNamePage projectNamePage;

	private VersionSelectionPage versionSelectionPage;

	/**
	 * @param projectType
	 *            the type of the new project
	 * @param natureId
	 *            its FESA nature
	 */
	protected NewProjectWizard(ProjectType projectType, String natureId) {
		this.projectType = projectType;
		this.natureId = natureId;
		setWindowTitle(Messages.get(Message.NEW_PROJECT_TITLE));
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		projectNamePage = new ProjectNamePage(projectType);
		versionSelectionPage = new VersionSelectionPage(null, true, null);
		addPage(projectNamePage);
		addPage(versionSelectionPage);
	}

	/**
	 * Creates the files of the project.
	 * 
	 * @param name
	 *            the name of the project
	 * @param fesaVersion
	 *            its FESA version
	 * @param workspace
	 *            the folder of the workspace, where the project's folder is created
	 * @throws FesaException
	 *             if the project cannot be created
	 */
	protected abstract void createProjectFiles(String name, Version fesaVersion, File workspace)
			throws FesaException;

	@Override
	public boolean performFinish() {
		final String name = projectNamePage.getProjectName();
		final boolean share = projectNamePage.isShared();
		try {
			final Version fesaVersion = versionSelectionPage.getFesaVersion();
			getContainer().run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						monitor.beginTask(Messages.get(Message.NEW_PROJECT_TITLE), 3);
						IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
						createProjectFiles(name, fesaVersion, root.getLocation().toFile());
						monitor.worked(1);

						monitor.setTaskName(Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS));
						IProject project = root.getProject(name);
						project.create(monitor);
						project.open(monitor);
						IProjectDescription description = project.getDescription();
						description.setNatureIds(new String[] { natureId });
						project.setDescription(description, monitor);
						monitor.worked(1);

						if (share) {
							monitor.setTaskName(Messages.get(Message.SHARING_IN_REPOSITORY));
							ServiceLocator.getService(RepositoryManager.class).shareProject(
									project.getLocation().toFile(), projectType, true);
							project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
						}
						monitor.worked(1);
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			ExceptionDialog.openException(e.getCause());
		} catch (Exception e) {
			ExceptionDialog.openException(e);
		}
		return true;
	}
}
