package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes valid FESA files: generates the code, views and instantiation schemas of designs and
 * deploy units with the synchronizer of their FESA version.
 */
public class SynchronizationJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationJob.class);

    private static final String JOB_NAME = "FESA synchronization job";

    public SynchronizationJob(List<IFile> fesaFiles) {
	super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	try {
	    String message = Messages.get(Message.SYNCHRONIZATION_PROCESS);
	    monitor.beginTask(message, fesaFiles.size() * 2);
	    for (IFile f : fesaFiles) {
		try {
		    FesaDocument d = new FesaDocument(f.getLocationURI());
		    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
			monitor.subTask(message + " " + f.getName());
			Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(
				d.read().getFesaVersion());
			synchronizer.beforeSynchronize(d);
			synchronizer.synchronize(d);
			LOGGER.info("{} is synchronized", f.getName());
			f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		    } else {
			failures.put(f, invalidDocumentException(f));
		    }
		} catch (Exception e) {
		    failures.put(f, e);
		    LOGGER.error("{} was NOT synchronized: {}", f.getName(), e.getMessage());
		}
		monitor.worked(WORK_UNIT);
	    }
	    return computeReturnStatus();
	} finally {
	    monitor.done();
	}
    }

    @Override
    protected ISchedulingRule createJobRule() {
	return fesaProjectRule();
    }
}
