/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the severity of a report.
 */
package org.eclipse.epp.logging.aeri.core;

/**
 * The severity that the user gives a report.
 */
public enum Severity {
    /** Not given */
    UNKNOWN(0);

    private final int value;

    Severity(int value) {
        this.value = value;
    }

    /** @return the value of the severity */
    public int getValue() {
        return value;
    }
}
