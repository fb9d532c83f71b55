/*
 * Creates a FEC for each selected deploy unit, synchronizes the unit, and can also create and open
 * a device instance file. With exactly one deploy unit, an extra page lets the user pick an
 * existing instance to clone. getNextPage and canFinish together make the user visit that page
 * when instance creation is ticked, and hide it otherwise. performFinish does the work file by
 * file on the UI thread and records each file's error in the inherited failures map.
 * computeReturnCode then gives the result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.CreateFecPage;
import cern.fesa.plugin.wizard.page.InstantiationTemplatePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class CreateFecWizard extends BaseWizard {

    private CreateFecPage createFecPage;
    private InstantiationTemplatePage instantiationTemplatePage;
    /**
     * Fixed at construction and true only for a one-file selection; the template page exists only
     * in this mode.
     */
    private final boolean singleDUMode;

    /**
     * Constructor
     */
    public CreateFecWizard(final List<IFile> fesaFiles) {
        super(fesaFiles);
        this.singleDUMode = fesaFiles.size() == 1;
    }

    /** {@inheritDoc} */
    @Override
    public void addPages() {
        createFecPage = new CreateFecPage();
        addPage(createFecPage);

        if (singleDUMode) {
            // Template candidates are searched under src/test of the first file's project.
            final String projectPath = fesaFiles.get(0).getProject().getLocation().toOSString();
            final String testFolder = "src" + File.separator + "test";
            instantiationTemplatePage = new InstantiationTemplatePage(new File(projectPath, testFolder).toString());
            addPage(instantiationTemplatePage);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean performFinish() {
        try {
            // fork=false keeps the runnable on the UI thread, where the editor is opened, and
            // cancelable=false offers no cancel. Exceptions that escape the runnable are caught
            // below.
            getContainer().run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        final InstantiationManager manager = ServiceLocator
                                .getService(InstantiationManager.class);
                        // Page values and messages are read once before the loop, so every deploy
                        // unit gets the same FEC name, configuration and instance choice.
                        final String fecName = createFecPage.getFecName();
                        final Map<String, String> fecConfigs = createFecPage.getFecConfigs();
                        final boolean createFecInstance = createFecPage.createFecInstance();
                        final String fecMessage = Messages.get(Message.CREATE_FEC_PROCESS);
                        final String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS);
                        final String instanceMessage = Messages.get(Message.CREATE_INSTANCE_PROCESS);

                        final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

                        // Each file counts three work units, one after each of the FEC,
                        // synchronization and instance steps; two files give six units.
                        monitor.beginTask(fecMessage, fesaFiles.size() * 3);

                        FesaDocument baseInstance = null;
                        // Stays null with several deploy units, because the template page is only
                        // built in single mode.
                        if (instantiationTemplatePage != null) {
                            baseInstance = instantiationTemplatePage.getInstanceToClone();
                        }

                        for (final IFile f : fesaFiles) {
                            try {
                                final IProject project = f.getProject();
                                final FesaDocument deployUnit = new FesaDocument(f.getLocationURI());
                                FesaDocument newInstance = null;

                                monitor.subTask(fecMessage + " " + fecName);

                                final File fec = manager.createFec(deployUnit, fecName, fecConfigs);

                                monitor.worked(1);

                                monitor.subTask(syncMessage + " " + deployUnit.getName());

                                // join blocks until the synchronization job has run, so
                                // getFailures below reads its finished result.
                                final SynchronizationJob job = new SynchronizationJob(Collections.singletonList(f));
                                job.schedule();
                                job.join();

                                monitor.worked(1);

                                final Map<IResource, Exception> syncFailure = job.getFailures();
                                // An instance is created only when synchronization reported no
                                // failure and the user asked for one. Otherwise any sync failures
                                // are copied into the wizard failures, which adds nothing for an
                                // empty map.
                                if (syncFailure.isEmpty() && createFecInstance) {
                                    // For a project named proj the instance is called
                                    // DeviceData_proj.
                                    final String instanceName = "DeviceData_" + project.getName();

                                    monitor.subTask(instanceMessage + " " + instanceName);

                                    newInstance = manager.createInstance(deployUnit, fec, instanceName, baseInstance);

                                } else {
                                    failures.putAll(syncFailure);
                                }

                                monitor.worked(1);

                                // The project refresh lets the workspace see the files written to
                                // disk before the instance file is opened.
                                project.refreshLocal(IResource.DEPTH_INFINITE, null);

                                if (newInstance != null) {
                                    // The editor input points at src/test/<FEC name>/<instance
                                    // file name> in the same project.
                                    final IFile instanceFile = project.getFolder("src").getFolder("test").
                                    		getFolder(fecName).getFile(newInstance.getName());
                                    page.openEditor(new FileEditorInput(instanceFile),
                                            "cern.fesa.plugin.editor.instantiationClassEditor");
                                }

                            } catch (final Exception e) {
                                // A failure affects only this file, and the loop goes on with the
                                // next deploy unit.
                                failures.put(f, e);
                            }
                        }
                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (final Exception e) {
            // If the runnable itself fails, the same exception is recorded against every selected
            // file.
            for (final IFile f : fesaFiles) {
                failures.put(f, e);
            }
        }

        return computeReturnCode();
    }

    @Override
    public IWizardPage getNextPage(final IWizardPage page) {
        final IWizardPage result = super.getNextPage(page);

        // Skip InstantiationPage if no instantiation specified
        if (result == instantiationTemplatePage && !createFecPage.createFecInstance()) {
            // Returning null ends the page sequence, so with instance creation unticked, Finish is
            // reached straight from the FEC page.
            return null;
        }

        return result;
    }

    @Override
    public boolean canFinish() {
        // Finish is disabled on the FEC page only when a single deploy unit will get an instance,
        // so the user has to pass through the template page first.
        boolean result = super.canFinish();

        // Instantiation page only if a single DeployUnit is selected
        if (result && getContainer().getCurrentPage() == createFecPage && singleDUMode && createFecPage.createFecInstance()) {
            result = false;
        }

        return result;
    }

}
