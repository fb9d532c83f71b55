package cern.fesa.control.errorreporting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the errors that the tooling meets and that the framework maintainers should know of.
 */
public final class AutomaticErrorReportProduction {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticErrorReportProduction.class);

    private AutomaticErrorReportProduction() {
    }

    /**
     * Reports an error. For now the report is only logged at error level: the issue tracker connection comes
     * with a later issue.
     *
     * @param message the description of the error
     */
    public static void report(String message) {
        LOGGER.error("Error report: {}", message);
    }
}
