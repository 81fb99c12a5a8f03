/*
 * Sort keys for the service's choices: voice quality, then whether an engine package is a system
 * app and its intent priority.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.Voice;

/**
 * A sort key picked by id: 5 a Voice's quality, 6 whether a ResolveInfo's service belongs to a
 * system app, 7 a ResolveInfo's priority.
 */
public final class PlainFunction implements Selector {

    private final int id;

    public PlainFunction(int id) {
        this.id = id;
    }

    @Override
    public Object invoke(Object value) {
        switch (id) {
            case 5:
                // A higher quality value is better, so under SelectorComparator it sorts later and
                // pickBest takes it.
                return ((Voice) value).getQuality();
            case 6:
                // FLAG_SYSTEM is one bit of flags; the masked test gives a Boolean, ranking
                // non-system apps below system ones.
                return (((ResolveInfo) value).serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            case 7:
                // The boxed int compares numerically, so a higher priority sorts later.
                return ((ResolveInfo) value).priority;
            default:
                return null;
        }
    }
}
