/*
 * Drives UnifiedActivity's Compose controls for the audio tool. Starting enhancement meets the
 * account check and is refused without starting a service. Re-detecting devices with a wired
 * headset shows its output. Sharing diagnostics opens a chooser whose stream is a report file in
 * the cache. click scrolls each node into view before clicking it, and waitForText polls the
 * semantics tree for up to 15 s for a substring match, because these results appear
 * asynchronously.
 */
package cn.fenveria.gameaudio

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.dorvaza.king.UnifiedActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The audio tool's controls as UnifiedActivity hosts them; the stand-in-less account check refuses every game. */
@RunWith(RobolectricTestRunner::class)
class AudioPanelTest {
    @get:Rule val rule = createAndroidComposeRule<UnifiedActivity>()

    /**
     * performScrollTo comes first because the control may lie outside the visible part of a
     * scrolling layout.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theStartMeetsTheAccountCheckAndIsRefused() {
        click("开始增强")
        waitForText("请先登录后开始增强")
        // No service was started, and the runtime is not alive, so the refusal happened before any
        // enhancement began.
        assertNull(shadowOf(rule.activity.application).nextStartedService)
        assertTrue(!Kernel.store.runtime.value.alive)
    }

    @Test
    fun theDetectedDeviceShowsItsOutput() {
        // The shadow AudioManager now reports a single wired headset as the output device, and
        // re-detection reads it.
        shadowOf(rule.activity.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        click("重新检测设备")
        // Detection sets the profile asynchronously, so the expected text can only be built once
        // headphones is true.
        rule.waitUntil(15_000) { Kernel.store.profile.value.headphones }
        waitForText("${Kernel.store.profile.value.output} · 耳机")
    }

    @Test
    fun theDiagnosticsReportIsProducedAndShared() {
        click("分享诊断报告")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent carries the
        // file URI.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${rule.activity.packageName}.diagnostics", uri.authority)
        // The URI names the file under the provider's diagnostics/ path (cacheDir/diagnostics).
        assertEquals("diagnostics", uri.pathSegments.first())
        val report = File(rule.activity.cacheDir, "diagnostics/${uri.lastPathSegment}").readText()
        // The report must start with the title and version line and contain the tuning parameters
        // section; the report text is the message if this fails.
        assertTrue(report, report.startsWith("星辰游戏助手 1.0.11 诊断报告") && "[当前调音参数]" in report)
    }
}
