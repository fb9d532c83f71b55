/*
 * Creates a named instance file in each chosen FEC folder of the first selected file's project and
 * opens it in the instantiation editor. The constructor scans src/test for FEC folders, and
 * addPages offers their names plus a template page. performFinish creates one instance per
 * selected FEC and asks before replacing an existing file. Failures are stored per FEC folder in
 * the inherited failures map, and computeReturnCode gives the result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.CreateInstancePage;
import cern.fesa.plugin.wizard.page.InstantiationTemplatePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>CreateInstanceWizard</code> is a wizard used to create instantiation class for
 * a given deploy unit and a list of FECs.
 *
 */
public class CreateInstanceWizard extends BaseWizard {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateInstanceWizard.class);

    /**
     * Maps each FEC name to its folder and is filled once by the constructor. A folder counts as a
     * FEC when it holds a file named after itself plus Timing.xml, e.g. folder fec1 with
     * fec1Timing.xml.
     */
    private final Map<String, IFolder> fecs = new HashMap<String, IFolder>();

    private CreateInstancePage createInstancePage;
    private InstantiationTemplatePage instantiationTemplatePage;

    /**
     * Constructor
     */
    public CreateInstanceWizard(final List<IFile> fesaFiles) {
        super(fesaFiles);
        // Only the first file is used, so the list must not be empty.
        final IProject project = fesaFiles.get(0).getProject();
        final IFolder testFolder = project.getFolder("src").getFolder("test");

        try {
            for (final IResource r : testFolder.members()) {
                if ((r instanceof IFolder) && ((IFolder) r).getFile(r.getName() + "Timing.xml").exists()) {
                    fecs.put(r.getName(), (IFolder) r);
                }
            }
        } catch (final CoreException e) {
            // A listing failure is only logged. fecs then keeps whatever was found before it,
            // possibly nothing, and the page offers those names.
            LOGGER.error("Could not list the FECs of project {}", project.getName(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addPages() {
        final String projectName = fesaFiles.get(0).getProject().getName();
        // HashMap key order is unspecified, so the FEC names may appear in any order.
        final String[] fecnames = fecs.keySet().toArray(new String[fecs.size()]);
        createInstancePage = new CreateInstancePage(projectName, fecnames);
        final String projectPath = fesaFiles.get(0).getProject().getLocation().toOSString();
        final String testFolder = "src" + File.separator + "test";
        instantiationTemplatePage = new InstantiationTemplatePage(
                new File(projectPath, testFolder).toString());
        addPage(createInstancePage);
        addPage(instantiationTemplatePage);
    }

    /** {@inheritDoc} */
    @Override
    public boolean performFinish() {
        try {
            getContainer().run(false, false, new IRunnableWithProgress() {

                // These fields are set when the runnable is created inside performFinish, before
                // run is called, so the page values are read once for all FECs.
                private InstantiationManager manager = ServiceLocator.getService(InstantiationManager.class);

                private String instanceName = createInstancePage.getInstanceName();

                private String[] fecNames = createInstancePage.getSelectedFecs();

                private FesaDocument deployUnit = new FesaDocument(fesaFiles.get(0).getLocationURI());

                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        // One work unit per selected FEC, counted whether the instance is created
                        // or skipped.
                        monitor.beginTask(Messages.get(Message.CREATE_INSTANCE_PROCESS), fecNames.length);

                        final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                        final FesaDocument baseInstance = instantiationTemplatePage.getInstanceToClone();

                        for (final String fecName : fecNames) {
                            final IFolder fec = fecs.get(fecName);
                            try {
                                // Open a pop-up to ask for overwrite.
                            	final String instanceFilePath = fec.getLocation().toOSString()
                            			+ File.separator + instanceName + ".instance";
                           	 	// For FEC folder /p/src/test/fec1 and instance name dev, the file
                           	 	// checked is /p/src/test/fec1/dev.instance.
                           	 	final File ifd = new File(instanceFilePath);
                   			    boolean overwrite = false;
                   			    boolean createNew = true;
                   			    if (ifd.exists()) {
	                   			    final StringBuilder message = new StringBuilder("Overwrite existing instance ");
	                   			    message.append(instanceFilePath);
	                   			    message.append("?");
	                   			    final MessageDialog confirmDialog = new MessageDialog(null,
	                   			    		"Overwrite existing instance?", null, message.toString(), MessageDialog.CONFIRM,
	                   			    		new String[] { "Yes", "No" }, 0);
	                   			    confirmDialog.setBlockOnOpen(true);
	                   			    // open blocks until answered. Button index 0 is Yes; any other
	                   			    // answer leaves createNew false and skips this FEC.
	                   			    final int rc = confirmDialog.open();
	                   			    if (rc == 0) {
	                   				    overwrite = true;
	                   			    } else {
	                   				    createNew = false;
	                   			    }
                   			    }
                   			    // Reached for a new file or a confirmed overwrite. A declined
                   			    // overwrite skips creation but still counts the work unit.
                   			    if (overwrite || createNew) {
	                   			    if (overwrite) {
	                   			    	LOGGER.info("Overwriting existing instance file {} for FEC {}.", instanceFilePath,
	                   			    			fec.getName());
	                   			    }
	                   			    if (createNew) {
	                   			    	LOGGER.info("Create new instance file {} for FEC {}.", instanceFilePath, fec.getName());
	                   			    }
	                                final FesaDocument newInstance = manager.createInstance(deployUnit, fec.getLocation().toFile(),
	                                	instanceName, baseInstance);

	                                // Depth one is enough because the new file sits directly in
	                                // the FEC folder; the refresh lets getFile and the editor see
	                                // it.
	                                fec.refreshLocal(IResource.DEPTH_ONE, null);
	                                final IFile instance = fec.getFile(newInstance.getName());
	                                page.openEditor(new FileEditorInput(instance), "cern.fesa.plugin.editor.instantiationClassEditor");
                   			    }

                                monitor.worked(1);
                            } catch (final Exception e) {
                                // The error is recorded against the FEC folder and the loop
                                // continues, without counting the work unit for that FEC.
                                failures.put(fec, e);
                            }
                        }

                        // Refresh DU
                        fesaFiles.get(0).getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                    } catch (final CoreException e) {
                        // A failed project refresh is recorded against the project rather than a
                        // FEC.
                        failures.put(fesaFiles.get(0).getProject(), e);
                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (final Exception e) {
            // If the runnable itself fails, the error is recorded against every scanned FEC
            // folder, not only the selected ones.
            for (final IResource fec : fecs.values()) {
                failures.put(fec, e);
            }
        }

        return computeReturnCode();
    }

}
