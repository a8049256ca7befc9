/*
 * Wraps the account's access flags and defaults to a state with nothing granted.
 */
package cn.fenveria.gameaudio

data class AccountState(
    val access: Access = Access(),
)
