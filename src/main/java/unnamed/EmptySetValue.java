/*
 * Shares one immutable empty Set; adding to it throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

/**
 * The shared empty, read-only set.
 */
public final class EmptySetValue {

    public static final Set INSTANCE = Collections.EMPTY_SET;

    private EmptySetValue() {
    }
}
