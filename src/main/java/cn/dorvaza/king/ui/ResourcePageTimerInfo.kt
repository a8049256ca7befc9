/*
 * Shows a fixed usage hint, the lane-wave countdown from the game clock, and the latest status
 * message.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.core.MinimapTimers

@Composable
internal fun ColumnScope.ResourcePageTimerInfo(
    seconds: Int?,
    message: MutableState<String>
) {
    Small("在完整游戏截图上标记野点后，倒计时会贴在对应图标旁，兵线剩余秒数显示在屏幕顶部。已校准的野点会直接使用校准位置。")
    // A null clock shows a waiting prompt. Otherwise `MinimapTimers.wave` supplies the label and
    // text, joined by a space.
    Text(seconds?.let { MinimapTimers.wave(it).let { timer -> "${timer.label} ${timer.text}" } } ?: "等待确认对局时钟")
    // Blank messages are skipped so no empty line appears.
    if (message.value.isNotBlank()) Small(message.value)
}
