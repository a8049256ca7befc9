/*
 * Works out overlay alphas that keep the stacked surfaces under the touch-obscuring opacity limit.
 */
package cn.fenveria.gameaudio

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build

/**
 * Android 12 起 InputManager 会返回触摸遮挡的透明度上限，叠加表面需低于该值；
 * 低版本或读取失败时按 0.8 处理。
 */
internal object OverlaySafety {
    private fun limit(c: Context): Float = if (Build.VERSION.SDK_INT >= 31) {
        runCatching { c.getSystemService(InputManager::class.java).maximumObscuringOpacityForTouch }
            .getOrDefault(0.8f)
    } else 0.8f
    fun tintOpacity(c: Context) = minOf(0.2f, limit(c) * 0.3f)
    /**
     * Drawn over the tint, the combined alpha is 1-(1-t)(1-s), so s=(limit-t)/(1-t) reaches the
     * limit exactly; with limit 0.8, t=0.2 gives 0.75-0.02=0.73, which is capped to 0.65.
     */
    fun statusOpacity(c: Context) = minOf(0.65f, ((limit(c) - tintOpacity(c)) / (1 - tintOpacity(c)) - 0.02f).coerceAtLeast(0f))
}
