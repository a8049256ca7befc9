/*
 * Shows one filter chip for each loading-screen row choice and selects the chip whose value equals
 * row. A click saves that value through setLoadingTeamRow and reports success or the error text in
 * message.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.dorvaza.king.data.AppRuntime

internal class BuiltInTeamChips(
    private val app: AppRuntime,
    private val row: State<String>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        listOf(
            "top" to "加载我方在上排",
            "bottom" to "加载我方在下排",
        ).forEach { (value, label) ->
            FilterChip(
                selected = row.value == value,
                onClick = {
                    message.value = runCatching {
                        // runCatching turns any exception from this save into the failure text, so
                        // the exception does not escape the click handler.
                        app.setLoadingTeamRow(value)
                        "已保存：$label。其他界面的校准不变。"
                    }.getOrElse { "没有切换成功：${it.message}" }
                },
                label = { Text(label) },
            )
        }
    }
}
