/*
 * Shows a screenshot in a box matching its aspect ratio and lets the user choose a fractional
 * Region on it by dragging, using a zoom editor or picking presets, with a live crop preview. The
 * Region is then saved for the current key through AppRuntime. For slot keys, the cropped patch
 * can also be saved as a hero or item visual template, together with a JSON label sample.
 * CalibrationCardContent keeps no state of its own: each value goes through caller-owned state
 * holders, so edits here recompose every observer of them. RecognitionDataCardContent zips the
 * samples, templates and ROI/layout exports on an IO coroutine and passes the file to a share
 * callback on the main thread.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.dorvaza.king.core.RecognitionFields
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Region
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 校准卡片正文：在截图上框选识别范围、保存范围，并可为槽位录入头像/装备视觉模板。
 */
internal class CalibrationCardContent(
    private val image: Bitmap,
    private val app: AppRuntime,
    private val layoutState: State<RecognitionLayout>,
    private val fileState: State<File?>,
    private val keyState: MutableState<String>,
    private val savedTargetState: MutableState<String>,
    private val probeReportState: MutableState<String>,
    private val regionState: MutableState<Region>,
    private val advancedState: MutableState<Boolean>,
    private val probeRunningState: MutableState<Boolean>,
    private val zoomEditorState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val templateNameState: MutableState<String>,
) {
    /**
     * Must run inside composition. Each property read below is a State read, so changing region,
     * message, key and so on recomposes this body.
     */
    @Composable
    fun Content(scope: ColumnScope) {
// Remembered across recompositions and written only in onDragStart, so every onDrag step measures
// from the same fixed anchor fraction.
var dragOffset by remember { mutableStateOf(Offset.Zero) }
            // 原图比例与容器一致；手势只修改 [0,1] 相对坐标，所见区域与保存区域严格同源。
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(image.width.toFloat() / image.height.toFloat())
            ) {
                Image(image.asImageBitmap(), "真实游戏截图，用于选择识别区域", Modifier.matchParentSize())
                // The pointerInput keys restart the gesture detector when the key or the image
                // size changes, so switching targets cancels a drag in progress. Because the
                // canvas matches the parent size, size here matches the drawn box.
                Canvas(Modifier.matchParentSize().pointerInput(key, image.width, image.height) {
                    // Positions are kept as fractions of the canvas size. Each drag step sets x
                    // and y to the smaller of the start and current pointer fraction, clamped to
                    // [0,1]. The box spans from the drag start to the pointer: at least 0.04, then
                    // capped at 1 - x so the box never passes the edge. At x = 0.98 the width is
                    // 0.02, because the cap is applied last. Starting a drag clears the saved
                    // marker and the probe report, since they describe the old box.
                    detectDragGestures(
                        onDragStart = { dragOffset = Offset(it.x / size.width, it.y / size.height); probeReport = ""; savedTarget = "" },
                        onDrag = { change, _ ->
                            val pointer = Offset((change.position.x / size.width).coerceIn(0f, 1f), (change.position.y / size.height).coerceIn(0f, 1f))
                            val x = min(dragOffset.x, pointer.x).coerceIn(0f, 1f)
                            val y = min(dragOffset.y, pointer.y).coerceIn(0f, 1f)
                            region = Region(x, y, abs(pointer.x - dragOffset.x).coerceAtLeast(0.04f).coerceAtMost(1f - x), abs(pointer.y - dragOffset.y).coerceAtLeast(0.04f).coerceAtMost(1f - y), region.enabled)
                        },
                        onDragEnd = { probeReport = "" },
                    )
                }) {
                    // The region is read once, so all four edges come from the same value.
                    // Fractions become pixels: x = 0.12 on a 1000 px wide canvas puts the left
                    // edge at 120 px.
                    val r = region
                    drawRect(
                        Color.White,
                        Offset(r.x * size.width, r.y * size.height),
                        Size(r.w * size.width, r.h * size.height),
                        style = Stroke(width = 3f),
                    )
                }
            }
            // In advanced mode the raw fractions are shown to three decimals.
            if (advancedPage) {
                Small(
                    "x=${"%.3f".format(region.x)}, y=${"%.3f".format(region.y)}, 宽=${"%.3f".format(region.w)}, 高=${"%.3f".format(region.h)}",
                )
            }
            // The crop is remembered by image and region, so it is redone only when either
            // changes, not on every recomposition.
            val preview = remember(image, region) { region.crop(image) }
            // Disabled while a probe runs, like the save buttons, so the box cannot change under a
            // running test.
            OutlinedButton(onClick = { zoomEditor = true }, enabled = !running) { Text("放大选框，精确框选") }
            if (zoomEditor) {
                // Applying behaves like finishing a drag: it replaces the box and clears the saved
                // marker and probe report. Cancel only closes the editor and leaves region as it
                // was.
                ZoomRegionEditor(
                    image = image,
                    initial = region,
                    onApply = {
                        region = it
                        savedTarget = ""
                        probeReport = ""
                        zoomEditor = false
                    },
                    onCancel = { zoomEditor = false },
                )
            }
            Small("选中范围预览（核对是否只包含目标文字 / 头像）")
            Image(preview.asImageBitmap(), "所选识别范围放大预览", Modifier.fillMaxWidth().height(80.dp))
            TextButton(onClick = { advancedPage = !advancedPage }) {
                Text(if (advancedPage) "收起高级设置" else "需要微调坐标或预设时展开")
            }
            if (advancedPage) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    data class Preset(val key: String, val region: Region)
                    // A chip replaces only the rectangle. It keeps the current enabled flag and
                    // does not change key, so a preset's box gets saved under whatever key is
                    // being calibrated.
                    listOf(
                        Preset(RecognitionFields.BAN_ROSTER, Region(0.12f, 0.01f, 0.76f, 0.06f, true)),
                        Preset(RecognitionFields.ENEMY_ROSTER, Region(0.12f, 0.12f, 0.76f, 0.11f, true)),
                        Preset(RecognitionFields.ENEMY_LEVELS, Region(0.25f, 0.18f, 0.50f, 0.08f, true)),
                        Preset(RecognitionFields.ALLY_SLOT_1, Region(0.04f, 0.24f, 0.27f, 0.10f, true)),
                        Preset(RecognitionFields.ALLY_SLOT_2, Region(0.04f, 0.38f, 0.27f, 0.10f, true)),
                    ).forEach { preset -> AssistChip(onClick = { savedTarget = ""; probeReport = ""; region = preset.region.copy(enabled = region.enabled) }, label = { CalibrationKeyLabel(preset.key) }) }
                }
            }
            if (advancedPage) {
                // The enabled toggle is reachable only in advanced mode; the save button below
                // relies on this.
                Toggle("启用这个识别范围", region.enabled) { region = region.copy(enabled = it) }
            }
            Text("第4步 · 保存，再检查是否读对", fontWeight = FontWeight.SemiBold)
            // The button is enabled only when no probe is running and the screenshot is at least
            // as wide as it is tall.
            Button(
                onClick = {
                    message = runCatching {
                        // In the simple view the region is always saved as enabled, so a region
                        // disabled earlier becomes active again when saved from there.
                        val enabled = if (advancedPage) region.enabled else true
                        // This runs first. If it throws, none of the state updates below happen
                        // and message shows the failure text.
                        app.saveRecognitionRegion(key, region.copy(enabled = enabled), layout)
                        // Region is rebuilt positionally: the same four edges, the enabled flag
                        // that was actually saved, and true as the sixth field.
                        region = region.copy(region.x, region.y, region.w, region.h, enabled, true)
                        // Set to key only when enabled, so the saved notice at 165 appears only
                        // for an active region.
                        savedTarget = if (enabled) key else ""
                        if (enabled) "✓ 范围已保存。下面点测试；通过后回到游戏等待两帧确认。" else "当前识别项目已停用；重新启用后保存即可恢复读取。"
                    }.getOrElse {
                        // The same failure text is shown to the user and logged with the key's
                        // help text.
                        val failure = "保存失败：${it.message}。请重新框选足够大小的目标。"
                        app.diagnosticEvent("校准", "SAVE_FAILED", failure, RecognitionFields.help(key))
                        failure
                    }
                },
                enabled = !running && image.width >= image.height,
            ) { Text("保存识别范围") }
            if (message.isNotBlank()) Small(message)
            if (savedTarget == key) Small("✓ 当前目标已保存；保存成功只表示范围有效，识别效果需测试。")
            // Any key containing "slot" gets the template section.
            if ("slot" in key) {
                OutlinedTextField(templateName, { templateName = it }, Modifier.fillMaxWidth(), label = { CalibrationKeyLabel(key) })
                Button(
                    onClick = {
                        message = runCatching {
                            val pack = app.rules.pack
                            // Kind depends only on the key's prefix. A key starting with "item" is
                            // an item; every other slot key is treated as a hero.
                            val kind = if (key.startsWith("item")) "item" else "hero"
                            // An unknown name throws through error(...). getOrElse then turns that
                            // message into the text shown on screen.
                            val id = if (kind == "hero") pack.hero(templateName)?.id ?: error("英雄未录入规则") else pack.item(templateName)?.id ?: error("装备未录入规则")
                            val patch = region.crop(image)
                            // The crop is recycled in finally whether or not the template save
                            // succeeds, so patch must not be used after this block.
                            val hash = try {
                                app.saveVisualTemplate(kind, id, patch)
                            } finally {
                                patch.recycle()
                            }
                            // Saved only after the template succeeds, and with region's own
                            // enabled flag, unlike the forced value used by the main save button.
                            app.saveRecognitionRegion(key, region, layout)
                            // When file is null, org.json's put removes the "image" key instead of
                            // storing null. Variant records the hash returned by the template
                            // save.
                            val dataset = JSONObject().put("schemaVersion", 1).put("image", file?.name).put("kind", kind).put("id", id).put("variant", hash).put("recognitionLayout", layout.name)
                                .put("region", JSONObject().put("x", region.x).put("y", region.y).put("w", region.w).put("h", region.h))
                                .put("gameVersion", app.rules.pack.version).put("capturedAt", System.currentTimeMillis()).toString(2)
                            // The name uses a separate currentTimeMillis call from capturedAt, so
                            // the two can differ slightly. Files written here are what the export
                            // below zips from datasets.
                            File(app.context.filesDir, "datasets/label-${System.currentTimeMillis()}.json").writeText(dataset)
                            savedTarget = key
                            // Refreshes the diagnostic template count after the new sample is
                            // added.
                            app.diag { it.copy(templates = app.templates.count()) }
                            "已追加样本 $hash，保留其他皮肤/图标模板；可在工作台→模板管理"
                        }.getOrElse {
                            // The fallback covers exceptions that carry no message.
                            val errorMessage = it.message ?: "模板保存失败"
                            app.diagnosticEvent("头像/装备模板", "TEMPLATE_SAVE_FAILED", errorMessage, RecognitionFields.help(key))
                            errorMessage
                        }
                    },
                    enabled = !running,
                ) { Text("保存头像/装备视觉模板") }
            }
    }

    /**
     * Each property below forwards to a caller-owned holder. Reads subscribe the calling
     * composition, and writes notify everyone sharing that holder.
     */
    private var advancedPage: Boolean
        get() = advancedState.value
        set(value) {
            advancedState.value = value
        }

    private var region: Region
        get() = regionState.value
        set(value) {
            regionState.value = value
        }

    private var savedTarget: String
        get() = savedTargetState.value
        set(value) {
            savedTargetState.value = value
        }

    private var probeReport: String
        get() = probeReportState.value
        set(value) {
            probeReportState.value = value
        }

    private var key: String
        get() = keyState.value
        set(value) {
            keyState.value = value
        }

    private var message: String
        get() = messageState.value
        set(value) {
            messageState.value = value
        }

    private var templateName: String
        get() = templateNameState.value
        set(value) {
            templateNameState.value = value
        }

    /**
     * layout, file and running are read-only here; only the owner of those holders changes them.
     */
    private val layout: RecognitionLayout
        get() = layoutState.value

    private val file: File?
        get() = fileState.value

    private val running: Boolean
        get() = probeRunningState.value

    private var zoomEditor: Boolean
        get() = zoomEditorState.value
        set(value) {
            zoomEditorState.value = value
        }
}

