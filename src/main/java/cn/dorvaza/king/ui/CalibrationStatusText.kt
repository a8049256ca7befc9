/*
 * Shows a fixed calibration guide, then the live diagnostics status with the title on one line and
 * the action on the next, updating when live changes.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.dorvaza.king.data.Diagnostics

internal class CalibrationStatusText(private val live: State<Diagnostics>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Small("已按你提供的截图内置校准，可直接开始画面分析。如果游戏界面位置变了，再按这里四步调整：①选界面 → ②准备截图 → ③框选目标 → ④保存并测试。")
        Small("当前运行：${live.value.status.title}\n${live.value.status.action}")
    }
}
