/*
 * Robolectric UI tests drive MainActivity through the Compose rule and Robolectric shadows, and
 * check the application's runtime, the services it starts and the settings it saves. The helpers
 * above the class are shared with other tests: they poll the main looper until a condition holds,
 * answer the activity a page just launched, and read the file out of a share chooser. Page work
 * runs off the main thread, so tests wait with await or awaitText instead of asserting straight
 * after a tap. FileProvider's static cache is cleared before each test. The settings test writes
 * the defaults back at its end, because the store outlives a single test.
 */
package cn.dorvaza.king

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.data.UserSettings
import java.time.LocalDate
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * This is the rule type that createAndroidComposeRule<MainActivity>() returns, named so that the
 * helpers below can extend it.
 */
internal typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits, letting the main looper run, until the condition holds (page work runs off the main thread). */
internal fun MainRule.await(what: String = "condition", condition: () -> Boolean) {
    // The deadline is 20 s after the call. Once it passes, check throws an IllegalStateException
    // carrying the label, so a condition that never holds fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 20_000
    // The condition is tested before each round, so one that already holds returns at once.
    // waitForIdle lets Compose and the main looper settle, and the 20 ms sleep gives background
    // threads time to post their results.
    while (!condition()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; waitForIdle(); Thread.sleep(20) }
}

/** Lets the main looper run until the condition holds, for tests that drive the runtime without a compose rule. */
internal fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // This uses the same deadline scheme as await, without a Compose rule. The default is 15 s,
    // and callers that wait on slow start-up work pass a longer timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Robolectric's main looper is paused, so tasks posted to it run only when idle() is
        // called. Without this call, results handed back to the main thread would never reach the
        // condition.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * substring = true makes a node count when its text only contains the wanted text, such as one
 * line of a multi-line status.
 */
