/*
 * Builds each selected FESA file for every CPU in the list through the BuildManager service: a
 * deploy unit goes through buildAll, any other file through synchronizeAndBuild. A failure for one
 * file and CPU is stored in failures and the loops go on, so the remaining CPUs and files are
 * still built, and computeReturnStatus turns those failures into the job's result. After all CPUs
 * of a file, its project and any existing dependency projects are refreshed and get their CDT
 * includes configured.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds FESA files for CPUs: a deploy unit with all its classes, a design class alone. The build
 * fixes, validates and synchronizes each document first. Each project built is refreshed and its CDT includes are
 * configured from its Makefile.
 */
public class BuildAllJob extends BaseJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildAllJob.class);

    private static final String JOB_NAME = "FESA build job";

    private static final BuildManager BUILD_MANAGER = ServiceLocator
	    .getService(BuildManager.class);

    private final List<String> cpus;

    public BuildAllJob(List<IFile> fesaFiles, List<String> cpus) {
	super(BuildAllJob.JOB_NAME, fesaFiles);
	this.cpus = cpus;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	try {
	    String message = Messages.get(Message.BUILDING_PROCESS);
	    // One unit of work per file and CPU pair, so 2 files and 3 CPUs give 6 worked calls.
	    monitor.beginTask(message, fesaFiles.size() * cpus.size());
	    for (IFile f : fesaFiles) {
		FesaDocument d = new FesaDocument(f.getLocationURI());
		// The set keeps each project once, in insertion order, even when every CPU adds the same
		// dependencies again.
		Set<IProject> built = new LinkedHashSet<IProject>();
		for (String cpu : cpus) {
		    monitor.subTask(message + " " + f.getName() + " CPU=" + cpu);
		    try {
			if (d.isDeployUnit()) {
			    for (DesignClassHeader h : BUILD_MANAGER.getDependencies(d)) {
				// Projects are looked up by class name; a class with no project of that name is
				// skipped by the exists check below.
				built.add(f.getWorkspace().getRoot().getProject(h.getName()));
			    }
			    BUILD_MANAGER.buildAll(d, cpu, false);
			} else {
			    BUILD_MANAGER.synchronizeAndBuild(d, cpu, false);
			}
			LOGGER.info("{} is built for cpu {}", f.getName(), cpu);
		    } catch (Exception e) {
			failures.put(f, e);
			LOGGER.error("{} was NOT built for cpu {}: {}", f.getName(), cpu, e.getMessage());
		    }
		    monitor.worked(WORK_UNIT);
		}
		// Added after the CPU loop, so the file's own project is refreshed even when every CPU
		// failed.
		built.add(f.getProject());
		for (IProject p : built) {
		    if (p.exists()) {
			p.refreshLocal(IResource.DEPTH_INFINITE, null);
			CDTProjectManager.configureIncludes(p);
		    }
		}
	    }
	    return computeReturnStatus();
	} finally {
	    // In finally so the monitor is closed even when refreshLocal throws a CoreException.
	    monitor.done();
	}
    }

    @Override
    protected ISchedulingRule createJobRule() {
	return workspaceRule();
    }
}
