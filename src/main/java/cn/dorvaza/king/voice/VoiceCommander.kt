package cn.dorvaza.king.voice

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import cn.dorvaza.king.core.Advice
import cn.dorvaza.king.data.UserSettings
import cn.dorvaza.king.unified.UnifiedRepo
import java.util.Locale

/**
 * 本地中文语音播报：用系统 TextToSpeech 读出建议与资源刷新提醒。
 * 只在设置开启语音时播报，按语速、音量设置朗读；同一条建议在「同类提醒间隔」内不重复。
 * onStatus 收到的状态文字含「就绪」（且不含「未」）表示可以播报。
 */
class VoiceCommander(
    context: Context,
    private val settings: () -> UserSettings,
    private val onStatus: (String) -> Unit
) {
    private val spokenAt = HashMap<String, Long>()
    private var ready = false
    private var welcomed = false
    private val tts = TextToSpeech(context.applicationContext) { initialized(it) }

    private fun initialized(status: Int) {
        // The texts come from the account server's voice prompts when it gave any.
        val prompts = UnifiedRepo.voice
        val language = if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.SIMPLIFIED_CHINESE) else TextToSpeech.ERROR
        val usable = language != TextToSpeech.ERROR && language != TextToSpeech.LANG_MISSING_DATA &&
            language != TextToSpeech.LANG_NOT_SUPPORTED
        synchronized(this) { ready = usable }
        onStatus(
            when {
                usable -> "${prompts.success}，中文语音就绪"
                status == TextToSpeech.SUCCESS -> "${prompts.failure}：系统没有可用的中文语音包"
                else -> "${prompts.failure}：语音引擎没有响应"
            }
        )
    }

    @Synchronized
    fun offer(advice: Advice) {
        val current = settings()
        if (!current.voice || !ready || advice.action.isBlank()) return
        val now = System.currentTimeMillis()
        // Expired advice is never read out.
        if (advice.expiresAt in 1 until now) return
        val last = spokenAt[advice.id]
        if (last != null && now - last < current.cooldownSec * 1_000L) return
        spokenAt[advice.id] = now
        // Entries older than the longest allowed interval can no longer block anything.
        spokenAt.values.removeAll { now - it > 120_000L }
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, current.volume.coerceIn(0f, 1f)) }
        tts.setSpeechRate(current.speechRate)
        val prompts = UnifiedRepo.voice
        var mode = TextToSpeech.QUEUE_FLUSH
        if (!welcomed) {
            welcomed = true
            if (prompts.welcomeEnabled) {
                tts.speak(prompts.welcome, mode, params, "welcome")
                mode = TextToSpeech.QUEUE_ADD
            }
        }
        tts.speak(advice.action, mode, params, advice.id)
    }

    /** Cuts off whatever is being read; later advice is offered again as usual. */
    @Synchronized
    fun stop() {
        tts.stop()
    }
}
