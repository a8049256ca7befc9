package cn.dorvaza.king.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MinimapTimersTest {
    private fun killed(id: String, sec: Int) = ResourceEvent(id, sec, Observed("击杀", Source.MANUAL, 1L, 1.0, Long.MAX_VALUE))
    private val blue = MinimapTimers.find("ally_blue")!!

    @Test
    fun canRecordOnlyWhileTheCampIsUp() {
        // Not spawned yet (buffs at 30 s), up, counting down after a defeat, back up after 90 s.
        assertFalse(MinimapTimers.canRecord(blue, 29, emptyList()))
        assertEquals(1, MinimapTimers.view(blue, 29, emptyList())!!.remaining)
        assertTrue(MinimapTimers.canRecord(blue, 30, emptyList()))
        val events = listOf(killed("ally_blue", 100))
        assertFalse(MinimapTimers.canRecord(blue, 189, events))
        assertEquals("00:01", MinimapTimers.view(blue, 189, events)!!.text)
        assertTrue(MinimapTimers.canRecord(blue, 190, events))
        // Another camp's defeat does not count for this one.
        assertTrue(MinimapTimers.canRecord(MinimapTimers.find("enemy_blue")!!, 120, events))

        // Stopped respawning: the early tyrant once the boss stage begins, or when its respawn falls in it;
        // a camp without respawn after its defeat.
        val early = MinimapTimers.find("early_tyrant")!!
        assertTrue(MinimapTimers.canRecord(early, 300, emptyList()))
        assertNull(MinimapTimers.view(early, 600, emptyList()))
        assertNull(MinimapTimers.view(early, 500, listOf(killed("early_tyrant", 400))))
        assertFalse(MinimapTimers.canRecord(early, 500, listOf(killed("early_tyrant", 400))))
        val storm = MinimapTimers.find("storm")!!
        assertTrue(MinimapTimers.canRecord(storm, 1300, emptyList()))
        assertNull(MinimapTimers.view(storm, 1500, listOf(killed("storm", 1300))))
        // The tyrant counts down to the boss stage, hidden while its early phase shows.
        val tyrant = MinimapTimers.find("tyrant")!!
        assertNull(MinimapPositioning.countdown(tyrant, 300, emptyList()))
        assertEquals(100, MinimapPositioning.countdown(tyrant, 500, listOf(killed("early_tyrant", 400)))!!.remaining)
    }

    @Test
    fun waveCountsDownToTheNextMinions() {
        assertEquals(30, MinimapTimers.wave(0).remaining)
        assertEquals(5, MinimapTimers.wave(55).remaining)
        assertEquals(30, MinimapTimers.wave(60).remaining)
    }
}
