/*
 * Labels the snapshot button: it shows a waiting text while snapshotAwaiting is true and otherwise
 * reads as the capture action.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CalibrationSnapshotLabel(private val snapshotAwaiting: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (snapshotAwaiting.value) "等待截图…" else "采集游戏截图")
    }
}
