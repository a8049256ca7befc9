/*
 * Tests UnifiedActivity, the app's launcher activity, against the account server that
 * StandInServer runs for the whole class. That server refuses authorization, so both games show as
 * not open and the king button stays disabled. The audio DSP service does not start and the audio
 * config is restricted. Other tests check that the king switches write the unified-ui preferences,
 * that the permission rows open settings and refresh, and that the served release is offered and
 * its download queued. Server answers arrive asynchronously, so waits poll for up to 10 s.
 */
package cn.dorvaza.king.unified

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.UnifiedActivity
import cn.fenveria.gameaudio.AudioConfig
import cn.fenveria.gameaudio.AudioDspService
import cn.fenveria.gameaudio.Kernel
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class UnifiedActivityTest {
    companion object {
        /**
         * BeforeClass runs before the activity rule launches, so the server property is already
         * set when the activity first asks.
         */
        @BeforeClass @JvmStatic fun server() = StandInServer.start()
        @AfterClass @JvmStatic fun stop() = StandInServer.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<UnifiedActivity>()
    private val app get() = rule.activity.application as StarApplication

    /**
     * Polls the semantics tree for up to 10 s until a node with the text exists.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun opensAsLauncherAndTheStandInAccountKeepsBothGamesLocked() {
        // The package's launch intent resolves to UnifiedActivity.
        assertEquals(UnifiedActivity::class.java.name,
            app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className)
        assertTrue(Kernel.store.uiWindow.value.visible)
        waitForText("账户服务器拒绝授权")
        rule.onNodeWithText("王者助手：未开放").assertExists()
        rule.onNodeWithText("音效增强：未开放").assertExists()
        val config = AudioConfig.preset("强力听声", AudioConfig())
        // Under the refusal, the effective config equals the preset restricted to 0.
        assertEquals(config.restricted(0f), Kernel.auth.effective(config))
        AudioDspService.start(app)
        // Starting the service queues nothing; instead a login hint is logged.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(Kernel.store.logs.value.any { "请先登录后开始增强" in it })
    }

    @Test
    fun kingModeStaysShutWhileRefusedAndTheVisualServiceStopsWhileLocked() {
        waitForText("账户服务器拒绝授权")
        // Clicking a disabled node has no effect, so no activity is started.
        rule.onNodeWithText("打开王者助手").performScrollTo().assertIsNotEnabled().performClick()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        // What the button does for an account that allows 王者: the assistant runs, and its capture starts the service.
        UnifiedRepo.runningGame = "king"
        rule.waitUntil(10_000) { app.runtime.diagnostics.value.sessionReady }
        app.runtime.startMatch()
        rule.waitForIdle()
        // startMatch starts KingVisualService for capture.
        val started = shadowOf(app).nextStartedService
        assertEquals(KingVisualService::class.java.name, started?.component?.className)
        val service = Robolectric.buildService(KingVisualService::class.java, started).create().get()
        // Three seconds of looper time let the service check the locked account and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun kingSwitchesLandInThePreferencesTheServiceReads() {
        rule.onNodeWithContentDescription("显示帧率").performScrollTo().performClick()
        rule.onNodeWithContentDescription("护眼滤镜").performScrollTo().performClick()
        rule.onAllNodesWithText("柔暗")[0].performScrollTo().performClick()
        // The first slider, set to 12.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        val prefs = app.getSharedPreferences("unified-ui", Context.MODE_PRIVATE)
        // The defaults are the opposite of the expected values, so each assertion only passes if
        // the click wrote the preference.
        assertFalse(prefs.getBoolean("kingFps", true))
        assertTrue(prefs.getBoolean("kingFilter", false))
        assertEquals("柔暗", prefs.getString("kingTint", null))
        assertEquals(12f, prefs.getFloat("kingStrength", 0f))
    }

    @Test
    fun permissionSnapshotShowsEachStateOpensItsSettingsAndRefreshes() {
        rule.onNodeWithText("悬浮窗：未开启").performScrollTo()
        rule.onNodeWithText("通知：未开启").assertExists()
        rule.onNodeWithText("忽略电池优化：未开启").assertExists()
        rule.onAllNodesWithText("去开启")[0].performScrollTo().performClick()
        // The first 去开启 belongs to the overlay row and opens its system settings page.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Refresh reads the permission again, so the overlay row now shows 已开启.
        rule.onNodeWithText("刷新权限").performScrollTo().performClick()
        rule.onNodeWithText("悬浮窗：已开启").assertExists()
    }

    @Test
    fun releaseFromTheAccountServerShowsAndItsDownloadStarts() {
        waitForText("新版本：1.0.12")
        rule.onNodeWithText("下载更新").performScrollTo().performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Exactly one download request is queued with the DownloadManager.
        rule.waitUntil(10_000) { downloads.requestCount == 1 }
        assertEquals("downloading", AppUpdater.snapshot().getString("stage"))
    }
}
