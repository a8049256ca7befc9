/*
 * Builds a failure message for a calibration probe and shows it only while that probe is still
 * current. It logs a diagnostic event either way.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun reportProbeFailure(
    token: Int,
    e: Exception,
    runtime: AppRuntime,
    probeVersion: MutableIntState,
    probeReport: MutableState<String>
) {
    // A timeout gets fixed text, and any other exception supplies its own message.
    val message = "自测未完成：" + (if (e is TimeoutCancellationException) "识别超过30秒" else e.message) +
        "。可缩小目标范围并重试。"
    if (token == probeVersion.intValue) {
        probeReport.value = message
    }
    // Logged for every failure, stale ones included, each with its own message.
    runtime.diagnosticEvent(
        "校准自测",
        "PROBE_FAILED",
        message,
        "核对图片与区域，重新测试或导出诊断报告。"
    )
}
