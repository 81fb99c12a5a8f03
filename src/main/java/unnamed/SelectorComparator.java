/*
 * Lexicographic comparator built from Selector keys, the form pickBest uses to rank voices or
 * engines.
 */
package unnamed;

import java.util.Comparator;

/**
 * Compares two items by each selector's value in turn (Comparable, null lowest); the first
 * difference decides. Id 0 is the only kind.
 */
public final class SelectorComparator implements Comparator {

    private final Selector[] selectors;

    public SelectorComparator(int id, Selector[] selectors) {
        this.selectors = selectors;
    }

    @Override
    public int compare(Object first, Object second) {
        // With an empty selectors array every pair compares as equal.
        for (Selector selector : selectors) {
            Comparable a = (Comparable) selector.invoke(first);
            Comparable b = (Comparable) selector.invoke(second);
            // a == b covers two nulls and the same instance; otherwise null sorts lowest, e.g.
            // null against 3 gives -1, and keys of different types throw ClassCastException in
            // compareTo.
            int result = a == b ? 0 : a == null ? -1 : b == null ? 1 : a.compareTo(b);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
