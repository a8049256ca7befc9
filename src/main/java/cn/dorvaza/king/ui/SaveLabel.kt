/*
 * Labels the save button as saving a point in position-only mode, else plain save.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 保存按钮的文字
 */
@Composable
internal inline fun RowScope.SaveLabel(positionOnly: Boolean) {
    Text(if (positionOnly) "保存点位" else "保存")
}
