/*
 * Pairs template pixels with a flag set when VisualMatcher.textureVariance of them exceeds 0.002.
 */
package cn.dorvaza.king.core

data class VisualTemplate(
    val kind: String,
    val id: String,
    val variant: String,
    val pixels: FloatArray,
) {
    val textured = VisualMatcher.textureVariance(pixels) > 0.002
}
