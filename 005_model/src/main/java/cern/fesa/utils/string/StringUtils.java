package cern.fesa.utils.string;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a tool helper for string related tasks.
 * 
 */
public final class StringUtils {

    /** Pattern of a parameter reference: <code>${name}</code> */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]*)\\}");

    private StringUtils() {
    }

    /**
     * Replaces the parameter references <code>${name}</code> of a template by the values of the
     * parameters. A reference to a parameter that has no value is left as it is.
     * 
     * @param template the template
     * @param parameters the values of the parameters, by name; may be <code>null</code>
     * @return the template with its parameter references replaced
     */
    public static String replaceParameters(final String template, final Map<String, String> parameters) {
        if (parameters == null) {
            return template;
        }
        final Matcher matcher = PARAMETER.matcher(template);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String value = parameters.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
