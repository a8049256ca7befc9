package cn.dorvaza.king.unified

import android.content.Context
import cn.dorvaza.king.R
import cn.fenveria.gameaudio.Kernel
import cn.fenveria.gameaudio.core.SignedLease
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 账户与授权：向账户服务器读取状态，租约用 res/raw/license_public 的公钥（SignedLease）核验。
 * 只有核验通过、未过期且写明该游戏（"king"、"peace"）的租约才开放该游戏。
 * 服务器地址取自设置（偏好 unified-account/server，或系统属性 unified.server），代码中没有默认地址。
 */
object UnifiedRepo {
    private class Lease(val games: Set<String>, val expiresAt: Long)

    @Volatile private var lease: Lease? = null
    /** 正在运行的功能（"king"、"peace"），停止时由对应服务清空。 */
    @Volatile var runningGame: String = ""
    /** 最近一次账户检查的结果说明，供统一页面显示。 */
    @Volatile var message: String = "尚未验证账户"
        private set
    @Volatile var voice: VoicePrompts = VoicePrompts()
        private set

    fun can(game: String): Boolean =
        lease?.let { game in it.games && it.expiresAt > System.currentTimeMillis() } == true

    private fun server(): String =
        Kernel.app.getSharedPreferences("unified-account", Context.MODE_PRIVATE).getString("server", null)
            ?.takeIf { it.isNotBlank() } ?: System.getProperty("unified.server").orEmpty()

    /** 读取账户状态；连接失败时抛出，已核验的租约保留到过期。 */
    suspend fun refresh() {
        val base = server().trimEnd('/')
        if (base.isEmpty()) {
            message = "未设置账户服务器"
            error(message)
        }
        val status = runCatching { withContext(Dispatchers.IO) {
            val connection = URL("$base/status").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.instanceFollowRedirects = false
                if (connection.responseCode != 200) error("账户服务器返回 ${connection.responseCode}")
                JSONObject(connection.inputStream.bufferedReader().use { it.readText().take(200_000) })
            } finally {
                connection.disconnect()
            }
        } }.getOrElse { message = "账户服务器不可用"; throw it }
        accept(status)
    }

    /** 处理一次服务器状态：核验租约，更新信息交给 AppUpdater，语音文本交给 VoicePrompts。 */
    internal suspend fun accept(status: JSONObject) {
        val signed = status.optJSONObject("lease")
        lease = null
        message = if (signed == null) {
            status.optString("message").ifBlank { "账户未授权" }
        } else {
            runCatching {
                val key = Kernel.app.resources.openRawResource(R.raw.license_public)
                    .bufferedReader().use { it.readText() }
                val payload = JSONObject(SignedLease.verify(signed.getString("payload"), signed.getString("signature"), key))
                val games = payload.getJSONArray("games").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                val expires = payload.getLong("expires_at")
                if (expires <= System.currentTimeMillis()) "授权已过期"
                else { lease = Lease(games, expires); "已授权：${games.joinToString("、")}" }
            }.getOrElse { "授权校验失败" }
        }
        AppUpdater.receive(status.optJSONObject("release") ?: JSONObject())
        voice = VoicePrompts.from(status.optJSONObject("voice"))
    }
}
