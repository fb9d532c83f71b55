/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: an error report.
 */
package org.eclipse.epp.logging.aeri.core;

/**
 * The report of a problem, with what the user adds to it.
 */
public interface IReport {

    /** @return the severity the user gave */
    Severity getSeverity();

    /** @param severity the severity the user gave */
    void setSeverity(Severity severity);

    /** @return the comment of the user */
    String getComment();

    /** @param comment the comment of the user */
    void setComment(String comment);

    /** @param id the anonymous id of the reporter */
    void setAnonymousId(String id);

    /** @param name the name of the reporter */
    void setName(String name);

    /** @param email the e-mail address of the reporter */
    void setEmail(String email);
}
