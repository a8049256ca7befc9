/*
 * Exercises OverlayController's floating panel through the shared runtime. Each test shows the
 * overlay, finds a window by a text it contains and taps TextViews by label. After every tap it
 * idles the main looper so the click's posted work has run before the next assertion. One test
 * fills the quick lane editor, checks the saved lane state and the primary advice, then pauses
 * voice. The other records and undoes a blue-buff kill at a manual clock of 120 s.
 */
package cn.dorvaza.king.overlay

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.idleUntil
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating overlay's buttons, through StarApplication's AppRuntime, reach the values their readers use. */
@RunWith(RobolectricTestRunner::class)
class OverlayControllerTest {
    private val app = ApplicationProvider.getApplicationContext<StarApplication>()
    /**
     * A getter, so windows opened by a tap, such as the editor, are seen on the next lookup.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Returns the view itself followed by all its descendants, depth first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
    /**
     * last picks the newest window holding the text, for example a panel opened on top of another.
     */
    private fun window(text: String) = windows.last { view -> view.all().any { it is TextView && it.text.toString() == text } }
    private fun View.tap(text: String) {
        // first throws if no TextView has the label, so a missing button fails the test at this
        // tap.
        all().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun laneEditorReachesTheAdviceAndPauseVoiceTurnsVoiceOff() {
        val runtime = app.runtime
        ShadowSettings.setCanDrawOverlays(true)
        // Voice is switched on first so the later pause has a change to make; the setting lands
        // asynchronously, hence the wait.
        runtime.saveSettings(runtime.settings.value.copy(voice = true))
        idleUntil("语音开启") { runtime.settings.value.voice }
        val overlay = OverlayController(app, runtime)
        overlay.show()
        // Tapping ✦, then 校正, then 抓人机会 on the panel opens the quick editor found below.
        val panel = window("✦")
        panel.tap("✦")
        panel.tap("校正")
        panel.tap("抓人机会")

        // The quick editor: exposed enemy, ally control, two allies near one enemy.
        val editor = window("确认保存")
        // Ticking every box sets both the exposed-enemy and the ally-control flags.
        editor.all().filterIsInstance<CheckBox>().forEach { it.isChecked = true }
        editor.tap("＋")
        editor.tap("确认保存")
        // Saving writes the lane observation into the runtime state, and the decision is rebuilt
        // from it.
        assertEquals(2, runtime.state.value.lane?.value?.alliesNearby)
        assertEquals("优先支援发育路", runtime.decision.value.primary.action)

        // The pause writes settings asynchronously, so the test waits before asserting.
        panel.tap("暂停语音")
        idleUntil("语音关闭") { !runtime.settings.value.voice }
        assertFalse(runtime.settings.value.voice)
        overlay.close()
    }

    @Test
    fun timerButtonsRecordAndUndoAKill() {
        val runtime = app.runtime
        ShadowSettings.setCanDrawOverlays(true)
        idleUntil("本地记录检查") { runtime.diagnostics.value.sessionReady }
        runtime.startMatch()
        // The manual clock at 120 s is set before the kill button is used.
        runtime.updateState("浮窗校正时钟") { it.copy(clock = Observed(120, Source.MANUAL, System.currentTimeMillis(), 1.0, 60_000)) }
        val overlay = OverlayController(app, runtime)
        overlay.show()
        val panel = window("✦")
        panel.tap("✦")
        panel.tap("计时")
        panel.tap("我蓝击杀")
        assertEquals(listOf("ally_blue"), runtime.state.value.events.map { it.id })
        panel.tap("撤销上次")
        // 撤销上次 removes the last recorded event, which here leaves the list empty.
        assertTrue(runtime.state.value.events.isEmpty())
        overlay.close()
    }
}
