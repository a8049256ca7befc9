/*
 * Chooses between the previous and the incoming roster observation; a missing or non-fresh
 * previous one yields the incoming one.
 */
package cn.dorvaza.king.core

object RosterEvidence {
    /**
     * 新鲜的手动结果在 30 秒内保留；新结果只是旧名单的子集时也保留旧名单。
     */
    fun merge(
        old: Observed<List<String>>?,
        incoming: Observed<List<String>>,
        now: Long
    ): Observed<List<String>> {
        val previous = old ?: return incoming
        if (!previous.fresh(now)) return incoming
        if (previous.source == Source.MANUAL && now - previous.at < 30_000L) return previous
        // Old [A,B,C] with incoming [A,B] keeps old; incoming [A,D] replaces it.
        return if (incoming.value.size < previous.value.size && previous.value.containsAll(incoming.value)) previous else incoming
    }
}
