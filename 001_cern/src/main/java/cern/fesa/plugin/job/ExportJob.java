/*
 * Exports FESA instance files to the database one by one, after the user confirms each file in a
 * dialog and the document passes validation. Failures are recorded per file. The extension is
 * notified after each successful export and once at the end for the whole list.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.extensions.ExportJobExtension;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportJob extends ValidationJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportJob.class);
    private static String JOB_NAME = "FESA export job";
    private static final DataBaseManager DATA_BASE_MANAGER = ServiceLocator.getService(DataBaseManager.class);
    private static final ExportJobExtension EXTENSION = ServiceLocator.getService(ExportJobExtension.class);
    /**
     * Static and shared by all export jobs. getConfirmation resets it, the dialog on the UI thread
     * sets it before syncExec returns, and runInWorkspace reads it right after.
     */
    private static boolean confirmation;


    public ExportJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    protected static void getConfirmation(final String instanceName) {
        confirmation = false;

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                String message = "Are you sure you want to export the instance file " + instanceName + "?";

                confirmation = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirmation",
                        message);
            }
        });
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.EXPORT_PROCESS);
            // Two work units per file: one handed to validation and one added after the file is
            // handled.
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                try {
                    ExportJob.getConfirmation(f.getName());
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    // Validation is skipped when the user declines, because the condition
                    // short-circuits. A declined file is neither exported nor recorded as a
                    // failure.
                    if (confirmation && isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
                        monitor.subTask(message + " " + f.getName());
                        if (DATA_BASE_MANAGER.export(d)) {
                            LOGGER.info("{} (or its subset) is exported into DB", f.getName());
                            EXTENSION.afterSingleExport(f, d);
                        } else {
                            LOGGER.info("{} (or its subset) was not exported to DB", f.getName());
                        }
                    } else if (confirmation) {
                        // Confirmed but invalid documents are recorded with the exception built by
                        // invalidDocumentException.
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    // Exceptions from reading the document or exporting it are recorded, and the
                    // loop continues with the next file.
                    failures.put(f, e);
                }
                monitor.worked(WORK_UNIT);
            }
            // Called with the full list, even when some files failed or were declined.
            EXTENSION.afterExport(fesaFiles);
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }
}
