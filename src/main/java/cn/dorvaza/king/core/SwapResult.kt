/*
 * Pairs a swap status and message with the shop state afterward.
 */
package cn.dorvaza.king.core

data class SwapResult(val status: SwapStatus, val message: String, val snapshot: ShopSnapshot)
