package cern.fesa.plugin.job;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates FESA files: each error of a file is shown as a problem marker on it. The jobs that work
 * on valid files only extend it.
 */
public class ValidationJob extends BaseJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationJob.class);

    private static final String JOB_NAME = "FESA validation job";

    /** The type of the problem markers of the validation errors (declared in plugin.xml) */
    public static final String MARKER_TYPE = "cern.fesa.plugin.validationProblem";

    private static final Validator VALIDATOR = new Validator();

    public ValidationJob(List<IFile> fesaFiles) {
	this(JOB_NAME, fesaFiles);
    }

    public ValidationJob(String name, List<IFile> fesaFiles) {
	super(name, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	try {
	    monitor.beginTask(Messages.get(Message.VALIDATION_PROCESS), fesaFiles.size());
	    for (IFile f : fesaFiles) {
		try {
		    FesaDocument d = new FesaDocument(f.getLocationURI());
		    if (!isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
			failures.put(f, invalidDocumentException(f));
		    }
		} catch (Exception e) {
		    failures.put(f, e);
		}
	    }
	    return computeReturnStatus();
	} finally {
	    monitor.done();
	}
    }

    /**
     * Validates a FESA file and replaces its validation markers by its errors and warnings.
     * 
     * @param fesaFile the file
     * @param fesaDocument the document of the file
     * @param monitor the progress monitor
     * @return <code>true</code> if the document has no error
     * @throws CoreException if the markers cannot be set
     */
    protected boolean isValid(IFile fesaFile, FesaDocument fesaDocument, IProgressMonitor monitor)
	    throws CoreException {
	try {
	    monitor.beginTask(Messages.get(Message.VALIDATION_PROCESS) + " " + fesaFile.getName(), WORK_UNIT);
	    List<FesaDocumentError> errors = VALIDATOR.validate(fesaDocument, false);
	    fesaFile.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO);
	    for (FesaDocumentError error : errors) {
		IMarker marker = fesaFile.createMarker(MARKER_TYPE);
		marker.setAttribute(IMarker.MESSAGE, error.toString());
		marker.setAttribute(IMarker.SEVERITY, severity(error.level));
	    }
	    Validator.printErrors(errors);
	    boolean valid = !Validator.containsError(errors);
	    LOGGER.info("{} is {}", fesaFile.getName(), valid ? "valid" : "not valid");
	    monitor.worked(WORK_UNIT);
	    return valid;
	} finally {
	    monitor.done();
	}
    }

    /**
     * @param fesaFile a file that is not valid
     * @return the failure to record for it
     */
    protected Exception invalidDocumentException(IFile fesaFile) {
	return new FesaException(fesaFile.getName() + " is not valid: see its problem markers.");
    }

    private static int severity(FesaDocumentError.ErrorLevel level) {
	switch (level) {
	case FATAL:
	case ERROR:
	    return IMarker.SEVERITY_ERROR;
	case WARNING:
	    return IMarker.SEVERITY_WARNING;
	default:
	    return IMarker.SEVERITY_INFO;
	}
    }
}
