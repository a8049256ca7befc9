package cn.dorvaza.king.core

import kotlin.math.roundToInt

/**
 * Test helper: a synthetic 2036x1440 frame in the tablet battle HUD's layout, dark map ground with
 * the gold total (digits 1, 2, 5 in TabletGoldBalance's shapes) and a light game clock at the top right.
 */
class HudFrame(hud: Boolean = true, clockLeft: Int = 1915) {
    val width = 2036
    val height = 1440
    val pixels = IntArray(width * height) { GROUND }
    val pixel: (Int, Int) -> Int = { x, y -> pixels[y * width + x] }

    init {
        if (hud) {
            listOf(GOLD_ONE, GOLD_TWO, GOLD_FIVE).forEachIndexed { index, rows -> digit(1950 + index * 22, rows) }
            // mm:ss as four light blocks and a colon
            listOf(0, 22, 53, 75).forEach { fill(clockLeft + it, 20, 14, 30, LIGHT) }
            fill(clockLeft + 42, 26, 4, 4, LIGHT); fill(clockLeft + 42, 40, 4, 4, LIGHT)
        }
    }

    fun fill(x: Int, y: Int, w: Int, h: Int, color: Int) {
        for (py in y until y + h) for (px in x until x + w) pixels[py * width + px] = color
    }

    /** A disc of the given radius (reference pixels) around a camp point. */
    fun disc(point: MinimapPoint, radius: Int, color: Int) {
        val cx = (point.x * width).roundToInt()
        val cy = (point.y * height).roundToInt()
        for (dy in -radius..radius) for (dx in -radius..radius) {
            if (dx * dx + dy * dy <= radius * radius) pixels[(cy + dy) * width + cx + dx] = color
        }
    }

    // Each mask bit is a 2x2 block: the 8 columns span 16 pixels, the 12 rows 24 from y=64.
    private fun digit(left: Int, rows: IntArray) = rows.forEachIndexed { row, mask ->
        for (column in 0 until 8) if (mask shr column and 1 == 1) fill(left + column * 2, 64 + row * 2, 2, 2, YELLOW)
    }

    companion object {
        const val GROUND = 0x1A2A33
        const val YELLOW = 0xE0C040
        const val LIGHT = 0xF0F0F0
        const val RED_ICON = 0xE04030
        const val PURPLE_ICON = 0xB040E0
        private val GOLD_ONE = intArrayOf(240, 254, 255, 249, 240, 240, 240, 240, 240, 240, 240, 112)
        private val GOLD_TWO = intArrayOf(62, 127, 227, 224, 96, 96, 56, 28, 28, 30, 255, 255)
        private val GOLD_FIVE = intArrayOf(126, 63, 3, 3, 63, 127, 226, 224, 224, 98, 126, 28)
    }
}
