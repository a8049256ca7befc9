package cn.dorvaza.king.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.RecognitionFields
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Region
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The calibration page in its four steps: ① the layout (built-in presets, loading row), ② a screenshot
 * (the capture's snapshot or a gallery image), ③ the target field and its region on that screenshot,
 * ④ save and self-test; then the export of the recognition data.
 */
@Composable
internal fun ColumnScope.CalibrationPage(app: AppRuntime, share: (File) -> Unit) {
    val scope = rememberCoroutineScope()
    val live = app.diagnostics.collectAsStateWithLifecycle()
    val layout = app.roi.active.collectAsStateWithLifecycle()
    val file = app.snapshot.collectAsStateWithLifecycle()
    val loadingRow = app.roi.loadingAllyRow.collectAsStateWithLifecycle()
    val row = remember { derivedStateOf { loadingRow.value ?: "bottom" } }
    val notice = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val sampleSource = remember { mutableStateOf("") }
    val backupAvailable = remember { mutableStateOf(app.roi.hasBackup()) }
    val probeRunning = remember { mutableStateOf(false) }
    val snapshotAwaiting = remember { mutableStateOf(false) }
    val key = remember { mutableStateOf("clock") }
    val region = remember { mutableStateOf(regionOf(app, layout.value, key.value)) }
    val savedTarget = remember { mutableStateOf("") }
    val probeReport = remember { mutableStateOf("") }
    val advanced = remember { mutableStateOf(false) }
    val zoomEditor = remember { mutableStateOf(false) }
    val templateName = remember { mutableStateOf("") }
    val probeVersion = remember { mutableIntStateOf(0) }
    val probeJob = remember { mutableStateOf<Job?>(null) }
    fun choose(next: String) {
        key.value = next
        region.value = regionOf(app, layout.value, next)
        savedTarget.value = ""
        probeReport.value = ""
        templateName.value = ""
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { importSampleImage(app, it, sampleSource, notice) } }
    }
    // A new snapshot file ends the wait; the runtime logs its own timeout after 12 s, and so does the label.
    LaunchedEffect(file.value) { snapshotAwaiting.value = false }
    LaunchedEffect(snapshotAwaiting.value) { if (snapshotAwaiting.value) { delay(12_000); snapshotAwaiting.value = false } }
    LaunchedEffect(layout.value) { if (!layout.value.accepts(key.value)) RecognitionFields.names.keys.firstOrNull { layout.value.accepts(it) }?.let(::choose) }
    DisposableEffect(Unit) { onDispose { probeJob.value?.cancel() } }
    val image by produceState<Bitmap?>(null, file.value) {
        value = file.value?.let { f -> withContext(Dispatchers.IO) { runCatching { readScreenshot(f) }.getOrNull() } }
    }

    CardBox("校准") {
        with(CalibrationStatusText(live)) { invoke() }
        if (notice.value.isNotBlank()) Small(notice.value)
    }
    CardBox("第1步 · 选择界面") {
        with(CalibrationLayoutContent(app, probeRunning, snapshotAwaiting, layout)) { invoke() }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(BuiltInCalibrationButtons(app, backupAvailable, notice)) { invoke() } }
        if (layout.value == RecognitionLayout.LOADING) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(BuiltInTeamChips(app, row, notice)) { invoke() } }
        }
    }
    CardBox("第2步 · 准备截图") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                if (app.requestCalibrationSnapshot()) snapshotAwaiting.value = true
                else notice.value = "尚未运行画面共享，不能采集截图；先开始画面分析，或从相册导入已截好的游戏截图。"
            }, enabled = !snapshotAwaiting.value && !probeRunning.value) { with(CalibrationSnapshotLabel(snapshotAwaiting)) { invoke() } }
            OutlinedButton(onClick = { gallery.launch(arrayOf("image/*")) }, enabled = !probeRunning.value) { Text("从相册导入截图") }
        }
        Small(file.value?.let { "当前截图：${it.name}${sampleSource.value.takeIf(String::isNotBlank)?.let { s -> "（$s）" }.orEmpty()}" } ?: "尚无截图。")
        if (file.value != null && image == null) Small("截图读取中或无法打开，请重新采集或导入。")
    }
    image?.let { shot ->
        CardBox("第3步 · 选择目标并框选") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                RecognitionFields.names.keys.filter { layout.value.accepts(it) }.forEach { k ->
                    FilterChip(selected = key.value == k, onClick = { choose(k) }, enabled = !probeRunning.value, label = { CalibrationKeyLabel(k) })
                }
            }
            Small(RecognitionFields.help(key.value))
            CalibrationCardContent(shot, app, layout, file, key, savedTarget, probeReport, region, advanced, probeRunning, zoomEditor, message, templateName).Content(this)
            if (advanced.value) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { CalibrationRegionButtons(savedTarget, probeReport, region) }
            CalibrationProbeSection(shot, app, layout, file, scope, share, probeRunning, savedTarget, key, probeVersion, probeReport, probeJob)
        }
    }
    CardBox("识别数据") { RecognitionDataCardContent(scope, app, share, notice) }
}

/** The saved region of a field in a layout, or a middle box to start drawing from. */
private fun regionOf(app: AppRuntime, layout: RecognitionLayout, key: String): Region =
    app.roi.snapshot(layout).regions[key] ?: Region(0.4f, 0.4f, 0.2f, 0.1f, true)

/** Decodes a saved screenshot, halving it while the long side stays above 1920 pixels. */
private fun readScreenshot(file: File): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "截图无法打开" }
    val options = BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit(max(1, max(bounds.outWidth, bounds.outHeight) / 1920)) }
    return requireNotNull(BitmapFactory.decodeFile(file.path, options)) { "截图无法解码" }
}
