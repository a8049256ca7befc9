/*
 * Renders capture, recognition, timing, memory, layout and save rows from a Diagnostics snapshot
 * as label/value pairs, measuring ages against the caller's now timestamp.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Diagnostics

@Composable
fun ColumnScope.DiagnosticCaptureStats(diagnostics: Diagnostics, now: Long, app: AppRuntime) {
    Value("采集状态", diagnostics.capture); Value("实际采集 FPS", "%.2f".format(diagnostics.captureFps)); Value("实际识别 FPS", "%.2f".format(diagnostics.processedFps))
    Value("累计帧数", diagnostics.frames.toString()); Value("图像尺寸", diagnostics.size); Value("识别状态", diagnostics.recognition)
    Value("识别耗时", "${diagnostics.recognitionMs} ms"); Value("决策耗时", "%.2f ms".format(diagnostics.decisionMs))
    // A zero timestamp means no recognition yet; otherwise the age is truncated to whole seconds,
    // so 4500 ms shows 4 秒前.
    Value("最后有效识别", if (diagnostics.lastRecognitionAt == 0L) "尚无" else "${(now - diagnostics.lastRecognitionAt) / 1000} 秒前")
    // Heap in use is total minus free JVM memory divided by 1048576, so usage under 1 MiB shows 0.
    Value("内存使用", "${(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576} MiB")
    Value("头像模板", diagnostics.templates.toString())
    Value("可选模型", diagnostics.model)
    Value("本地语音", diagnostics.voice)
    Value("浮窗输入", if (diagnostics.inputPaused) "校正中，OCR提交与语音暂停" else "未打开校正面板")
    Value("识别布局", app.roi.active.collectAsStateWithLifecycle().value.title)
    Value("本地对局", diagnostics.checkpointStatus)
    // Zero again means none, and the age is clamped so a save stamped after now never shows
    // negative seconds.
    Value("最近保存", if (diagnostics.checkpointAt == 0L) "尚无" else "${((now - diagnostics.checkpointAt) / 1000).coerceAtLeast(0)}秒前")
    Small("采集 FPS 指助手实际收到的图像帧率，不是游戏渲染 FPS。识别 FPS 是完成的识别任务数，不含跳帧。")
}
