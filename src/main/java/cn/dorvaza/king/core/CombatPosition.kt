package cn.dorvaza.king.core

import kotlin.math.hypot

/**
 * A point on the tablet combat HUD, in the 2036x1440 reference frame of TabletCombatHud.
 */
data class CombatPosition(val x: Int, val y: Int) {
    /** Straight-line distance in reference pixels. */
    fun distance(other: CombatPosition): Double = hypot((x - other.x).toDouble(), (y - other.y).toDouble())
}
