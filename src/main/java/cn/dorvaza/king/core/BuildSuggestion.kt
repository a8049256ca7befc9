/*
 * One suggested item, with an optional slot to free, its reason, and pricing.
 */
package cn.dorvaza.king.core

data class BuildSuggestion(
    val item: Item,
    val replace: Item?,
    val reason: String,
    val affordable: Boolean?,
    val cost: Int?
)
