/*
 * Label for the custom-timer toggle; its text switches between expand and collapse based on
 * `showCustom`.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ResourcePageCustomToggleLabel(showCustom: MutableState<Boolean>) {
    Text(if (showCustom.value) "收起自定义计时" else "自定义计时")
}
