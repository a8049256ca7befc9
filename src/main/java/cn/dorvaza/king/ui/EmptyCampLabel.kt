/*
 * Labels the empty-camp button by whether a bitmap is loaded: choose when after is null, replace
 * otherwise.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 选择或更换空营地截图按钮的文字
 */
@Composable
internal inline fun RowScope.EmptyCampLabel(after: Bitmap?) {
    Text(if (after == null) "选择空营地截图" else "更换空营地截图")
}
