/*
 * Decides whether a recognition result may be committed. The generation must be current, and the
 * session must be running, not editing and not suspended. The capture time must be positive and no
 * later than the latest frame time, neither time may be in the future, and both must be at most
 * eight seconds old.
 */
package cn.dorvaza.king.core

object RecognitionCommitPolicy {
    /** Maximum age of a captured or latest frame accepted for a commit. */
    const val MAX_FRAME_AGE_MS: Long = 8_000L

    fun allows(
        generation: Long,
        currentGeneration: Long,
        running: Boolean,
        editing: Boolean,
        suspended: Boolean,
        capturedAt: Long,
        latestFrameAt: Long,
        now: Long,
    ): Boolean = generation == currentGeneration &&
        running &&
        !editing &&
        !suspended &&
        capturedAt > 0L &&
        latestFrameAt >= capturedAt &&
        capturedAt <= now &&
        latestFrameAt <= now &&
        now - capturedAt <= MAX_FRAME_AGE_MS &&
        now - latestFrameAt <= MAX_FRAME_AGE_MS
}
