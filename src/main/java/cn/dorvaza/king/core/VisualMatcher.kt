/*
 * Accepts a template match for a pixel patch only when the patch has texture, the best template
 * scores high enough and no other template comes close.
 */
package cn.dorvaza.king.core

import kotlin.math.sqrt

object VisualMatcher {
    const val MIN_SCORE = 0.92
    const val MIN_MARGIN = 0.035
    fun textureVariance(pixels: FloatArray): Double {
        // Expects interleaved RGB triplets in 0..1, and malformed input yields 0.0, which assess
        // rejects. A channel at 0 and 1 over two pixels has variance 0.25.
        if (pixels.isEmpty() || pixels.size % 3 != 0 || pixels.any { it.isNaN() || it.isInfinite() || it !in 0f..1f }) return 0.0
        val area = pixels.size / 3; var total = 0.0
        for (ch in 0..2) {
            var mean = 0.0; for (i in 0 until area) mean += pixels[i * 3 + ch]; mean /= area
            var variance = 0.0; for (i in 0 until area) { val d = pixels[i * 3 + ch] - mean; variance += d * d }
            total += variance / area
        }
        return total / 3.0
    }
    fun assess(kind: String, pixels: FloatArray, templates: List<VisualTemplate>): MatchAssessment {
        if (textureVariance(pixels) <= 0.002) return MatchAssessment(
            null,
            null,
            null,
            "图像纹理不足，拒绝空白或纯色区域",
        )
        // Score is 1 minus the root-mean-square difference, and templates sharing an id keep only
        // their best score.
        val ranked = templates.filter { it.kind == kind && it.pixels.size == pixels.size && it.textured }
            .map { tpl -> MatchCandidate(tpl.id, 1 - sqrt(pixels.indices.sumOf { ((pixels[it] - tpl.pixels[it]).toDouble()).let { d -> d * d } } / pixels.size)) }
            .groupBy { it.id }.map { g -> g.value.maxBy { it.score } }.sortedByDescending { it.score }
        val best = ranked.firstOrNull()
            ?: return MatchAssessment(null, null, null, "尚无可用的${if (kind == "hero") "英雄" else "装备"}模板")
        val second = ranked.getOrNull(1)
        if (best.score < MIN_SCORE) return MatchAssessment(null, best, second, "相似度不足，未确认目标")
        // Scores of 0.95 against 0.93 leave a margin of 0.02, below 0.035, so the best is not
        // confirmed.
        if (second != null && best.score - second.score < MIN_MARGIN) return MatchAssessment(
            null,
            best,
            second,
            "不同目标过于相似，需要重新采样",
        )
        return MatchAssessment(best, best, second, "单帧模板候选；实时识别仍需两帧确认")
    }
}
