/*
 * Releases FESA files for every requested CPU, either once per CPU with the whole FEC list or once
 * per CPU and FEC pair. Files are first ordered through their DependencyContainer wrappers, and
 * each release validates the document again. Failures are kept per file and summarized in the
 * returned status.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.release.DependencyContainer;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseJob.class);

    private static final String JOB_NAME = "FESA release job";

    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator
	    .getService(ReleaseManager.class);

    private final List<String> cpus;
    private final List<String> fecs;
    /**
     * Passed unchanged to every release call.
     */
    private boolean RTusage;

    /**
     * Pairs the workspace file with the DependencyContainer built from its document, so the sorted
     * order also tells which file to record failures against.
     */
    private class EclipseContainer extends DependencyContainer {
	public final IFile fesaFile;

	public EclipseContainer(final IFile fesaFile) {
	    super(new FesaDocument(fesaFile.getLocation().toFile()));
	    this.fesaFile = fesaFile;
	}
    }

    public ReleaseJob(List<IFile> fesaFiles, List<String> cpus, List<String> fecs, boolean RTusage) {
	super(ReleaseJob.JOB_NAME, fesaFiles);
	this.cpus = cpus;
	this.fecs = fecs;
	this.RTusage = RTusage;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	try {
	    SortedSet<EclipseContainer> sortedDocuments = sortForRelease();
	    String message = Messages.get(Message.RELEASE_PROCESS);
	    // Each file and CPU pair costs two units, one for validation and one after the release: 3
	    // files and 2 CPUs give 12.
	    monitor.beginTask(message, fesaFiles.size() * cpus.size() * 2);
	    for (EclipseContainer c : sortedDocuments) {
		// With more than one FEC, each CPU is released once for the whole list, e.g. 2 CPUs and 3
		// FECs give 2 release calls per file.
		if (fecs.size() > 1) {
		    for (String cpu : cpus) {
			IFile f = c.fesaFile;
			FesaDocument d = c.fesaDocument;
			try {
			    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
				monitor.subTask(message + " " + f.getName() + " CPU=" + cpu + " for several FECs.");
				RELEASE_MANAGER.release(d, cpu, fecs, this.RTusage);
				LOGGER.info("{} is released for cpu {} on several FECs", f.getName(), cpu);
			    } else {
				failures.put(f, invalidDocumentException(f));
			    }
			} catch (Exception e) {
			    failures.put(f, e);
			    LOGGER.error("{} was NOT released for cpu {} on several FECs.", f.getName(), cpu);
			}

			monitor.worked(WORK_UNIT);
		    }
		} else {
		    // With exactly one FEC this gives one release per CPU; with an empty FEC list nothing
		    // is released or counted.
		    for (String fec : fecs) {
			for (String cpu : cpus) {
			    IFile f = c.fesaFile;
			    FesaDocument d = c.fesaDocument;
			    try {
				if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
				    monitor.subTask(message + " " + f.getName() + " CPU=" + cpu + " for FEC " + fec);
				    RELEASE_MANAGER.release(d, cpu, fec, this.RTusage);
				    LOGGER.info("{} is released for cpu {} on {}.", f.getName(), cpu, fec);
				} else {
				    failures.put(f, invalidDocumentException(f));
				}
			    } catch (Exception e) {
				// Failures are keyed by file, so a later CPU's failure replaces an earlier one for
				// the same file.
				failures.put(f, e);
				LOGGER.error("{} was NOT released for cpu {} on {}.", f.getName(), cpu, fec);
			    }
			    monitor.worked(WORK_UNIT);
			}
		    }
		}

	    }
	    return computeReturnStatus();
	} finally {
	    monitor.done();
	}
    }

    private SortedSet<EclipseContainer> sortForRelease() {
	// TreeSet uses the natural ordering of DependencyContainer, and of two containers that compare
	// equal it keeps only the first.
	SortedSet<EclipseContainer> containers = new TreeSet<EclipseContainer>();
	for (IFile f : fesaFiles) {
	    containers.add(new EclipseContainer(f));
	}
	return containers;
    }

}
