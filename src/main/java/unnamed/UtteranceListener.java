/*
 * Turns TextToSpeech progress callbacks into changes of TtsService state. Every callback is
 * reposted to service.handler, where the id is parsed and must match the current utterance before
 * anything changes, so late callbacks from a stopped or earlier utterance are dropped. A start
 * cancels the speak timeout, a range moves charIndex and reports progress, a done moves to the end
 * of the segment and queues the next speak, and an error reports and stops.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;

import com.talvazo.pocketwellness.TtsService;

import java.util.function.Consumer;

/**
 * The engine's utterance callbacks. They come on the engine's thread, so each is handed to the
 * service's handler, and there counts only for the current utterance.
 */
public final class UtteranceListener extends UtteranceProgressListener {

    private final TtsService service;

    public UtteranceListener(TtsService service) {
        this.service = service;
    }

    @Override
    public void onStart(String utteranceId) {
        post(utteranceId, key -> service.cancelSpeakTimeout());
    }

    @Override
    public void onRangeStart(String utteranceId, int start, int end, int frame) {
        post(utteranceId, key -> {
            // Offsets count from where the utterance began; a repeated start is dropped.
            if (service.lastRangeMark.getAndSet(start) == start) {
                return;
            }
            // E.g. with startCharIndex 150 after a resume, a range start of 10 puts charIndex at
            // 160.
            service.charIndex = service.startCharIndex + start;
            service.reportState("playing", service.segmentIndex, service.currentProgress(), service.sessionId);
        });
    }

    @Override
    public void onDone(String utteranceId) {
        post(utteranceId, key -> {
            service.cancelSpeakTimeout();
            // Jumping to the end of the segment makes the position complete before the next
            // segment is spoken.
            service.charIndex = ((String) service.segments.get(service.segmentIndex)).length();
            // Kept in pendingTask and run as a separate task, which checks the key again before
            // speaking on.
            service.pendingTask = new PendingSpeakTask(service, key);
            service.handler.post(service.pendingTask);
        });
    }

    @Override
    public void onError(String utteranceId) {
        post(utteranceId, key -> {
            service.reportState("error", service.segmentIndex, service.currentProgress(), service.sessionId);
            service.stopPlayback();
        });
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        onError(utteranceId);
    }

    private void post(String utteranceId, Consumer<UtteranceKey> change) {
        service.handler.post(() -> {
            UtteranceKey key = TtsService.parseUtteranceKey(service, utteranceId);
            // A null key means the id could not be read, and that callback is dropped.
            if (key != null && TtsService.isCurrentUtterance(service, key)) {
                change.accept(key);
            }
        });
    }
}
