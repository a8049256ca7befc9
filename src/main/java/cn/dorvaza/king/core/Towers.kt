/*
 * Holds two tower counts, one ally and one enemy.
 */
package cn.dorvaza.king.core

data class Towers(val ally: Int, val enemy: Int)
