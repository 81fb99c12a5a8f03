/*
 * Robolectric check of the launch path. MainActivity must forward its segments to TtsService under
 * the START action; after a PAUSE command, notification 10201 must show the pausedLabel extra and
 * its tap intent must still open MainActivity.
 */
package com.talvazo.pocketwellness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsReadingAndTheNotificationOpensTheAppStillAfterAPause() {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, MainActivity.class)
                .putExtra("pausedLabel", "Paused")
                .putStringArrayListExtra("segments", new ArrayList<>(List.of("One.", "Two.")));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // Robolectric only records the start request, so the service is built here from the
        // recorded intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TtsService.class.getName(), start.getComponent().getClassName());
        assertEquals("lifekit.tts.START", start.getAction());
        assertEquals(List.of("One.", "Two."), start.getStringArrayListExtra("segments"));

        // Start id 1 delivers START to a newly created service instance.
        ServiceController<TtsService> controller = Robolectric.buildService(TtsService.class, start).create().startCommand(0, 1);
        // withIntent swaps the controller's intent, so this second startCommand delivers PAUSE to
        // the same instance.
        controller.withIntent(new Intent("lifekit.tts.PAUSE")).startCommand(0, 2);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10201);
        assertEquals("Paused", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads back the intent wrapped in the notification's PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
