/*
 * Swap outcomes; SOLD means the item was sold but nothing was bought back.
 */
package cn.dorvaza.king.core

enum class SwapStatus { READY, SOLD, DONE, INSUFFICIENT, FAILED, RECOVERED }
