/*
 * Summarizes one lane's exposure and control flags and counts of nearby allies and enemies.
 */
package cn.dorvaza.king.core

data class LaneOpportunity(
    val lane: String,
    val enemyExposed: Boolean,
    val allyControl: Boolean,
    val alliesNearby: Int,
    val enemiesNearby: Int,
)
