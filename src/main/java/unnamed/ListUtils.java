/*
 * Wraps one element in an immutable single-element list, on which add and set throw.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
