/*
 * Lets the user calibrate one camp's minimap by picking screenshots through the system document
 * picker. A picked screenshot is decoded off the main thread and stored as the alive image or the
 * empty image, depending on which target is selected when the picker returns. All dialog state
 * lives in remembered mutable states, which this composable passes to the content composable for
 * it to read and change. The marker center and radius on the alive image produce the selected
 * area. Each decoded bitmap is recycled once it is replaced or the dialog leaves composition.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.MinimapArea
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MinimapCalibration(
    app: AppRuntime,
    camp: MinimapCamp,
    calibrated: Boolean,
    positionOnly: Boolean,
    positionSaved: Boolean,
    dismiss: () -> Unit
) {
    val image = remember { mutableStateOf<Bitmap?>(null) }
    val empty = remember { mutableStateOf<Bitmap?>(null) }
    val aliveTarget = remember { mutableStateOf(true) }
    val center = remember { mutableStateOf<Offset?>(null) }
    // Starting radius for the area; the content composable changes it through sizeState.
    val radius = remember { mutableFloatStateOf(34f) }
    val showZoom = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val snapshot = app.snapshot.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // The opener lambda reopens the uri on every call because readCampScreenshot reads the
            // stream twice.
            loadScreenshot(
                scope,
                busy,
                app,
                camp,
                image,
                positionOnly,
                center,
                empty,
                error,
                aliveTarget.value
            ) { app.context.contentResolver.openInputStream(uri) }
        }
    }
    val preview = image.value
    val emptyPreview = empty.value
    // Keyed on the bitmap, so replacing image.value runs onDispose for the previous key and
    // recycles the old bitmap. Nothing may keep drawing a bitmap after it has been replaced.
    DisposableEffect(preview) { onDispose { preview?.recycle() } }
    DisposableEffect(emptyPreview) { onDispose { emptyPreview?.recycle() } }
    val point = center.value
    val currentRadius = radius.floatValue
    // Recomputed only when the bitmap, point or radius changes. Any exception from
    // MinimapArea.around becomes null, so the dialog shows no area instead of crashing.
    val currentArea = remember(preview, point, currentRadius) {
        if (preview == null || point == null) {
            null
        } else {
            runCatching {
                MinimapArea.around(
                    preview,
                    point.x,
                    point.y,
                    currentRadius
                )
            }.getOrNull()
        }
    }
    Dialog(onDismissRequest = dismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            MinimapCalibrationContent(
                positionOnly = positionOnly,
                camp = camp,
                gallery = picker,
                scope = scope,
                app = app,
                before = preview,
                busy = busy,
                chooseAlive = aliveTarget,
                latestSnapshot = snapshot,
                alive = image,
                center = center,
                empty = empty,
                error = error,
                zoom = showZoom,
                area = currentArea,
                sizeState = radius,
                after = emptyPreview,
                dismiss = dismiss,
                positionSaved = positionSaved,
                calibrated = calibrated
            )
        }
    }
}

internal fun loadScreenshot(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    runtime: AppRuntime,
    camp: MinimapCamp,
    image: MutableState<Bitmap?>,
    positionOnly: Boolean,
    center: MutableState<Offset?>,
    empty: MutableState<Bitmap?>,
    error: MutableState<String>,
    aliveTarget: Boolean,
    openInput: () -> java.io.InputStream?
) {
    // Set before launching so the UI shows busy at once; the finally block clears it on success,
    // failure or cancellation.
    busy.value = true
    scope.launch {
        try {
            val bitmap = withContext(Dispatchers.IO) { readCampScreenshot(openInput) }
            if (aliveTarget) {
                image.value = bitmap
                // The per-camp points map is checked first, then the point stored in the camp's
                // profile area.
                val saved = runtime.minimapProfiles.points.value[camp.id]
                    ?: runtime.minimapProfiles.profiles.value.find { it.id == camp.id }?.area?.point
                // A saved point is reused only in position-only mode and when the screenshot's aspect ratio matches
                center.value = saved?.takeIf {
                    // Example: a saved aspect of 2.0 against a 2400x1080 screenshot (ratio about
                    // 2.22) differs by 0.22, which exceeds 0.025, so center is cleared to null and
                    // must be placed again.
                    positionOnly &&
                        abs(it.aspect - bitmap.width.toFloat() / bitmap.height) <= 0.025f
                }?.let { Offset(it.x, it.y) }
            } else {
                empty.value = bitmap
            }
            error.value = ""
        } catch (e: CancellationException) {
            // Rethrown so that cancellation of the scope, such as when the dialog leaves
            // composition, is not reported as a read error.
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has none.
            error.value = e.message ?: "无法读取截图"
        } finally {
            busy.value = false
        }
    }
}

internal fun readCampScreenshot(openInput: () -> java.io.InputStream?): Bitmap {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass decodes only the bounds into options and allocates no pixels.
    requireNotNull(openInput()) { "无法打开截图" }.use { BitmapFactory.decodeStream(it, null, options) }
    // Only landscape images with a nonzero height and fewer than 32 million pixels pass; a
    // portrait 1080x2400 image fails. toLong keeps the product from overflowing Int.
    require(
        options.outWidth > options.outHeight &&
            options.outHeight > 0 &&
            options.outWidth.toLong() * options.outHeight < 32_000_000L
    ) { "请选择原始横屏游戏截图" }
    // Downsample by a power of two so the decoded width stays around 1600 pixels
    options.apply {
        inJustDecodeBounds = false
        // Width 4000 gives 4000/1600 = 2, so the sample size is 2 and the decoded width is 2000.
        // Width 5000 gives 3, rounded down to 2. Width 1200 gives 0, which is coerced to 1 so the
        // image is decoded at full size.
        inSampleSize = Integer.highestOneBit((outWidth / 1_600).coerceAtLeast(1))
    }
    return requireNotNull(openInput()) { "无法打开截图" }.use {
        // decodeStream returns null for undecodable data; the resulting exception is shown as the
        // error by loadScreenshot.
        requireNotNull(BitmapFactory.decodeStream(it, null, options)) { "无法解码截图" }
    }
}
