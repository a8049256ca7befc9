/*
 * Immutable recommendation with explanation, fallback, risk, follow-up, ranking, confidence and
 * expiry time.
 */
package cn.dorvaza.king.core

data class Advice(
    val id: String,
    val action: String,
    val reason: String,
    val alternative: String,
    val risk: String,
    val next: String,
    val priority: Int,
    val confidence: Double,
    val expiresAt: Long,
)
