/*
 * Robolectric specification of TtsService. Each test builds the service from a START intent, runs
 * the engine's init through the shadow's OnInitListener, then checks the reports the static
 * listener collects, the spoken texts, the foreground notification and the MediaSession state.
 * Either the engine's own callbacks stay on, so the shadow finishes utterances when the main
 * looper is idled, or they are turned off and the test calls UtteranceListener with ids written as
 * sessionId:segmentIndex:generation.
 */
package com.talvazo.pocketwellness;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.BoundFunction;
import unnamed.UtteranceListener;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

    /**
     * With two segments of 200 characters, a range start of 100 in segment 0 is (100 / 200) / 2 =
     * 0.25 progress and 150 is 0.375.
     */
    private static final String A = "a".repeat(200);
    private static final String B = "b".repeat(200);

    /**
     * Every report the service sends, in order; each map has sessionId, status, segmentIndex and
     * progress.
     */
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private ServiceController<TtsService> controller;

    @Before
    public void listen() {
        // Set before each test so reports land in this instance's list.
        TtsService.listener = new BoundFunction(0, (Consumer<Object>) report -> reports.add((Map<String, Object>) report));
        // Makes en-US available to the shadow engine; fr-FR is never added, which the error test
        // relies on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /**
     * sessionId 7 leads every utterance id below; estimatedDurationMs scales progress into the
     * paused playback position, e.g. 0.25 × 60000 = 15000 ms.
     */
    private static Intent startIntent(String... segments) {
        return new Intent("lifekit.tts.START")
                .putExtra("sessionId", 7)
                .putExtra("title", "Sleep")
                .putExtra("topicTitle", "Rest")
                .putExtra("language", "en-US")
                .putExtra("playingLabel", "Playing")
                .putExtra("pausedLabel", "Paused")
                .putExtra("pauseLabel", "Pause")
                .putExtra("resumeLabel", "Resume")
                .putExtra("stopLabel", "Stop")
                .putExtra("estimatedDurationMs", 60000)
                .putStringArrayListExtra("segments", new ArrayList<>(Arrays.asList(segments)));
    }

    private TtsService start(String... segments) {
        // The first test shows this start reports preparing and goes to the foreground before the
        // engine is ready.
        controller = Robolectric.buildService(TtsService.class, startIntent(segments)).create().startCommand(0, 1);
        return controller.get();
    }

    private static void init(TtsService service, int status) {
        shadowOf(service.tts).getOnInitListener().onInit(status);
    }

    /** Started and ready, with the engine's own utterance callbacks off: the test plays them. */
    private TtsService startPlaying(String... segments) {
        TtsService service = start(segments);
        init(service, TextToSpeech.SUCCESS);
        // Removes the service's progress listener so the shadow cannot finish utterances, leaving
        // the test to call UtteranceListener directly.
        service.tts.setOnUtteranceProgressListener(null);
        return service;
    }

    private void command(String action) {
        // Start id 2 delivers the action to the same running instance.
        controller.withIntent(new Intent(action)).startCommand(0, 2);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including what the service posts to its
        // handler.
        shadowOf(getMainLooper()).idle();
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Map<String, Object> report : reports) {
            statuses.add((String) report.get("status"));
        }
        return statuses;
    }

    private Map<String, Object> last() {
        return reports.get(reports.size() - 1);
    }

    private static List<String> spoken(TtsService service) {
        return shadowOf(service.tts).getSpokenTextList();
    }

    @Test
    public void startPublishesTheSessionAndSpeaksTheFirstTrimmedSegmentOnceReady() {
        // Trimming removes the no-break space and the newline, and the all-space segment is
        // dropped, leaving two segments.
        TtsService service = start(" \u00a0One. ", "  ", "Two.\n");
        assertEquals(List.of("One.", "Two."), service.segments);
        // Only preparing is reported before init, yet the foreground notification is already
        // posted.
        assertEquals(List.of("preparing"), statuses());
        assertEquals(10201, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        init(service, TextToSpeech.SUCCESS);
        // Without idling, the shadow has not finished the first utterance, so only it has been
        // spoken.
        assertEquals(List.of("One."), spoken(service));
        assertEquals(Map.of("sessionId", 7, "status", "playing", "segmentIndex", 0, "progress", 0.0), last());
    }

    @Test
    public void engineReadyBeforeTheStartSpeaksAtOnce() {
        controller = Robolectric.buildService(TtsService.class, startIntent("One.")).create();
        TtsService service = controller.get();
        // Init comes before the START here, so the service must use an already ready engine as
        // soon as segments arrive.
        init(service, TextToSpeech.SUCCESS);
        controller.startCommand(0, 1); // runs the main looper: the engine reads it through
        assertEquals(List.of("One."), spoken(service));
        assertEquals(List.of("preparing", "playing", "completed", "idle"), statuses());
    }

    @Test
    public void readsEverySegmentInOrderThenCompletesAndStops() {
        TtsService service = start("One.", "Two.", "Three.");
        init(service, TextToSpeech.SUCCESS);
        idle();
        assertEquals(List.of("One.", "Two.", "Three."), spoken(service));
        // One playing report per segment, then completed at the last segment with progress 1.0,
        // then idle as the service stops itself.
        assertEquals(List.of("preparing", "playing", "playing", "playing", "completed", "idle"), statuses());
        assertEquals(Map.of("sessionId", 7, "status", "completed", "segmentIndex", 2, "progress", 1.0), reports.get(4));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rangesMoveThePositionAndStaleCallbacksChangeNothing() {
        TtsService service = startPlaying(A, B);
        UtteranceListener engine = service.utteranceListener;
        // 7:0:1 is the current utterance, segment 0 of session 7.
        engine.onStart("7:0:1");
        engine.onRangeStart("7:0:1", 100, 101, 0);
        engine.onRangeStart("7:0:1", 101, 102, 0); // 0.0025 further: throttled
        engine.onRangeStart("7:1:1", 150, 151, 0); // another segment
        engine.onRangeStart("6:0:1", 150, 151, 0); // another session
        engine.onDone("7:0:0"); // an older generation
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9)); // no start timeout after onStart
        // Only the first range reports, at 0.25, while charIndex still follows the throttled range
        // to 101; the stale callbacks changed nothing.
        assertEquals(List.of("preparing", "playing", "playing"), statuses());
        assertEquals(0.25, (double) last().get("progress"), 1e-9);
        assertEquals(101, service.charIndex);

        // The current done moves to segment 1, reported at progress 1 / 2 = 0.5 once the queued
        // speak runs.
        engine.onDone("7:0:1");
        idle();
        assertEquals(List.of(A, B), spoken(service));
        assertEquals(Map.of("sessionId", 7, "status", "playing", "segmentIndex", 1, "progress", 0.5), last());
    }

    @Test
    public void pauseStopsTheEngineAndKeepsThePosition() {
        TtsService service = startPlaying(A, B);
        service.utteranceListener.onRangeStart("7:0:1", 100, 101, 0);
        idle();
        // PAUSE stops the engine but keeps the range position, so the paused report carries 0.25.
        command("lifekit.tts.PAUSE");
        assertTrue(shadowOf(service.tts).isStopped());
        assertEquals(Map.of("sessionId", 7, "status", "paused", "segmentIndex", 0, "progress", 0.25), last());

        service.utteranceListener.onDone("7:0:1"); // the stopped utterance
        idle();
        // The done of the stopped utterance is no longer current, so B is never spoken.
        assertEquals(List.of(A), spoken(service));
        assertEquals("paused", last().get("status"));
    }

    /** What the MediaSession does on a controller's play or pause. */
    private static void mediaSessionCall(TtsService service, String dispatch) {
        ReflectionHelpers.callInstanceMethod(service.mediaSession, dispatch,
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("controller", 0, 0)));
        idle();
    }

    private static PlaybackState playbackState(TtsService service) {
        // Reads the last state the service set on the session through a private framework field.
        return ReflectionHelpers.getField(service.mediaSession, "mPlaybackState");
    }

    @Test
    public void resumeSpeaksTheRestOfTheSegmentFromTheMediaSession() {
        TtsService service = startPlaying(A, B);
        service.utteranceListener.onRangeStart("7:0:1", 150, 151, 0);
        idle();
        mediaSessionCall(service, "dispatchPause");
        assertEquals("paused", last().get("status"));
        mediaSessionCall(service, "dispatchPlay");
        // Resume speaks the remainder from charIndex 150 as a new utterance, and progress stays at
        // 150 / 200 / 2 = 0.375.
        assertEquals(List.of(A, A.substring(150)), spoken(service));
        assertEquals("playing", last().get("status"));
        assertEquals(0.375, (double) last().get("progress"), 1e-9);
    }

    @Test
    public void resumeBeforeTheEngineIsReadyWaitsForIt() {
        TtsService service = start("One.");
        command("lifekit.tts.PAUSE");
        command("lifekit.tts.RESUME");
        // Resuming while still preparing reports preparing again, and speaking waits for init.
        assertEquals(List.of("preparing", "paused", "preparing"), statuses());
        init(service, TextToSpeech.SUCCESS);
        assertEquals(List.of("One."), spoken(service));
        assertEquals("playing", last().get("status"));
    }

    @Test
    public void theNotificationsStopActionEndsTheSession() {
        TtsService service = startPlaying("One.");
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(10201);
        // actions[1] is Stop; its saved intent's action is sent back as a command, as a tap would
        // send it.
        Intent stop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        command(stop.getAction());
        assertEquals(Map.of("sessionId", 7, "status", "idle", "segmentIndex", 0, "progress", 0.0), last());
        // Stop clears the mediaSession field, reports idle at segment 0 and stops both the engine
        // and the service.
        assertNull(service.mediaSession);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service.tts).isStopped());
    }

    @Test
    public void notificationAndMediaSessionFollowPlayAndPause() {
        TtsService service = startPlaying(A, B);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(10201);
        assertEquals("lifekit.article_tts", notification.getChannelId());
        assertEquals("Sleep", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);
        assertEquals("lifekit.tts.PAUSE", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(PlaybackState.STATE_PLAYING, playbackState(service).getState());

        service.utteranceListener.onRangeStart("7:0:1", 100, 101, 0);
        idle();
        command("lifekit.tts.PAUSE");
        notification = shadowOf(manager).getNotification(10201);
        assertEquals("Paused", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Resume", notification.actions[0].title);
        assertEquals("lifekit.tts.RESUME", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        PlaybackState state = playbackState(service);
        assertEquals(PlaybackState.STATE_PAUSED, state.getState());
        // The paused position is progress × estimatedDurationMs: 0.25 × 60000 = 15000 ms.
        assertEquals(15000, state.getPosition());
    }

    /**
     * Builds an engine entry for the package manager: system sets the FLAG_SYSTEM bit that
     * PlainFunction id 6 reads, and priority is what id 7 reads.
     */
    private static ResolveInfo engine(String packageName, boolean system, int priority, boolean enabled) {
        ResolveInfo info = new ResolveInfo();
        info.priority = priority;
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = packageName + ".Engine";
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.enabled = enabled;
        info.serviceInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return info;
    }

    private static String requestedEngine() {
        // Creates a fresh service and reads the engine package its TextToSpeech was asked for;
        // null means no particular engine was named.
        TtsService service = Robolectric.buildService(TtsService.class).create().get();
        return ReflectionHelpers.getField(service.tts, "mRequestedEngine");
    }

    @Test
    public void engineIsTheEnabledDefaultElseTheBestEnabledServiceElseTheSystems() {
        assertNull(requestedEngine());

        Intent query = new Intent("android.intent.action.TTS_SERVICE");
        // Engines resolve from the TTS_SERVICE intent; the disabled entry loses despite priority
        // 9, system apps outrank the user app, and priority then decides between them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(query, List.of(
                engine("user.high", false, 9, true),
                engine("system.low", true, 1, true),
                engine("system.high", true, 5, true),
                engine("system.off", true, 9, false)));
        assertEquals("system.high", requestedEngine());

        // The default setting counts only once its package is installed and enabled.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "tts_default_synth", "user.default");
        assertEquals("system.high", requestedEngine()); // not installed
        PackageInfo installed = new PackageInfo();
        installed.packageName = "user.default";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "user.default";
        installed.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        assertEquals("user.default", requestedEngine());
    }

    private static Voice voice(String name, Locale locale, int quality, boolean network) {
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, Collections.emptySet());
    }

    @Test
    public void voiceIsAnOfflineOneOfTheLanguageAndCountryExactLocaleThenQualityFirst() {
        TtsService service = start("One.");
        init(service, TextToSpeech.SUCCESS);
        // With no voices available, the service sets the language instead.
        assertEquals(Locale.US, shadowOf(service.tts).getCurrentLanguage()); // no voice fits

        // Only offline voices whose locale equals en-US exactly remain, leaving out network, UK,
        // France and language-only English, so quality 300 beats 200.
        ShadowTextToSpeech.addVoice(voice("network", Locale.US, 500, true));
        ShadowTextToSpeech.addVoice(voice("british", Locale.UK, 500, false));
        ShadowTextToSpeech.addVoice(voice("french", Locale.FRANCE, 500, false));
        ShadowTextToSpeech.addVoice(voice("english", Locale.ENGLISH, 400, false));
        ShadowTextToSpeech.addVoice(voice("us.low", Locale.US, 200, false));
        ShadowTextToSpeech.addVoice(voice("us.high", Locale.US, 300, false));
        service = start("One.");
        init(service, TextToSpeech.SUCCESS);
        assertEquals("us.high", shadowOf(service.tts).getCurrentVoice().getName());
        // No language was set on this new engine once a voice was chosen.
        assertNull(shadowOf(service.tts).getCurrentLanguage());
    }

    private void assertEndsInError(TtsService service) {
        // The last two reports must be error then idle; clearing lets the next case start from an
        // empty list.
        assertEquals(List.of("error", "idle"), statuses().subList(reports.size() - 2, reports.size()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        reports.clear();
    }

    @Test
    public void errorsAreReportedThenTheServiceStops() {
        TtsService service = start("One.");
        // First case: the engine fails to initialise.
        init(service, TextToSpeech.ERROR);
        assertEndsInError(service);

        // fr-FR was never added to the shadow's available languages.
        controller = Robolectric.buildService(TtsService.class, startIntent("Un.").putExtra("language", "fr-FR")).create().startCommand(0, 1);
        service = controller.get(); // a language the engine lacks
        init(service, TextToSpeech.SUCCESS);
        assertEndsInError(service);

        service = start("One.");
        service.tts.shutdown(); // the engine refuses speak()
        init(service, TextToSpeech.SUCCESS);
        assertEndsInError(service);

        service = startPlaying("One."); // no utterance start
        // The speak timeout fires after seven seconds but within eight when onStart never arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(statuses().contains("error"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEndsInError(service);

        service = startPlaying("One.");
        // The two-argument onError delegates to the one-argument form, so a network error code
        // ends the session the same way.
        service.utteranceListener.onError("7:0:1", TextToSpeech.ERROR_NETWORK);
        idle();
        assertEndsInError(service);
    }

    @Test
    public void anIntentWithoutActionStopsTheServiceOnlyWhenNothingIsLoaded() {
        controller = Robolectric.buildService(TtsService.class).create().startCommand(0, 1);
        // An actionless start with nothing loaded stops the service at once.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        TtsService service = start("One.");
        // The same empty intent leaves a loaded session running.
        controller.withIntent(new Intent()).startCommand(0, 2);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
