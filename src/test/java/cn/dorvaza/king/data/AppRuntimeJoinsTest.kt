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
        val runtime = app.runtime
        idleUntil("本地记录检查") { runtime.diagnostics.value.sessionReady }
        runtime.refreshRuntimeStatus()
        // RuntimeEvidence.ready carries sessionReady: the status leaves RESTORING.
        assertEquals("STOPPED", runtime.diagnostics.value.status.code)

        runtime.startMatch()
        // Paused advice: the Advice/Decision names that the home page and overlay read.
        val paused = runtime.decision.value
        assertEquals("paused", paused.primary.id)
        assertEquals(runtime.diagnostics.value.capture, paused.primary.reason)
        assertEquals("回到授权的游戏窗口", paused.primary.next)
        assertEquals(listOf(paused.primary.reason), paused.dataNotes)

        // A live frame, as the capture service records it; then the recognition pipeline's writes.
        val now = System.currentTimeMillis()
        runtime.diag { it.copy(suspended = false, lastFrameAt = now, lastProcessedAt = now) }
        assertTrue(runtime.frameDiagnostics(runtime.recognitionGeneration, now, emptyList(), "00:42 我方12.3k", 1, now))
        assertEquals("00:42 我方12.3k", runtime.diagnostics.value.ocrText)
        runtime.recordTabletHud(runtime.recognitionGeneration, now, TabletBattleHud.Layout.TABLET)
        assertEquals(TabletBattleHud.Layout.TABLET, runtime.diagnostics.value.tabletHud(now))

        runtime.finishMatch("胜利")
        // RuntimeEvidence.ended carries GameState.ended.
        assertEquals("ENDED", runtime.diagnostics.value.status.code)

        // A settings flow built on emitSettings stores the value and hands it on to its collector.
        val chosen = runtime.settings.value.copy(voice = true)
        assertEquals(chosen, runBlocking { flow { emitSettings(runtime, chosen) }.first() })
        assertEquals(chosen, runtime.settings.value)
    }

    @Test
    fun sessionIsSavedRestoredAndFinishedWithItsEventsInTheReport() {
        val runtime = app.runtime
        idleUntil("本地记录检查") { runtime.diagnostics.value.sessionReady }
        // The runtime's lock keeps any checkpoint from falling between the three changes.
        synchronized(runtime) {
            runtime.startMatch()
            val now = System.currentTimeMillis()
            runtime.updateState("人工时钟") { it.copy(clock = Observed(300, Source.MANUAL, now, 1.0, 60_000)) }
            runtime.resourceKilled("tyrant")
        }
        idleUntil("本局保存") { runtime.diagnostics.value.checkpointStatus == "本局已保存" }

        // A new start of the runtime restores the saved match, paused until capture is authorized again.
        val again = AppRuntime(app)
        idleUntil("本局恢复") { again.diagnostics.value.sessionReady }
        assertEquals(runtime.state.value.matchId, again.state.value.matchId)
        assertEquals(listOf("tyrant"), again.state.value.events.map { it.id })
        assertNull(again.state.value.clock)
        assertEquals("本局已恢复，等待重新授权", again.diagnostics.value.capture)
        assertEquals("已恢复本地对局记录", again.diagnostics.value.checkpointStatus)

        // Finishing drops the clock and the kill events from the kept state; the report keeps them.
        val killed = runtime.state.value.events.single().killedAtGameSec
        runtime.finishMatch("胜利")
        assertNull(runtime.state.value.clock)
        assertTrue(runtime.state.value.events.isEmpty())
        idleUntil("复盘报告") { runtime.reports.value.isNotEmpty() }
        assertTrue(runtime.reports.value.first().readText().contains("tyrant 在 $killed 秒确认击杀"))
    }
}
