/*
 * Marks the sample as an imported screenshot, updates the status message, then logs a diagnostic
 * event.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime

internal fun calibrationGalleryImportSuccess(app: AppRuntime, sampleSource: MutableState<String>, message: MutableState<String>) {
    sampleSource.value = "导入截图"
    message.value = "截图导入成功，接着完成第3步。"
    // The event reuses message.value, which was set above, so the log and the screen show the same
    // text.
    app.diagnosticEvent(
        "校准截图",
        "IMPORT_OK",
        message.value,
        "在截图上只框当前目标，然后保存并测试。"
    )
}
