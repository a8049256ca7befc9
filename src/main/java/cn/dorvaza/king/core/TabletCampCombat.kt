/*
 * Tracks jungle camp fights across successive HUD snapshots and reports cleared camps as a map
 * from camp id to the elapsed time of the defeat. Each observe call reads a TabletCombatHud,
 * updates the remembered buff focus, nearby camp, selected target, player position, per-camp
 * health groups and gold ledgers, then tries the buff checks before the nearby-camp checks. State
 * carries over between calls, so observe expects frames in order of rising elapsed. forgetCamp
 * drops one camp's state and reset drops all of it.
 */
package cn.dorvaza.king.core

internal class TabletCampCombat {

    /**
     * goneAt holds the first elapsed at which this camp's buff health was no longer read.
     */
    private data class Focus(val id: String, val health: BuffHealth, val at: Long, val goneAt: Long? = null)
    private data class PlayerSight(val position: CombatPosition, val at: Long)
    /**
     * Holds the last single health reading for a nearby camp and the bar position nearest it, so a
     * reward can be looked for where the monster vanished.
     */
    private data class Target(val id: String, val percent: Int, val head: CombatPosition?, val at: Long, val goneAt: Long? = null)
    private data class Nearby(val id: String, val at: Long)

    private var focus: Focus? = null
    private var lastNear: Nearby? = null
    private var target: Target? = null
    private var playerSight: PlayerSight? = null
    /**
     * Stays false until the first observe, so badges already owned at that first call are never
     * treated as new pickups.
     */
    private var sawPickupSlots = false
    private val badgeSeenAt = mutableMapOf<BuffColor, Long>()
    private val groups = mutableMapOf<String, CampHealthGroup>()
    private val payouts = mutableMapOf<String, CampPayouts>()
    private val visibleDefeats = mutableMapOf<String, Int>()

    fun reset() {
        focus = null
        lastNear = null
        target = null
        playerSight = null
        badgeSeenAt.clear()
        sawPickupSlots = false
        groups.clear()
        payouts.clear()
        visibleDefeats.clear()
    }

    /**
     * Only small camps can block, and only while their health group reports a recent living
     * member.
     */
    fun blocksMapDefeat(id: String, elapsed: Long): Boolean =
        id in smallIds && groups[id]?.hasRecentLivingMember(elapsed) == true

    fun coversMarker(hud: TabletCombatHud, point: MinimapPoint, elapsed: Long): Boolean {
        // The player position counts only if it was seen 0 to 500 ms before elapsed; a negative
        // gap also rejects it.
        val sight = playerSight?.takeIf { elapsed - it.at in 0..500 }
        return sight != null && hud.coversCamp(sight.position, point)
    }

    /**
     * Shared trackers are cleared only when they point at this camp.
     */
    fun forgetCamp(id: String) {
        groups.remove(id)
        payouts.remove(id)
        visibleDefeats.remove(id)
        if (focus?.id == id) focus = null
        if (lastNear?.id == id) lastNear = null
        if (target?.id == id) target = null
    }

