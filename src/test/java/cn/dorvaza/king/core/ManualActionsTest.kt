/*
 * Unit tests apply ManualActions to a GameState and check which advice ids TacticalEngine.decide
 * returns. The rule pack holds one jungler, and the starting state is at 40 s with that hero as
 * the player. advice joins the primary and the alternatives, so a test can find an id anywhere in
 * the list. Every call uses the same fixed now, except the one that checks expiry.
 */
package cn.dorvaza.king.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The overlay's 校正 buttons go through ManualActions into the advice TacticalEngine gives. */
class ManualActionsTest {
    /**
     * A fixed time, so that the observations' ages and the expiry checks come out the same on
     * every run.
     */
    private val now = 1_000_000L
    private val jungler = Hero("j", "打野甲", listOf("打野"), emptySet(), 3.0, 3.0, 3.0, 0.9, "中")
    private val pack = RulePack("1", "2026-01-01", true, listOf(jungler), emptyList(), emptyList())
    private val engine = TacticalEngine()
    private val start = GameState(
        matchId = "m", active = true,
        clock = Observed(40, Source.MANUAL, now, 1.0, 60_000),
        player = Observed("j", Source.OCR, now, 0.9, 60_000),
    )

    private fun advice(state: GameState) = engine.decide(state, pack, now).let { listOf(it.primary) + it.alternatives }.map { it.id }

    @Test
    fun signalsChangeTheAdvice() {
        // With no signals at 40 s, the primary advice is the 蓝开 opening.
        assertEquals("opening-蓝开", engine.decide(start, pack, now).primary.id)
        val home = ManualActions.signal(start, BattleSignal.BASE_THREAT, now)
        assertEquals("defend", engine.decide(home, pack, now).primary.id)
        // After BASE_UNKNOWN, laneAtBase must be null.
        assertNull(ManualActions.signal(home, BattleSignal.BASE_UNKNOWN, now).laneAtBase)

        val noSkills = ManualActions.signal(start, BattleSignal.SKILLS_MISSING, now)
        assertTrue("wait-skills" in advice(noSkills))

        // Two more allies alive and the wave at the enemy tower: push with the numbers.
        val pushing = ManualActions.signal(ManualActions.alive(start, 5, 3, now), BattleSignal.TOWER_WAVE, now)
        // This pairs alive(start, 5, 3, now) with the TOWER_WAVE signal.
        assertTrue("push-numbers" in advice(pushing))
        // The alive count holds 15 s.
        assertTrue("push-numbers" !in engine.decide(pushing, pack, now + 16_000).let { listOf(it.primary) + it.alternatives }.map { it.id })

        // A manual lane opportunity on 中路, held for 8_000 ms, offers a gank there.
        val lane = start.copy(lane = Observed(LaneOpportunity("中路", true, true, 2, 1), Source.MANUAL, now, 1.0, 8_000))
        assertTrue("gank-中路" in advice(lane))
        // CANCEL_OPPORTUNITY must remove the gank advice.
        assertTrue("gank-中路" !in advice(ManualActions.signal(lane, BattleSignal.CANCEL_OPPORTUNITY, now)))
    }

    @Test
    fun openingRouteReplansOursAndRecordsTheEnemys() {
        // false records the route as ours, true as the enemy's.
        val ours = ManualActions.opening(start, "红开", false, now)
        val plan = engine.decide(ours, pack, now).primary
        assertEquals("opening-红开", plan.id)
        // Our own route replaces the opening plan with one rebuilt for 红开.
        assertEquals("按实际红开重新规划", plan.action)
        val theirs = ManualActions.opening(start, "蓝开", true, now)
        assertEquals("opening-蓝开", engine.decide(theirs, pack, now).primary.id)
        // The enemy's recorded start must give EnemyRouteEngine a route beginning with 蓝区.
        assertTrue(EnemyRouteEngine.infer(theirs.enemyStart, now)!!.route.startsWith("蓝区"))
    }
}
