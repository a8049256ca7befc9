/*
 * Wraps a value with its source, capture time and confidence. Manual observations count as
 * corrected by default.
 */
package cn.dorvaza.king.core

import kotlin.math.max

/** A single observation with provenance. */
data class Observed<T>(
    val value: T,
    val source: Source,
    val at: Long,
    val confidence: Double,
    val ttlMs: Long = 30_000L,
    val corrected: Boolean = source == Source.MANUAL,
) {
    /**
     * A future timestamp or confidence under 0.65 is never fresh, and age is given in whole
     * seconds.
     */
    fun fresh(now: Long): Boolean = now >= at && now - at <= ttlMs && confidence >= 0.65
    fun age(now: Long): Long = max(0L, now - at) / 1000L
}
