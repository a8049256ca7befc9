package cn.dorvaza.king.core

/**
 * One equipment swap for SwapMachine: sell the item with id from, then buy the item with id to.
 */
data class SwapStep(val from: String, val to: String) {
    companion object {
        /**
         * The preset step for the held equipment. Presets take the form "from>to;from>to"; an entry
         * that does not split into exactly two parts is skipped. Picks the first preset whose
         * source item is held and whose target is not yet held.
         */
        fun pick(presets: String, equipment: List<String>): SwapStep? =
            presets.split(";").mapNotNull { it.split(">").takeIf { p -> p.size == 2 }?.let { p -> SwapStep(p[0], p[1]) } }
                .firstOrNull { it.from in equipment && it.to !in equipment }
    }
}
