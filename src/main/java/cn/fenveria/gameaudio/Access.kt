/*
 * Holds which audio features the account may use; the only flag defaults to off.
 */
package cn.fenveria.gameaudio

data class Access(
    val basicAudio: Boolean = false,
)
