/*
 * Reads a number from screen pixels supplied by a callback. Each run of yellow columns is treated
 * as one digit and sampled into twelve 8-bit row masks. The digit whose stored masks differ by the
 * fewest bits wins, and either table's shape counts. Any malformed or ambiguous run makes the
 * whole read return null.
 */
package cn.dorvaza.king.core

import kotlin.math.roundToInt

/** Reads the visible gold total on the matched tablet layout. */
object TabletGoldBalance {
    private const val DIGIT_TOP = 64

    private val digitRows = arrayOf(
        intArrayOf(60, 126, 198, 194, 194, 194, 195, 195, 199, 231, 126, 60), // 0
        intArrayOf(240, 254, 255, 249, 240, 240, 240, 240, 240, 240, 240, 112), // 1
        intArrayOf(62, 127, 227, 224, 96, 96, 56, 28, 28, 30, 255, 255), // 2
        intArrayOf(126, 126, 56, 24, 60, 124, 224, 192, 192, 226, 127, 28), // 3
        intArrayOf(112, 120, 120, 108, 100, 102, 98, 255, 255, 112, 96, 96), // 4
        intArrayOf(126, 63, 3, 3, 63, 127, 226, 224, 224, 98, 126, 28), // 5
        intArrayOf(24, 12, 12, 6, 62, 127, 231, 195, 195, 231, 126, 60), // 6
        intArrayOf(255, 254, 224, 96, 112, 48, 48, 56, 24, 28, 12, 12), // 7
        intArrayOf(62, 126, 99, 99, 126, 126, 126, 227, 195, 227, 127, 60), // 8
        intArrayOf(60, 126, 195, 195, 195, 230, 126, 112, 32, 48, 24, 8), // 9
    )

    // Alternative bitmaps for the same digits; a glyph matches whichever set is closer.
    private val nearestPixelRows = arrayOf(
        intArrayOf(28, 62, 99, 227, 99, 227, 195, 227, 227, 99, 62, 28), // 0
        intArrayOf(224, 254, 255, 249, 240, 240, 240, 240, 240, 240, 240, 240), // 1
        intArrayOf(62, 127, 227, 224, 224, 48, 56, 28, 28, 30, 254, 255), // 2
        intArrayOf(126, 127, 56, 24, 60, 124, 224, 192, 192, 226, 127, 28), // 3
        intArrayOf(112, 120, 120, 124, 100, 98, 114, 255, 255, 240, 96, 96), // 4
        intArrayOf(126, 127, 3, 3, 63, 127, 224, 224, 224, 98, 126, 60), // 5
        intArrayOf(24, 12, 12, 6, 62, 127, 103, 227, 227, 103, 126, 60), // 6
        intArrayOf(255, 255, 96, 112, 48, 56, 56, 28, 28, 28, 12, 4), // 7
        intArrayOf(60, 126, 99, 99, 126, 126, 103, 227, 195, 227, 127, 60), // 8
        intArrayOf(60, 126, 227, 195, 195, 255, 126, 112, 112, 56, 24, 8), // 9
    )

    fun read(pixelAt: (x: Int, y: Int) -> Int): Int? {
        val groups = mutableListOf<Pair<Int, Int>>()
        var start = -1
        for (x in 1886..2028) {
            // Forcing the last column to non-yellow closes a run that reaches the right edge. A
            // column counts as yellow when at least two of its 26 pixels are.
            val yellow = x < 2028 && (62..87).count { yellow(pixelAt(x, it)) } >= 2
            if (yellow) {
                if (start < 0) start = x
            } else if (start >= 0) {
                val width = x - start
                // A run narrower than 6 or wider than 22, or a seventh run, rejects the read, so
                // at most six digits come back.
                if (width !in 6..22 || groups.size == 6) return null
                groups += start to width
                start = -1
            }
        }
        if (groups.isEmpty()) return null

        var value = 0
        for ((left, width) in groups) {
            val bits = IntArray(12)
            for (row in bits.indices) {
                var mask = 0
                for (column in 0 until 8) {
                    // Samples the centre of each eighth of the run. For left 100 and width 16,
                    // column 0 gives 100.5, rounded to 101, and column 7 gives 114.5, rounded to
                    // 115.
                    val sampleX = (left + width * (column + .5f) / 8 - .5f).roundToInt()
                    if (yellow(pixelAt(sampleX, DIGIT_TOP + row * 2))) mask = mask or (1 shl column)
                }
                bits[row] = mask
            }
            val candidates = digitRows.indices.map { digit ->
                digit to minOf(difference(bits, digitRows[digit]), difference(bits, nearestPixelRows[digit]))
            }.sortedBy { it.second }
            val (digit, distance) = candidates[0]
            // The best digit must differ by at most 19 bits and beat the runner-up by at least 5,
            // so distances 7 and 10 are rejected as ambiguous.
            if (distance > 19 || candidates[1].second - distance < 5) return null
            // Digits accumulate left to right, so runs read as 1, 2, 5 give 125.
            value = value * 10 + digit
        }
        return value
    }

    private fun difference(observed: IntArray, expected: IntArray): Int {
        var result = 0
        // Counts differing bits over all 12 rows, so the distance ranges from 0 to 96.
        for (row in observed.indices) result += (expected[row] xor observed[row]).countOneBits()
        return result
    }

    private fun yellow(color: Int): Boolean {
        val red = color shr 16 and 0xff
        val green = color shr 8 and 0xff
        val blue = color and 0xff
        // The colour must be bright in red and green, with both well above blue. For example,
        // (200, 180, 100) passes, while white fails.
        return red >= 179 && green >= 155 && red - blue >= 32 && green - blue >= 27
    }
}
