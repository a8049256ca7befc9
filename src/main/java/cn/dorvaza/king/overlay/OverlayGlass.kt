/*
 * Builds the rounded gradient drawables and the entry animation for overlay views, with every size
 * given in dp and converted to pixels through dp. panel stacks a stroked vertical gradient under
 * an unstroked diagonal wash of the same radius. inset and the selected control reuse the private
 * shape builder. reveal springs a view back from a faded, lowered, shrunk state.
 */
package cn.dorvaza.king.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class OverlayGlass(private val context: Context) {
    val spring = OvershootInterpolator(0.8f)
    /**
     * Rounds density times amount: at density 2.75, 7 dp gives 19.25 and so 19 px.
     */
    fun dp(amount: Float): Int = (context.resources.displayMetrics.density * amount).roundToInt()
    fun panel(radius: Float): LayerDrawable {
        val base = shape(radius, 0xF21C2636.toInt(), 0xF208101C.toInt(), 0x65B4D6FA)
        val lightBrush = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0x339EC7F2, 0x0D92B8DF, 0x00000000, 0x1B52989B)).apply { cornerRadius = dp(radius).toFloat() }
        return LayerDrawable(arrayOf(base, lightBrush))
    }
    fun inset(radius: Float): GradientDrawable = shape(radius, 0x5A080F1C, 0x3108101B, 0x245C809F)
    fun control(selected: Boolean = false): RippleDrawable {
        val content = if (selected) shape(9f, 0x6031647C, 0x30324C61, 0x6C93D8EF) else null
        // The white shape is the ripple mask, so the ripple is clipped to a 9 dp rounded
        // rectangle; unselected controls have no content layer.
        return RippleDrawable(ColorStateList.valueOf(0x387AE3FA.toInt()), content, shape(9f, Color.WHITE, Color.WHITE, 0))
    }
    /**
     * A strokeColor of 0 skips the stroke, and the stroke width is kept at no less than 1 px.
     */
    private fun shape(radius: Float, top: Int, bottom: Int, strokeColor: Int): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply { cornerRadius = dp(radius).toFloat(); if (strokeColor != 0) setStroke(dp(1f).coerceAtLeast(1), strokeColor) }
    /**
     * Cancels any running animation first, so a repeat call starts again from the reset state.
     */
    fun reveal(view: View, fromScale: Float = 0.96f, offset: Float = 7f) { view.animate().cancel(); view.alpha = 0f; view.translationY = dp(offset).toFloat(); view.scaleX = fromScale; view.scaleY = fromScale; view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setInterpolator(spring).setDuration(300).start() }
}
