/*
 * Shows a throwable in an Eclipse error dialog whose details list its message and every stack
 * frame, then the same for each nested cause. openException hands the work to the UI thread,
 * builds a MultiStatus through createStatusForPopUp and insertCause, and opens the dialog on the
 * workbench's active shell.
 */
package cern.fesa.plugin.popup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Use this class to open a pop-up dialog for the exception that occurred.
 * 
 */
public class ExceptionDialog extends ErrorDialog {

    private ExceptionDialog(Shell shell, String dialogTitle, String message, IStatus status, int displayMask) {
	super(shell, dialogTitle, message, status, displayMask);
    }
    
    public static void openException(final Throwable e) {
	// asyncExec returns at once and runs the dialog later on the UI thread, so callers on
	// background threads can use openException.
	Display.getDefault().asyncExec(new Runnable(){
	    @Override
	    public void run() {   
		MultiStatus status = createStatusForPopUp(e);
		ExceptionDialog dialog = new ExceptionDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Error", "An error has occured", status, IStatus.ERROR);
		dialog.open();
	    }
	});	
    }
    
    
    public static MultiStatus createStatusForPopUp(Throwable e) {
	MultiStatus status = new MultiStatus("fesa.plugin.ui", IStatus.ERROR, e.getMessage(), null);
	insertCause(status, e);
	return status;
    }

    private static void insertCause(MultiStatus status, Throwable e) {
	status.add(new Status(IStatus.ERROR, "fesa.plugin.ui", "Caused by: " + e.getMessage(), null));
	for (StackTraceElement ste : e.getStackTrace()) {
	    status.add(new Status(IStatus.ERROR, "fesa.plugin.ui", "\tat " + ste.toString(), null));
	}
	// Recursion walks the getCause chain until it reaches null, so causes appear in nesting order,
	// outermost first.
	Throwable cause = e.getCause();
	if (cause != null) {
	    insertCause(status, cause);
	}
    }

}
