/*
 * Lets the user run a screenshot probe on the one calibration target being edited, then shows and
 * exports the text report. A click bumps the shared version counter and takes a region snapshot.
 * It then inspects the bitmap off the main thread. Results, errors and the running flag go back to
 * the shared states on the main thread only while that click's token is still the newest. The
 * export button writes whatever report is showing to a cache file and passes it to `share`.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.recognition.ScreenshotProbe
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Composable
internal fun ColumnScope.CalibrationProbeSection(
    image: Bitmap,
    app: AppRuntime,
    layout: State<RecognitionLayout>,
    file: State<File?>,
    scope: CoroutineScope,
    share: (File) -> Unit,
    probeRunning: MutableState<Boolean>,
    savedTarget: MutableState<String>,
    key: MutableState<String>,
    probeVersion: MutableIntState,
    probeReport: MutableState<String>,
    probeJob: MutableState<Job?>,
) {
    Small("先测试当前目标，确认读到的数字/名字与你截图一致。成功表示这张截图的候选有效；回到游戏后仍需两帧确认。")
    // The button is disabled while a probe runs, when the saved target differs from the current
    // key, or for a portrait screenshot (e.g. 1080×2400 fails width >= height).
    val enabled = !probeRunning.value && savedTarget.value == key.value && image.width >= image.height
    Button(onClick = remember(app, layout, file, scope, image) {
        {
            // Each run gets a new version so that a stale run leaves the state alone.
            val token = probeVersion.intValue + 1
            probeVersion.intValue = token
            val snapshot = app.roi.snapshot(layout.value)
            // Only the region under the current key is kept, so the probe inspects just this
            // target.
            val probeSnapshot = snapshot.copy(regions = snapshot.regions.filterKeys { it == key.value })
            val pack = app.rules.pack
            val name = file.value?.name ?: "所选截图"
            probeRunning.value = true
            probeJob.value = scope.launch(Dispatchers.Default) {
                val probe = ScreenshotProbe(app.templates)
                try {
                    // Running past 30 s throws a timeout exception, which the catch below turns
                    // into the report text.
                    val result = withTimeout(30_000) { probe.inspectDetailed(image, probeSnapshot, pack) }
                    app.diagnosticEvent(
                        "校准自测", if (result.candidates > 0) "PROBE_CANDIDATE_OK" else "PROBE_NO_CANDIDATE",
                        result.report.take(1000),
                        if (result.candidates > 0) "核对候选；回到对应游戏画面等两帧确认。" else "按报告原因重新框选或补充模板。",
                    )
                    withContext(Dispatchers.Main) { if (probeVersion.intValue == token) probeReport.value = "$name\n${result.report}" }
                } catch (error: Exception) {
                    // NonCancellable lets this update still run if the job is cancelled; a
                    // cancellation also lands here, since it is an Exception.
                    withContext(NonCancellable + Dispatchers.Main) { if (probeVersion.intValue == token) probeReport.value = "${error.javaClass.simpleName}: ${error.message}" }
                } finally {
                    // The probe is closed on every exit path, including timeout and cancellation.
                    probe.close()
                    // The flag is cleared only by the newest run, so a stale run cannot end the
                    // spinner of a newer one.
                    withContext(NonCancellable + Dispatchers.Main) { if (probeVersion.intValue == token) probeRunning.value = false }
                }
            }
        }
    }, enabled = enabled) { Text(if (probeRunning.value) "正在读取截图…" else "测试当前目标是否读对") }
    if (probeReport.value.isNotBlank()) {
        Small(probeReport.value)
        OutlinedButton(onClick = remember(app, share) {
            {
                // Every export overwrites the same file; mkdirs creates the exports folder on
                // first use.
                val export = File(app.context.cacheDir, "exports/星辰王者助手-截图自测.txt").apply { parentFile?.mkdirs(); writeText(probeReport.value) }; share(export)
            }
        }) { Text("导出自测报告") }
    }
}
