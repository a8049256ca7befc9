/*
 * Renders one column of nudge buttons per region field, each stepping that field down or up by
 * 0.005. A click clears the saved target and probe report, then stores a clamped copy of the
 * region.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import cn.dorvaza.king.data.Region

@Composable
internal fun FlowRowScope.CalibrationRegionButtons(
    savedTarget: MutableState<String>,
    probeReport: MutableState<String>,
    region: MutableState<Region>
) {
    // X and Y clamp to [0, 1 - size]: for example, x=0.9 with w=0.2 caps x+0.005 at 0.8. Width and
    // height keep at least 0.005, and coerceAtLeast stops the upper bound from dropping below that
    // minimum, which would make coerceIn throw. Any label after the first three falls to the else
    // branch and changes h.
    listOf("X", "Y", "宽", "高").forEach { label ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Small(label)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                listOf(-0.005f, 0.005f).forEach { delta ->
                    TextButton(onClick = {
                        savedTarget.value = ""
                        probeReport.value = ""
                        region.value = region.value.let { current ->
                            when (label) {
                                "X" -> current.copy(x = (current.x + delta).coerceIn(0f, (1f - current.w).coerceAtLeast(0f)))
                                "Y" -> current.copy(y = (current.y + delta).coerceIn(0f, (1f - current.h).coerceAtLeast(0f)))
                                "宽" -> current.copy(w = (current.w + delta).coerceIn(0.005f, (1f - current.x).coerceAtLeast(0.005f)))
                                else -> current.copy(h = (current.h + delta).coerceIn(0.005f, (1f - current.y).coerceAtLeast(0.005f)))
                            }
                        }
                    }) { CalibrationDeltaLabel(delta) }
                }
            }
        }
    }
}
