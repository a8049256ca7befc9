/*
 * Shows one camp's timer status with its action buttons underneath. All shared states pass through
 * unchanged to `ResourcePageCampButtons`.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.core.MinimapTimer
import cn.dorvaza.king.data.AppRuntime

@Composable
internal fun ColumnScope.ResourcePageCampInfo(
    current: MinimapTimer?,
    seconds: Int?,
    camp: MinimapCamp,
    state: GameState,
    app: AppRuntime,
    positionOnly: MutableState<Boolean>,
    calibration: MutableState<MinimapCamp?>,
    message: MutableState<String>
) {
    // With no current timer, a null `seconds` shows "waiting for clock". A known time shows that
    // this phase no longer respawns.
    Text(current?.text ?: if (seconds == null) "等待时钟" else "本阶段已停刷")
    // Buttons wrap onto new lines when the width runs out, with 8dp between them.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ResourcePageCampButtons(camp, seconds, state, app, positionOnly, calibration, message)
    }
}
