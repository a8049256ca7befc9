/*
 * Turns a settings read error into a diagnostic whose detail carries the error message, then emits
 * runtime's current value, so collectors get settings instead of an exception.
 */
package cn.dorvaza.king.data

import kotlinx.coroutines.flow.FlowCollector

// 设置读取失败时记录诊断事件，并继续发出当前内存中的设置。
internal suspend fun FlowCollector<UserSettings>.emitSettingsReadFailure(runtime: AppRuntime, error: Throwable) {
    runtime.diagnosticEvent(
        "设置读取",
        "SETTINGS_READ_FAILED",
        "设置读取失败：${error.message}",
        "保留当前设置；检查存储空间后重新打开助手。"
    )
    emit(runtime.settings.value)
}
