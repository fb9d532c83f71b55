package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Runs the {@link ExportJob} on the selected FESA files: instances to export to the database.
 */
public class ExportHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	List<IFile> fesaFiles = retrieveFesaFiles(event);
	if (!fesaFiles.isEmpty()) {
	    ExportJob job = new ExportJob(fesaFiles);
	    ErrorReportDialog.openErrorReportOnFailure(job);
	    job.schedule();
	}
	return null;
    }
}
