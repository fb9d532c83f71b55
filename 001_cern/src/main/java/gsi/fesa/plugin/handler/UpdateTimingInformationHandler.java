/*
 * Collects the FESA files for the command event and, if there are any, schedules a background job
 * that updates their timing information. The error report dialog is attached before scheduling so
 * that job failures are shown to the user.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.UpateTimingInformationJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

public class UpdateTimingInformationHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	List<IFile> fesaFiles = retrieveFesaFiles(event);
	
	if (!fesaFiles.isEmpty()) {
	    UpateTimingInformationJob job = new UpateTimingInformationJob(fesaFiles);
	    ErrorReportDialog.openErrorReportOnFailure(job);
	    job.schedule();
	}
	
	return null;
    }

}
