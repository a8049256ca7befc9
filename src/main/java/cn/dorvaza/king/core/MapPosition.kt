/*
 * Places one hero of a side at x, y coordinates with a visibility flag.
 */
package cn.dorvaza.king.core

data class MapPosition(
    val heroId: String,
    val side: String,
    val x: Double,
    val y: Double,
    val visible: Boolean,
)
