package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.RecognitionFields
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Region
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Small shared pieces of the assistant's pages: text rows, switches, cards, the layout chooser and
 * the zoomed region editor, plus the formatting and reading helpers the pages share.
 */

/** Secondary text: hints, reasons and status lines under a value. */
@Composable
internal fun Small(text: String) {
    Text(text, fontSize = 13.sp, lineHeight = 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** One label/value row; a long value wraps on the right without pushing the label away. */
@Composable
internal fun Value(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 14.sp, lineHeight = 22.sp)
        Text(value, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
    }
}

/** A switch row; onChange gets the new checked value and the row shows only what checked says. */
@Composable
internal fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A titled card; a null subtitle shows no second line. */
@Composable
internal fun CardBox(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Small(it) }
            content()
        }
    }
}

/**
 * Chooses the recognition layout. The selected chip follows app.roi.active, so it moves only once
 * the runtime has switched; disabled chips cannot switch it.
 */
@Composable
internal fun LayoutSelector(app: AppRuntime, enabled: Boolean = true) {
    val active by app.roi.active.collectAsStateWithLifecycle()
    Small("识别界面：${active.title}")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        RecognitionLayout.entries.forEach { layout ->
            FilterChip(
                selected = active == layout,
                onClick = { app.setRecognitionLayout(layout) },
                label = { Text(layout.title) },
                enabled = enabled,
            )
        }
    }
}

/**
 * A dialog showing the screenshot around the current region, enlarged, where a drag draws the box
 * from the drag's start to its end. The result is in fractions of the whole screenshot and keeps
 * the initial region's enabled flag; cancel leaves the region alone.
 */
@Composable
internal fun ZoomRegionEditor(image: Bitmap, initial: Region, onApply: (Region) -> Unit, onCancel: () -> Unit) {
    // The window shows the region with one region size of margin on each side, at least 10 % of the
    // screenshot, clamped to its edges.
    val window = remember(image, initial) {
        val w = (initial.w * 3f).coerceIn(0.1f, 1f)
        val h = (initial.h * 3f).coerceIn(0.1f, 1f)
        val x = (initial.x + initial.w / 2f - w / 2f).coerceIn(0f, 1f - w)
        val y = (initial.y + initial.h / 2f - h / 2f).coerceIn(0f, 1f - h)
        Region(x, y, w, h)
    }
    val crop = remember(image, window) { window.crop(image) }
    DisposableEffect(crop) { onDispose { crop.recycle() } }
    // The box is kept in fractions of the zoomed window.
    var box by remember(window) {
        mutableStateOf(Region((initial.x - window.x) / window.w, (initial.y - window.y) / window.h, initial.w / window.w, initial.h / window.h))
    }
    Dialog(onDismissRequest = onCancel) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("精确框选", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Small("在放大的画面上从目标一角拖到对角，只框当前目标。")
                Box(Modifier.fillMaxWidth().aspectRatio(crop.width.toFloat() / crop.height.toFloat())) {
                    Image(crop.asImageBitmap(), "放大的截图局部", Modifier.matchParentSize())
                    Canvas(Modifier.matchParentSize().pointerInput(crop) {
                        var start = Offset.Zero
                        var end = Offset.Zero
                        detectDragGestures(
                            onDragStart = { start = Offset((it.x / size.width).coerceIn(0f, 1f), (it.y / size.height).coerceIn(0f, 1f)); end = start },
                            onDrag = { change, _ ->
                                end = Offset((change.position.x / size.width).coerceIn(0f, 1f), (change.position.y / size.height).coerceIn(0f, 1f))
                                box = box.copy(x = min(start.x, end.x), y = min(start.y, end.y), w = abs(end.x - start.x), h = abs(end.y - start.y))
                            },
                        )
                    }) {
                        drawRect(
                            Color.White,
                            Offset(box.x * size.width, box.y * size.height),
                            Size(box.w * size.width, box.h * size.height),
                            style = Stroke(width = 3f),
                        )
                    }
                }
                val result = initial.copy(
                    x = window.x + box.x * window.w,
                    y = window.y + box.y * window.h,
                    w = max(box.w * window.w, 0.005f).coerceAtMost(1f - (window.x + box.x * window.w)),
                    h = max(box.h * window.h, 0.005f).coerceAtMost(1f - (window.y + box.y * window.h)),
                )
                Small("x=${"%.3f".format(result.x)}, y=${"%.3f".format(result.y)}, 宽=${"%.3f".format(result.w)}, 高=${"%.3f".format(result.h)}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onApply(result) }) { Text("使用此范围") }
                    TextButton(onClick = onCancel) { Text("取消") }
                }
            }
        }
    }
}

