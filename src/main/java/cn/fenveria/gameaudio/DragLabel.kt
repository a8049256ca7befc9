package cn.fenveria.gameaudio

import android.content.Context
import android.view.MotionEvent
import android.widget.TextView

internal class DragLabel(context: Context) : TextView(context) {
    var drag: ((MotionEvent) -> Boolean)? = null
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With a drag handler, clicks fire on ACTION_UP even when it consumes the event; without
        // one, the base class clicks.
        if (drag != null && event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return drag?.invoke(event) ?: super.onTouchEvent(event)
    }
    /**
     * Always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
