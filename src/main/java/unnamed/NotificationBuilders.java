/*
 * Creates Notification builders tied to one channel id, using a constructor that exists only from
 * API 26; the channel must exist before posting.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {

    private NotificationBuilders() {
    }

    /**
     * A builder on the read-aloud channel, the one TtsService.startForegroundNow creates.
     */
    public static Notification.Builder create(Context context) {
        return new Notification.Builder(context, "lifekit.article_tts");
    }
}
