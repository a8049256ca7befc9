/*
 * Keeps gold and an equipment id list in memory and buys and sells against a price table; snapshot
 * returns a copy of the list, so callers never hold the live list.
 */
package cn.dorvaza.king.core

class SimulatorShop(
    private val items: Map<String, Item>,
    private var gold: Int,
    equipment: List<String>,
) : ShopPort {
    private val equipment = equipment.toMutableList()
    /**
     * When set, the next buy returns false once and resets the flag, leaving gold and equipment
     * unchanged.
     */
    var failNextBuy = false

    override fun snapshot() = ShopSnapshot(gold, equipment.toList())

    override fun sell(id: String): Boolean {
        val item = items[id]
        if (item == null || item.price == null || item.sellRatio == null || !equipment.remove(id)) return false
        // The refund truncates toward zero: price 301 at ratio 0.5 gives 150.
        gold += (item.price * item.sellRatio).toInt()
        return true
    }

    override fun buy(id: String): Boolean {
        if (failNextBuy) {
            failNextBuy = false
            return false
        }
        val item = items[id] ?: return false
        val price = item.price ?: return false
        // At most six equipment slots, no duplicates
        if (equipment.size >= 6 || gold < price || id in equipment) return false
        gold -= price
        equipment += id
        return true
    }
}
