/*
 * Integer cap and unit-range clamp helpers.
 */
package unnamed;

public final class NumberUtils {

    private NumberUtils() {
    }

    public static int atMost(int value, int max) {
        return Math.min(value, max);
    }

    /**
     * The value clamped to [0, 1].
     */
    public static double clampUnit(double value) {
        // E.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
        return Math.max(0d, Math.min(1d, value));
    }
}
