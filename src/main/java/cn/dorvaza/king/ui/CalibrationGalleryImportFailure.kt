/*
 * Reports a failed screenshot import to both the user and the diagnostic log.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime

internal fun calibrationGalleryImportFailure(e: Throwable, app: AppRuntime, message: MutableState<String>) {
    // Kotlin string templates render a null e.message as the text null.
    message.value = "导入失败：${e.message}。请选择PNG/JPG游戏截图（32MB以内）。"
    app.diagnosticEvent(
        "校准截图",
        "IMPORT_FAILED",
        message.value,
        "重新选择游戏截图，确认文件可以打开。"
    )
}
