/*
 * Pairs a combat position with a health reading in percent.
 */
package cn.dorvaza.king.core

data class MonsterHealth(
    val position: CombatPosition,
    val percent: Int,
)
