/*
 * Compares ally and enemy values; relative divides their difference by their mean, floored at 1.
 */
package cn.dorvaza.king.core

data class Economy(val ally: Int, val enemy: Int) {
    val diff get() = ally - enemy
    val relative get() = diff.toDouble() / maxOf(1, (ally + enemy) / 2)
}
