/*
 * Stand-in for the CLiX rule engine (org.raldadex.clx), which is not available here: one rule violation.
 */
package org.raldadex.clx.base;

/**
 * A rule violation found by a {@link ClxValidator}.
 */
public class ClxValidationError {

    private final int level;

    private final String message;

    private final Object node;

    ClxValidationError(int level, String message, Object node) {
        this.level = level;
        this.message = message;
        this.node = node;
    }

    /** @return the level of the rule, 2 for a warning */
    public int getLevel() {
        return level;
    }

    /** @return the message of the rule */
    public String getMessage() {
        return message;
    }

    /** @return the node that violates the rule */
    public Object getNode() {
        return node;
    }
}
