/*
 * Maps normalized minimap points onto a landscape screen that shows a landscape frame letterboxed
 * inside it. fit scales the frame uniformly so it fits the screen and centres it, and locate turns
 * a point's 0..1 fractions into screen pixels. A point is rejected if its recorded aspect differs
 * from the frame's by more than 0.025, and locateCamp tries its sources in a fixed order until one
 * point maps.
 */
package cn.dorvaza.king.core

import kotlin.math.abs
import kotlin.math.min

class MinimapViewport private constructor(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    private val aspect: Float,
) {
    fun locate(point: MinimapPoint): ScreenPoint? {
        // A point recorded at a different frame aspect does not map onto this viewport.
        if (abs(point.aspect - aspect) > 0.025f) return null
        return ScreenPoint(left + point.x * width, top + point.y * height)
    }

    /**
     * The order is placed, then calibrated, then those two for the other-phase id, then defaults
     * for both ids. A placed point with the wrong aspect falls through to the next source instead
     * of ending the search.
     */
    fun locateCamp(
        id: String,
        placed: Map<String, MinimapPoint>,
        calibrated: Map<String, MinimapPoint>,
        defaults: Map<String, MinimapPoint> = emptyMap(),
    ): ScreenPoint? = sequenceOf(
        placed[id],
        calibrated[id],
        placed[MinimapPositioning.otherPhase(id)],
        calibrated[MinimapPositioning.otherPhase(id)],
        defaults[id],
        defaults[MinimapPositioning.otherPhase(id)],
    ).filterNotNull().firstNotNullOfOrNull { point -> locate(point) }

    companion object {
        fun fit(
            screenWidth: Int,
            screenHeight: Int,
            frameWidth: Int,
            frameHeight: Int,
        ): MinimapViewport? {
            // A portrait or zero-height screen or frame gives null.
            if (screenWidth <= screenHeight || screenHeight <= 0 || frameWidth <= frameHeight || frameHeight <= 0) {
                return null
            }
            // Example: a 2400x1080 screen and a 1920x1080 frame give scale min(1.25, 1.0) = 1.0, a
            // width of 1920 and left = 240.
            val scale = min(screenWidth / frameWidth.toFloat(), screenHeight / frameHeight.toFloat())
            val width = frameWidth * scale
            val height = frameHeight * scale
            return MinimapViewport(
                left = (screenWidth - width) / 2f,
                top = (screenHeight - height) / 2f,
                width = width,
                height = height,
                aspect = frameWidth / frameHeight.toFloat(),
            )
        }
    }
}
