/*
 * Region holds a rectangle as fractions of image width and height, turns it into clamped pixel
 * bounds, and crops bitmaps with those bounds.
 */
package cn.dorvaza.king.data

import android.graphics.Bitmap
import android.graphics.Rect

data class Region(val x: Float, val y: Float, val w: Float, val h: Float, val enabled: Boolean = true, val calibrated: Boolean = false) {
    /**
     * Left and top are clamped into the image, and right and bottom are kept at least one pixel
     * past them. For example, x=0.5 and w=0.25 on width 200 give left 100 and right 150.
     */
    fun rect(width: Int, height: Int) = Rect(
        (x * width).toInt().coerceIn(0, width - 1),
        (y * height).toInt().coerceIn(0, height - 1),
        ((x + w) * width).toInt().coerceIn((x * width).toInt().coerceIn(0, width - 1) + 1, width),
        ((y + h) * height).toInt().coerceIn((y * height).toInt().coerceIn(0, height - 1) + 1, height))

    fun crop(bitmap: Bitmap): Bitmap {
        val bounds = rect(bitmap.width, bitmap.height)
        val cropped = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height())
        // createBitmap may hand back the source itself when the bounds cover it, so a copy keeps
        // the result apart from the input.
        return if (cropped != bitmap) cropped else bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }
}
