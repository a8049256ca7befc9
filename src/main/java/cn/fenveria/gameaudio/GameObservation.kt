/*
 * Snapshot of detection state; its defaults mean no game is known yet.
 */
package cn.fenveria.gameaudio

internal data class GameObservation(val game: String = "", val active: Boolean = false, val known: Boolean = false, val at: Long = 0L, val source: String = "waiting-game")
