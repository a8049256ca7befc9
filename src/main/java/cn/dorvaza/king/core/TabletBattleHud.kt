package cn.dorvaza.king.core

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Recognises the tablet battle HUD that TabletCombatHud and TabletGoldBalance read, in its
 * 2036x1440 reference layout: the frame must have that aspect, the gold total at the top right must
 * read as a number and the game clock above it must show text. Pixels may come as 0xRRGGBB or as
 * ARGB; the alpha byte is ignored.
 */
object TabletBattleHud {
    /** The HUD layouts this object knows; one so far, the 2036x1440 tablet layout. */
    enum class Layout { TABLET }

    private const val REF_WIDTH = 2036
    private const val REF_HEIGHT = 1440
    private const val ASPECT = REF_WIDTH / REF_HEIGHT.toFloat()

    // The minimap square in the top left corner, where TabletCombatHud looks for the player.
    private const val MAP_LEFT = 14f
    private const val MAP_TOP = 14f
    private const val MAP_SIZE = 356f

    // 游戏时钟（mm:ss）在右上角金币数字上方。
    private const val CLOCK_LEFT = 1900
    private const val CLOCK_TOP = 14
    private const val CLOCK_RIGHT = 2030
    private const val CLOCK_BOTTOM = 56

    val clockStart = MinimapPoint(CLOCK_LEFT / REF_WIDTH.toFloat(), CLOCK_TOP / REF_HEIGHT.toFloat(), ASPECT)
    val clockEnd = MinimapPoint(CLOCK_RIGHT / REF_WIDTH.toFloat(), CLOCK_BOTTOM / REF_HEIGHT.toFloat(), ASPECT)

    // Camp positions across the minimap (0..1, own base at the bottom left); enemy camps mirror
    // ours through the map centre. Early bosses use the pit of their boss.
    private val ownCamps = mapOf(
        "blue" to (0.24f to 0.50f),
        "red" to (0.50f to 0.76f),
        "small_2" to (0.14f to 0.36f),
        "small_3" to (0.32f to 0.60f),
        "small_6" to (0.64f to 0.88f),
    )
    private val mapUnits: Map<String, Pair<Float, Float>> =
        ownCamps.mapKeys { "ally_${it.key}" } +
            ownCamps.entries.associate { (id, at) -> "enemy_$id" to (1f - at.first to 1f - at.second) } +
            mapOf("overlord" to (0.28f to 0.26f), "tyrant" to (0.72f to 0.74f))

    /** Buff and small camps, whose markers and fights the HUD shows. */
    val jungleIds: Set<String> = ownCamps.keys.flatMap { listOf("ally_$it", "enemy_$it") }.toSet()

    private val defaultPoints: Map<String, MinimapPoint> = mapUnits.mapValues { (_, at) ->
        MinimapPoint(
            (MAP_LEFT + at.first * MAP_SIZE) / REF_WIDTH,
            (MAP_TOP + at.second * MAP_SIZE) / REF_HEIGHT,
            ASPECT,
        )
    }

    /** Camp points as fractions of the whole frame; none without a recognised layout. */
    fun points(layout: Layout?): Map<String, MinimapPoint> = if (layout == null) emptyMap() else defaultPoints

    fun detect(width: Int, height: Int, pixel: (Int, Int) -> Int): Layout? {
        if (width <= height || abs(width / height.toFloat() - ASPECT) > 0.025f) return null
        val read = { x: Int, y: Int ->
            pixel(
                (x * width / REF_WIDTH.toFloat()).roundToInt().coerceIn(0, width - 1),
                (y * height / REF_HEIGHT.toFloat()).roundToInt().coerceIn(0, height - 1),
            ) and 0xFFFFFF
        }
        if (TabletGoldBalance.read(read) == null) return null
        return if (clockShown(read)) Layout.TABLET else null
    }

    /**
     * The clock box must hold light text on a darker ground: some light pixels, not a light
     * area, spread over at least three column runs (digits and the colon).
     */
    private fun clockShown(read: (Int, Int) -> Int): Boolean {
        var light = 0
        var total = 0
        var runs = 0
        var inRun = false
        for (x in CLOCK_LEFT..CLOCK_RIGHT step 2) {
            var column = 0
            for (y in CLOCK_TOP..CLOCK_BOTTOM step 2) {
                total++
                val c = read(x, y)
                if (minOf(c shr 16 and 255, c shr 8 and 255, c and 255) >= 190) column++
            }
            light += column
            if (column > 0 && !inRun) runs++
            inRun = column > 0
        }
        return runs >= 3 && light >= total * 0.03 && light <= total * 0.6
    }
}
