/*
 * Keeps x and y within 0..1 and aspect within 1.1..3.0, else construction throws.
 */
package cn.dorvaza.king.core

data class MinimapPoint(
    val x: Float,
    val y: Float,
    val aspect: Float,
) {
    init {
        require(x in 0f..1f && y in 0f..1f && aspect in 1.1f..3.0f) {
            "请在完整横屏游戏截图上点选野点"
        }
    }
}
