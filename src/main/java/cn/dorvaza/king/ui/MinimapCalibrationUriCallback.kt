package cn.dorvaza.king.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.data.AppRuntime
import kotlinx.coroutines.CoroutineScope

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
    /**
     * Implements the function type, so an instance can be handed directly to any (Uri) -> Unit
     * callback.
     */
    override fun invoke(uri: Uri) {
        // State holders are passed unread, so the handler can update the page itself.
        return onCalibrationPicked(beforeState, runtime, scope, afterState, camp, centerState, positionOnly, zoomState, calibratedState, loadingState, uri)
    }
}
