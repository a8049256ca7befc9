/*
 * One resource kill: its id, the game second it happened, and how it was observed.
 */
package cn.dorvaza.king.core

data class ResourceEvent(val id: String, val killedAtGameSec: Int, val observed: Observed<String>)
