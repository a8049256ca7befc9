/*
 * Returns an effect result whose dispose recycles the empty-camp bitmap, doing nothing when it is
 * null.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/**
 * 释放时回收空营地截图
 */
internal inline fun AfterBitmapDisposable(afterBitmap: Bitmap?): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            afterBitmap?.recycle()
        }
    }
