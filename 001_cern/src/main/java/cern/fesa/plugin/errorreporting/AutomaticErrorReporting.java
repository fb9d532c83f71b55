/*
 * Connects the Eclipse automated error reporting framework to the FESA issue reporting service.
 * interested decides from the stack trace or the plugin id whether a problem is kept or ignored.
 * transform builds a report from the send options and stores it in the report field. submit turns
 * that stored report into a summary, an escaped text entry and a priority, and passes them to the
 * AutomaticErrorReportingManager. The report field is shared between these calls, so submit reuses
 * whatever transform built last.
 */
package cern.fesa.plugin.errorreporting;

import cern.fesa.control.errorreporting.AutomaticErrorReportingManager;
import cern.fesa.control.errorreporting.ErrorReportingUtilities;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;
import java.text.Normalizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.epp.logging.aeri.core.IModelFactory;
import org.eclipse.epp.logging.aeri.core.IProblemState;
import org.eclipse.epp.logging.aeri.core.IReport;
import org.eclipse.epp.logging.aeri.core.ISendOptions;
import org.eclipse.epp.logging.aeri.core.IServerConnection;
import org.eclipse.epp.logging.aeri.core.ProblemStatus;
import org.eclipse.epp.logging.aeri.core.util.Reports;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomaticErrorReporting implements IServerConnection {
    private static final Logger LOGGER = LoggerFactory
	    .getLogger(AutomaticErrorReporting.class);

    /**
     * Null until transform or the first submit runs; while it is null, generateEntry adds only the
     * log message.
     */
    private IReport report = null;

    @Override
    public void discarded(IStatus status, IEclipseContext eContext) {
	LOGGER.info("No error report was sent.");
    }

    @Override
    public IProblemState interested(IStatus status, IEclipseContext econtext,
	    IProgressMonitor monitor) {

	IProblemState state = IModelFactory.eINSTANCE.createProblemState();
	boolean interested = false;

	// Get the stack trace
	StackTraceElement[] st = status.getException().getStackTrace();
	// Any frame from a class whose name contains fesa.plugin. keeps the problem, and the first
	// match ends the loop.
	for (StackTraceElement s : st) {
	    if (s.getClassName().contains("fesa.plugin.")) {
		interested = true;
		state.setStatus(ProblemStatus.UNCONFIRMED);
		break;
	    }
	}

	// Without such a frame, only statuses from the fesa.plugin.ui plugin are kept; all others are
	// marked IGNORED.
	if (!interested) {
	    String pluginId = status.getPlugin();
	    if (pluginId.equals("fesa.plugin.ui")) {
		state.setStatus(ProblemStatus.UNCONFIRMED);
	    } else {
		state.setStatus(ProblemStatus.IGNORED);
	    }

	}

	return state;
    }

    @Override
    public IProblemState submit(IStatus status, IEclipseContext eContext,
	    IProgressMonitor monitor) throws IOException {
	monitor.beginTask(Messages.get(Message.AUTOMATICERRORREPORT_PROCESS)
		+ " ...", 1);
	String summary = status.getMessage();
	// Builds the report from the status when transform has not run, so the priority below has a
	// report to read.
	if (report == null) {
	    report = Reports.newReport(status);
	}
	String comment = generateEntry(status);
	// The priority is P followed by the severity value, e.g. a value of 2 gives P2.
	String priority = "P" + this.report.getSeverity().getValue();
	AutomaticErrorReportingManager aer = ServiceLocator
		.getService(AutomaticErrorReportingManager.class);
	ErrorReportingUtilities.ReportResult result = null;

	// errors caused by missing rights are reported with additional fields
	if (summary.contains("Missing appropriate rights")) {
	    result = aer.reportNewIssue(summary, comment, priority, "CSCOIN",
		    "acc-clus");
	} else {
	    result = aer.reportNewIssue(summary, comment, priority);
	}

	IProblemState response = IModelFactory.eINSTANCE.createProblemState();

	// The manager's message goes into the returned state either way: the state is UNCONFIRMED when
	// the report was submitted and FAILURE when it was refused.
	if (result != null) {
	    if (result.isSubmitted()) {
		response.setStatus(ProblemStatus.UNCONFIRMED);
		String message = result.getMessage();
		response.setMessage(message);
		LOGGER.info("REPORT sent.");
		LOGGER.info(message);
	    } else {
		response.setStatus(ProblemStatus.FAILURE);
		String message = result.getMessage();
		response.setMessage(message);
		LOGGER.info("REPORT not sent.");
		LOGGER.info(message);
	    }
	}

	monitor.done();
	return response;
    }

    @Override
    public IReport transform(IStatus status, IEclipseContext econtext) {

	ISendOptions options = econtext
		.get(ISendOptions.class);

	// Creates the report object.
	report = Reports.newReport(status);

	// Fills the report object with the UI inputs.
	report.setComment(options.getComment());
	report.setAnonymousId(options.getReporterId());
	report.setName(options.getReporterName());
	report.setEmail(options.getReporterEmail());
	report.setSeverity(options.getSeverity());

	// Anonymize the data on the user's request
	if (options.isAnonymizeMessages()) {
	    Reports.anonymizeMessages(report);
	}

	return report;
    }

    /**
     * Newlines, returns and tabs become two-character escapes (a backslash followed by n, r or t).
     * NFD then splits accented letters so the ASCII filter drops only the mark, turning é into e,
     * while other non-ASCII characters vanish entirely.
     */
    private String jsonEscape(String str) {
	// Escape
	str = str.replaceAll("\n", "\\\\n");
	str = str.replaceAll("\r", "\\\\r");
	str = str.replaceAll("\t", "\\\\t");
	// Normalize
	str = Normalizer.normalize(str, Normalizer.Form.NFD);
	// Remove non ASCII characters
	str = str.replaceAll("[^\\x00-\\x7F]", "");

	return str;
    }

    private String generateEntry(IStatus status) {
	// Add log-message
	String comment = status.getMessage();

	comment += "\r\n\n";
	// Add report in pretty format
	if (report != null) {
	    // Add user comment
	    if (report.getComment() != null) {
		comment = report.getComment();
		comment += "\r\n\n";
	    }

	    comment += Reports.toPrettyString(report);
	}

	return jsonEscape(comment);
    }

}
