/*
 * Drives the minimap overlay end to end under Robolectric on a 1280×720 landscape mdpi screen. It
 * waits for the shared AppRuntime, starts a match with a manual clock at 100 s and places the ally
 * blue camp on the minimap. It then reads the overlay's TextViews straight out of the shadow
 * window manager. After a kill recorded through the runtime, update shows a countdown beside the
 * camp. QuickEditor's minimap panel nudges and enlarges that countdown, and a second overlay keeps
 * the tuning until reset.
 */
package cn.dorvaza.king.overlay

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.core.MinimapPoint
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.data.AppRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MinimapOverlayTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow keeps every view added through WINDOW_SERVICE, so the overlay and the editor
     * panel windows are all searched.
     */
    private val windows: ShadowWindowManagerImpl = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))

    private fun texts(): List<TextView> = windows.views.flatMap { all(it) }

    /**
     * Depth-first walk; a view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private fun all(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches the whole text exactly and takes the first hit in the order the window manager lists
     * its views.
     */
    private fun label(text: String) = texts().firstOrNull { it.text.toString() == text }

    // 90 s from the defeat, less the second that may pass while the test runs.
    private fun countdown() = texts().firstOrNull { it.text.matches(Regex("01:(30|29)")) }

    @Test
    fun showsACampCountdownBesideItsIconAndFollowsTheTuning() {
        ShadowSettings.setCanDrawOverlays(true)
        val app: AppRuntime = (context as StarApplication).runtime
        // The runtime restores its saved session asynchronously, so the main looper is idled until
        // sessionReady before the match is started.
        while (!app.diagnostics.value.sessionReady) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        app.startMatch()
        app.updateState("手动确认时间") { it.copy(clock = Observed(100, Source.MANUAL, System.currentTimeMillis(), 1.0, 60_000L)) }
        // With the 1280 px wide test screen, x = 0.1 gives the 128 used in the translationX checks
        // below.
        app.minimapProfiles.place("ally_blue", MinimapPoint(0.1f, 0.5f, 1280f / 720))
        val overlay = MinimapOverlay(context, app)
        overlay.update(false)
        // No kill is recorded yet, so there is no 01:30 countdown.
        assertNull(countdown())

        // The blue buff, recorded as beaten at 100 s, respawns 90 s later.
        app.minimapKilled("ally_blue")
        // update runs again so the overlay shows the kill event now in the runtime state.
        overlay.update(false)
        // 0.1 × 1280 = 128, plus the overlay's 8 px offset gives 136, within 0.5 px.
        assertEquals(128f + 8f, countdown()!!.translationX, 0.5f)
        assertEquals(11f, countdown()!!.textSize, 0.01f)
        // The minion wave countdown is shown too; only its prefix is checked because the seconds
        // depend on the clock.
        assertNotNull(texts().firstOrNull { it.text.startsWith("兵线 00:") })

        // The overlay's «小地图微调 / 字号» panel moves the countdown and enlarges it.
        val editor = QuickEditor(context, app)
        editor.minimap(overlay)
        // One "→" click moves the countdown 2 px right (136 → 138), and "字号 ＋" raises its size
        // from 11 to 12.
        label("→")!!.performClick()
        label("字号 ＋")!!.performClick()
        assertEquals(128f + 8f + 2f, countdown()!!.translationX, 0.5f)
        assertEquals(12f, countdown()!!.textSize, 0.01f)
        editor.close()
        // Closing removes the overlay's windows, so no countdown is left to find.
        overlay.close()
        assertNull(countdown())

        // The tuning is kept for the next overlay; «复位» restores it.
        val next = MinimapOverlay(context, app)
        // A fresh overlay shows 138, so the tuning was stored outside the first overlay.
        next.update(false)
        assertEquals(128f + 8f + 2f, countdown()!!.translationX, 0.5f)
        // No update call follows, so reset itself redraws the countdown back at 136.
        next.reset()
        assertEquals(128f + 8f, countdown()!!.translationX, 0.5f)
        next.close()
    }
}
