/*
 * Drives the whole read-aloud flow by hand and prints what happened instead of asserting anything.
 * Control passes from the activity, through the recorded service start and service creation, to an
 * engine init called by hand, then to a drain of the main looper in which the shadow engine runs
 * every utterance. The output is the TtsService log tag, written by the listener MainActivity
 * installs, followed by the texts the engine received.
 */
package com.talvazo.pocketwellness;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The README's start, not a test: runs the app under Robolectric, the Android host here, and does
 * the host's part. It opens MainActivity with -Dsegments="First.|Second." (and -Dlanguage, en-US
 * by default), starts the service that MainActivity asked for, plays the engine's init (the
 * TextToSpeech shadow is the engine, and starts and finishes each utterance by itself), and
 * prints the service's log and the texts the engine was given to speak.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudExample {

    @Test
    public void run() {
        String language = System.getProperty("language", "en-US");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("sessionId", 1)
                .putExtra("language", language)
                .putStringArrayListExtra("segments", new ArrayList<>(Arrays.asList(System.getProperty("segments", "").split("\\|"))));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creating the service and running its start command loads the segments before the engine
        // is ready.
        TtsService service = Robolectric.buildService(TtsService.class, start).create().startCommand(0, 1).get();
        // Added before init so the engine reports the language as available; the tests show that a
        // missing language ends in error.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(language));
        // Robolectric's engine does not call onInit by itself, so the host calls it with SUCCESS.
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Speech steps are posted to the main looper, so idling runs the whole read to completion.
        shadowOf(getMainLooper()).idle();
        // The activity's listener logs every report under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TtsService")) {
            System.out.println(item.msg);
        }
        for (String text : shadowOf(service.tts).getSpokenTextList()) {
            System.out.println("spoken: " + text);
        }
    }
}
