/*
 * Walks the user through releasing a set of FESA files over four pages: a repository check, CPU
 * selection, FEC selection and release options. On finish it gathers lab-specific critical
 * warnings for each file and asks for confirmation if there are any. It then schedules a
 * ReleaseJob built from the pages' final selections. performFinish relies on addPages having
 * filled the page fields first.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.ReleaseWizardExtension;
import cern.fesa.plugin.job.ReleaseJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.BaseWizard;
import cern.fesa.plugin.wizard.page.CpuSelectionPage;
import cern.fesa.plugin.wizard.page.RepositoryCheckPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.wizard.page.FecSelectionPage;
import gsi.fesa.plugin.wizard.page.ReleaseOptionPage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;

public class ReleaseWizard extends BaseWizard {

    private RepositoryCheckPage  repositoryCheckPage;
    private CpuSelectionPage     cpuSelectionPage;
    private FecSelectionPage     fecSelectionPage;
    private ReleaseOptionPage    releaseOptionsPage;


    /**
     * Looked up once when the class loads and shared by all wizard instances.
     */
    private static final ReleaseWizardExtension EXTENSION = ServiceLocator.getService(ReleaseWizardExtension.class);

    public ReleaseWizard(List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    @Override
    public void addPages() {
        repositoryCheckPage = new RepositoryCheckPage(fesaFiles);
        cpuSelectionPage = new CpuSelectionPage();
        fecSelectionPage = new FecSelectionPage(fesaFiles);
        releaseOptionsPage = new ReleaseOptionPage(fesaFiles);
        // Pages are added in the order the wizard shows them.
        addPage(repositoryCheckPage);
        addPage(cpuSelectionPage);
        addPage(fecSelectionPage);
        addPage(releaseOptionsPage);
    }


    @Override
    public boolean performFinish() {
        String confirmationMessage = getConfirmationMessage();
        boolean confirmation = true;
        // An empty message means no warnings were found, so the release goes ahead without a
        // dialog.
        if(!confirmationMessage.isEmpty()) {
            String title = Messages.getError(ErrorMessage.CLASS_VERSION_EXISTS);
            confirmation = MessageDialog.openConfirm(getShell(), title, confirmationMessage + "\nAre you sure to continue?");
        }
        if(confirmation) {
            // The page getters are read at finish time, so they hold the user's final choices.
            ReleaseJob job           = new ReleaseJob(fesaFiles, cpuSelectionPage.getSelectedCpus(), fecSelectionPage.getSelectedFECs(), releaseOptionsPage.getRTUsage());
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        // Returning false leaves the wizard open when the user declines the confirmation.
        return confirmation;
    }

    /**
     * Builds one block per file that has warnings. For example, project "A" with warnings w1 and
     * w2 yields "A: \n\tw1\n\tw2". Files without warnings add nothing.
     */
    public String getConfirmationMessage() {
        StringBuilder message = new StringBuilder();
        for (IFile fesaFile : fesaFiles) {
            IProject project = fesaFile.getProject();
            String projectName = project.getName();
            FesaDocument doc = new FesaDocument(fesaFile.getLocation().toFile());
            try {
                String[] labWarnings = EXTENSION.getLabSpecificCriticalWarnings(doc);
                if(labWarnings != null && labWarnings.length > 0) {
                    message.append(projectName+": ");
                    for(String labWarning : labWarnings) {
                        message.append("\n\t"+labWarning);
                    }
                }
            } catch (FesaException e) {
                // A FesaException is reported like a warning, so a document that cannot be checked
                // still makes performFinish ask for confirmation.
                e.printStackTrace();
                message.append(projectName+": ");
                message.append("\n\t"+e.getMessage());
            }
        }
        return message.toString();
    }

}
