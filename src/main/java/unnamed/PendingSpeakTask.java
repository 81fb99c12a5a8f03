/*
 * Defers the step to the next segment onto the handler queue and checks the key again when it
 * runs, so a change of utterance between posting and running cancels the step.
 */
package unnamed;

import com.talvazo.pocketwellness.TtsService;

/**
 * Posted when an utterance is done: speaks on from there if that utterance is still current.
 */
public final class PendingSpeakTask implements Runnable {

    private final TtsService service;
    private final UtteranceKey key;

    public PendingSpeakTask(TtsService service, UtteranceKey key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public void run() {
        if (TtsService.isCurrentUtterance(service, key)) {
            service.speakCurrent();
        }
    }
}
