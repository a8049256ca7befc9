/*
 * Turns per-frame minimap reads into a map from camp id to the game-clock second of its defeat.
 * Defeats come from TabletCampCombat's view of the combat HUD and from a CampTransition per camp
 * fed marker reads or supplied samples. A layout change or lapse, a missing clock or a clock jump
 * clears all gathered evidence.
 */
package cn.dorvaza.king.core

class MinimapDefeatTracker {
    private var layout: TabletBattleHud.Layout? = null
    private var layoutAt = -1L
    private var pendingLayout: TabletBattleHud.Layout? = null
    private var lastSeconds: Int? = null
    private val combat = TabletCampCombat()
    private val transitions = linkedMapOf<String, CampTransition>()
    private val recentClock = ArrayDeque<Pair<Long, Int>>()

    fun reset() {
        layout = null
        layoutAt = -1L
        pendingLayout = null
        lastSeconds = null
        clearEvidence()
    }

    private fun clearEvidence() {
        combat.reset()
        transitions.clear()
        recentClock.clear()
    }

    fun confirmLayout(detected: TabletBattleHud.Layout?, elapsed: Long): TabletBattleHud.Layout? {
        val established = layout
        // A gap above 1400 ms lapses the layout, e.g. layoutAt 5000 and elapsed 6500; a negative
        // gap lapses it too.
        if (established != null && elapsed - layoutAt !in 0L..1400L) {
            layout = null
            clearEvidence()
        }
        // A different layout must be seen twice in a row before it replaces the current one.
        if (detected == null || (layout != null && detected != layout && detected != pendingLayout)) {
            // A null detection also clears the candidate; the current layout stays but is not
            // returned.
            pendingLayout = detected
            return null
        }
        // Evidence gathered under another layout, or under none, is dropped.
        if (layout != detected) clearEvidence()
        layout = detected
        layoutAt = elapsed
        pendingLayout = null
        return detected
    }

    fun observe(
        width: Int,
        height: Int,
        readPixel: (Int, Int) -> Int?,
        verifiedLayout: TabletBattleHud.Layout?,
        adjustedPoints: Map<String, MinimapPoint>,
        samples: Map<String, CampMarker>,
        seconds: Int?,
        events: List<ResourceEvent>,
        elapsed: Long,
    ): Map<String, Int> {
        // A missing or jumping game clock invalidates everything collected so far.
        if (seconds == null || lastSeconds?.let { seconds < it - 2 || seconds > it + 3 } == true) clearEvidence()
        lastSeconds = seconds
        // Without a clock nothing can be dated; the null lastSeconds also skips the next jump
        // check.
        val clock = seconds ?: return emptyMap()
        if (verifiedLayout == null && samples.isEmpty()) return emptyMap()
        // Keep about two seconds of clock readings to date combat defeats back to the right second.
        while (recentClock.firstOrNull()?.first?.let { elapsed - it > 2_000L } == true) recentClock.removeFirst()
        recentClock.addLast(elapsed to clock)
        val points = TabletBattleHud.points(verifiedLayout) + adjustedPoints
        val active = MinimapTimers.camps.filter { MinimapTimers.canRecord(it, clock, events) }.mapTo(mutableSetOf()) { it.id }
        val recorded = linkedMapOf<String, Int>()
        // Exists only with a verified layout; unreadable pixels read as 0.
        val hud = verifiedLayout?.let { TabletCombatHud(width, height) { x, y -> readPixel(x, y) ?: 0 } }
        hud?.let { visible ->
            combat.observe(visible, points, active, elapsed).forEach { (id, defeatedAt) ->
                recorded[id] = recentClock.lastOrNull { it.first <= defeatedAt }?.second ?: clock
            }
        }
        for (camp in MinimapTimers.camps) {
            // Inactive or already recorded camps lose their transition and combat state.
            if (camp.id !in active || camp.id in recorded) {
                transitions.remove(camp.id)
                combat.forgetCamp(camp.id)
                continue
            }
            // Falls back to the other boss phase's point.
            val point = verifiedLayout?.let { points[camp.id] ?: points[MinimapPositioning.otherPhase(camp.id)] }
            val scanned = camp.kind == CampKind.BUFF || camp.kind == CampKind.SMALL
            if (scanned && hud != null && point != null && combat.coversMarker(hud, point, elapsed)) continue
            // Supplied samples win over pixel reads; camps without a point or of other kinds are
            // skipped.
            val marker = samples[camp.id] ?: when (camp.kind) {
                CampKind.BUFF, CampKind.SMALL -> TabletCampMarker.read(point ?: continue, camp.kind, width, height, readPixel)
                CampKind.BOSS, CampKind.EARLY_BOSS -> TabletCampMarker.readPit(point ?: continue, camp.id.contains("overlord"), width, height, readPixel)
                else -> continue
            }
            // Only pixel reads of UNKNOWN are dropped; an UNKNOWN sample still feeds the
            // transition.
            if (!samples.containsKey(camp.id) && marker == CampMarker.UNKNOWN) continue
            // An EMPTY marker is not fed while combat blocks a map defeat for this camp.
            if (marker != CampMarker.EMPTY || !combat.blocksMapDefeat(camp.id, elapsed)) {
                // Fixed when the transition is first created: 750 ms for samples, 2200 ms for
                // pixel reads.
                val required = if (samples.containsKey(camp.id)) 750L else 2_200L
                val transition = transitions.getOrPut(camp.id) { CampTransition(required) }
                // A non-null result is the defeat second; that camp's combat state is then
                // dropped.
                transition.observe(marker, clock, elapsed)?.let { recorded[camp.id] = it; combat.forgetCamp(camp.id) }
            }
        }
        return recorded
    }
}
