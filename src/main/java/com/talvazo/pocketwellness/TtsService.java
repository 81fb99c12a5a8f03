/*
 * Runs text-to-speech playback of a list of text segments as a foreground media service,
 * controlled by START, PAUSE, RESUME and STOP intent actions that arrive in onStartCommand.
 * handleStart loads and trims the segments and weights each one by its length. Once the engine
 * created in onCreate reports ready through onInit, setupTtsVoice picks a voice and speakCurrent
 * speaks the current segment from charIndex. Each utterance id encodes the session, the segment
 * and a generation counter that pause, stop and every new speak advance, so parseUtteranceKey and
 * isCurrentUtterance let callbacks ignore stale utterances. Every state change goes through
 * reportState to the static listener as a map of session, status, segment and overall progress,
 * while updatePlaybackState and postNotification mirror it into the MediaSession and the
 * notification with id 10201.
 */
package com.talvazo.pocketwellness;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Result;

import unnamed.BoundFunction;
import unnamed.CollectionUtils;
import unnamed.EmptyListValue;
import unnamed.EmptySetValue;
import unnamed.IterableUtils;
import unnamed.KeyValue;
import unnamed.ListUtils;
import unnamed.MapUtils;
import unnamed.NotificationBuilders;
import unnamed.NumberUtils;
import unnamed.PendingSpeakTask;
import unnamed.PlainFunction;
import unnamed.Selector;
import unnamed.SelectorComparator;
import unnamed.SessionCallback;
import unnamed.SpeakTimeoutTask;
import unnamed.StringUtils;
import unnamed.UtteranceKey;
import unnamed.UtteranceListener;

/**
 * Implements OnInitListener so that the engine it constructs reports readiness back through
 * onInit.
 */
