/*
 * String helpers with fixed argument order and null instead of exceptions for parsing.
 */
package unnamed;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Where needle stands in text from the index from on, or -1.
     */
    public static int indexOf(String needle, String text, int from) {
        // The needle comes first, unlike String.indexOf; a negative from counts as 0, e.g.
        // indexOf("b", "abab", 2) is 3.
        return text.indexOf(needle, from);
    }

    /**
     * The whole number that text spells, or null when it spells none.
     */
    public static Integer toIntOrNull(String text) {
        try {
            // Takes only an optional sign and decimal digits; surrounding spaces or values outside
            // int range give null.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
