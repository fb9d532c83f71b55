package cern.fesa.plugin.job;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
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
 * deploy units with the synchronizer of their FESA version. As the build does, a deploy unit's local classes are
 * synchronized first and the deploy unit is fixed before it is synchronized.
 */
public class SynchronizationJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationJob.class);

    private static final String JOB_NAME = "FESA synchronization job";

    private static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);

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
		    if (d.isDeployUnit()) {
			synchronizeLocalClasses(f, d);
			DOCUMENT_FIXER.fix(d);
		    }
		    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
			monitor.subTask(message + " " + f.getName());
			synchronize(d);
			f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
			CDTProjectManager.configureIncludes(f.getProject());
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

    /**
     * Fixes and synchronizes the local classes of a deploy unit that are not synchronized yet, refreshes them and
     * configures their includes.
     */
    private static void synchronizeLocalClasses(IFile file, FesaDocument deployUnit) throws FesaException,
	    CoreException {
	for (DesignClassHeader h : ((DeployUnit) deployUnit.read()).getClasses()) {
	    FesaDocument c = ClassProjectLocator.getLocalClass(deployUnit.getProjectPath().getParentFile(), h.getName(),
		    h.getVersion());
	    if (c != null && !c.isSynchronized()) {
		DOCUMENT_FIXER.fix(c);
		synchronize(c);
		IProject project = file.getWorkspace().getRoot().getProject(h.getName());
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		CDTProjectManager.configureIncludes(project);
	    }
	}
    }

    /**
     * Synchronizes a document with the synchronizer of its FESA version.
     */
    private static void synchronize(FesaDocument d) throws FesaException {
	Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(d.read().getFesaVersion());
	synchronizer.beforeSynchronize(d);
	synchronizer.synchronize(d);
	LOGGER.info("{} is synchronized", d.getName());
    }

    @Override
    protected ISchedulingRule createJobRule() {
	return workspaceRule();
    }
}
