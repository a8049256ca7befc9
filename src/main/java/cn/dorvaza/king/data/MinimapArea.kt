/*
 * Describes one camp icon on the minimap as a rectangle in frame-relative coordinates, plus the
 * frame aspect it was picked at, and samples that rectangle from any frame of the same aspect.
 */
package cn.dorvaza.king.data

import android.graphics.Bitmap

import cn.dorvaza.king.core.MinimapPoint

import kotlin.math.abs

/** 小地图上的一个自定义区域（自由矩形相对坐标）。 */
data class MinimapArea(val x: Float, val y: Float, val width: Float, val height: Float, val aspect: Float) {
    init {
        // The size bounds keep the box around a single icon, and the 1.1 to 3 aspect bound is why
        // the message asks for a landscape screenshot.
        require(x >= 0f && y >= 0f && width in 0.005f..0.06f && height in 0.008f..0.1f &&
            x + width <= 1f && y + height <= 1f && aspect in 1.1f..3f) { "请在横屏截图上选中单个野点的图标" }
    }

    val point get() = MinimapPoint(x + width / 2, y + height / 2, aspect)

    fun pixels(bitmap: Bitmap) = pixels(bitmap.width, bitmap.height, bitmap::getPixel)

    /** 在区域内按 20×20 网格取样；画面比例与区域不符时返回 null。 */
    fun pixels(frameWidth: Int, frameHeight: Int, pixel: (Int, Int) -> Int): IntArray? {
        // A 1920×1080 frame has aspect 1.778, so an area picked at 2.222 returns null for it.
        if (abs(frameWidth / frameHeight.toFloat() - aspect) > 0.025f) return null
        return IntArray(400) { index ->
            val px = x + (index % 20 + 0.5f) * width / 20
            // Each of the 20×20 cells is read at its center: index 21 is column 1, row 1, so it
            // lands 1.5/20 of the way across and down.
            val py = y + (index / 20 + 0.5f) * height / 20
            pixel((px * frameWidth).toInt(), (py * frameHeight).toInt())
        }
    }

    companion object {
        /**
         * 以给定中心构造区域；边长按 1920 宽度下的像素数换算，高度按截图比例放大。
         */
        fun around(bitmap: Bitmap, centerX: Float, centerY: Float, pixelsAt1920: Float): MinimapArea {
            val aspect = bitmap.width / bitmap.height.toFloat()
            val width = pixelsAt1920 / 1920
            // Scaling by aspect makes the box square in pixels: 48 at 2400×1080 gives 0.025 by
            // 0.0556.
            val height = width * aspect
            return MinimapArea(centerX - width / 2, centerY - height / 2, width, height, aspect)
        }
    }
}
