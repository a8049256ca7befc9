/*
 * Chooses how much an image crop is enlarged before OCR. forField picks a preferred factor of 1 or
 * 3 from the field name. forImage then raises the scale until the short side reaches 64 and caps
 * it so the long side stays within 4096 and the factor within 4. The canvas is at least 32 in each
 * dimension.
 */
package cn.dorvaza.king.core

import kotlin.math.roundToInt

object OcrInputSizing {
    private val nameFields = setOf("player", "ally_roster", "enemy_roster", "ban_roster")

    fun forField(width: Int, height: Int, field: String?): OcrInputSize {
        // Thin clock strips and name fields are upscaled before recognition.
        val preferredScale = when {
            field == "clock" && width > height && height < 48 -> 3.0
            field in nameFields -> 3.0
            else -> 1.0
        }
        return forImage(width, height, preferredScale)
    }

    fun forImage(width: Int, height: Int, preferredScale: Double = 1.0): OcrInputSize {
        require(width > 0 && height > 0)
        require(preferredScale.isFinite() && preferredScale in 1.0..4.0)
        val maximumScale = 4.0
        // The caps come after the floor, so they win. For a 10x2000 crop the floor asks for 6.4
        // but the cap is 2.048, which gives content of 20x4096.
        val scale = preferredScale
            .coerceAtLeast(64.0 / minOf(width, height))
            .coerceAtMost(4096.0 / maxOf(width, height))
            .coerceAtMost(maximumScale)
        val contentWidth = (width * scale).roundToInt().coerceIn(1, 4096)
        val contentHeight = (height * scale).roundToInt().coerceIn(1, 4096)
        return OcrInputSize(
            width = maxOf(32, contentWidth),
            height = maxOf(32, contentHeight),
            contentWidth = contentWidth,
            contentHeight = contentHeight,
        )
    }
}
