/*
 * Tests the runtime's voice against Robolectric's TextToSpeech shadow: engine init success and
 * failure, the voice setting, the per-advice cooldown, expiry and stop. setUp takes the
 * TextToSpeech instance the runtime already created, and each test calls its init listener itself
 * to choose the engine's outcome. Diagnostics text and diagnostic history show the init state, and
 * spokenTextList shows what reached the engine.
 */
package cn.dorvaza.king.voice

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.core.Advice
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.unified.UnifiedRepo
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The runtime's voice (AppRuntime.voice) over Robolectric's TextToSpeech. */
@RunWith(RobolectricTestRunner::class)
class VoiceCommanderTest {
    private lateinit var app: AppRuntime
    private lateinit var tts: ShadowTextToSpeech

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext<StarApplication>().runtime
        // The last instance is the one the runtime built at application start, so its listener is
        // the runtime's.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The default voice texts (an earlier test's account status may have replaced them).
        runBlocking { UnifiedRepo.accept(JSONObject()) }
    }

    private fun voice(on: Boolean) {
        // Saved before the test goes on, so no write is left waiting on the main looper when it ends.
        runBlocking { app.settingsStore.save(app.settings.value.copy(voice = on, cooldownSec = 30)) }
        // save only queues the update, so the loop idles the main looper every 10 ms until the
        // settings flow shows both values; a 30 s cooldown covers every repeat in these tests.
        while (app.settings.value.voice != on || app.settings.value.cooldownSec != 30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    private fun advice(id: String, action: String) =
        Advice(id, action, "理由", "备选", "风险", "下一步", 80, .8, System.currentTimeMillis() + 60_000)

    @Test
    fun speaksAdviceAndRespawnCallOutsOncePerCooldown() {
        // Registering the Chinese locale as available lets SUCCESS lead to the ready state; the
        // last test leaves it out to get the missing-voice-pack case.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(app.diagnostics.value.voice, app.diagnostics.value.voice.contains("就绪"))
        voice(true)

        app.voice.offer(advice("push-lead", "优势推进中路"))
        // The first speech is preceded by the welcome text.
        assertEquals(listOf("欢迎使用星辰助手，祝您体验愉快", "优势推进中路"), tts.spokenTextList)
        // The volume passed to the engine with the last utterance must be 0.55, within 0.001.
        assertEquals(0.55f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
        // The same id again, inside the 30 s cooldown, adds nothing; the new timer id is spoken,
        // giving three entries.
        app.voice.offer(advice("push-lead", "优势推进中路"))
        app.voice.offer(advice("timer-ally_blue-300", "我方蓝buff预计12秒后刷新"))
        assertEquals(listOf("欢迎使用星辰助手，祝您体验愉快", "优势推进中路", "我方蓝buff预计12秒后刷新"), tts.spokenTextList)
        // Expired advice is never read.
        app.voice.offer(advice("old", "过期建议").copy(expiresAt = System.currentTimeMillis() - 1))
        assertEquals(3, tts.spokenTextList.size)
    }

    @Test
    fun silentWithVoiceOffAndStopCutsSpeech() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        voice(false)
        app.voice.offer(advice("defend", "回防高地"))
        assertTrue(tts.spokenTextList.isEmpty())

        voice(true)
        app.voice.offer(advice("defend", "回防高地"))
        app.voice.stop()
        assertTrue(tts.isStopped)
        app.voice.offer(advice("defend", "回防高地"))
        assertEquals("回防高地", tts.spokenTextList.last())
        // The count of two pins exactly how many of the three offers reached the engine across the
        // stop.
        assertEquals(2, tts.spokenTextList.size)
    }

    @Test
    fun reportsInitFailureAndStaysSilent() {
        tts.onInitListener.onInit(TextToSpeech.ERROR)
        assertTrue(app.diagnostics.value.voice, app.diagnostics.value.voice.startsWith("语音初始化失败"))
        // Init failure also goes into diagnostic history: the latest entry for this module has the
        // code TTS_UNAVAILABLE.
        assertEquals("TTS_UNAVAILABLE", app.diagnosticHistory.entries.value.last { it.module == "中文语音" }.code)
        voice(true)
        app.voice.offer(advice("defend", "回防高地"))
        assertTrue(tts.spokenTextList.isEmpty())

        // An engine without the Chinese voice is no better.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(app.diagnostics.value.voice, app.diagnostics.value.voice.contains("中文语音包"))
        app.voice.offer(advice("defend", "回防高地"))
        assertTrue(tts.spokenTextList.isEmpty())
    }
}
