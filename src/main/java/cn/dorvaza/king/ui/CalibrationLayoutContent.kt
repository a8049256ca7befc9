/*
 * Shows the layout picker, followed by a one-line hint for the current recognition layout.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.data.AppRuntime

internal class CalibrationLayoutContent(
    private val app: AppRuntime,
    private val probeRunning: MutableState<Boolean>,
    private val snapshotAwaiting: MutableState<Boolean>,
    private val layout: State<RecognitionLayout>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The picker is disabled while a probe is running or a snapshot is awaited; both flags
        // must be false before the layout can change.
        LayoutSelector(
            app = app,
            enabled = !probeRunning.value && !snapshotAwaiting.value,
        )
        Small(
            when (layout.value) {
                RecognitionLayout.BATTLE -> "推荐首次使用：进入训练营/实际对局，截图要有游戏时间。"
                RecognitionLayout.BP -> "选人界面：先选英雄名字项目。"
                RecognitionLayout.LOADING -> "双方阵容加载界面：先选我方/敌方英雄名字。"
                RecognitionLayout.SCOREBOARD -> "游戏内打开战绩面板：可以校准双方总经济。"
                RecognitionLayout.RESULT -> "游戏结束胜利/失败界面：只校准结算文字。"
                else -> "沿用以前的校准；首次使用推荐选对局画面。"
            },
        )
    }
}
