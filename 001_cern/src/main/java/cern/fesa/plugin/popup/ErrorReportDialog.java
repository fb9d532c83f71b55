package cern.fesa.plugin.popup;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.job.BaseJob;

import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Use this class to open a pop-up dialog listing the files a job or wizard failed on, with the cause of each failure.
 * Each failure is also logged to the plug-in's log, from where the error reporting files it.
 * 
 */
public class ErrorReportDialog extends ErrorDialog {

    private ErrorReportDialog(Shell shell, String dialogTitle, String message, IStatus status) {
	super(shell, dialogTitle, message, status, IStatus.ERROR);
    }

    /**
     * Opens the error report when the job is done, if it failed on some files.
     * 
     * @param job the job, not yet scheduled
     */
    public static void openErrorReportOnFailure(final BaseJob job) {
	job.addJobChangeListener(new JobChangeAdapter() {
	    @Override
	    public void done(IJobChangeEvent event) {
		if (!job.getFailures().isEmpty()) {
		    openErrorReport(job.getName(), job.getFailures());
		}
	    }
	});
    }

    /**
     * Logs the failures and opens their error report.
     * 
     * @param name the name of the job or wizard that failed
     * @param failures the failures, per resource
     */
    public static void openErrorReport(final String name, final Map<IResource, Exception> failures) {
	final StringBuilder causes = new StringBuilder();
	for (Map.Entry<IResource, Exception> failure : failures.entrySet()) {
	    String cause = failure.getKey().getName() + ": " + failure.getValue().getMessage();
	    causes.append(causes.length() == 0 ? "" : "\n").append(cause);
	    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, name + " failed on "
		    + cause, failure.getValue()));
	}
	Display.getDefault().asyncExec(new Runnable() {
	    @Override
	    public void run() {
		MultiStatus status = new MultiStatus("fesa.plugin.ui", IStatus.ERROR, causes.toString(), null);
		for (Map.Entry<IResource, Exception> failure : failures.entrySet()) {
		    MultiStatus cause = ExceptionDialog.createStatusForPopUp(failure.getValue());
		    status.add(new MultiStatus("fesa.plugin.ui", IStatus.ERROR, cause.getChildren(), failure.getKey()
			    .getName() + ": " + failure.getValue().getMessage(), null));
		}
		ErrorReportDialog dialog = new ErrorReportDialog(Display.getDefault().getActiveShell(), "Error report",
			name + " failed on " + failures.size() + " file(s)", status);
		dialog.open();
	    }
	});
    }
}
