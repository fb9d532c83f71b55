/*
 * Extracts instance data from the database into FEC folders for the selected files and opens each
 * result in the instantiation editor. The selection page supplies the instantiation definitions
 * for each file. performFinish creates each definition's FEC and writes the instance only when
 * none exists or the user confirms overwriting. At the end it synchronizes all files if at least
 * one instance was extracted. Errors per definition go into the inherited failures map, and
 * computeReturnCode gives the wizard result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.InstantiationUnitSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>ExtractWizard</code> is the wizard used for extraction.
 *
 */
public class ExtractWizard extends BaseWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractWizard.class);

    /**
     * The page for server name selection
     */
    private InstantiationUnitSelectionPage serverNameSelectionPage;

    /**
     * Constructor
     */
    public ExtractWizard(final List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    /** {@inheritDoc} */
    @Override
    public void addPages() {
        this.serverNameSelectionPage = new InstantiationUnitSelectionPage(fesaFiles);
        addPage(serverNameSelectionPage);
    }

    /** {@inheritDoc} */
    @Override
    public boolean performFinish() {
        try {
            // Runs on the UI thread without cancel, so the confirm dialog and the editor can be
            // opened from inside the loop.
            getContainer().run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    final InstantiationManager instantiationManager = ServiceLocator
                            .getService(InstantiationManager.class);
                    final DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);

                    try {
                        final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                        final String message = Messages.get(Message.EXTRACT_PROCESS);
                        boolean instanceExtracted = false;

                        for (final IFile f : fesaFiles) {
                            final IProject project = f.getProject();
                            final FesaDocument d = new FesaDocument(f.getLocationURI());

                            final List<InstantiationDefinition> defs = serverNameSelectionPage.getInstantiations(f);

                            // The task is restarted for each file, with one unit per definition of
                            // that file.
                            monitor.beginTask(message + "...", defs.size());

                            for (final InstantiationDefinition def : defs) {
                                try {
                                    monitor.setTaskName(message + " " + def.getServerName());

                                    // The FEC is created before the existence check, so the check
                                    // looks inside the folder it returns.
                                    File fec = instantiationManager.createFec(d, def.getFecName(), def.getFecConfig());
                                    // For deploy unit name du1 the file checked is
                                    // DeviceData_du1.instance.
                                    FesaDocument instance = new FesaDocument(fec, "DeviceData_"
                                            + def.getDeployUnitName() + ".instance");

                                    // Short-circuit: the dialog appears only when the file exists.
                                    // If the user declines, instance keeps the existing document,
                                    // which is still opened below.
                                    if (!instance.exists() || MessageDialog.openConfirm(getShell(), Messages.getError(ErrorMessage.FILE_EXISTS),
                                            Messages.getError(ErrorMessage.FILE_OVERWRITE, instance.getName()))) {
                                        instance = dataBaseManager.extractInstantiation(def, fec);
                                        instanceExtracted = true;
                                    }

                                    // The project refresh makes the written file visible to the
                                    // workspace before it is opened.
                                    project.refreshLocal(IResource.DEPTH_INFINITE, null);

                                    if (instance != null) {
                                        final IFile instanceFile = project.getFolder("src").getFolder("test").
                                        		getFolder(def.getFecName()).getFile(instance.getName());
                                        page.openEditor(new FileEditorInput(instanceFile),
                                                "cern.fesa.plugin.editor.instantiationClassEditor");
                                    }
                                } catch (final PartInitException e) {
                                    // An editor that fails to open is only logged and does not
                                    // count as a failure of the file.
                                    LOGGER.error("Could not open instance file in the editor.", e);
                                } catch (final Exception e) {
                                    failures.put(f, e);
                                }

                                // Counted after both success and failure, so progress reaches the
                                // definition count of the file.
                                monitor.worked(1);
                            }
                        }

                        // Synchronization covers every selected file and runs in this thread with
                        // the same monitor; its CoreException is only logged.
                        if (instanceExtracted) {
                            SynchronizationJob synchJob = new SynchronizationJob(fesaFiles);
                            synchJob.runInWorkspace(monitor);
                        }
                    } catch (final CoreException e) {
                        LOGGER.error("Could not synchronize DU", e);
                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (final Exception e) {
            // If the runnable itself fails, the error is recorded against every selected file.
            for (final IFile f : fesaFiles) {
                failures.put(f, e);
            }
        }

        return computeReturnCode();
    }

}
