/*
 * A background validation job that handles conditions for each given file. It reads the FESA
 * document and keeps only design classes of FESA 3.1.0 or later that pass validation. For these it
 * generates the condition XML, stores it in the condition database and generates the condition
 * header. Exceptions and invalid documents are recorded per file in the inherited failures map, so
 * the loop continues. The job status is computed from those failures at the end.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionJob extends ValidationJob {
    /** The slf logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConditionJob.class);

    /** The job name */
    private static final String JOB_NAME = "FESA condition handling job";

    public ConditionJob(List<IFile> fesaFiles) {
	super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	try {
	    String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " conditions";
	    // The total is twice the file count; each valid design file of FESA 3.1.0 or later passes
	    // WORK_UNIT to the validation sub-monitor, and every file reports WORK_UNIT more after
	    // processing.
	    monitor.beginTask(syncMessage, fesaFiles.size() * 2);
	    for (IFile f : fesaFiles) {
		String fileName = f.getName();
		try {
		    FesaDocument d = new FesaDocument(f.getLocationURI());
		    FesaEntity entity = d.read();

		    if (entity instanceof DesignClass) {
			if (entity.getFesaVersion().greaterOrEqual(new Version(3, 1, 0))) {
			    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
				monitor.subTask(syncMessage + " " + fileName);

				LOGGER.info("Generating condition xml file for {}.",fileName);

				// The upload and header steps run only when generateConditionXML returns false and
				// the check then passes; a true result skips both.
				if (!LabConditionUtils.generateConditionXML(d)) {
				    if (LabConditionUtils.checkConditionXML(d)) {
					LOGGER.info("Inserting condition xml file for {} into database.",fileName);
					if (!LabConditionUtils.insertConditionXMLintoDatabase(d)) {
					    LOGGER.info("Updating condition xml file for {} in database.",fileName);
					    LabConditionUtils.updateConditionXMLinDatabase(d);
					}

					LOGGER.info("Generating condition header for {}.",fileName);

					LabConditionUtils.generateConditionHeader(d);
				    }
				}
				// Runs for every valid design file, whatever the generation result, so on-disk
				// changes show up in the workspace.
				f.getProject().refreshLocal(IProject.DEPTH_INFINITE, null);
			    } else {
				failures.put(f, invalidDocumentException(f));
			    }

			} else
			    LOGGER.error("GSI's conditions are supported from FESA3 3.1.0 on.");
		    }

		} catch (Exception e) {
		    failures.put(f, e);
		}
		// Reached for every file, including skipped, invalid or failed ones, so progress always
		// advances.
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
