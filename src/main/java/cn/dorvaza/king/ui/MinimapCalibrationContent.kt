/*
 * Renders the body of a dialog that either marks one jungle camp's position on the minimap or
 * calibrates its detection from two screenshots, depending on positionOnly. The caller owns all
 * state (bitmaps, tapped center, zoom, box size, busy and error), so this composable only reads it
 * and writes changes back. Both picker buttons share one gallery launcher, and chooseAlive is set
 * just before launching to say which screenshot the result fills. Taps on the preview go through
 * detectCenterTap into center. Saving or deleting calls app.minimapProfiles, dismisses on
 * success and writes any failure message into error.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.dorvaza.king.core.MinimapPoint
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.MinimapArea
import cn.dorvaza.king.data.MinimapProfile
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * Shows and hides its sections directly from the flags passed in (before, after, area, center,
 * positionSaved, calibrated), so every branch stays in step with the caller's state on each
 * recomposition.
 */
@Composable
internal fun MinimapCalibrationContent(
    camp: MinimapCamp,
    // 当前错误提示文案，非空时显示在按钮上方。
    error: MutableState<String>,
    // 第一张截图：野怪在场的画面，或用于标记位置的截图。
    before: Bitmap?,
    // 第二张截图：击败后的空营地画面。
    after: Bitmap?,
    // 记录是否正在处理，处理期间禁用选图和保存。
    busy: MutableState<Boolean>,
    area: MinimapArea?,
    // 图标选框大小。
    sizeState: MutableFloatState,
    // 是否只显示放大的左上角小地图。
    zoom: MutableState<Boolean>,
    alive: MutableState<Bitmap?>,
    empty: MutableState<Bitmap?>,
    // 在小地图上点选的图标中心。
    center: MutableState<Offset?>,
    dismiss: () -> Unit,
    app: AppRuntime,
    scope: CoroutineScope,
    // 最近一次采集写入的截图文件。
    latestSnapshot: State<File?>,
    gallery: ManagedActivityResultLauncher<Array<String>, Uri?>,
    // 下一张选中的图片是否作为第一张截图。
  chooseAlive: MutableState<Boolean>,
  positionOnly: Boolean,
    positionSaved: Boolean,
    calibrated: Boolean,
) {
    // 手机屏幕较小，标定弹窗需要限制最大高度并允许滚动，底部保存按钮不能被截图预览顶出屏幕。
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // 标题与说明按当前模式区分。
        Text(if (positionOnly) "标记${camp.label}位置" else "校准${camp.label}识别", style = MaterialTheme.typography.titleLarge)
        Text(if (positionOnly) "选一张完整横屏游戏截图，点小地图上该野怪图标的中心。" else "导入同一局、同一分辨率的完整横屏截图，各选一张野怪在场和击败后空营地的画面。在第一张上点选图标中心。")
        // 通过系统选图器选择第一张截图。
        OutlinedButton(
            onClick = { chooseAlive.value = true; gallery.launch(arrayOf("image/*")) },
            enabled = !busy.value,
        ) { Text(if (positionOnly) (if (before == null) "1 图片" else "换图") else (if (before == null) "1 野点" else "1 换")) }
        // 标记位置时可直接载入最近一次采集的截图。
        latestSnapshot.value?.takeIf { it.isFile && positionOnly }?.let { file ->
            TextButton(
                onClick = { loadScreenshot(scope, busy, app, camp, alive, positionOnly, center, empty, error, true) { FileInputStream(file) } },
                enabled = !busy.value,
            ) { Text("载入完成") }
        }
        // 第一张截图存在时展示预览，分辨率校验和像素提取放到保存时执行。
        before?.also { source ->
            val w = if (zoom.value) (source.width * 0.36f).roundToInt() else source.width
            // With zoom on, the crop is the top-left 36% by 50% of the screenshot; for example,
            // 2400x1080 gives w = 864 and h = 540.
            val h = if (zoom.value) (source.height * 0.5f).roundToInt() else source.height
            // 放大时只绘制左上角的小地图区域。
            val painter = remember(source, w, h) {
                // srcSize with no srcOffset crops from the bitmap origin. Keying remember on
                // source, w and h rebuilds the painter only when the image or the zoom changes.
                BitmapPainter(source.asImageBitmap(), srcSize = IntSize(w, h))
            }
            // The box takes the crop's own aspect ratio, so the image fills it exactly and canvas
            // coordinates match image coordinates without letterbox offsets.
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(w.toFloat() / h),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(painter, "选择小地图上的野点", Modifier.matchParentSize())
                // Keying pointerInput on source, w and h restarts the tap handler whenever the
                // image or the crop changes, so taps are mapped against the crop currently shown.
                Canvas(Modifier.matchParentSize().pointerInput(source, w, h) {
                    // 处理小地图上的点击，记录图标中心。
                    detectCenterTap(w, source, h, center)
                }) {
                    // These factors turn a fraction of the full screenshot into canvas pixels. For
                    // example, source width 2400, w = 864 and a 432 px canvas give scaleX = 1200,
                    // so x = 0.18 lands at 216 px, the middle of the zoomed view.
                    val scaleX = size.width * source.width / w
                    val scaleY = size.height * source.height / h
                    // Position mode draws the tapped center. Calibration mode draws only the
                    // detection rectangle from area, not the center.
                    if (positionOnly) {
                        center.value?.let {
                            val point = Offset(it.x * scaleX, it.y * scaleY)
                            // A wide black ring under a thinner cyan ring keeps the marker visible
                            // on both light and dark map areas.
                            drawCircle(Color.Black, 7.dp.toPx(), point, style = Stroke(3.dp.toPx()))
                            drawCircle(Color.Cyan, 7.dp.toPx(), point, style = Stroke(1.5.dp.toPx()))
                            drawCircle(Color.Cyan, 2.dp.toPx(), point)
                        }
                    } else area?.also { drawRect(
                            Color.Cyan,
                            topLeft = Offset(it.x * scaleX, it.y * scaleY),
                            size = Size(it.width * scaleX, it.height * scaleY),
                            style = Stroke(2.dp.toPx()),
                        ) }
                }
            }
            // Toggling zoom changes w and h, which re-keys both the painter and the tap handler
            // above.
            TextButton(onClick = { zoom.value = !zoom.value }) {
                Text(if (zoom.value) "完整画面" else "放大小地图")
            }
            if (!positionOnly) {
                // 仅校准识别时可调节图标选框大小。
                Text("图标选框大小")
                // Reading floatValue here makes the slider recompose whenever the caller changes
                // the size.
                // Values are limited to the range 20 to 62.
                Slider(sizeState.floatValue, { sizeState.floatValue = it }, valueRange = 20f..62f)
            }
        }
        // Only calibration needs the empty-camp screenshot, so it clears chooseAlive to send the
        // next picked image to the second slot.
        if (!positionOnly)
            OutlinedButton(
                onClick = { chooseAlive.value = false; gallery.launch(arrayOf("image/*")) },
                enabled = !busy.value,
            ) { Text(if (after == null) "2 空营地" else "2 换") }
        // Any non-empty message is shown in the error colour above the action buttons.
        if (error.value.isNotEmpty())
            Text(error.value, color = MaterialTheme.colorScheme.error)
        // 底部操作按钮水平排列。
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // runCatching turns a failed requireNotNull, require or profile write into a message
            // in error, and the dialog stays open. The enabled check below already blocks the null
            // cases.
            Button(onClick = {
                runCatching {
                    val presence = requireNotNull(before)
                    // Position mode stores the tapped fractions together with the screenshot's
                    // aspect ratio; for example, 2400x1080 stores about 2.22.
                    if (positionOnly) {
                        val point = requireNotNull(center.value)
                        app.minimapProfiles.place(
                            camp.id,
                            MinimapPoint(
                                point.x,
                                point.y,
                                presence.width.toFloat() / presence.height,
                            ),
                        )
                    } else {
                        // The same area is applied to both screenshots, which is why the size
                        // check follows. A null result from pixels makes the save fail.
                        val at = requireNotNull(area)
                        val baseline = requireNotNull(after)
                        // 两张图片必须同尺寸，同一区域才能对应到同一位置。
                        require(presence.width == baseline.width && presence.height == baseline.height) { "请使用两张分辨率相同的原始横屏截图" }
                        // The profile holds the area plus the pixels sampled from the alive
                        // screenshot first and from the empty-camp screenshot second.
                        app.minimapProfiles.save(camp.id, MinimapProfile(camp.id, at, requireNotNull(at.pixels(presence)), requireNotNull(at.pixels(baseline))))
                    }
                }.onSuccess { dismiss() }
                    .onFailure { error.value = it.message ?: "无法保存校准" }
            }, enabled = !busy.value && if (!positionOnly)
                area != null && before != null && after != null
            else before != null && center.value != null) {
                Text(if (positionOnly) "保存到首页" else "保存校准")
            }
            // Delete is offered only for a saved point. Passing null to place removes it, and the
            // label adds a note when calibrated is true.
            if (positionOnly && positionSaved) {
                TextButton(onClick = {
                    runCatching { app.minimapProfiles.place(camp.id, null) }
                        .onSuccess { dismiss() }
                        .onFailure { error.value = it.message ?: "无法删除点位" }
                }) { Text("删除点位${if (calibrated) "（同步删校准）" else ""}") }
            }
            // Passing null to save removes this camp's calibration, with the same
            // dismiss-or-report handling as saving.
            if (!positionOnly && calibrated) {
                TextButton(
                    onClick = {
                        runCatching { app.minimapProfiles.save(camp.id, null) }
                            .onSuccess { dismiss() }
                            .onFailure { error.value = it.message ?: "无法删除校准" }
                    },
                ) { Text("删除校准") }
            }
            // Closing only calls dismiss and writes nothing to the profiles.
            TextButton(onClick = dismiss) { Text("关闭") }
        }
    }
}
