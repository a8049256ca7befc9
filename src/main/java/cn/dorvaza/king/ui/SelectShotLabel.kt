/*
 * Labels the screenshot button: position-only mode asks for a full shot, otherwise choose or
 * replace depending on before.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 选择或更换在场截图按钮的文字
 */
@Composable
internal inline fun RowScope.SelectShotLabel(positionOnly: Boolean, before: Bitmap?) {
    Text(if (positionOnly) "选择完整截图" else if (before == null) "选择在场截图" else "更换在场截图")
}
