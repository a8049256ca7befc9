/*
 * Renders two calibration buttons into a flow row: one enables the built-in calibration, the other
 * restores the backup. Both write their result or error text to message, and the restore button
 * stays disabled until backupAvailable is true.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime

internal class BuiltInCalibrationButtons(
    private val app: AppRuntime,
    private val backupAvailable: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        Button(onClick = {
            message.value = runCatching {
                app.useBuiltInCalibration()
                // Refreshed only after the switch succeeds, so the restore button becomes usable
                // once a backup exists; if useBuiltInCalibration throws, this line is skipped.
                backupAvailable.value = app.roi.hasBackup()
                "内置校准已启用，当前选择对局画面。此前校准已备份。"
            }.getOrElse { "启用失败：${it.message}" }
        }) { Text("一键启用内置方案") }

        OutlinedButton(
            onClick = {
                message.value = runCatching {
                    app.restoreCalibrationBackup()
                    "已恢复此前校准。"
                }.getOrElse { "恢复失败：${it.message}" }
            },
            enabled = backupAvailable.value,
        ) { Text("恢复此前校准") }
    }
}
