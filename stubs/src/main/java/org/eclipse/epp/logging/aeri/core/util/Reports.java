/*
 * Stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the report helpers. A report holds the problem's status and exception with what the user adds.
 */
package org.eclipse.epp.logging.aeri.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.epp.logging.aeri.core.IReport;
import org.eclipse.epp.logging.aeri.core.Severity;

/**
 * Makes and prints reports.
 */
public final class Reports {

    private Reports() {
    }

    /**
     * @param status the problem
     * @return a new report of the problem
     */
    public static IReport newReport(IStatus status) {
        return new Report(status.getPlugin() + ": " + status.getMessage(), status.getException());
    }

    /**
     * Hides the messages of a report.
     * 
     * @param report the report
     */
    public static void anonymizeMessages(IReport report) {
        ((Report) report).status = "HIDDEN";
        ((Report) report).anonymized = true;
    }

    /**
     * @param report the report
     * @return the report as text
     */
    public static String toPrettyString(IReport report) {
        Report r = (Report) report;
        StringBuilder text = new StringBuilder("Status: " + r.status);
        for (Throwable t = r.exception; t != null; t = t.getCause()) {
            text.append(t == r.exception ? "\nException: " : "\nCaused by: ");
            text.append(r.anonymized ? t.getClass().getName() : t.toString());
            for (StackTraceElement frame : t.getStackTrace()) {
                text.append("\n\tat ").append(frame);
            }
        }
        return text + "\nSeverity: " + r.severity + "\nReporter: " + r.name
                + (r.email == null ? "" : " <" + r.email + ">");
    }

    /** A report: what the user adds, and the problem. */
    private static final class Report implements IReport {
        private String status;
        private final Throwable exception;
        private boolean anonymized;
        private Severity severity = Severity.UNKNOWN;
        private String comment;
        private String name;
        private String email;

        Report(String status, Throwable exception) {
            this.status = status;
            this.exception = exception;
        }

        public Severity getSeverity() {
            return severity;
        }

        public void setSeverity(Severity severity) {
            this.severity = severity;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setAnonymousId(String id) {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
