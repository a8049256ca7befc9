/*
 * Reads combat state from one frame by sampling single pixels through pixelAt, with most positions
 * given in a 2036x1440 reference layout and scaled to the real frame by read. Colors are
 * classified either by per-channel RGB thresholds or by comparing 3x3 samples with packed-RGB
 * templates in the companion, using summed channel distance. The public methods are independent
 * scans: buff color and selected health, the player's ring on the minimap, camp proximity, owned
 * buff badges, gold reward text and monster health bars. The class keeps no state between calls,
 * so each call re-reads the frame.
 */
package cn.dorvaza.king.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * pixelAt takes real frame coordinates and only its low three bytes are used, as R, G and B; width
 * and height must be at least 1 or the clamping in read throws.
 */
internal class TabletCombatHud(
    private val width: Int,
    private val height: Int,
    private val pixelAt: (Int, Int) -> Int
) {
    // Coordinates are given in a 2036x1440 reference layout and scaled to the actual frame.
    private fun read(x2036: Int, y1440: Int): Int = pixelAt(
        (x2036 * width / 2036.0f).roundToInt().coerceIn(0, width - 1),
        (y1440 * height / 1440.0f).roundToInt().coerceIn(0, height - 1)
    )
    /**
     * Sums the absolute R, G and B differences, from 0 to 765, and ignores the top byte.
     */
    private fun distance(a: Int, b: Int) =
        abs((a shr 16 and 255) - (b shr 16 and 255)) + abs((a shr 8 and 255) - (b shr 8 and 255)) + abs((a and 255) - (b and 255))

    fun buffHealth(): BuffHealth? {
        // Samples are row-major on a 9-unit grid: index i reads x = 1234 + (i % 3) * 9 and y = 32
        // + (i / 3) * 9, so index 5 reads (1252, 41).
        val actual = IntArray(9) { read(1234 + it % 3 * 9, 32 + it / 3 * 9) }
        val red = actual.indices.sumOf { distance(actual[it], redFace[it]) }
        val blue = actual.indices.sumOf { distance(actual[it], blueFace[it]) }
        // Gives up when even the closer template is over 660 away across all nine samples, or when
        // the two scores differ by less than 420.
        if (min(red, blue) > 660 || abs(red - blue) < 420) return null
        return BuffHealth(if (red < blue) BuffColor.RED else BuffColor.BLUE, selectedHealth() ?: return null)
    }

    private fun redFill(color: Int): Boolean {
        val r = color shr 16 and 255
        val g = color shr 8 and 255
        return r >= 105 && r - g >= 50 && r - (color and 255) >= 47
    }

    fun selectedHealth(): Int? {
        // At least two of the four points around (1245, 43) must be red before the bar is scanned.
        if (listOf(read(1245, 15), read(1213, 43), read(1276, 43), read(1245, 73))
                .count(::redFill) < 2) return null
        var xStart = 915
        var gaps = 0
        // A column counts as filled when two of its four rows are red; three misses in a row end
        // the scan, including three misses at the start.
        for (x in 918..1200 step 3) {
            if (listOf(25, 28, 43, 46).count { redFill(read(x, it)) } >= 2) {
                xStart = x
                gaps = 0
            } else if (++gaps == 3) break
        }
        // The last filled column maps onto a 285-unit bar: xStart 1059 gives 144 * 100 / 285 = 50,
        // and any found fill gives at least 1.
        return if (xStart == 915) 0 else ((xStart - 915) * 100 / 285).coerceIn(1, 100)
    }

    private fun green(color: Int) =
        (color shr 8 and 255) >= 105 && (color shr 8 and 255) - (color shr 16 and 255) >= 25 &&
            (color shr 8 and 255) - (color and 255) >= 26

    fun player(): CombatPosition? {
        var best: CombatPosition? = null
        var score = 5
        // The search covers the top-left region on a 3-unit grid and tries ring radii 20, 22 and
        // 24.
        for (gy in 26..359 step 3) for (gx in 26..344 step 3) for (arm in 20..24 step 2) {
            val west = green(read(gx - arm, gy)); val north = green(read(gx, gy - arm))
            // West or north is tested first, so most points cost two reads before being skipped.
            if (!west && !north) continue
            val east = green(read(gx + arm, gy)); val south = green(read(gx, gy + arm))
            // Requires a pair of opposite axis points, so one green edge cannot match.
            if ((west && east) || (north && south)) {
                // This puts the diagonal samples on the same ring; radius 20 gives 14.
                val diagonal = (arm * 0.707).roundToInt()
                val hits = listOf(west, east, north, south).count { it } +
                    listOf(read(gx-diagonal,gy-diagonal),read(gx-diagonal,gy+diagonal),read(gx+diagonal,gy-diagonal),read(gx+diagonal,gy+diagonal)).count(::green)
                // A match needs more than 5 of 8 green points, and ties keep the first match
                // found; all 8 ends the search at once.
                if (hits > score) { score = hits; best = CombatPosition(gx, gy); if (hits == 8) return best }
            }
        }
        return best
    }

    /**
     * The point's x and y are multiplied by 2036 and 1440, so they must be fractions of the layout
     * to match the player's coordinates.
     */
    fun distanceToCamp(player: CombatPosition, point: MinimapPoint) =
        player.distance(CombatPosition((point.x * 2036).roundToInt(), (point.y * 1440).roundToInt()))

    fun coversCamp(player: CombatPosition, point: MinimapPoint) =
        distanceToCamp(player, point) <= 24.0

    /**
     * Returns an id only when the nearest camp is within limit and at least 7 closer than the
     * next; with 30 and 35 the gap is 5, so the result is null.
     */
    @JvmOverloads
    fun nearbyCamp(player: CombatPosition?, points: Map<String, MinimapPoint>, ids: Set<String>, limit: Int = 48): String? {
        player ?: return null
        val ordered = ids.mapNotNull { id -> points[id]?.let { id to distanceToCamp(player, it) } }.sortedBy { it.second }
        val nearest = ordered.firstOrNull() ?: return null
        // With a single candidate, 150 stands in for the runner-up distance.
        val gap = (ordered.getOrNull(1)?.second ?: 150.0) - nearest.second
        return nearest.first.takeIf { nearest.second <= limit && gap >= 7.0 }
    }

    /**
     * Passes the raw pixelAt and the frame size rather than the scaled read.
     */
    fun campMarker(point: MinimapPoint, kind: CampKind) =
        TabletCampMarker.read(point, kind, width, height, pixelAt)

    fun ownedBuff(color: BuffColor): Boolean {
        val badge = if (color == BuffColor.RED) redBadge else blueBadge
        // Checks the slots at x 1072, 1144, 1216 and 1288; each needs two green ring points 31
        // units from its center and a 3x3 badge match on a 13-unit grid.
        return generateSequence(1072) { it + 72 }.takeWhile { it <= 1288 }.any { slot ->
            listOf(read(slot - 31, 1151), read(slot + 31, 1151), read(slot, 1120), read(slot, 1183))
                .count(::green) >= 2 &&
                badge.indices.sumOf { index -> distance(badge[index], read(slot - 13 + index % 3 * 13, 1138 + index / 3 * 13)) } <= 560
        }
    }

    fun buffReward(): Boolean {
        // Offsets are scaled before being added, so each candidate scale moves the whole stroke
        // pattern.
        fun mark(x: Int, scale: Float, y: Int, dx: Int, dy: Int) = isRewardGold(read(x + (dx * scale).roundToInt(), y + (dy * scale).roundToInt()))
        // A match needs a plus sign, at least 2 of the 3 holes not gold and at least 11 of the 14
        // strokes gold at the same scale.
        return (385..1130 step 3).any { y ->
            (420..1535 step 3).any { x ->
                rewardPlus(x, y) && rewardScales.any { scale ->
                    rewardHoles.count { (dx, dy) -> !mark(x, scale, y, dx, dy) } >= 2 && rewardStrokes.count { (dx, dy) -> mark(x, scale, y, dx, dy) } >= 11
                }
            }
        }
    }

    /**
     * Passes the scaled read, so the balance reader works in reference coordinates.
     */
    fun goldBalance(): Int? = TabletGoldBalance.read(::read)

    fun rewardNear(head: CombatPosition): Boolean {
        // The window runs from 215 left to 185 right of the head, and from 20 to 230 below it,
        // clamped to the play area; if it is clamped empty, the result is false.
        val left = max(300, head.x - 215)
        val right = min(1720, head.x + 185)
        val top = max(265, head.y + 20)
        val bottom = min(1190, head.y + 230)
        return (top..bottom step 3).any { y ->
            (left..right step 3).any { x -> rewardPlus(x, y) && pickupScales.any { scale -> rewardAmount(x, y, scale) } }
        }
    }

    /**
     * The center and four neighbours 3 units away must be gold, while two diagonal points 4 units
     * away must not be, which rejects solid gold patches.
     */
    private fun rewardPlus(x: Int, y: Int) = isRewardGold(read(x, y)) && isRewardGold(read(x - 3, y)) &&
        isRewardGold(read(x + 3, y)) && isRewardGold(read(x, y - 3)) && isRewardGold(read(x, y + 3)) &&
        !isRewardGold(read(x - 4, y - 4)) && !isRewardGold(read(x + 4, y + 4))

    // Scans the columns right of the plus sign for digit-shaped runs of gold pixels.
    private fun rewardAmount(x: Int, y: Int, scale: Float): Boolean {
        fun offset(value: Int) = (value * scale).roundToInt()
        var previous = x
        var runs = 0; var runStart = -1
        var minDigitTop = 0; var maxDigitBottom = 0
        // Columns from 10 to 116 scaled units right of the plus are scanned; a column joins a run
        // when its gold spans at least 3 rows.
        for (column in x + offset(10)..x + offset(116)) {
            var top = Int.MAX_VALUE; var bottom = Int.MIN_VALUE
            for (offsetY in offset(-21)..offset(27)) if (isRewardGold(read(column, y + offsetY))) {
                top = min(top, offsetY); bottom = max(bottom, offsetY)
            }
            if (top != Int.MAX_VALUE && bottom - top >= 2) {
                if (runStart < 0) { runStart = column; minDigitTop = top; maxDigitBottom = bottom }
                minDigitTop = min(minDigitTop, top); maxDigitBottom = max(maxDigitBottom, bottom)
                continue
            }
            if (runStart < 0) continue
            val width = column - runStart
            // Measures from the plus or from the end of the last counted digit, so a run starting
            // over 27 scaled units (15 after the first digit) away rejects the whole amount.
            if (runStart - previous > offset(if (runs == 0) 27 else 15)) return false
            if (width in offset(7)..offset(23)) {
                // After two or three counted digits, a run of digit width with a taller extent and
                // a non-gold pixel in its middle third at row 5 returns true.
                if (runs in 2..3 && minDigitTop in offset(-11)..offset(1) &&
                    maxDigitBottom in offset(14)..offset(27) && (runStart + width / 3..runStart + width * 2 / 3).any {
                        !isRewardGold(read(it, y + offset(5)))
                    }) return true
                // Only runs whose extent sits in the digit band are counted and move previous;
                // other runs of digit width are dropped without counting.
                if (minDigitTop in offset(-21)..offset(-6) && maxDigitBottom in offset(3)..offset(15)) {
                    runs++
                    previous = column
                }
            }
            // A run still open at the last column is never judged.
            runStart = -1
        }
        return false
    }

    private fun neutralStrip(color: Int): Boolean {
        val r = color shr 16 and 255
        val g = color shr 8 and 255
        val b = color and 255
        // Accepts grey only: green from 85 to 182 and a channel spread of at most 20.
        return g in 85..182 && max(r, max(g, b)) - min(r, min(g, b)) <= 20
    }

    private fun amberRim(color: Int): Boolean {
        val r = color shr 16 and 255
        val g = color shr 8 and 255
        val b = color and 255
        return r >= 130 && g >= 83 && r - g >= 20 && g - b >= 25
    }

    private fun isRewardGold(color: Int): Boolean {
        val r = color shr 16 and 255
        val g = color shr 8 and 255
        val b = color and 255
        // Gold needs bright red and green, red 20 to 100 above green, and green at least 38 above
        // blue.
        return r >= 190 && g >= 122 && r - g in 20..100 && g - b >= 38
    }

    fun monsterBars(): List<MonsterHealth> {
        val found = mutableListOf<MonsterHealth>()
        for (scanY in 170..1040 step 3) {
            var start = -1
            for (scanX in 225..1800 step 4) {
                if (neutralStrip(read(scanX, scanY))) {
                    if (start < 0) start = scanX
                    continue
                }
                // The strip ends at the first non-grey sample, and its length is judged only when
                // a run had started.
                val strip = scanX - start
                if (start >= 0 && strip in 58..248) {
                    val position = CombatPosition(start + strip / 2, scanY)
                    // Rows are 3 apart, so a bar is hit on several rows; hits within 9 rows and 12
                    // columns of an earlier bar are dropped.
                    val duplicate = found.any {
                        abs(it.position.y - scanY) <= 9 && abs(it.position.x - position.x) <= 12
                    }
                    val filledSamples = (0..5).count { neutralStrip(read(start + strip * (it + 1) / 7, scanY - if (strip > 155) 24 else 15)) }
                    // A strip with fewer than 4 of 6 grey points in the row above is kept only if
                    // amber shows on both rows in the 12 units to its right.
                    if (duplicate || (filledSamples < 4 && (scanX + 2..scanX + 12 step 2).none {
                            amberRim(read(it, scanY - 7)) && amberRim(read(it, scanY))
                        })) { start = -1; continue }
                    val labelY = scanY - if (strip > 155) 24 else 15
                    // Needs at least 2 of 11 points with every channel at least 177 across the 50
                    // units centered on the bar.
                    val labelSamples = (0..10).count { index ->
                        val color = read(position.x - 25 + index * 5, labelY - 9)
                        min(color shr 16 and 255, min(color shr 8 and 255, color and 255)) >= 177
                    }
                    if (labelSamples < 2) { start = -1; continue }
                    val fillY = scanY - if (strip > 155) 15 else 10
                    var fillEnd = start - 1
                    var x = start
                    while (x <= scanX) {
                        // The fill walk stops once 8 units pass without red after the last red
                        // pixel, or after start if none was found.
                        if (redFill(read(x, fillY))) fillEnd = x else if (x - max(fillEnd, start) >= 8) break
                        x += 2
                    }
                    // With start 400, strip 100 and fillEnd 448, the result is 49 * 100 / 100 =
                    // 49; no red gives 0.
                    val percent = if (fillEnd < start) 0 else ((fillEnd - start + 1) * 100 / strip).coerceIn(1, 100)
                    found.add(MonsterHealth(position, percent))
                }
                start = -1
            }
        }
        return found
    }

    companion object {
        /**
         * Each template holds nine packed RGB values in the same row-major order as the 3x3
         * samples they are compared with.
         */
        private val redFace = intArrayOf(7022121, 13323853, 11483959, 12020322, 13262917, 15438953, 13797762, 7157300, 1774862)
        private val blueFace = intArrayOf(3373775, 3175897, 2584012, 4494512, 2256067, 4296417, 4836060, 940166, 2767765)
        private val redBadge = intArrayOf(3744027, 11425357, 14971229, 3021331, 4597533, 6757929, 4729639, 6435376, 2165259)
        private val blueBadge = intArrayOf(4736092, 3958172, 1129057, 2894902, 9285, 1714005, 1055528, 3557461, 5462882)
        /**
         * These scales are tried in order, and the first one that matches ends the search.
         */
        private val pickupScales = floatArrayOf(0.65f, 0.9f, 1.15f, 1.45f, 1.7f)
        private val rewardScales = floatArrayOf(0.67f, 0.72f, 0.79f, 0.88f, 1.0f, 1.08f)

        // Offsets (relative to the plus sign) that lie on the reward text strokes.
        private val rewardStrokes = listOf(
            23 to -6, 23 to 2, 23 to 9, 39 to 0, 50 to 0, 45 to -11, 45 to 10,
            61 to 0, 73 to 0, 67 to -11, 67 to 10, 84 to 0, 96 to 2, 94 to 16
        )

        // Offsets that should fall inside the holes of the reward text.
        private val rewardHoles = listOf(45 to 0, 67 to 0, 90 to 0)
    }
}
