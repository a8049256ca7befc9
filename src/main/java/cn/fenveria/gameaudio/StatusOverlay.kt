package cn.fenveria.gameaudio

import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager

/**
 * The floating status of the audio service: stage, FPS (fpsText) and the picture state, on a label
 * that can be dragged aside. Its opacity is OverlaySafety.statusOpacity, so stacked over the tint
 * it still lets touches through. Main thread only.
 */
class StatusOverlay(private val service: AudioDspService) {
    private val wm = service.getSystemService(WindowManager::class.java)
    private var label: DragLabel? = null
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = 24
        y = (service.resources.displayMetrics.heightPixels * 0.12f).toInt()
    }

    fun update(state: RuntimeState) {
        if (!state.alive || !Settings.canDrawOverlays(service)) {
            hide()
            return
        }
        val view = label ?: create() ?: return
        view.text = "音频：${state.stage}\nFPS：${state.fpsText()} · ${state.visual}"
    }

    private fun create(): DragLabel? {
        params.alpha = OverlaySafety.statusOpacity(service)
        val view = DragLabel(service).apply {
            setTextColor(Color.WHITE); textSize = 12f; setPadding(22, 12, 22, 12)
            background = GradientDrawable().apply { setColor(Color.argb(190, 30, 36, 46)); cornerRadius = 24f }
        }
        var startX = 0f
        var startY = 0f
        var fromX = 0
        var fromY = 0
        view.drag = { event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startX = event.rawX; startY = event.rawY; fromX = params.x; fromY = params.y }
                MotionEvent.ACTION_MOVE -> {
                    params.x = fromX + (event.rawX - startX).toInt()
                    params.y = fromY + (event.rawY - startY).toInt()
                    runCatching { wm.updateViewLayout(view, params) }
                }
            }
            true
        }
        // If the window is refused, label stays null and the next update tries again.
        return runCatching { wm.addView(view, params); view }.getOrNull()?.also { label = it }
    }

    fun hide() {
        label?.let { runCatching { wm.removeViewImmediate(it) } }
        label = null
    }
}
