/*
 * Describes an item by id, name and tags; price and sell ratio default to null.
 */
package cn.dorvaza.king.core

data class Item(
    val id: String,
    val name: String,
    val tags: Set<String>,
    val price: Int? = null,
    val sellRatio: Double? = null,
)
