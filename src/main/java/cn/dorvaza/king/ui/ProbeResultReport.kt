/*
 * Writes a probe's report to the shared report state, prefixed by whether any candidates were
 * found and by the screenshot name.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.recognition.ProbeResult

internal suspend fun reportProbeResult(
    token: Int,
    result: ProbeResult,
    name: String,
    probeVersion: MutableIntState,
    probeReport: MutableState<String>
) {
    // Results from stale tokens are dropped.
    if (token == probeVersion.intValue) {
        probeReport.value =
            (if (result.candidates > 0) "✓ 已读到有效候选，请核对内容。" else "未读到有效候选，原因与处理方法如下。") + "\n来源截图：" + name +
                "\n" + result.report
    }
}
