/*
 * Launch point that sends every service status report to the log and forwards the launching
 * intent's extras unchanged to TtsService under the START action, so the service receives whatever
 * extras the launcher supplied.
 */
package com.talvazo.pocketwellness;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.function.Consumer;

import unnamed.BoundFunction;

/**
 * The app's start: logs the service's status reports and, when opened with segments, starts
 * reading them with the intent's extras. Opened from the notification it starts nothing.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is static and is set before any start, so reports from a service started
        // below already reach the log; BoundFunction id 0 passes each report to this Consumer.
        TtsService.listener = new BoundFunction(0, (Consumer<Object>) report -> Log.i("TtsService", String.valueOf(report)));
        Intent intent = getIntent();
        // Opening without segments (from the service's notification, for instance) starts nothing.
        if (intent.hasExtra("segments")) {
            Intent start = new Intent(this, TtsService.class).setAction("lifekit.tts.START").putExtras(intent);
            // From API 26 a background service start is refused, so the foreground form is used
            // and the service must then post its notification promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(start);
            } else {
                startService(start);
            }
        }
    }
}
