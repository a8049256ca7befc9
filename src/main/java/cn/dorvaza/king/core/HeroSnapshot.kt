/*
 * Holds one hero's side plus lane, level, health, alive and equipment state, each of which may be
 * null.
 */
package cn.dorvaza.king.core

data class HeroSnapshot(
    val heroId: String,
    val side: String,
    val lane: String?,
    val level: Int?,
    val healthRatio: Double?,
    val alive: Boolean?,
    val equipment: List<String>?,
)
