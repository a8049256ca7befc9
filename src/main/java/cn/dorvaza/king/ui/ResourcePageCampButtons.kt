/*
 * Draws one minimap camp's three action buttons. The two calibration buttons store the camp in the
 * shared `calibration` state, and `positionOnly` tells the flow whether to use the current
 * screenshot or pick an image from the media library. The third button records the camp as
 * defeated and writes the result text into `message`.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.core.MinimapTimers
import cn.dorvaza.king.data.AppRuntime

@Composable
internal fun FlowRowScope.ResourcePageCampButtons(
    camp: MinimapCamp,
    seconds: Int?,
    state: GameState,
    app: AppRuntime,
    positionOnly: MutableState<Boolean>,
    calibration: MutableState<MinimapCamp?>,
    message: MutableState<String>
) {
    // Setting true picks calibration against the current screenshot.
    OutlinedButton({
        positionOnly.value = true
        calibration.value = camp
    }) { Text("当前截屏校准") }
    // Setting false picks calibration from an image chosen in the media library.
    TextButton({
        positionOnly.value = false
        calibration.value = camp
    }) { Text("从媒体库标定") }
    // Enabled only once the clock is known and the game is active and not ended, and only when
    // `MinimapTimers.canRecord` accepts this camp at this second given the events already
    // recorded.
    TextButton({
        // Any exception from `minimapKilled` becomes the message, with a fixed fallback when the
        // exception has none.
        message.value =
            runCatching { app.minimapKilled(camp.id); "已确认${camp.label}击败" }.getOrElse { it.message ?: "记录失败" }
    }, enabled = seconds != null && state.active && !state.ended && MinimapTimers.canRecord(camp, seconds, state.events)) {
        Text("已击败")
    }
}
