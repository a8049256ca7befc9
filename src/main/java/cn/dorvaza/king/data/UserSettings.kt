/*
 * Immutable user preferences with a default for every field, so a no-argument instance is a
 * complete configuration; presets holds semicolon-separated a>b pairs.
 */
package cn.dorvaza.king.data

data class UserSettings(
    val enabled: Set<String> = setOf("bp", "opening", "tactical", "timers", "economy", "items", "swap", "text"),
    val voice: Boolean = false,
    val speechRate: Float = 1f,
    val volume: Float = 0.55f,
    val cooldownSec: Int = 30,
    val intervalMs: Long = 1_200L,
    val overlayScale: Float = 1f,
    val overlayAlpha: Float = 0.78f,
    val heroPool: String = "",
    val role: String = "不限",
    val ruleUrl: String = "",
    val presets: String = "resurrection>blade;resurrection>moon;blade>moon",
)
