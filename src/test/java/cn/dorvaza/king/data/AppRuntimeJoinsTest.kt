package cn.dorvaza.king.data

import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.idleUntil
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.core.TabletBattleHud
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The runtime's joins, through StarApplication's AppRuntime: each value written reaches the reader that uses it. */
@RunWith(RobolectricTestRunner::class)
class AppRuntimeJoinsTest {
    private val app = ApplicationProvider.getApplicationContext<StarApplication>()

    @Test
    fun statusDecisionAndDiagnosticsReachTheirReaders() {
        val rt = app.runtime
        idleUntil("本地记录检查") { rt.diagnostics.value.sessionReady }
        rt.refreshRuntimeStatus()
        // RuntimeEvidence.ready carries sessionReady: the status leaves RESTORING.
        assertEquals("STOPPED", rt.diagnostics.value.status.code)

        rt.startMatch()
        // Paused advice: the Advice/Decision names that the home page and overlay read.
        val paused = rt.decision.value
        assertEquals("paused", paused.primary.id)
        assertEquals(rt.diagnostics.value.capture, paused.primary.reason)
        assertEquals("回到授权的游戏窗口", paused.primary.next)
        assertEquals(listOf(paused.primary.reason), paused.dataNotes)

        // A live frame, as the capture service records it; then the recognition pipeline's writes.
        val now = System.currentTimeMillis()
        rt.diag { it.copy(suspended = false, lastFrameAt = now, lastProcessedAt = now) }
        assertTrue(rt.frameDiagnostics(rt.recognitionGeneration, now, emptyList(), "00:42 我方12.3k", 1, now))
        assertEquals("00:42 我方12.3k", rt.diagnostics.value.ocrText)
        rt.recordTabletHud(rt.recognitionGeneration, now, TabletBattleHud.Layout.TABLET)
        assertEquals(TabletBattleHud.Layout.TABLET, rt.diagnostics.value.tabletHud(now))

        rt.finishMatch("胜利")
        // RuntimeEvidence.ended carries GameState.ended.
        assertEquals("ENDED", rt.diagnostics.value.status.code)

        // A settings flow built on emitSettings stores the value and hands it on to its collector.
        val chosen = rt.settings.value.copy(voice = true)
        assertEquals(chosen, runBlocking { flow { emitSettings(rt, chosen) }.first() })
        assertEquals(chosen, rt.settings.value)
    }

    @Test
    fun sessionIsSavedRestoredAndFinishedWithItsEventsInTheReport() {
        val rt = app.runtime
        idleUntil("本地记录检查") { rt.diagnostics.value.sessionReady }
        // The runtime's lock keeps any checkpoint from falling between the three changes.
        synchronized(rt) {
            rt.startMatch()
            val now = System.currentTimeMillis()
            rt.updateState("人工时钟") { it.copy(clock = Observed(300, Source.MANUAL, now, 1.0, 60_000)) }
            rt.resourceKilled("tyrant")
        }
        idleUntil("本局保存") { rt.diagnostics.value.checkpointStatus == "本局已保存" }

        // A new start of the runtime restores the saved match, paused until capture is authorized again.
        val again = AppRuntime(app)
        idleUntil("本局恢复") { again.diagnostics.value.sessionReady }
        assertEquals(rt.state.value.matchId, again.state.value.matchId)
        assertEquals(listOf("tyrant"), again.state.value.events.map { it.id })
        assertNull(again.state.value.clock)
        assertEquals("本局已恢复，等待重新授权", again.diagnostics.value.capture)
        assertEquals("已恢复本地对局记录", again.diagnostics.value.checkpointStatus)

        // Finishing drops the clock and the kill events from the kept state; the report keeps them.
        val killed = rt.state.value.events.single().killedAtGameSec
        rt.finishMatch("胜利")
        assertNull(rt.state.value.clock)
        assertTrue(rt.state.value.events.isEmpty())
        idleUntil("复盘报告") { rt.reports.value.isNotEmpty() }
        assertTrue(rt.reports.value.first().readText().contains("tyrant 在 $killed 秒确认击杀"))
    }
}
