/*
 * Stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the state of a problem on a server.
 */
package org.eclipse.epp.logging.aeri.core;

/**
 * The state of a problem on a server, with a message for the user.
 */
public interface IProblemState {

    /** @return the state */
    ProblemStatus getStatus();

    /** @param status the state */
    void setStatus(ProblemStatus status);

    /** @return the message for the user */
    String getMessage();

    /** @param message the message for the user */
    void setMessage(String message);
}
