/*
 * Pairs a gold amount with the equipment ids held at one moment.
 */
package cn.dorvaza.king.core

data class ShopSnapshot(val gold: Int, val equipment: List<String>)
