/*
 * Holds the voice prompt texts and the welcome switch, built from optional JSON with built-in
 * defaults.
 */
package cn.dorvaza.king.unified

import org.json.JSONObject

data class VoicePrompts(
    val welcomeEnabled: Boolean = true,
    val welcome: String = "欢迎使用星辰助手，祝您体验愉快",
    val success: String = "语音初始化成功",
    val failure: String = "语音初始化失败"
) {
    companion object {
        fun from(json: JSONObject?): VoicePrompts {
            // Missing or non-string values use the fallback, and strings are trimmed and cut to
            // 200 characters. A blank string such as "  " also gives the fallback.
            fun text(key: String, fallback: String): String {
                return (json?.opt(key) as? String)?.trim()?.take(200)?.ifBlank { fallback } ?: fallback
            }

            // A null json gives all defaults. welcome_enabled must be a real JSON boolean, so the
            // string "false" still gives true.
            return VoicePrompts(
                welcomeEnabled = (json?.opt("welcome_enabled") as? Boolean) ?: true,
                welcome = text("welcome", "欢迎使用星辰助手，祝您体验愉快"),
                success = text("init_success", "语音初始化成功"),
                failure = text("init_failure", "语音初始化失败")
            )
        }
    }
}
