/*
 * Holds one resource's countdown, with remaining left null when no time can be given.
 */
package cn.dorvaza.king.core

data class TimerView(
    val id: String,
    val name: String,
    val remaining: Int?,
    val status: String,
    val source: String,
)
