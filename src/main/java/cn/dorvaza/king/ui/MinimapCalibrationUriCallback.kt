/*
 * Turns a picked screenshot Uri into page state. The callback class holds the page's state objects
 * and forwards each Uri, together with them, to onCalibrationPicked. That function raises the
 * loading flag, decodes the image off the main thread, and stores it as either the before or the
 * after bitmap. Open and decode failures become a diagnostic event, and the loading flag is
 * cleared in both the success and failure cases.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.data.AppRuntime
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 选择截图后的回调，把所选 Uri 连同页面状态交给校准处理
 */
internal class MinimapCalibrationUriCallback(
    private val beforeState: MutableState<Bitmap?>,
    private val runtime: AppRuntime,
    private val scope: CoroutineScope,
    private val afterState: MutableState<Bitmap?>,
    private val camp: MinimapCamp,
    private val centerState: MutableState<Offset>,
    private val positionOnly: Boolean,
    private val zoomState: MutableState<Boolean>,
    private val calibratedState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        return onCalibrationPicked(beforeState, runtime, scope, afterState, camp, centerState, positionOnly, zoomState, calibratedState, loadingState, uri)
    }
}

/**
 * 载入所选截图：只标点位或还没有在场截图时作为在场截图，否则作为空营地截图。
 * 新的在场截图沿用比例相同的已存点位（仅标点位时），否则清除点选的中心。
 */
internal fun onCalibrationPicked(
    before: MutableState<Bitmap?>,
    runtime: AppRuntime,
    scope: CoroutineScope,
    after: MutableState<Bitmap?>,
    camp: MinimapCamp,
    center: MutableState<Offset>,
    positionOnly: Boolean,
    zoom: MutableState<Boolean>,
    calibrated: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    uri: Uri,
) {
    // Set before launching so the flag is already up when the callback returns; the finally block
    // lowers it again.
    loading.value = true
    scope.launch {
        try {
            val bitmap = withContext(Dispatchers.IO) {
                loadCampScreenshot { runtime.context.contentResolver.openInputStream(uri) ?: error("无法打开截图") }
            } ?: error("无法解码截图")
            if (positionOnly || before.value == null) {
                before.value = bitmap
                // A point stored in points takes priority over the one in the camp's saved profile
                // area.
                val saved = runtime.minimapProfiles.points.value[camp.id]
                    ?: runtime.minimapProfiles.profiles.value.find { it.id == camp.id }?.area?.point
                center.value = saved?.takeIf {
                    // Reused only in position-only mode when the aspects differ by at most 0.025.
                    // A 2400x1080 shot gives 2.222, so a saved 2.2 passes but 2.0 does not;
                    // otherwise the center becomes unspecified.
                    positionOnly && abs(it.aspect - bitmap.width.toFloat() / bitmap.height) <= 0.025f
                }?.let { Offset(it.x, it.y) } ?: Offset.Unspecified
                // A new screenshot opens on the enlarged minimap, where the camp icons are.
                zoom.value = true
            } else {
                after.value = bitmap
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as an import failure.
            throw e
        } catch (e: Exception) {
            runtime.diagnosticEvent("野区校准", "IMPORT_FAILED", e.message ?: "无法读取截图", "请选择原始横屏游戏截图。")
        } finally {
            loading.value = false
        }
    }
}
