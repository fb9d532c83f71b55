package cern.fesa.utils.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * This class is a tool helper for time related tasks.
 * 
 */
public final class TimeUtils {

    /** Default format of the current time: ISO 8601 local date and time, to the second */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private TimeUtils() {
    }

    /**
     * Returns the current local time in the default format, e.g. <code>2024-06-30T14:05:09</code>.
     * 
     * @return the formatted current time
     */
    public static String getTime() {
        return getTime(DEFAULT_PATTERN);
    }

    /**
     * Returns the current local time in the given format.
     * 
     * @param pattern the format, as defined by {@link DateTimeFormatter}
     * @return the formatted current time
     * @throws IllegalArgumentException if the pattern is invalid
     */
    public static String getTime(final String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
