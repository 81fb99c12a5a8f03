/*
 * Sizes a copy of an iterable in advance: a Collection gives its exact size and any other Iterable
 * falls back to ten.
 */
package unnamed;

import java.util.Collection;

public final class IterableUtils {

    private IterableUtils() {
    }

    /**
     * An initial capacity for a copy: the size of a Collection, else 10.
     */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
