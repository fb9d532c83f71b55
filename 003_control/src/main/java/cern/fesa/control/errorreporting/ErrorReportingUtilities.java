package cern.fesa.control.errorreporting;

/**
 * Helpers of the error reporting: the answer of the issue tracker to a report, and the escaping of the texts of a
 * report for the JSON message that carries it to the tracker.
 */
public final class ErrorReportingUtilities {

    private ErrorReportingUtilities() {
    }

    /**
     * The answer of the issue tracker to a report: whether the issue was filed, and what the tracker said.
     */
    public static class ReportResult {

        private final boolean submitted;

        private final String message;

        /**
         * @param submitted <code>true</code> if the tracker filed the issue
         * @param message the tracker's answer (the key of the filed issue), or why the issue was not filed
         */
        public ReportResult(boolean submitted, String message) {
            this.submitted = submitted;
            this.message = message;
        }

        /**
         * @return <code>true</code> if the tracker filed the issue
         */
        public boolean isSubmitted() {
            return submitted;
        }

        /**
         * @return the tracker's answer, or why the issue was not filed
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * Escapes a text for a JSON string: backslashes, double quotes and control characters (line breaks as
     * <code>\n</code>).
     *
     * @param text the text
     * @return the escaped text, without the enclosing quotes
     */
    public static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        escaped.append(c);
                    }
                    break;
            }
        }
        return escaped.toString();
    }
}
