/*
 * Pairs a buff colour with a percent value.
 */
package cn.dorvaza.king.core

data class BuffHealth(
    val color: BuffColor,
    val percent: Int
)
