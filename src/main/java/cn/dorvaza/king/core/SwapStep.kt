package cn.dorvaza.king.core

/**
 * One equipment swap for SwapMachine: sell the item with id from, then buy the item with id to.
 */
data class SwapStep(val from: String, val to: String)