/** The display name of a recognition field key; a key without a name shows as itself. */
@Composable
internal fun CalibrationKeyLabel(key: String) {
    Text(RecognitionFields.names[key] ?: key)
}

/** A nudge button's text: the signed step, e.g. +0.005 or -0.005. */
@Composable
internal fun CalibrationDeltaLabel(delta: Float) {
    Text((if (delta > 0) "+" else "") + "%.3f".format(delta))
}

/**
 * Reads the whole stream, closing it, and fails once it holds more than max bytes. The chunk that
 * crosses the limit is not kept.
 */
internal fun InputStream.readLimited(max: Int): ByteArray = use { input ->
    ByteArrayOutputStream().also { input.copyLimited(it, max.toLong(), "文件不得超过${sizeText(max)}") }.toByteArray()
}

/**
 * Copies the stream into output and returns the byte count. The total is checked before writing,
 * so the chunk that crosses max is never written and the copy stops with tooLarge.
 */
internal fun InputStream.copyLimited(output: OutputStream, max: Long, tooLarge: String): Long {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        total += read
        require(total <= max) { tooLarge }
        output.write(buffer, 0, read)
    }
    return total
}

private fun sizeText(bytes: Int): String = when {
    bytes >= 1_000_000 -> "${"%.0f".format(bytes / 1_000_000.0)} MB"
    bytes >= 1_000 -> "${bytes / 1_000} KB"
    else -> "$bytes 字节"
}

/** Where a value came from, how old it is and its agreement score; null means nothing observed. */
internal fun obs(observed: Observed<*>?, now: Long): String =
    observed?.let { "来源：${it.source.label} · ${it.age(now)}秒前 · 一致性分数 ${"%.2f".format(it.confidence)}" } ?: "尚无观察"

/** Game seconds as m:ss, e.g. 205 gives 3:25. */
internal fun sec(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** The label of a FieldDiagnostic code as RecognitionPipeline writes them; an unknown code shows as itself. */
internal fun fieldStatusLabel(code: String): String = when (code) {
    "CONFIRMED" -> "已确认"
    "WAIT_SECOND_FRAME" -> "等待下一帧确认"
    "DISABLED" -> "未启用"
    "UNCALIBRATED" -> "未校准"
    "NOT_READ" -> "本帧未读取"
    "OCR_EMPTY" -> "没有读到文字"
    "FORMAT_INVALID" -> "格式不符"
    "CLOCK_JUMP" -> "时间跳变"
    "PAIR_INCOMPLETE" -> "双方未在同一帧读到"
    "PAIR_CONFIG_REQUIRED" -> "另一方范围未校准"
    "RESULT_CLOCK_REQUIRED" -> "缺少可靠游戏时间"
    "TEMPLATE_REJECTED" -> "模板未匹配"
    "UNKNOWN_RULE_ID" -> "规则中没有此目标"
    "PARTIAL_INVENTORY" -> "装备未全部确认"
    "MANUAL_PROTECTED" -> "人工校正优先"
    "OCR_FIELD_ERROR" -> "识别出错"
    else -> code
}
