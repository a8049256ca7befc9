/*
 * Classifies a SIDE by SIDE block of packed RGB pixels by comparing it with one sample of the camp
 * alive and one of it empty. At construction, each pixel index is sorted as changed (the samples
 * differ by at least 28) or stable (they differ by at most 12), and pixels in between are ignored.
 * classify first checks that the stable pixels still match the empty sample, which rejects frames
 * taken from the wrong place. It then compares the frame's mean distance to each sample over the
 * changed pixels.
 */
package cn.dorvaza.king.core

class CampMarkerSamples(private val alive: IntArray, private val empty: IntArray) {
    init {
        require(alive.size == SIDE * SIDE && empty.size == alive.size)
    }

    // Pixels that differ clearly between the alive and empty samples
    private val changed = alive.indices.filter {
        rgbDistance(alive[it], empty[it]) >= 28
    }
    // Pixels that look the same in both samples
    private val stable = alive.indices.filter {
        rgbDistance(alive[it], empty[it]) <= 12
    }

    /**
     * The block has 400 pixels, and 200 of them must be stable; if the samples give fewer,
     * classify always returns UNKNOWN.
     */
    val usable: Boolean get() = changed.size >= MIN_CHANGED && stable.size >= 200

    fun classify(frame: IntArray): CampMarker {
        if (!usable || frame.size != alive.size) return CampMarker.UNKNOWN
        val stableDrift = stable.sumOf { rgbDistance(frame[it], empty[it]) }
        // Rejects the frame when the mean drift over the stable pixels exceeds 15.
        if (stableDrift > stable.size * 15) return CampMarker.UNKNOWN

        val aliveScore = changed.sumOf { rgbDistance(frame[it], alive[it]) }.toDouble() / changed.size
        val emptyScore = changed.sumOf { rgbDistance(frame[it], empty[it]) }.toDouble() / changed.size
        return when {
            // Both a low score and a clear margin are needed: alive 10 and empty 30 gives ALIVE,
            // but alive 10 and empty 20 (margin 10) gives UNKNOWN.
            aliveScore <= MAX_SCORE && emptyScore - aliveScore >= CLEAR_MARGIN -> CampMarker.ALIVE
            emptyScore <= MAX_SCORE && aliveScore - emptyScore >= CLEAR_MARGIN -> CampMarker.EMPTY
            else -> CampMarker.UNKNOWN
        }
    }

    private fun rgbDistance(a: Int, b: Int): Int {
        val dr = kotlin.math.abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF))
        val dg = kotlin.math.abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF))
        val db = kotlin.math.abs((a and 0xFF) - (b and 0xFF))
        // Mean absolute channel difference, 0..255; the alpha byte is ignored.
        return (dr + dg + db) / 3
    }

    companion object {
        const val SIDE = 20
        private const val MIN_CHANGED = 8
        private const val MAX_SCORE = 18.0
        private const val CLEAR_MARGIN = 15.0
    }
}
