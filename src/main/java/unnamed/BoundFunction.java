/*
 * Adapts one bound value into a Selector whose id chooses between a locale test on a Voice and
 * passing the argument on to a Consumer.
 */
package unnamed;

import android.speech.tts.Voice;

import java.util.function.Consumer;

/**
 * A function over a bound value, picked by id: 5 whether a Voice's locale equals the bound
 * Locale; 0 hands the value to the bound Consumer (TtsService.listener) and returns null.
 */
public final class BoundFunction implements Selector {

    private final int id;
    private final Object bound;

    public BoundFunction(int id, Object bound) {
        this.id = id;
        this.bound = bound;
    }

    @Override
    public Object invoke(Object value) {
        switch (id) {
            case 5:
                // The Boolean is Comparable, so it can serve as a SelectorComparator key, where
                // false orders below true.
                return ((Voice) value).getLocale().equals(bound);
            case 0:
                ((Consumer) bound).accept(value);
                return null;
            default:
                return null;
        }
    }
}