public final class TtsService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Static receiver of every state map that reportState builds; while it is null, reports are
     * built and then dropped. Because it is static, every instance shares it.
     */
    public static BoundFunction listener;

    public TextToSpeech tts;
    public MediaSession mediaSession;
    /**
     * Trimmed, non-empty segment strings of the current session. Stop replaces them with the
     * shared empty list, and that empty list is what the pause, resume and idle checks test for.
     */
    public List segments = EmptyListValue.INSTANCE;
    /**
     * Runs parallel to segments: weight i is the length of segment i, at least 1. The progress
     * math indexes both lists with the same index.
     */
    public List weights = EmptyListValue.INSTANCE;
    /**
     * Sum of weights; a value of zero or less makes both progress methods return 0.
     */
    public double totalWeight;
    /**
     * Estimated length of the whole session in milliseconds, which handleStart forces to at least
     * 1. It scales progress into the MediaSession position.
     */
    public int estimatedDurationMs = 1;
    /**
     * Id supplied by the START intent and embedded in utterance ids and in every report; it is
     * zero after stop.
     */
    public int sessionId;
    public int segmentIndex;
    /**
     * Offset within the current segment where speaking resumes. speakCurrent passes it through
     * NumberUtils.atMost with the segment length, and an offset at the end moves on to the next
     * segment.
     */
    public int charIndex;
    /**
     * Offset in the segment at which the current utterance's text begins; speakCurrent sets it
     * together with charIndex.
     */
    public int startCharIndex;
    /**
     * Segment and progress of the last "playing" report that was delivered, or -1 when the last
     * report had another status. reportState uses them to drop near-duplicate reports.
     */
    public int lastReportedSegment = -1;
    public double lastReportedProgress = -1.0d;
    /**
     * Set by onInit. Until it is true, handleStart and resumePlayback leave speaking to onInit.
     */
    public boolean ttsReady;
    public boolean paused;
    /**
     * True from handleStart until stopPlayback. onInit continues a loaded session only while it is
     * set, and onStartCommand keeps the service alive while it is set or segments are loaded.
     */
    public boolean started;
    /**
     * Whether startForeground has succeeded since the last stop; handleStart re-enters the
     * foreground when it is false.
     */
    public boolean inForeground;
    /**
     * Set just before each speak and cleared by cancelSpeakTimeout. The 8000 ms timeout is posted
     * only if the flag is still set once speak returns.
     */
    public boolean awaitingStart;
    /**
     * Third field of each utterance id. speakCurrent, pausePlayback and stopPlayback each
     * increment it, so ids issued earlier stop matching isCurrentUtterance.
     */
    public int generation;
    /**
     * Delayed task posted on handler while the service waits for speech to begin;
     * cancelSpeakTimeout removes it.
     */
    public SpeakTimeoutTask speakTimeout;
    /**
     * Delayed speak task held on handler; cancelPendingTask removes it before any new speak, pause
     * or stop.
     */
    public PendingSpeakTask pendingTask;
    /**
     * Display texts taken from the START intent, where absent label extras get built-in defaults.
     * An empty title falls back to playingLabel in the metadata and the notification.
     */
    public String title = "";
    public String topicTitle = "";
    public String playingLabel = "";
    public String pausedLabel = "";
    public String pauseLabel = "";
    public String resumeLabel = "";
    public String stopLabel = "";
    /**
     * Language tag that setupTtsVoice passes to Locale.forLanguageTag.
     */
    public String language = "zh-CN";
    /**
     * Bound to the main looper, so the timeout and pending speak tasks run on the main thread;
     * onDestroy clears all of its callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset to -1 on start and before each utterance. It is an AtomicLong, so writes are visible
     * across threads.
     */
    public final AtomicLong lastRangeMark = new AtomicLong(-1);
    /**
     * Voices read once from the engine and reused by later setupTtsVoice calls. Null means they
     * have not been read yet, and onDestroy clears it.
     */
    public List cachedVoices;
    // Receives utterance progress callbacks for this service.
    public final UtteranceListener utteranceListener = new UtteranceListener(this);

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Enters the foreground before anything else, because a service started for the foreground
     * must call startForeground promptly. On failure it stops without creating the engine or the
     * session. The engine initialises asynchronously and answers through onInit.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        if (!startForegroundNow()) {
            stopSelf();
            return;
        }
        this.tts = applyPreferredEngine();
        ensureMediaSession();
    }

    /**
     * Reports idle for the current sessionId, which is 0 after stopPlayback, then releases the
     * media session and the engine. Clearing every handler callback keeps a timeout or pending
     * speak from running against the destroyed service.
     */
    @Override
    public final void onDestroy() {
        reportState("idle", 0, 0d, sessionId);
        inForeground = false;
        MediaSession session = this.mediaSession;
        if (session != null) {
            session.setActive(false);
            session.release();
        }
        this.mediaSession = null;
        TextToSpeech tts = this.tts;
        if (tts != null) {
            tts.shutdown();
        }
        this.tts = null;
        this.cachedVoices = null;
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Engine readiness callback. It can arrive after handleStart has already loaded a session, so
     * it picks that session up here.
     */
    @Override
    public final void onInit(int status) {
        // Anything but SUCCESS ends playback with an error.
        ttsReady = status == TextToSpeech.SUCCESS;
        if (!ttsReady) {
            reportState("error", 0, 0d, sessionId);
            stopPlayback();
            return;
        }
        TextToSpeech tts = this.tts;
        if (tts != null) {
            // Tags the engine output as media usage carrying speech content.
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
        }
        // A session loaded before the engine was ready is continued now. If it was paused in the
        // meantime, only the paused state is published and resume speaks later; otherwise voice
        // setup leads on to speakCurrent.
        if (started && !segments.isEmpty()) {
            if (paused) {
                updatePlaybackState(false);
                reportState("paused", segmentIndex, currentProgress(), sessionId);
            } else {
                setupTtsVoice();
            }
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like an intent without an action.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            if (!started && segments.isEmpty()) {
                stopSelf();
            }
            // An intent without an action stops the service only if no session is loaded.
            return START_NOT_STICKY;
        }
        // Switches on the action's hash code and confirms with equals. An unrecognised action, or
        // one whose hash merely collides, falls through to the idle check at the end.
        switch (action.hashCode()) {
            case 56279943:
                if (action.equals("lifekit.tts.PAUSE")) {
                    // If an action handler throws, an error is reported for the current position
                    // and the session is then stopped; anything thrown by that stop is caught and
                    // discarded.
                    try {
                        pausePlayback();
                    } catch (Exception exception) {
                        reportState("error", segmentIndex, currentProgress(), sessionId);
                        try {
                            stopPlayback();
                        } catch (Throwable th) {
                            new Result.Failure(th);
                        }
                    }
                    return START_NOT_STICKY;
                }
                break;
            case 59597299:
                if (action.equals("lifekit.tts.START")) {
                    // If handleStart throws partway, the stopPlayback that follows clears whatever
                    // session state it had already written.
                    try {
                        handleStart(intent);
                        return START_NOT_STICKY;
                    } catch (Exception exception) {
                        reportState("error", segmentIndex, currentProgress(), sessionId);
                        try {
                            stopPlayback();
                        } catch (Throwable th) {
                            new Result.Failure(th);
                        }
                        return START_NOT_STICKY;
                    }
                }
                break;
            case 1805573276:
                if (action.equals("lifekit.tts.RESUME")) {
                    try {
                        resumePlayback();
                    } catch (Exception exception) {
                        reportState("error", segmentIndex, currentProgress(), sessionId);
                        try {
                            stopPlayback();
                        } catch (Throwable th) {
                            new Result.Failure(th);
                        }
                        return START_NOT_STICKY;
                    }
                    return START_NOT_STICKY;
                }
                break;
            case -1937739727:
                if (action.equals("lifekit.tts.STOP")) {
                    try {
                        stopPlayback();
                    } catch (Exception exception) {
                        reportState("error", segmentIndex, currentProgress(), sessionId);
                        try {
                            stopPlayback();
                        } catch (Throwable th) {
                            new Result.Failure(th);
                        }
                    }
                    return START_NOT_STICKY;
                }
                break;
        }
        // For an unknown action the service stops only when no session is loaded.
        if (!started && segments.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Loads a new session from the START intent and replaces any previous one. It silences the
     * engine, reads the extras, rebuilds segments and weights, resets position and report
     * tracking, re-enters the foreground if needed, publishes metadata and a notification, and
     * reports preparing. It then starts voice setup if the engine is ready.
     */
    public final void handleStart(Intent intent) {
        this.started = true;
        ensureMediaSession();
        paused = false;
        cancelPendingTask();
        // Generation restarts at 0, so the increment in speakCurrent makes the first utterance of
        // this session generation 1.
        generation = 0;
        if (ttsReady) {
            TextToSpeech tts = this.tts;
            if (tts != null) {
                // Cuts off the previous session's speech; stop is sent only once the engine has
                // initialised.
                tts.stop();
            }
        }
        sessionId = intent.getIntExtra("sessionId", 0);
        String titleExtra = intent.getStringExtra("title");
        title = titleExtra == null ? "" : titleExtra;
        String topicTitleExtra = intent.getStringExtra("topicTitle");
        topicTitle = topicTitleExtra == null ? "" : topicTitleExtra;
        String languageExtra = intent.getStringExtra("language");
        language = languageExtra == null ? "zh-CN" : languageExtra;
        String playingLabelExtra = intent.getStringExtra("playingLabel");
        playingLabel = playingLabelExtra == null ? "\u58f0\u97f3\u64ad\u653e" : playingLabelExtra;
        String pausedLabelExtra = intent.getStringExtra("pausedLabel");
        pausedLabel = pausedLabelExtra == null ? "\u5df2\u6682\u505c" : pausedLabelExtra;
        String pauseLabelExtra = intent.getStringExtra("pauseLabel");
        pauseLabel = pauseLabelExtra == null ? "\u6682\u505c" : pauseLabelExtra;
        String resumeLabelExtra = intent.getStringExtra("resumeLabel");
        resumeLabel = resumeLabelExtra == null ? "\u7ee7\u7eed" : resumeLabelExtra;
        String stopLabelExtra = intent.getStringExtra("stopLabel");
        stopLabel = stopLabelExtra == null ? "\u505c\u6b62" : stopLabelExtra;
        // A missing, zero or negative duration extra becomes 1 ms.
        this.estimatedDurationMs = Math.max(1, intent.getIntExtra("estimatedDurationMs", 1));
        Iterable segmentSource = intent.getStringArrayListExtra("segments");
        if (segmentSource == null) {
            segmentSource = EmptyListValue.INSTANCE;
        }
        Collection destination = new ArrayList(IterableUtils.sizeOrDefault(segmentSource));
        for (Object item : segmentSource) {
            String segment = (String) item;
            // Trim leading and trailing whitespace and space characters.
            int start = 0;
            int end = segment.length() - 1;
            boolean startFound = false;
            // The loop first moves start past leading blanks, then walks end back from the last
            // character. Example: "  hi \n" ends with start 2 and end 3, so "hi" is kept. An
            // all-blank "   " pushes start to 3, past end 2, and yields the empty string.
            while (start <= end) {
                char ch = segment.charAt(startFound ? end : start);
                boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    end--;
                }
            }
            destination.add(segment.subSequence(start, end + 1).toString());
        }
        // Segments that trimmed to empty are dropped, so every stored segment has length at least
        // 1 and the later segments' indexes close up.
        Collection destination2 = new ArrayList();
        for (Object element : destination) {
            if (((String) element).length() > 0) {
                destination2.add(element);
            }
        }
        this.segments = (List) destination2;
        Iterable segmentList = this.segments;
        Collection destination3 = new ArrayList(IterableUtils.sizeOrDefault(segmentList));
        // Each weight equals the segment length, with a floor of 1. Example: segments "abc" and
        // "defgh" give weights 3 and 5 and a totalWeight of 8.
        for (Object item : segmentList) {
            int length = ((String) item).length();
            if (length < 1) {
                length = 1;
            }
            destination3.add(Double.valueOf(length));
        }
        List weights = (List) destination3;
        this.weights = weights;
        this.totalWeight = CollectionUtils.sum(weights);
        // Position and de-duplication state restart here, so the first playing report of the
        // session is never suppressed.
        this.segmentIndex = 0;
        this.charIndex = 0;
        this.startCharIndex = 0;
        this.lastReportedSegment = -1;
        this.lastReportedProgress = -1.0d;
        this.lastRangeMark.set(-1);
        // inForeground is false after stopPlayback, so a START that reaches this instance
        // afterward enters the foreground again. If that fails, the session ends with an error
        // before anything is spoken.
        if (!inForeground && !startForegroundNow()) {
            reportState("error", 0, 0d, sessionId);
            stopSelf();
            return;
        }
        MediaSession session = this.mediaSession;
        if (session != null) {
            // The metadata duration is the same estimate that updatePlaybackState uses to scale
            // the position; the artist is a fixed string.
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, this.title.length() == 0 ? this.playingLabel : this.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "\u793a\u4f8b\u4f5c\u8005")
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, this.topicTitle)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, this.estimatedDurationMs)
                    .build());
        }
        postNotification();
        reportState("preparing", 0, 0d, sessionId);
        // When the engine is not ready yet, onInit calls setupTtsVoice later, because started is
        // now set and segments is non-empty.
        if (this.ttsReady) {
            setupTtsVoice();
        }
    }

    /**
     * Chooses a voice for language, configures rate, pitch and the progress listener, and then
     * speaks. Any rejection of the locale ends the session with an error.
     */
    public final void setupTtsVoice() {
        Voice preferred;
        TextToSpeech tts = this.tts;
        if (tts == null) {
            return;
        }
        Locale desiredLocale = Locale.forLanguageTag(this.language);
        // isLanguageAvailable returns negative codes for missing data and for an unsupported
        // language, and both end the session here.
        if (tts.isLanguageAvailable(desiredLocale) < 0) {
            reportState("error", 0, 0d, sessionId);
            stopPlayback();
            return;
        }
        // getVoices is queried once per service instance. A null set or a thrown exception caches
        // an empty list, which then leads to the setLanguage fallback.
        List allVoices = this.cachedVoices;
        if (allVoices == null) {
            try {
                Set<Voice> voices = tts.getVoices();
                allVoices = CollectionUtils.toList(voices == null ? EmptySetValue.INSTANCE : voices);
            } catch (Exception exception) {
                allVoices = EmptyListValue.INSTANCE;
            }
            this.cachedVoices = allVoices;
        }
        Collection destination = new ArrayList();
        // Keeps voices whose language matches, ignoring case. Example: for zh-CN a zh-TW voice is
        // dropped, while a zh voice with no country is kept; if the requested tag has no country,
        // every voice in that language is kept.
        for (Object element : allVoices) {
            Locale voiceLocale = ((Voice) element).getLocale();
            String voiceLanguage = voiceLocale.getLanguage();
            String desiredLanguage = desiredLocale.getLanguage();
            boolean languageMatch = voiceLanguage == null ? desiredLanguage == null : voiceLanguage.equalsIgnoreCase(desiredLanguage);
            if (languageMatch) {
                String country = desiredLocale.getCountry();
                if (!(country.length() == 0)) {
                    String country2 = voiceLocale.getCountry();
                    if (!(country2.length() == 0)) {
                        String country3 = voiceLocale.getCountry();
                        String country4 = desiredLocale.getCountry();
                        // When both locales name a country, it has to match as well.
                        boolean countryMatch = country3 == null ? country4 == null : country3.equalsIgnoreCase(country4);
                        if (!countryMatch) {
                            continue;
                        }
                    }
                }
                destination.add(element);
            }
        }
        List matchingVoices = (List) destination;
        Collection destination2 = new ArrayList();
        for (Object element2 : matchingVoices) {
            if (!((Voice) element2).isNetworkConnectionRequired()) {
                destination2.add(element2);
            }
        }
        List offlineVoices = (List) destination2;
        // Offline voices are preferred, and network voices are considered only when no matching
        // voice works offline.
        List voicePool = offlineVoices.isEmpty() ? matchingVoices : offlineVoices;
        // CollectionUtils.pickBest chooses from the pool using a comparator built from two
        // selectors, the first of them bound to the desired locale. A null choice falls back to
        // setLanguage with the locale alone.
        Selector[] selectors = {new BoundFunction(5, desiredLocale), new PlainFunction(5)};
        preferred = (Voice) CollectionUtils.pickBest(voicePool, new SelectorComparator(0, selectors));
        if (preferred != null) {
            // If the chosen voice is rejected, the code falls back to the locale. Missing
            // data or an unsupported language ends playback with an error.
            if (tts.setVoice(preferred) != TextToSpeech.SUCCESS) {
                int languageResult = tts.setLanguage(desiredLocale);
                if (languageResult == TextToSpeech.LANG_NOT_SUPPORTED || languageResult == TextToSpeech.LANG_MISSING_DATA) {
                    reportState("error", 0, 0d, sessionId);
                    stopPlayback();
                    return;
                }
            }
        } else {
            int languageResult = tts.setLanguage(desiredLocale);
            if (languageResult == TextToSpeech.LANG_NOT_SUPPORTED || languageResult == TextToSpeech.LANG_MISSING_DATA) {
                reportState("error", 0, 0d, sessionId);
                stopPlayback();
                return;
            }
        }
        // Rate and pitch are set slightly below the engine's normal 1.0.
        tts.setSpeechRate(0.96f);
        tts.setPitch(0.98f);
        // The progress listener is registered before the first speak, so callbacks for that
        // utterance reach this service.
        tts.setOnUtteranceProgressListener(this.utteranceListener);
        speakCurrent();
    }

    /**
     * Speaks the current segment from charIndex as one flushing utterance, arms a start timeout
     * and reports playing. It does nothing when the engine is null or segmentIndex lies outside
     * segments.
     */
    public final void speakCurrent() {
        TextToSpeech tts = this.tts;
        List segmentList = this.segments;
        int index = this.segmentIndex;
        String str = (String) (index >= 0 && index < segmentList.size() ? segmentList.get(index) : null);
        if (tts == null) {
            return;
        }
        if (str != null) {
            cancelPendingTask();
            // A new generation is taken before speaking, so callbacks from any earlier utterance
            // no longer match isCurrentUtterance.
            int nextGeneration = this.generation + 1;
            this.generation = nextGeneration;
            int startCharIndex = NumberUtils.atMost(this.charIndex, str.length());
            // A resume position at or past the end of the segment means the segment is finished:
            // the next segment is spoken from its start. On the last segment this reports
            // completed with progress 1 and stops instead of speaking.
            if (startCharIndex >= str.length()) {
                startCharIndex = 0;
                this.startCharIndex = 0;
                this.charIndex = 0;
                if (this.segmentIndex + 1 >= this.segments.size()) {
                    int lastDoneIndex = this.segmentIndex;
                    reportState("completed", lastDoneIndex, 1d, this.sessionId);
                    stopPlayback();
                    return;
                } else {
                    this.segmentIndex++;
                    str = (String) this.segments.get(this.segmentIndex);
                }
            } else {
                this.startCharIndex = startCharIndex;
                this.charIndex = startCharIndex;
            }
            // The index is read after any advance, so the id names the segment actually spoken.
            // The id has the form "sessionId:segmentIndex:generation": session 7, segment 2,
            // generation 5 gives "7:2:5", which parseUtteranceKey turns back into a key.
            int targetIndex = this.segmentIndex;
            // Only the text after the resume offset is spoken, so position 0 in this utterance's
            // text is startCharIndex in the segment.
            String speakableText = str.substring(startCharIndex);
            this.paused = false;
            this.lastRangeMark.set(-1L);
            cancelSpeakTimeout();
            this.awaitingStart = true;
            Bundle params = new Bundle();
            // 1 is full volume.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
            // QUEUE_FLUSH drops whatever the engine was still saying, so only this utterance
            // plays. A failed speak ends the session with an error.
            int result = tts.speak(speakableText, TextToSpeech.QUEUE_FLUSH, params, this.sessionId + ":" + targetIndex + ":" + nextGeneration);
            if (result != TextToSpeech.SUCCESS) {
                reportState("error", this.segmentIndex, currentProgress(), this.sessionId);
                stopPlayback();
                return;
            }
            // If awaitingStart is still set after speak returns, a timeout for this session and
            // segment runs in 8000 ms unless cancelSpeakTimeout removes it first.
            if (this.awaitingStart) {
                SpeakTimeoutTask task = new SpeakTimeoutTask(this, this.sessionId, this.segmentIndex);
                this.speakTimeout = task;
                this.handler.postDelayed(task, 8000L);
            }
            updatePlaybackState(true);
            int currentIndex = this.segmentIndex;
            // Progress comes from the resume offset, so resuming in the middle of a segment
            // reports that exact position rather than the segment's start.
            reportState("playing", currentIndex, segmentProgress(currentIndex, this.charIndex), this.sessionId);
        }
    }

    /**
     * True only when all three id fields match the live session, segment and generation and
     * playback is not paused. Example: after a pause raises generation from 5 to 6, a late
     * callback for "7:2:5" fails.
     */
    public static final boolean isCurrentUtterance(TtsService service, UtteranceKey key) {
        return key.sessionId == service.sessionId && key.segmentIndex == service.segmentIndex
                && key.generation == service.generation && !service.paused;
    }

    /**
     * Reactivates the existing session if there is one. After stopPlayback has released and
     * cleared it, a new session is created with its callback.
     */
    public final void ensureMediaSession() {
        MediaSession mediaSession = this.mediaSession;
        if (mediaSession != null) {
            mediaSession.setActive(true);
            return;
        }
        MediaSession created = new MediaSession(this, "lifekit.article.tts");
        created.setCallback(new SessionCallback(1, this));
        created.setActive(true);
        this.mediaSession = created;
    }

    /**
     * Creates the low-importance channel on API 26 and later if it is absent, then starts the
     * foreground with a minimal notification under id 10201, typed as media playback on API 29 and
     * later. It returns whether this succeeded, and sets inForeground only on success.
     */
    public final boolean startForegroundNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel("lifekit.article_tts") == null) {
                String channelName = this.playingLabel;
                // The channel is created only once, and its name
                // comes from playingLabel, which is still empty when called from onCreate, so the
                // fallback label is used.
                NotificationChannel channel = new NotificationChannel("lifekit.article_tts", channelName.length() == 0 ? "\u58f0\u97f3\u64ad\u653e" : channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        try {
            Notification notification = buildForegroundNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Any exception here is reported to callers as false.
                startForeground(10201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(10201, notification);
            }
            this.inForeground = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pausing an already paused session only publishes the paused state again. Otherwise it
     * invalidates the utterance in flight, cancels both delayed tasks, silences the engine and
     * reports paused at the current offset. charIndex is kept, so resume continues from there.
     */
    public final void pausePlayback() {
        if (this.segments.isEmpty()) {
            return;
        }
        if (this.paused) {
            updatePlaybackState(false);
            reportState("paused", this.segmentIndex, currentProgress(), this.sessionId);
            postNotification();
            return;
        }
        // Bumping generation first means callbacks from the utterance being stopped are ignored.
        this.generation++;
        cancelPendingTask();
        cancelSpeakTimeout();
        this.paused = true;
        if (this.ttsReady) {
            TextToSpeech tts = this.tts;
            if (tts != null) {
                tts.stop();
            }
        }
        updatePlaybackState(false);
        reportState("paused", this.segmentIndex, currentProgress(), this.sessionId);
        postNotification();
    }

    /**
     * Resuming a session that is playing only publishes the playing state again. If the engine is
     * not ready, it clears paused and reports preparing, leaving onInit to start voice setup;
     * otherwise speakCurrent restarts at charIndex.
     */
    public final void resumePlayback() {
        if (this.segments.isEmpty()) {
            return;
        }
        if (!this.paused) {
            updatePlaybackState(true);
            reportState("playing", this.segmentIndex, currentProgress(), this.sessionId);
            postNotification();
            return;
        }
        this.paused = false;
        if (!this.ttsReady) {
            updatePlaybackState(true);
            reportState("preparing", this.segmentIndex, currentProgress(), this.sessionId);
            postNotification();
            return;
        }
        postNotification();
        speakCurrent();
    }

    /**
     * Ends both the session and the service. It invalidates utterances, cancels delayed tasks,
     * clears all session data, silences and detaches the engine, releases the media session,
     * leaves the foreground and removes its notification, then asks the service to stop. The
     * engine itself lives until onDestroy.
     */
    public final void stopPlayback() {
        // The id is captured before it is zeroed, so the final idle report names the session that
        // ended.
        int finishedSessionId = this.sessionId;
        this.generation++;
        cancelPendingTask();
        cancelSpeakTimeout();
        this.started = false;
        this.inForeground = false;
        this.sessionId = 0;
        this.segments = EmptyListValue.INSTANCE;
        this.weights = EmptyListValue.INSTANCE;
        this.totalWeight = 0d;
        this.segmentIndex = 0;
        this.charIndex = 0;
        this.startCharIndex = 0;
        TextToSpeech tts = this.tts;
        if (tts != null) {
            tts.stop();
            tts.setOnUtteranceProgressListener(null);
        }
        MediaSession mediaSession = this.mediaSession;
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        this.mediaSession = null;
        stopForeground(true);
        stopSelf();
        // The idle report goes out last; with segments already empty, reportState sets
        // segmentIndex from its limit of 0.
        reportState("idle", 0, 0d, finishedSessionId);
    }

    /**
     * Removes the posted pending speak task, if there is one, and forgets it.
     */
    public final void cancelPendingTask() {
        PendingSpeakTask pendingTask = this.pendingTask;
        if (pendingTask != null) {
            this.handler.removeCallbacks(pendingTask);
        }
        this.pendingTask = null;
    }

    /**
     * Also clears awaitingStart, so after a pause or stop no utterance is marked as waiting to
     * begin.
     */
    public final void cancelSpeakTimeout() {
        this.awaitingStart = false;
        SpeakTimeoutTask timeout = this.speakTimeout;
        if (timeout != null) {
            this.handler.removeCallbacks(timeout);
        }
        this.speakTimeout = null;
    }

    /**
     * Overall progress is the weight of the segments before the current one plus the spoken
     * fraction of the current one's weight, divided by totalWeight and passed through
     * NumberUtils.clampUnit. Example: with weights 3 and 5, segmentIndex 1 and charIndex 2 in
     * "defgh", the weight is 3 + 5 times 2/5 = 5, and 5 / 8 = 0.625.
     */
    public final double currentProgress() {
        if (this.totalWeight <= 0) {
            return 0.0d;
        }
        double prefixWeight = CollectionUtils.sum(CollectionUtils.take(this.weights, this.segmentIndex));
        List segmentList = this.segments;
        int index = this.segmentIndex;
        String currentText = (String) (index >= 0 && index < segmentList.size() ? segmentList.get(index) : null);
        // An index outside the list yields only the share of the segments before it.
        if (currentText == null) {
            return NumberUtils.clampUnit(prefixWeight / this.totalWeight);
        }
        double limitedCharIndex = NumberUtils.atMost(this.charIndex, currentText.length());
        double length = currentText.length();

        // The length is floored at 1 so the division is always defined.
        if (length < 1) {
            length = 1;
        }

        double fraction = limitedCharIndex / length;
        double currentWeight = prefixWeight + (((Number) this.weights.get(this.segmentIndex)).doubleValue() * fraction);
        return NumberUtils.clampUnit(currentWeight / this.totalWeight);
    }

    /**
     * Applies the same formula to a given segment and offset. A negative offset counts as 0, and
     * an index outside weights, or a total of zero or less, gives 0.
     */
    public final double segmentProgress(int index, int charIndex) {
        if (this.totalWeight <= 0 || index < 0 || index >= this.weights.size()) {
            return 0d;
        }
        double segmentPrefix = CollectionUtils.sum(CollectionUtils.take(this.weights, index));
        int length = ((String) this.segments.get(index)).length();
        double fraction = (double) (charIndex < 0 ? 0 : charIndex) / (length < 1 ? 1 : length);
        double segmentWeight = segmentPrefix + (((Number) this.weights.get(index)).doubleValue() * fraction);
        return NumberUtils.clampUnit(segmentWeight / this.totalWeight);
    }

    /**
     * Sends one status map to the static listener. It also writes the given index back into
     * segmentIndex, after NumberUtils.atMost with the last valid index (0 when there are no
     * segments), so each report also sets the position field.
     */
    public final void reportState(String state, int segmentIndex, double progress, int sessionId) {
        int lastIndex = this.segments.size() - 1;
        this.segmentIndex = NumberUtils.atMost(segmentIndex, lastIndex < 0 ? 0 : lastIndex);
        KeyValue[] entries = {new KeyValue("sessionId", Integer.valueOf(sessionId)), new KeyValue("status", state), new KeyValue("segmentIndex", Integer.valueOf(this.segmentIndex)), new KeyValue("progress", Double.valueOf(progress))};
        Map payload = MapUtils.mapOf(entries);
        if (state.equals("playing")) {
            // Skip repeated "playing" reports with practically unchanged progress.
            if (segmentIndex == this.lastReportedSegment) {
                // The threshold is 0.005 of the whole session, compared on the segment index as
                // passed in. Example: 0.420 followed by 0.423 on the same segment is dropped,
                // while 0.420 followed by 0.426 is sent.
                if (Math.abs(progress - this.lastReportedProgress) < 0.005d) {
                    return;
                }
            }
            this.lastReportedSegment = segmentIndex;
            this.lastReportedProgress = progress;
        } else {
            // Any other status resets the tracking, so the next playing report always goes out.
            this.lastReportedSegment = -1;
            this.lastReportedProgress = -1.0;
        }
        BoundFunction stateListener = listener;
        if (stateListener != null) {
            stateListener.invoke(payload);
        }
    }

    /**
     * Publishes playing or paused to the MediaSession, with position estimatedDurationMs times
     * currentProgress and speed 1 or 0, then refreshes the notification. Example: 60000 ms at
     * progress 0.25 gives a position of 15000. It does nothing when there is no session.
     */
    public final void updatePlaybackState(boolean isPlaying) {
        MediaSession mediaSession = this.mediaSession;
        if (mediaSession == null) {
            return;
        }
        int status = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        double progress = currentProgress();
        double position = this.estimatedDurationMs * progress;
        float baseRate = isPlaying ? 1f : 0f;
        // Advertises play, pause, play/pause and stop to media controllers.
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
                .setState(status, (long) position, baseRate)
                .build();
        mediaSession.setPlaybackState(playbackState);
        postNotification();
    }

    /**
     * Replaces the notification under id 10201, the id used by startForeground, with the current
     * playback view. Exceptions are swallowed, so a notification failure does not interrupt
     * playback control.
     */
    public final void postNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        try {
            manager.notify(10201, buildPlaybackNotification());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Minimal ongoing notification used only to enter the foreground, before any session details
     * are known.
     */
    public final Notification buildForegroundNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationBuilders.create(this);
        } else {
            builder = new Notification.Builder(this);
        }
        builder
                .setSmallIcon(Icon.createWithResource(this, R.drawable.ic_launcher_foreground))
                .setContentTitle(this.playingLabel.length() == 0 ? "\u58f0\u97f3\u64ad\u653e" : this.playingLabel)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification notification = builder.build();
        return notification;
    }

    /**
     * Rebuilds the full media notification from the current fields. Tapping the content opens the
     * app's launch activity. The first action switches between pause and resume according to
     * paused, and the second stops.
     */
    public final Notification buildPlaybackNotification() {
        Notification.Builder builder;
        PendingIntent launchPendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationBuilders.create(this);
        } else {
            builder = new Notification.Builder(this);
        }
        Icon smallIcon = Icon.createWithResource(this, R.drawable.ic_launcher_foreground);
        String toggleLabel = this.paused ? this.resumeLabel : this.pauseLabel;
        String toggleActionName = this.paused ? "lifekit.tts.RESUME" : "lifekit.tts.PAUSE";
        Intent toggleIntent = new Intent(this, TtsService.class).setAction(toggleActionName);
        // Distinct request codes 1 and 2 keep the toggle and stop PendingIntents apart. Both
        // target this service, so taps arrive in onStartCommand.
        PendingIntent togglePendingIntent = PendingIntent.getService(this, 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action toggleAction = new Notification.Action.Builder(smallIcon, toggleLabel, togglePendingIntent).build();
        String stopText = this.stopLabel;
        Intent stopIntent = new Intent(this, TtsService.class).setAction("lifekit.tts.STOP");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action stopAction = new Notification.Action.Builder(smallIcon, stopText, stopPendingIntent).build();
        // While paused, the notification is not ongoing and can be dismissed.
        builder
                .setSmallIcon(smallIcon)
                .setContentTitle(this.title.length() == 0 ? this.playingLabel : this.title)
                .setContentText(this.paused ? this.pausedLabel : this.playingLabel)
                .setContentIntent(launchPendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(!this.paused)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(toggleAction)
                .addAction(stopAction);
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        MediaSession mediaSession = this.mediaSession;
        // The compact view shows both actions, indexes 0 and 1 in the order they were added; with
        // no session the token is null.
        builder.setStyle(mediaStyle.setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null).setShowActionsInCompactView(0, 1));
        Notification notification = builder.build();
        return notification;
    }

    // Parses an utterance id of the form "sessionId:segmentIndex:generation".
    public static final UtteranceKey parseUtteranceKey(TtsService service, String str) {
        Integer firstValue;
        Integer secondValue;
        Integer thirdValue;
        if (str == null) {
            return null;
        }
        String delimiter = ":";
        UtteranceKey key = null;
        List parts;
        int indexOfDelimiter = StringUtils.indexOf(delimiter, str, 0);
        if (indexOfDelimiter != -1) {
            ArrayList arrayList = new ArrayList(10);
            int searchStart = 0;
            // Splits at every ':' by hand. A string without one becomes a single part and so never
            // forms a key.
            do {
                arrayList.add(str.subSequence(searchStart, indexOfDelimiter).toString());
                searchStart = indexOfDelimiter + delimiter.length();
                indexOfDelimiter = StringUtils.indexOf(delimiter, str, searchStart);
            } while (indexOfDelimiter != -1);
            arrayList.add(str.subSequence(searchStart, str.length()).toString());
            parts = arrayList;
        } else {
            parts = ListUtils.listOf(str);
        }
        // Anything other than exactly three integer parts returns null. Example: "7:2:5" gives the
        // key (7, 2, 5), while "7:2" or "x:2:5" gives null.
        if (parts.size() == 3 && (firstValue = StringUtils.toIntOrNull((String) parts.get(0))) != null) {
            int firstPart = firstValue.intValue();
            if ((secondValue = StringUtils.toIntOrNull((String) parts.get(1))) != null) {
                int secondPart = secondValue.intValue();
                if ((thirdValue = StringUtils.toIntOrNull((String) parts.get(2))) != null) {
                    key = new UtteranceKey(firstPart, secondPart, thirdValue.intValue());
                }
            }
        }
        return key;
    }

    /**
     * Builds the engine with the chosen package when one is found, and otherwise with the platform
     * default; either way, initialisation ends in onInit.
     */
    private TextToSpeech applyPreferredEngine() {
        String activeEngine = getActivePreferredEngine();
        if (activeEngine != null) {
            return new TextToSpeech(this, this, activeEngine);
        }
        return new TextToSpeech(this, this);
    }

    // Uses the default engine when it is enabled, otherwise the best enabled TTS service found.
    private String getActivePreferredEngine() {
        Object emptyList = EmptyListValue.INSTANCE;
        Object defaultEngine;
        // TTS_DEFAULT_SYNTH holds the package of the user's default engine. Lookup failures are
        // carried as Result.Failure values and treated as absent.
        try {
            defaultEngine = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        } catch (Throwable throwable) {
            defaultEngine = new Result.Failure(throwable);
        }
        String value = (String) (defaultEngine instanceof Result.Failure ? null : defaultEngine);
        if (value != null && !StringUtils.isBlank(value)) {
            Object enabled;
            try {
                // The default is used only if its package is installed and enabled; a missing
                // package throws and counts as disabled.
                enabled = getPackageManager().getApplicationInfo(value, 0).enabled;
            } catch (Throwable throwable) {
                enabled = new Result.Failure(throwable);
            }
            if ((Boolean) (enabled instanceof Result.Failure ? Boolean.FALSE : enabled)) {
                return value;
            }
        }
        // Otherwise every service that answers the TTS engine intent is listed, and those whose
        // application is enabled are kept.
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        Object services;
        try {
            services = getPackageManager().queryIntentServices(intent, 0);
            if (services == null) {
                services = emptyList;
            }
        } catch (Throwable throwable) {
            services = new Result.Failure(throwable);
        }
        Iterable candidates = (List) (services instanceof Result.Failure ? emptyList : services);
        ArrayList destination = new ArrayList();
        for (Object element : candidates) {
            ServiceInfo serviceInfo = ((ResolveInfo) element).serviceInfo;
            if (serviceInfo != null) {
                ApplicationInfo applicationInfo = serviceInfo.applicationInfo;
                if (applicationInfo != null && applicationInfo.enabled) {
                    destination.add(element);
                }
            }
        }
        // CollectionUtils.pickBest chooses among the enabled services with a comparator built from
        // two selectors; with no candidate the method returns null.
        Selector[] selectors = {new PlainFunction(6), new PlainFunction(7)};
        ResolveInfo info = (ResolveInfo) CollectionUtils.pickBest(destination, new SelectorComparator(0, selectors));
        if (info != null) {
            ServiceInfo serviceInfo = info.serviceInfo;
            if (serviceInfo != null) {
                return serviceInfo.packageName;
            }
        }
        return null;
    }
}
