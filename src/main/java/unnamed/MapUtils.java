/*
 * Builds a mutable map from KeyValue entries that keeps their insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * A map that keeps the order of the given entries.
     */
    public static Map mapOf(KeyValue[] entries) {
        Map map = new LinkedHashMap();
        for (KeyValue entry : entries) {
            // A repeated key replaces the value but keeps its first position, e.g. a=1, b=2, a=3
            // gives {a=3, b=2}.
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
