/*
 * Shop actions that report success, plus a current shop snapshot.
 */
package cn.dorvaza.king.core

interface ShopPort {
    fun buy(id: String): Boolean
    fun sell(id: String): Boolean
    fun snapshot(): ShopSnapshot
}