internal fun MainRule.awaitText(text: String) = await(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * When several nodes share the text, the first one is used. It is scrolled into view first so the
 * click reaches nodes below the fold.
 */
internal fun MainRule.tap(text: String) = onAllNodesWithText(text)[0].performScrollTo().performClick()

/**
 * Pages are reached through nodes tagged "page_" plus the name, so page("SETTINGS") clicks the
 * node tagged "page_SETTINGS".
 */
internal fun MainRule.page(name: String) { onNodeWithTag("page_$name").performClick(); waitForIdle() }

/** Answers the file picker (or any launcher) the page just opened with a file. */
internal fun MainRule.pick(file: File?) {
    // Idling first makes sure the launch caused by the preceding tap has been recorded.
    waitForIdle()
    val shadow = shadowOf(activity)
    // nextStartedActivityForResult removes the request it returns, so each call answers exactly
    // one launch.
    val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker launched" }
    shadow.receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
    waitForIdle()
}

/** FileProvider keeps each authority's roots in a static cache, which would hold an earlier test's data directory. */
internal fun clearFileProviderCache() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

/** The file the last share put in its ACTION_SEND chooser. */
internal fun MainRule.shared(): Uri {
    waitForIdle()
    // When no chooser was started, the failure message carries the latest toast, where the share's
    // own error would appear.
    val chooser = checkNotNull(shadowOf(activity).nextStartedActivity) { "no chooser: ${ShadowToast.getTextOfLatestToast()}" }
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser wraps the real send intent in EXTRA_INTENT. The class-typed getParcelableExtra
    // overload needs API 33 or later.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This reads the runtime afresh through the activity on each access, because the activity can
     * be recreated during a test.
     */
    private val app get() = (rule.activity.application as StarApplication).runtime

    /**
     * Clearing the cache before each test makes FileProvider rebuild its roots from this test's
     * own directories.
     */
    @Before
    fun fresh() = clearFileProviderCache()

    @Test
    fun everyPageOpensFromTheHostAndDiagnosticsShare() {
        assertTrue(rule.activity.application is StarApplication)
        rule.onNodeWithText("开始画面分析").assertExists()
        // Each page tag maps to a text that page shows. Taking [0] tolerates the text appearing
        // more than once.
        mapOf("RESOURCES" to "小地图计时", "ITEMS" to "换装预设", "DATA" to "规则包", "CALIBRATION" to "第1步 · 选择界面",
            "SETTINGS" to "本地语音播报", "DIAGNOSTICS" to "采集与识别").forEach { (page, text) ->
            rule.page(page); rule.onAllNodesWithText(text)[0].assertExists()
        }
        rule.tap("分享诊断包")
        val uri = rule.shared()
        // The shared file must come from the diagnostics FileProvider authority, under its exports
        // path.
        assertEquals("cn.dorvaza.king.diagnostics", uri.authority)
        assertTrue(uri.path!!.startsWith("/exports/"))
        // Back returns to the match page.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("当前建议").assertExists()
    }

    @Test
    fun itemsPageRunsThePresetSwapOnTheSimulatedShop() {
        val pack = JSONObject(rule.activity.assets.open("rules.json").reader().readText())
        // The bundled pack is marked confirmed and dated today before it is imported as the bytes
        // of its JSON text.
        app.rules.import(pack.put("confirmed", true).put("updated", LocalDate.now().toString()).toString().toByteArray())
        rule.page("ITEMS")
        rule.tap("在独立商店测试换装")
        // The first tap can only wait, because no equipment has been recognised yet.
        rule.awaitText("等待当前装备识别")
        val now = System.currentTimeMillis()
        // Gold 2000 and the two items are set as manual observations stamped now. This gives the
        // second tap a state to run the swap on.
        app.updateState { it.copy(gold = Observed(2000, Source.MANUAL, now, 1.0, 60_000), equipment = Observed(listOf("life_gem", "resurrection"), Source.MANUAL, now, 1.0, 60_000)) }
        rule.tap("在独立商店测试换装")
        // The first default preset, resurrection>blade: 2000 + 2080 × 0.6 − 1760.
        rule.awaitText("出售和购买已在模拟商店完成\n模拟商店：金币 1488，装备 生命宝石, 名刀")
    }

    @Test
    fun startHandsTheConsentToTheCaptureServiceAndStopPauses() {
        // The start button is tapped only after the runtime reports its session ready.
        rule.await("session") { app.diagnostics.value.sessionReady }
        rule.tap("开始画面分析")
        assertTrue(app.diagnostics.value.authorizationPending)
        // Answering the consent screen with RESULT_CANCELED must record AUTH_DENIED and clear the
        // pending flag.
        rule.pick(null)
        assertEquals("AUTH_DENIED", app.diagnostics.value.captureProblem)
        assertTrue(!app.diagnostics.value.authorizationPending)

        rule.tap("开始画面分析")
        // The second consent is answered directly with Intent("consent"), so the service's extra
        // can be recognised below.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent("consent"))
        val service = shadowOf(rule.activity.application).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, service.component?.className)
        // The consent intent must reach ScreenCaptureService unchanged under the "data" extra.
        assertEquals("consent", service.getParcelableExtra("data", Intent::class.java)?.action)

        app.startMatch()
        rule.tap("停止")
        assertTrue(!app.diagnostics.value.captureRunning)
        // nextStoppedService shows that the stop tap stopped ScreenCaptureService itself.
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component?.className)
    }

    @Test
    fun overlayAndManualCorrectionNeedTheOverlayPermission() {
        // Without the overlay permission, the tap sends the user to the system settings screen
        // that grants it.
        rule.tap("悬浮窗")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).nextStartedActivity.action)
        // From here on, the shadow makes Settings.canDrawOverlays return true, so the next tap
        // opens the editor.
        ShadowSettings.setCanDrawOverlays(true)
        rule.tap("手动修正关键情况")
        // The overlay's clock/economy editor is open: recognition pauses while it edits.
        assertTrue(app.diagnostics.value.inputPaused)
    }

    @Test
    fun settingsPersistAcrossARestart() {
        // Each control saves asynchronously, so every change waits until app.settings shows it
        // before the next change is made.
        fun settled(check: (UserSettings) -> Boolean) = rule.await("settings") { check(app.settings.value) }
        rule.page("SETTINGS")
        // The expected value is the opposite of the current one, so the check holds whatever the
        // default is.
        val voice = !app.settings.value.voice
        // The switch has no text of its own, so it is found as the toggleable node beside its
        // label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("本地语音播报"))).performScrollTo().performClick()
        settled { it.voice == voice }
        // SetProgress drives the slider's semantics action with 1.4. The wait accepts any value
        // above 1.3 rather than exactly 1.4.
        rule.onNodeWithTag("slider_语速").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.4f) }
        settled { it.speechRate > 1.3f }
        rule.onNodeWithTag("slider_识别间隔").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        settled { it.intervalMs == 2000L }
        rule.onNodeWithText("英雄池（逗号或空格分隔）").performScrollTo().performTextReplacement("炎法师，铁卫")
        settled { it.heroPool.isNotEmpty() }
        rule.tap("中路")
        settled { it.role == "中路" }
        // recreate destroys and rebuilds the activity. The values below are then read back from
        // the settings store, not from the old screen.
        rule.activityRule.scenario.recreate()
        rule.page("SETTINGS")
        // runBlocking with first() blocks the test thread until the store's flow emits its current
        // value.
        val saved = runBlocking { app.settingsStore.flow.first() }
        assertEquals(voice, saved.voice)
        assertEquals(1.4f, saved.speechRate, 0.01f)
        assertEquals(2000L, saved.intervalMs)
        assertEquals("炎法师，铁卫", saved.heroPool)
        // The rebuilt page shows the interval loaded from storage as "2000 毫秒".
        rule.onAllNodesWithText("2000 毫秒")[0].assertExists()
        // DataStore is one per process: later tests start from the defaults again.
        runBlocking { app.settingsStore.save(UserSettings()) }
    }
}
