/*
 * Updates a set of FESA design files to a version the user picks on one selection page. addPages
 * seeds that page with the version read from the first file. performFinish asks for confirmation,
 * then runs a forked, non-cancelable operation in the wizard container. That operation updates and
 * fixes each file, refreshes its project, and finally runs a synchronization job over all the
 * files. Failures are recorded per file in the inherited failures map before computeReturnCode
 * produces the result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.update.Updater;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.UpdateWarningDialog;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System Assistant for FESA version update of already existing FESA classes.
 */
public class UpdateVersionWizard extends BaseWizard {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateVersionWizard.class);
	private static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);
	private VersionSelectionPage fesaVersionSelectionPage;
	
	public UpdateVersionWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}
	
	public void addPages() {
		// Stays null when the list is empty or the first file cannot be read; later files are not
		// consulted.
		Version fesaVersion = null;
		if (!fesaFiles.isEmpty()) {
			try {
				fesaVersion = PluginUtils.toFesaDocument(fesaFiles.get(0)).read().getFesaVersion();
			} catch (FesaException e) {
				LOGGER.error("Unable to get FESA version of file " + fesaFiles.get(0), e);
			}
		}
		fesaVersionSelectionPage = new VersionSelectionPage(fesaVersion, false, fesaFiles);
		addPage(fesaVersionSelectionPage);
	}
	
	@Override
	public boolean performFinish() {
		try {
			final Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();
			final Version lowestFesaVersion = fesaVersionSelectionPage.getLowestFesaVersion();
			boolean canUpdate = ServiceLocator.getService(UpdateWarningDialog.class).openUpdateWarningDialog(getShell(), lowestFesaVersion, fesaVersion);
			// Declining the warning returns true, so the wizard closes with nothing updated and no
			// failures recorded.
			if (!canUpdate) {
				return true;
			}
			final Map<String, Version> productVersions = fesaVersionSelectionPage.getProductVersions();
			getContainer().run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					String message = Messages.get(Message.UPDATE_VERSION_PROCESS);
					Updater updater = ServiceLocator.getService(Updater.class); 
					try {
						monitor.beginTask(message, fesaFiles.size());
						for (IFile f : fesaFiles) {
							IProject p = f.getProject();
							monitor.setTaskName(message + " " + f.getName());
							FesaDocument d = new FesaDocument(f.getLocationURI());
							try {
								updater.update(d, fesaVersion, productVersions);
								// The fixer runs on the document the updater has just rewritten,
								// so it sees the new version's content.
								DOCUMENT_FIXER.fix(d);		
								LOGGER.info("{} is updated to FESA version {}", f.getName(), fesaVersion);
								// The document is written through its file-system URI, so the
								// project is refreshed for the workspace to see the change.
								p.refreshLocal(IResource.DEPTH_INFINITE, null);
							} catch (Exception e) {
								failures.put(f, e);
							}
							// Counted even after a failure, so progress always reaches
							// fesaFiles.size().
							monitor.worked(1);
						}	
						SynchronizationJob synchJob = new SynchronizationJob(fesaFiles);
						synchJob.runInWorkspace(monitor);
					} catch (Exception e) {
						// An error outside the per-file try, such as one from the synchronization
						// job, is recorded against every file and replaces any earlier per-file
						// entry.
						for (IFile f : fesaFiles) {
							failures.put(f, e);
						}
					} finally {
						monitor.done();
					}
				}
			});
		} catch (Exception e) {
			for (IFile f : fesaFiles) {
				failures.put(f, e);
			}
		}
		return computeReturnCode();
	}
	
}
