/*
 * Labels the zoom toggle from the shared state: show full screen while zoomed, otherwise enlarge
 * the minimap.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 放大切换按钮的文字
 */
@Composable
internal inline fun RowScope.ZoomLabel(zoomState: MutableState<Boolean>) {
    Text(if (zoomState.value) "显示全屏" else "放大小地图")
}
