package app.util;

/**
 * String checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for a string holding more than white space; false for null, empty or blank.
     */
    public static boolean isValid(String value) {
        // trim removes all characters up to U+0020, so "  \n" counts as not valid.
        return value != null && !value.trim().isEmpty();
    }
}
