/*
 * Detects a camp going from alive to empty in a stream of timed marker readings. It needs two
 * alive frames, then two empty frames, and returns the seconds of the first empty frame.
 * Consecutive frames must be 120..maxGapMs apart, with seconds never going back and rising by less
 * than 3; otherwise the history restarts. An UNKNOWN marker or negative seconds also restarts it.
 */
package cn.dorvaza.king.core

class CampTransition(private val maxGapMs: Long = 750) {
    private var lastFrame = -1L
    private var lastSeconds = -1
    private var aliveFrames = 0
    private var firstEmpty: Int? = null

    fun reset() {
        lastFrame = -1L
        lastSeconds = -1
        aliveFrames = 0
        firstEmpty = null
    }

    fun observe(marker: CampMarker, seconds: Int, capturedAt: Long): Int? {
        if (marker == CampMarker.UNKNOWN || seconds < 0) {
            reset()
            return null
        }
        if (lastFrame >= 0L) {
            val elapsed = capturedAt - lastFrame
            // A frame under 120 after the last one is skipped without touching state, unless its
            // seconds went back.
            if (elapsed in 0 until 120 && seconds >= lastSeconds) return null
            val invalid = elapsed !in 120..maxGapMs ||
                seconds < lastSeconds ||
                seconds - lastSeconds >= 3
            if (invalid) reset()
        }
        lastFrame = capturedAt
        lastSeconds = seconds
        if (marker == CampMarker.ALIVE) {
            // The alive count is capped at 2; an alive frame after a pending empty frame restarts
            // the count at 1.
            aliveFrames = if (firstEmpty == null) (aliveFrames + 1).coerceAtMost(2) else 1
            firstEmpty = null
            return null
        }
        // An empty frame without two alive frames before it clears the alive count.
        if (aliveFrames < 2) {
            aliveFrames = 0
            return null
        }
        // The first empty frame is remembered; the second one confirms the transition
        val first = firstEmpty
        if (first == null) {
            firstEmpty = seconds
            return null
        }
        // Clears state so the next transition needs fresh alive frames.
        reset()
        return first
    }
}
