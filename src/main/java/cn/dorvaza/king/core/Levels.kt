/*
 * Pairs the allied side's average level with the enemy side's average level.
 */
package cn.dorvaza.king.core

data class Levels(
    val allyAverage: Double,
    val enemyAverage: Double,
)
