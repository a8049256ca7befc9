package cn.dorvaza.king.core

import kotlin.math.roundToInt

/**
 * Reads a jungle camp's minimap icon, or a boss pit, on the tablet battle HUD: a bright coloured
 * icon means ALIVE, plain dark map ground means EMPTY, anything else (a hero icon, a ping, pixels
 * off the frame) is UNKNOWN. Points are fractions of the frame; sizes are in the 2036x1440
 * reference frame. pixelAt gives 0xRRGGBB (alpha ignored), or null off the frame.
 */
object TabletCampMarker {
    private const val REF_WIDTH = 2036f
    private const val REF_HEIGHT = 1440f

    fun read(point: MinimapPoint, kind: CampKind, width: Int, height: Int, pixelAt: (Int, Int) -> Int?): CampMarker =
        classify(sample(point, if (kind == CampKind.BUFF) 9 else 6, width, height, pixelAt)) { true }

    /** Boss pits show the overlord in purple and the tyrant in orange while they are up. */
    fun readPit(point: MinimapPoint, overlord: Boolean, width: Int, height: Int, pixelAt: (Int, Int) -> Int?): CampMarker =
        classify(sample(point, 12, width, height, pixelAt)) { c ->
            val r = c shr 16 and 255
            val g = c shr 8 and 255
            val b = c and 255
            if (overlord) b - g >= 40 && r - g >= 20 else r - g >= 30 && g - b >= 10
        }

    /** Pixels of the disc of the given reference radius around the point; null where off frame. */
    private fun sample(point: MinimapPoint, radius: Int, width: Int, height: Int, pixelAt: (Int, Int) -> Int?): List<Int?> {
        val cx = point.x * width
        val cy = point.y * height
        val sx = width / REF_WIDTH
        val sy = height / REF_HEIGHT
        val found = mutableListOf<Int?>()
        for (dy in -radius..radius) for (dx in -radius..radius) {
            if (dx * dx + dy * dy > radius * radius) continue
            val x = (cx + dx * sx).roundToInt()
            val y = (cy + dy * sy).roundToInt()
            found += if (x in 0 until width && y in 0 until height) pixelAt(x, y)?.and(0xFFFFFF) else null
        }
        return found
    }

    private fun classify(pixels: List<Int?>, hue: (Int) -> Boolean): CampMarker {
        val known = pixels.filterNotNull()
        // Too much of the disc off the frame to tell.
        if (known.size < pixels.size * 0.8) return CampMarker.UNKNOWN
        val icon = known.filter(::iconColour)
        val ground = known.count(::groundColour)
        return when {
            icon.size >= known.size * 0.35 && icon.count(hue) >= icon.size * 0.5 -> CampMarker.ALIVE
            icon.size <= known.size * 0.05 && ground >= known.size * 0.8 -> CampMarker.EMPTY
            else -> CampMarker.UNKNOWN
        }
    }

    // Icons are bright and saturated, or white outlines.
    private fun iconColour(c: Int): Boolean {
        val high = maxOf(c shr 16 and 255, c shr 8 and 255, c and 255)
        val low = minOf(c shr 16 and 255, c shr 8 and 255, c and 255)
        return (high >= 150 && high - low >= 70) || low >= 200
    }

    // The map ground around the camps is dark.
    private fun groundColour(c: Int): Boolean =
        maxOf(c shr 16 and 255, c shr 8 and 255, c and 255) <= 110
}
