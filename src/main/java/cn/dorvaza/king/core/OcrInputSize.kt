/*
 * Pairs an OCR canvas size with the scaled content size.
 */
package cn.dorvaza.king.core

data class OcrInputSize(
    val width: Int,
    val height: Int,
    val contentWidth: Int,
    val contentHeight: Int,
)
