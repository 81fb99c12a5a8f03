/*
 * Bridges MediaSession controller commands to TtsService: play resumes, pause pauses and stop ends
 * playback, which the tests drive through dispatchPlay and dispatchPause.
 */
package unnamed;

import android.media.session.MediaSession;

import com.talvazo.pocketwellness.TtsService;

/**
 * The MediaSession's transport controls, handed to the service. Id 1 is the only kind.
 */
public final class SessionCallback extends MediaSession.Callback {

    private final TtsService service;

    public SessionCallback(int id, TtsService service) {
        this.service = service;
    }

    @Override
    public void onPlay() {
        service.resumePlayback();
    }

    @Override
    public void onPause() {
        service.pausePlayback();
    }

    @Override
    public void onStop() {
        service.stopPlayback();
    }
}
