/*
 * Pairs an ally count with an enemy count.
 */
package cn.dorvaza.king.core

data class Alive(val ally: Int, val enemy: Int)
