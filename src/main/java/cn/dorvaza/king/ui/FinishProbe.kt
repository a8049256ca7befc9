package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun finishProbe(
    token: Int,
    probeVersion: MutableIntState,
    probeRunning: MutableState<Boolean>
) {
    // Only the most recent probe may clear the running flag.
    if (token == probeVersion.intValue) {
        // A late, older probe must not mark a newer one finished.
        probeRunning.value = false
    }
}
