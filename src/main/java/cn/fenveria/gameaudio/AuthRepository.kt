/*
 * Asks UnifiedRepo whether the account may use audio features and publishes each answer through a
 * state flow. It can also poll that answer once a second from a scope the caller supplies.
 */
package cn.fenveria.gameaudio

import android.app.Application
import cn.dorvaza.king.unified.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AuthRepository(private val app: Application) {
    val state = MutableStateFlow(AccountState())

    /**
     * Every check overwrites state, so calling any can-method also refreshes what collectors of
     * the flow see.
     */
    fun canUse(): Boolean { val can = UnifiedRepo.can("peace"); state.value = AccountState(Access(basicAudio = can)); return can }
    fun canAdvanced() = canUse()
    fun canFilter() = canUse()
    fun canFps() = canUse()

    /**
     * Without access the config is passed through restricted(0f). With access it is returned
     * unchanged.
     */
    fun effective(c: AudioConfig) = if (canUse()) c else c.restricted(0f)

    /**
     * Any failure is swallowed, so callers cannot tell whether the refresh worked.
     */
    suspend fun refresh() { try { UnifiedRepo.refresh() } catch (_: Throwable) { } }
    fun showError(text: String) {
        Kernel.store.log("授权", text)
    }

    fun startPolling(scope: CoroutineScope) {
        // The loop ends when the scope is cancelled. Each pass checks access, then waits 1000 ms.
        scope.launch { while (isActive) { canUse(); delay(1000) } }
    }
}
