/*
 * Counts reward-sized increases in a read balance and returns true from observe once required of
 * them are seen. Each reading becomes a candidate, and a later reading confirms it. A confirmed
 * rise within gainRange counts only if combat was reported within 1800 before it. partiallyCleared
 * is true after exactly one counted gain.
 */
package cn.dorvaza.king.core

class CampPayouts(
    private val required: Int = 2,
    private val gainRange: IntRange = 18..60
) {
    private var balance: Int? = null
    private var count = 0
    private var candidate: Int? = null
    private var candidateAt = 0L
    private var lastReadAt = -1L
    private var lastCombatAt = -1L

    val partiallyCleared: Boolean get() = count == 1
    var lastRewardAt: Long? = null
        private set

    fun observe(observed: Int?, elapsed: Long, inCombat: Boolean): Boolean {
        if (inCombat) lastCombatAt = elapsed
        // A missing reading changes nothing except the combat time.
        if (observed == null) return count >= required

        val previous = balance
        // Takes a new baseline on the first reading, or after a gap over 900 since the last one.
        if (previous == null || (lastReadAt >= 0 && elapsed - lastReadAt > 900)) {
            balance = observed
            candidate = null
        } else {
            val base = candidate ?: previous
            val total = base - previous
            // The reading must repeat the candidate or only creep slightly past a plausible gain
            val stablePrevious = observed == base || (total in gainRange && observed - base in 1..4)
            if (stablePrevious) {
                val combatContext = lastCombatAt >= 0 && elapsed - lastCombatAt in 0..1800L
                if (total in gainRange && combatContext) {
                    count++
                    lastRewardAt = candidateAt
                }
                // The baseline moves on every confirmed reading, even if it is a drop or an
                // out-of-range change, so gains are always measured from the latest confirmed
                // value.
                balance = observed
            }
        }
        // candidateAt changes only when the value changes, so repeated readings keep the first
        // sighting time.
        if (candidate != observed) candidateAt = elapsed
        candidate = observed
        lastReadAt = elapsed
        return count >= required
    }
}
