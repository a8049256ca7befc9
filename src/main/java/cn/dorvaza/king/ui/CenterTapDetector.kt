package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击时按控件尺寸、屏幕尺寸和截图尺寸换算位置，并写入中心点
 */
internal suspend inline fun PointerInputScope.detectCenterTap(
    cropWidth: Int,
    before: Bitmap,
    cropHeight: Int,
    center: MutableState<Offset?>
) {
    // Control width 540, tap x 270, cropWidth 1080, bitmap width 2160: 270/540*1080/2160 = 0.25.
    detectTapGestures(onTap = { offset: Offset ->
        center.value = Offset(
            offset.x / this.size.width * cropWidth / before.width,
            offset.y / this.size.height * cropHeight / before.height
        )
    })
}