/**
 * The export is launched in the caller's CoroutineScope rather than in composition, so it keeps
 * running across recompositions.
 */
@Composable
internal fun ColumnScope.RecognitionDataCardContent(scope: CoroutineScope, app: AppRuntime, share: (File)->Unit, message: MutableState<String>) {
    Small("经济框仅包含一个数字，左右双方必须在同一帧读到。头像框尽量不含等级、血条或边框；不同皮肤与布局需要重新采样。模型未加载时，文字和模板识别仍可运行。")
            // Any exception in the IO block is caught by runCatching and reported through message
            // on the main thread.
            Button(onClick = { scope.launch(Dispatchers.IO) { runCatching {
                // Bundle the captured datasets, templates and ROI/layout configuration into one zip for sharing
                val out = File(app.context.cacheDir, "exports/星辰王者助手-识别数据.zip"); out.parentFile?.mkdirs()
                // Only direct files of each directory are added, as dir/name; for example,
                // filesDir/datasets/label-5.json becomes datasets/label-5.json. A missing
                // directory gives a null listFiles and is skipped. The ROI and layout exports
                // follow as roi.json and layouts.json, and use closes the stream even on failure.
                ZipOutputStream(out.outputStream()).use { zip -> listOf(File(app.context.filesDir, "datasets"), File(app.context.filesDir, "templates")).forEach { dir -> dir.listFiles()?.filter { it.isFile }?.forEach { file -> zip.putNextEntry(ZipEntry("${dir.name}/${file.name}")); file.inputStream().use { it.copyTo(zip) }; zip.closeEntry() } }; zip.putNextEntry(ZipEntry("roi.json")); zip.write(app.roi.export().toByteArray()); zip.closeEntry(); zip.putNextEntry(ZipEntry("layouts.json")); zip.write(app.roi.exportProfiles().toByteArray()); zip.closeEntry() }
                // share is called only after use has closed the zip. Each export writes to the
                // same cache path, replacing the previous file.
                withContext(Dispatchers.Main){ share(out) } }.onFailure { withContext(Dispatchers.Main){ message.value = it.message ?: "导出失败" } } } }) { Text("导出识别数据") }
}
