/*
 * Shares one immutable empty List, so no new list is allocated; adding to it throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The shared empty, read-only list.
 */
public final class EmptyListValue {

    public static final List INSTANCE = Collections.EMPTY_LIST;

    private EmptyListValue() {
    }
}
