/*
 * Holds two UI window flags, visible and multiWindow, both false by default.
 */
package cn.fenveria.gameaudio

data class UiWindowState(
    val visible: Boolean = false,
    val multiWindow: Boolean = false,
)
