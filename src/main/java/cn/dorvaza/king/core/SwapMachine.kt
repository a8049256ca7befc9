/*
 * Runs one sell-then-buy equipment swap against a ShopPort, checking the current snapshot, item
 * rules and affordability before any trade. run is synchronized, and the busy flag also rejects a
 * re-entrant call on the same thread; finally always clears it. Each result carries a snapshot
 * taken after the shop calls.
 */
package cn.dorvaza.king.core

class SwapMachine(private val items: Map<String, Item>, private val confirmed: Boolean) {
    private var busy = false
    private fun result(port: ShopPort, status: SwapStatus, message: String) = SwapResult(status, message, port.snapshot())
    @Synchronized fun run(step: SwapStep, shop: ShopPort): SwapResult {
        if (busy) return result(shop, SwapStatus.FAILED, "已有换装事务进行中")
        busy = true
        try {
            val current = shop.snapshot()
            // This is checked first, so a swap that is already applied reports DONE instead of
            // buying again.
            if (step.to in current.equipment) return result(shop, SwapStatus.DONE, "目标装备已存在，阻止重复购买")
            if (step.from !in current.equipment) return result(shop, SwapStatus.FAILED, "原装备不存在")
            if (step.from == step.to) return result(shop, SwapStatus.FAILED, "原装备与目标不能相同")
            val from = items[step.from] ?: return result(shop, SwapStatus.FAILED, "原装备规则缺失")
            val to = items[step.to] ?: return result(shop, SwapStatus.FAILED, "目标装备规则缺失")
            if (!confirmed || from.price == null || to.price == null || from.sellRatio == null) return result(shop, SwapStatus.FAILED, "价格或出售比例未确认")
            val sale = (from.price * from.sellRatio).toInt()
            // The sale value counts toward the budget: gold 100 plus a sale of 150 covers a price
            // of 250.
            if (current.gold + sale < to.price) return result(shop, SwapStatus.INSUFFICIENT, "金币不足，保留原装备")
            if (!shop.sell(step.from)) return result(shop, SwapStatus.FAILED, "出售失败，未继续购买")
            return if (shop.buy(step.to)) result(shop, SwapStatus.DONE, "出售和购买已在模拟商店完成") else {
                // Target purchase failed: try to buy the sold item back
                val recovered = shop.buy(step.from)
                result(shop, if (recovered) SwapStatus.RECOVERED else SwapStatus.SOLD, if (recovered) "目标购买失败，已重新购回原装备（金币已变化）" else "购买失败；未能购回，保留实际金币和空槽状态")
            }
        } finally { busy = false }
    }
}
