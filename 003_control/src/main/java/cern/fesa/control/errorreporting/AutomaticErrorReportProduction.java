package cern.fesa.control.errorreporting;

import cern.fesa.control.errorreporting.ErrorReportingUtilities.ReportResult;
import cern.fesa.utils.service.ServiceLocator;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the errors that the tooling meets and that the framework maintainers should know of: each report is
 * logged and filed as a new issue in the issue tracker through the {@link AutomaticErrorReportingManager}. As the
 * plug-in's error report connector does, errors caused by missing rights go to the infrastructure's project.
 */
public final class AutomaticErrorReportProduction {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticErrorReportProduction.class);

    private static final String PRIORITY = "P3";

    private static final String MISSING_RIGHTS = "Missing appropriate rights";

    private static final String RIGHTS_PROJECT = "CSCOIN";

    private static final String RIGHTS_COMPONENT = "acc-clus";

    private AutomaticErrorReportProduction() {
    }

    /**
     * Reports an error.
     *
     * @param message the description of the error
     */
    public static void report(String message) {
        LOGGER.error("Error report: {}", message);
        StringWriter trace = new StringWriter();
        new Throwable("Reported from").printStackTrace(new PrintWriter(trace));
        file(message, message + "\n\nUser: " + System.getProperty("user.name") + "\n" + trace);
    }

    /**
     * Reports an exception, with its stack trace.
     *
     * @param e the exception
     */
    public static void reportException(Exception e) {
        LOGGER.error("Error report: {}", e.toString());
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        file(e.toString(), "User: " + System.getProperty("user.name") + "\n" + trace);
    }

    private static void file(String summary, String description) {
        AutomaticErrorReportingManager manager = ServiceLocator.getService(AutomaticErrorReportingManager.class);
        String comment = ErrorReportingUtilities.escape(description);
        ReportResult result;
        if (summary.contains(MISSING_RIGHTS)) {
            result = manager.reportNewIssue(summary, comment, PRIORITY, RIGHTS_PROJECT, RIGHTS_COMPONENT);
        }
        else {
            result = manager.reportNewIssue(summary, comment, PRIORITY);
        }
        LOGGER.info("Error report {}: {}", result.isSubmitted() ? "sent" : "not sent", result.getMessage());
    }
}
