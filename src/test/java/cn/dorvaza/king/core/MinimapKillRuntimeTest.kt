/*
 * Robolectric tests that record a jungle camp as defeated through StarApplication's runtime, first
 * by hand and then from minimap frames. startWithClock waits for the session, starts a match and
 * sets a manual game clock. The hand test records ally_blue, checks its countdown, checks that a
 * second record is refused, and undoes it. The minimap test runs MinimapDefeatTracker over drawn
 * HUD frames, passes the resulting kills to recordMinimapKills and checks the TEMPLATE event and
 * its timer.
 */
package cn.dorvaza.king.core

import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.idleUntil
import cn.dorvaza.king.data.AppRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A jungle camp recorded as defeated, by hand and from the minimap, through StarApplication's AppRuntime. */
@RunWith(RobolectricTestRunner::class)
class MinimapKillRuntimeTest {
    /**
     * Both tests share this application and its runtime.
     */
    private val app = ApplicationProvider.getApplicationContext<StarApplication>()

    private fun startWithClock(sec: Int): AppRuntime {
        val rt = app.runtime
        idleUntil("本地记录检查") { rt.diagnostics.value.sessionReady }
        rt.startMatch()
        val now = System.currentTimeMillis()
        // A manual clock stamped now gives the match a game time for kills to be measured from.
        rt.updateState("浮窗校正时钟") { it.copy(clock = Observed(sec, Source.MANUAL, now, 1.0, 60_000)) }
        return rt
    }

    @Test
    fun campKilledByHandCountsDownAndCanBeUndone() {
        val rt = startWithClock(120)
        val camp = MinimapTimers.find("ally_blue")!!
        rt.minimapKilled("ally_blue")
        // The recorded kill time is taken from the event itself, not assumed.
        val killed = rt.state.value.events.single { it.id == "ally_blue" }.killedAtGameSec
        // Thirty seconds after the kill, 60 s remain on this camp's timer.
        assertEquals(60, MinimapTimers.view(camp, killed + 30, rt.state.value.events)!!.remaining)
        // Counting down: it cannot be recorded again.
        assertThrows(IllegalArgumentException::class.java) { rt.minimapKilled("ally_blue") }
        // After a hand record, undo must be available.
        assertTrue(rt.canUndoResource())
        rt.undoResourceKilled()
        assertTrue(rt.state.value.events.none { it.id == "ally_blue" })
        // Once the kill is undone, the camp can be recorded again.
        assertTrue(MinimapTimers.canRecord(camp, killed + 30, rt.state.value.events))
    }

    @Test
    fun campSeenGoneOnTheMinimapIsRecorded() {
        val rt = startWithClock(120)
        val capturedAt = System.currentTimeMillis()
        // A live capture, as the capture service keeps it.
        rt.diag { it.copy(suspended = false, lastFrameAt = capturedAt) }
        val red = TabletBattleHud.points(TabletBattleHud.Layout.TABLET).getValue("ally_red")
        // The alive frame draws a 9-pixel red disc on ally_red's point. The gone frame keeps bare
        // ground there.
        val alive = HudFrame().apply { disc(red, 9, HudFrame.RED_ICON) }
        val gone = HudFrame()
        // MinimapCapture's steps: detect the HUD, confirm its layout, track the markers.
        val tracker = MinimapDefeatTracker()
        // The game second at the moment of capture, which the tracker assigns to the kill.
        val sec = rt.state.value.gameSec(capturedAt)!!
        var kills = emptyMap<String, Int>()
        listOf(alive, alive, gone, gone).forEachIndexed { index, frame ->
            val elapsed = index * 300L
            // elapsed advances by 300 ms per frame, so the layout and the markers are confirmed
            // over a span of time.
            val layout = tracker.confirmLayout(TabletBattleHud.detect(frame.width, frame.height, frame.pixel), elapsed)
            kills = tracker.observe(frame.width, frame.height, frame.pixel, layout, emptyMap(), emptyMap(), sec, rt.state.value.events, elapsed)
        }
        // The tracker must report ally_red killed at the captured second, after two frames with
        // the icon and two without.
        assertEquals(mapOf("ally_red" to sec), kills)
        // The generation, match id and capture time tie the kills to the running recognition.
        rt.recordMinimapKills(rt.recognitionGeneration, rt.state.value.matchId, capturedAt, kills)
        val event = rt.state.value.events.single()
        assertEquals(Source.TEMPLATE, event.observed.source)
        // At the kill's own second, 90 s remain on ally_red's timer.
        assertEquals(90, MinimapTimers.view(MinimapTimers.find("ally_red")!!, sec, rt.state.value.events)!!.remaining)
    }
}