    fun observe(
        hud: TabletCombatHud,
        points: Map<String, MinimapPoint>,
        eligible: Set<String>,
        elapsed: Long,
    ): Map<String, Long> {
        // Dropping state for ineligible camps means a camp that becomes eligible again starts with
        // a fresh group and ledger.
        groups.keys.retainAll(eligible)
        payouts.keys.retainAll(eligible)
        visibleDefeats.keys.retainAll(eligible)
        // Buff badges that appeared (or reappeared after a gap) since the previous observation
        val pendingBuff = buildSet {
            BuffColor.entries.forEach { color ->
                if (!hud.ownedBuff(color)) return@forEach
                val previous = badgeSeenAt.put(color, elapsed)
                // The badge time is refreshed on every frame it shows, so the gap is between
                // consecutive sightings: seen at 1000 and next at 2300 gives 1300, which counts as
                // a new pickup.
                if (sawPickupSlots && (previous == null || elapsed - previous >= 1_200)) add(color)
            }
        }
        sawPickupSlots = true
        val player = hud.player()
        player?.let { playerSight = PlayerSight(it, elapsed) }

        val buff = hud.buffHealth()
        // The focus survives only if it is eligible, at most 1600 ms old, and the player is
        // unknown or within 79 of its camp point; a missing point drops it.
        val kept = focus?.takeIf { it.id in eligible && elapsed - it.at in 0..1_600 && (player == null || hud.distanceToCamp(player, points[it.id] ?: return@takeIf false) <= 79.0) }
        val buffId = buff?.let { nearbyBuff(hud, player, points, it.color) ?: kept?.takeIf { current -> current.health.color == it.color }?.id }
            ?.takeIf { it in eligible }
        val liveBuff = buff?.takeIf { buffId == kept?.id && it.color == kept?.health?.color }
        // A live buff reading of 0% ends the camp at once.
        if (liveBuff?.percent == 0 && kept != null) {
            return mapOf(kept.id to elapsed)
        }
        // A pickup is attributed only when exactly one badge color appeared; two at once are
        // ignored.
        val pendingColor = pendingBuff.singleOrNull()
        val observedPending = pendingColor
            ?.let { nearbyBuff(hud, player, points, it) ?: kept?.takeIf { current -> current.health.color == it }?.id }
            ?.takeIf { it in eligible }
        // Buff health is gone for the focused camp, so a reward needs the new badge, a gold
        // change, or a last health of at most 22 with the reward indicator.
        if (kept != null && liveBuff == null) {
            val id = kept.id
            val buffLedger = payouts.getOrPut(id) {
                buffPayouts()
            }
            val changed = buffLedger.observe(hud.goldBalance(), elapsed, false)
            val rewardVisible = observedPending == kept.id || changed ||
                    kept.health.percent <= 22 && hud.buffReward()
            val buffGone = kept.goneAt ?: elapsed
            // Example: last health 40 gives the ledger's last reward time (or now); last health 20
            // gives the time the health vanished.
            if (rewardVisible) return mapOf(kept.id to (if (kept.health.percent > 25) buffLedger.lastRewardAt ?: elapsed else buffGone))
        }
        if (observedPending != null && liveBuff == null) {
            val point = points[observedPending]
            // A missing point or any marker other than ALIVE counts as a defeat.
            if (point?.let { hud.campMarker(it, CampKind.BUFF) } != CampMarker.ALIVE) return mapOf(observedPending to elapsed)
        }
        // While buff health is read, the focus is refreshed and gold is recorded with health
        // visible, but no defeat is reported.
        if (buff != null && buff.percent > 0 && buffId != null) {
            focus = Focus(buffId, buff, elapsed)
            payouts.getOrPut(buffId) { buffPayouts() }.observe(hud.goldBalance(), elapsed, true)
            return emptyMap()
        }
        // goneAt is kept from its first frame, so later frames do not move the vanish time.
        focus = kept?.copy(goneAt = kept.goneAt ?: elapsed)
        kept?.let { current ->
            val group = groups.getOrPut(current.id) { CampHealthGroup() }
            // While a buff focus is kept, only its health group decides, and the nearby-camp path
            // is skipped.
            return if (group.observe(hud.monsterBars(), elapsed) { hud.rewardNear(it) }) {
                mapOf(current.id to (focus?.goneAt ?: elapsed))
            } else {
                emptyMap()
            }
        }

        val visibleNearby = hud.nearbyCamp(player, points, TabletBattleHud.jungleIds)
        // The last nearby camp is reused for up to 1600 ms if the player is unknown or within 60
        // of it.
        val retained = lastNear?.takeIf { elapsed - it.at in 0..1_600 && (player == null || hud.distanceToCamp(player, points[it.id] ?: return@takeIf false) <= 60.0) }
        val id = (visibleNearby ?: retained?.id)?.takeIf { it in eligible } ?: return emptyMap()
        // Refreshing only on a real sighting lets a retained camp expire.
        if (visibleNearby != null) lastNear = Nearby(visibleNearby, elapsed)
        val bars = hud.monsterBars()
        val group = groups.getOrPut(id) { CampHealthGroup() }
        val groupDied = group.observe(bars, elapsed) { hud.rewardNear(it) }
        val small = id in smallIds
        // Camps outside the small set are cleared by group death alone.
        if (!small && groupDied) return mapOf(id to elapsed)
        val observedHealth = if (small) hud.selectedHealth() else null
        val observedTarget = target?.takeIf { it.id == id && elapsed - it.at in 0..1_200 }
        val visible = bars.filter { it.percent > 0 }
        // Selected health wins when positive; otherwise a target is set only if exactly one bar
        // has health.
        val targetPercent = observedHealth?.takeIf { it > 0 } ?: visible.singleOrNull()?.percent
        // Example: percent 50 with bars at 45 and 80 takes the 45 bar's position; if no bar is
        // within 20, the previous head is kept.
        targetPercent?.let { percent ->
            target = Target(
                id,
                percent,
                visible.minByOrNull { kotlin.math.abs(it.percent - percent) }
                    ?.takeIf { kotlin.math.abs(it.percent - percent) <= 20 }?.position
                    ?: observedTarget?.head,
                elapsed,
            )
        }
        val spawnCount = if (id in pairedCamps) 2 else 1
        val hasHealth = observedHealth != null || visible.isNotEmpty()
        val ledger = payouts.getOrPut(id) {
            if (small) CampPayouts(spawnCount, 18..75)
            else buffPayouts()
        }
        val changedWallet = ledger.observe(hud.goldBalance(), elapsed, hasHealth)
        // Any positive health means the fight is still on.
        if (observedHealth != null && observedHealth > 0 || visible.isNotEmpty()) return emptyMap()
        val latestTarget = observedTarget?.copy(goneAt = observedTarget.goneAt ?: elapsed)
        // A death is verified when the last percent was at most 25 and a reward shows at the
        // remembered head.
        val verifiedTargetDeath = latestTarget?.takeIf { it.percent <= 25 && it.head?.let(hud::rewardNear) == true }
        if (verifiedTargetDeath != null) {
            visibleDefeats[id] = (visibleDefeats[id] ?: 0) + 1
            target = null
        } else {
            latestTarget?.let { target = it }
        }
        val point = points[id] ?: return emptyMap()
        val marker = hud.campMarker(point, if (small) CampKind.SMALL else CampKind.BUFF)
        val selected = coversMarker(hud, point, elapsed)
        // Emptied means the group saw at least spawnCount defeats and nothing is alive.
        val bundleEmptied = group.defeatedCount >= spawnCount && !group.hasLivingMember
        val ordinaryBundle = spawnCount > 1
        // A paired camp falls on a gold change, an emptied group, or enough verified deaths.
        val bundleDefeated = ordinaryBundle && (
            changedWallet || bundleEmptied || (visibleDefeats[id] ?: 0) >= spawnCount
            )
        // Example: vanished at 5000 with a gold reward at 5900 gives 900, inside -400..1200, so
        // they are linked.
        val rewardNearLatestDeath = latestTarget?.goneAt?.let { goneAt ->
            changedWallet && payouts[id]?.lastRewardAt?.let { it - goneAt in -400..1_200 } == true
        } == true
        val normalDefeat = spawnCount == 1 && selected && (
            bundleEmptied ||
                (!group.hasUnconfirmedSecondMember && (rewardNearLatestDeath || verifiedTargetDeath != null))
            )
        // A small single-spawn camp outside the player's view falls when its marker is not ALIVE
        // and either the group emptied, or gold changed or a death was verified while the marker
        // is EMPTY or the camp is in singleCamps.
        val absentAfterAmbiguousClick = spawnCount == 1 && small && !selected && marker != CampMarker.ALIVE &&
            (bundleEmptied || ((changedWallet || (visibleDefeats[id] ?: 0) >= spawnCount) &&
                (marker == CampMarker.EMPTY || id in singleCamps)))
        if (!bundleDefeated && !normalDefeat && !absentAfterAmbiguousClick) return emptyMap()
        // The defeat time prefers the target's vanish time, then the last gold reward, then now.
        val reward = when {
            verifiedTargetDeath != null -> latestTarget.goneAt ?: elapsed
            changedWallet -> payouts[id]?.lastRewardAt ?: elapsed
            else -> elapsed
        }
        return mapOf(id to reward)
    }

    /**
     * Searches within 68 of the player among the camps of the given buff color.
     */
    private fun nearbyBuff(
        hud: TabletCombatHud,
        player: CombatPosition?,
        points: Map<String, MinimapPoint>,
        color: BuffColor,
    ): String? = hud.nearbyCamp(player, points, buffIds.getValue(color), 68)

    companion object {
        private val buffIds = mapOf(
            BuffColor.RED to setOf("ally_red", "enemy_red"),
            BuffColor.BLUE to setOf("ally_blue", "enemy_blue"),
        )
        // Small camps are every jungle id except the four buff ids.
        private val smallIds = TabletBattleHud.jungleIds - buffIds.values.flatten().toSet()
        private val pairedCamps = setOf("ally_small_3", "enemy_small_3", "ally_small_6", "enemy_small_6")
        private val singleCamps = setOf("ally_small_2", "enemy_small_2")

        private fun buffPayouts(): CampPayouts = CampPayouts(1, 70..145)
    }
}
