/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the report helpers.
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
        return new Report(status.getPlugin() + ": " + status.getMessage());
    }

    /**
     * Hides the messages of a report.
     * 
     * @param report the report
     */
    public static void anonymizeMessages(IReport report) {
        ((Report) report).status = "HIDDEN";
    }

    /**
     * @param report the report
     * @return the report as text
     */
    public static String toPrettyString(IReport report) {
        Report r = (Report) report;
        return "Status: " + r.status + "\nSeverity: " + r.severity + "\nReporter: " + r.name + " <" + r.email + ">";
    }

    /** A report: what the user adds, and the problem. */
    private static final class Report implements IReport {
        private String status;
        private Severity severity = Severity.UNKNOWN;
        private String comment;
        private String name;
        private String email;

        Report(String status) {
            this.status = status;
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
