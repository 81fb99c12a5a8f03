/*
 * Holds a parsed utterance id so a callback can be matched to the service's current utterance; the
 * tests show that an older generation of the same segment is ignored.
 */
package unnamed;

/**
 * The parts of an utterance id "sessionId:segmentIndex:generation".
 */
public final class UtteranceKey {

    public final int sessionId;
    public final int segmentIndex;
    public final int generation;

    public UtteranceKey(int sessionId, int segmentIndex, int generation) {
        this.sessionId = sessionId;
        this.segmentIndex = segmentIndex;
        this.generation = generation;
    }
}
