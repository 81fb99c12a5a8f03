/*
 * Raw-typed list helpers: a sum over Number elements, a bounded prefix view, a copy, and a linear
 * scan for the maximum under a Comparator.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static double sum(List values) {
        double total = 0d;
        for (Object value : values) {
            // Each element must be a Number or this throws ClassCastException; an empty list sums
            // to 0.0.
            total += ((Number) value).doubleValue();
        }
        return total;
    }

    /**
     * The first n elements, or all of them when there are fewer.
     */
    public static List take(List list, int n) {
        // subList gives a view backed by list, not a copy; take([a, b, c], 5) returns all three,
        // while a negative n throws IndexOutOfBoundsException.
        return list.subList(0, Math.min(n, list.size()));
    }

    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }

    /**
     * The greatest element by the comparator, the first of equal ones; null for an empty list.
     */
    public static Object pickBest(List list, Comparator comparator) {
        Object best = null;
        for (Object item : list) {
            // Strict greater-than keeps the first of tied elements, e.g. keys 3, 5, 5 pick the
            // first 5.
            if (best == null || comparator.compare(item, best) > 0) {
                best = item;
            }
        }
        return best;
    }
}
