/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the states of a problem.
 */
package org.eclipse.epp.logging.aeri.core;

/**
 * The state of a problem on a server.
 */
public enum ProblemStatus {
    /** Reported, not yet confirmed */
    UNCONFIRMED,
    /** Not wanted by the server */
    IGNORED,
    /** The report failed */
    FAILURE
}
