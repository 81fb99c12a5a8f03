/*
 * Guards against an engine that accepts speak() but never starts the utterance, which tests show
 * ends the session between seven and eight seconds later.
 */
package unnamed;

import com.talvazo.pocketwellness.TtsService;

/**
 * Posted after a speak: ends the session with an error if that utterance has still not started.
 */
public final class SpeakTimeoutTask implements Runnable {

    private final TtsService service;
    private final int sessionId;
    private final int segmentIndex;

    public SpeakTimeoutTask(TtsService service, int sessionId, int segmentIndex) {
        this.service = service;
        this.sessionId = sessionId;
        this.segmentIndex = segmentIndex;
    }

    @Override
    public void run() {
        // All three must still match, so a timeout left from an earlier segment or session does
        // nothing; the fields are read from the service, so this must run on the handler thread
        // that writes them.
        if (service.awaitingStart && service.sessionId == sessionId && service.segmentIndex == segmentIndex) {
            // Reporting before stopping gives the listener error and then idle, in that order.
            service.reportState("error", service.segmentIndex, service.currentProgress(), service.sessionId);
            service.stopPlayback();
        }
    }
}
