/*
 * A matched template id with its confidence score.
 */
package cn.dorvaza.king.data

data class TemplateMatch(
    val id: String,
    val confidence: Double,
)
