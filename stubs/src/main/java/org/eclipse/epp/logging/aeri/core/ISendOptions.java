/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: what the user chose in the report dialog.
 */
package org.eclipse.epp.logging.aeri.core;

/**
 * The options the user chose for sending a report.
 */
public interface ISendOptions {

    /** @return the comment of the user */
    String getComment();

    /** @return the anonymous id of the reporter */
    String getReporterId();

    /** @return the name of the reporter */
    String getReporterName();

    /** @return the e-mail address of the reporter */
    String getReporterEmail();

    /** @return the severity the user gave */
    Severity getSeverity();

    /** @return whether the messages are to be anonymized */
    boolean isAnonymizeMessages();
}
