/*
 * Holds back per-key values until they repeat. A value passes only after an equivalent value was
 * stored for the same key in the previous frame, less than 8_000 earlier. Callers advance frames
 * with beginFrame, and clear drops all history. Every method is synchronized on the instance.
 */
package cn.dorvaza.king.core

class EvidenceGate {
    private val seen = mutableMapOf<String, Seen>()
    private var frame = 0L

    private data class Seen(val value: Any, val at: Long, val count: Int, val frame: Long)

    @Synchronized fun beginFrame() { frame += 1L }

    @Synchronized fun <T : Any> accept(
        key: String,
        value: T,
        now: Long,
        equivalent: (Any, T) -> Boolean = { a, b -> a == b }
    ): Boolean = acceptWithTime(key, value, now) { stored, current, _ -> equivalent(stored, current) }

    // A value is accepted once it has been seen equivalently in two consecutive frames
    @Synchronized fun <T : Any> acceptWithTime(
        key: String,
        value: T,
        now: Long,
        equivalent: (Any, T, Long) -> Boolean
    ): Boolean {
        val previous = seen[key]
        val count = if (
            previous != null &&
            now > previous.at &&
            now - previous.at < 8_000 &&
            (frame == 0L || previous.frame == frame - 1L) &&
            equivalent(previous.value, value, now - previous.at)
        ) previous.count + 1 else 1
        // The entry is replaced on every call, so a mismatch restarts the count at 1 from this
        // value.
        seen[key] = Seen(value, now, count, frame)
        return count >= 2
    }

    @Synchronized fun clear() { seen.clear(); frame = 0L }
}
