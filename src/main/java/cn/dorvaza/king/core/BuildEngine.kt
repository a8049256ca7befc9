/*
 * Turns fresh, resolvable intel on enemy heroes and items into item suggestions, and returns
 * nothing when neither is known. Each triggered reason tag picks the first rule item carrying that
 * tag. Items the player already owns are skipped. When the inventory is full, a replaceable slot
 * is paired with the suggestion. Cost and affordability are filled in only when the rule pack is
 * confirmed.
 */
package cn.dorvaza.king.core

/** 根据已确认的情报生成可解释建议；不够确定时保持沉默。 */
object BuildEngine {
    fun analyze(state: GameState, rules: RulePack, now: Long): List<BuildSuggestion> {
        // Stale entries and ids the rules cannot resolve are dropped, so an empty list here means
        // nothing usable is known.
        val heroes = state.enemyHeroes?.takeIf { it.fresh(now) }?.value?.mapNotNull { rules.hero(it) }.orEmpty()
        val enemyItems = state.enemyEquipment?.takeIf { it.fresh(now) }?.value?.mapNotNull { rules.item(it) }.orEmpty()
        val equipment = state.equipment?.takeIf { it.fresh(now) }?.value?.mapNotNull { rules.item(it) }
        val hero = state.player?.value?.let { rules.hero(it) }
        if (heroes.isEmpty() && enemyItems.isEmpty()) return emptyList()

        val reasons = mutableListOf<Pair<String, String>>()
        val magic = heroes.filter { "magic" in it.tags }
        val physical = heroes.filter { "physical" in it.tags }
        // The thresholds differ: two magic heroes trigger magic defense, while physical defense
        // needs three physical heroes.
        if (magic.size >= 2) reasons += "magicDefense" to "已知敌方${magic.joinToString { it.name }}有法术输出；结合实际承伤选择"
        if (physical.size >= 3) reasons += "physicalDefense" to "已知敌方多名物理输出，结合实际伤害来源补物防"
        // A heal-tagged hero or a healing-tagged item yields at most one antiheal reason, because
        // the branches are exclusive.
        if (heroes.any { "heal" in it.tags }) reasons += "antiheal" to "已确认阵容或装备包含回复来源，可考虑限制回复"
        else if (enemyItems.any { "healing" in it.tags }) reasons += "antiheal" to "已确认阵容或装备包含回复来源，可考虑限制回复"
        if (enemyItems.any { "physicalDefense" in it.tags } && hero?.tags?.contains("physical") == true) reasons += "physicalPen" to "已确认敌方装备有物防，可提高物理穿透收益"
        if (enemyItems.any { "magicDefense" in it.tags } && hero?.tags?.contains("magic") == true) reasons += "magicPen" to "已确认敌方装备有法防，可提高法术穿透收益"

        // The final distinctBy keeps the first suggestion per item, since two tags may resolve to
        // the same item.
        return reasons.mapNotNull { (tag, reason) ->
            val candidate = rules.items.firstOrNull {
                // For antiheal, a magic player hero takes a magic-tagged item; any other hero,
                // including an unknown one, takes a physical-tagged item.
                tag in it.tags && if (tag == "antiheal") if ("magic" in hero?.tags.orEmpty()) "magic" in it.tags else "physical" in it.tags else true
            } ?: return@mapNotNull null
            if (equipment?.any { it.id == candidate.id } == true) return@mapNotNull null
            // A replacement is chosen only when exactly six items are held, using the first one
            // tagged replaceable.
            val replace = equipment?.takeIf { it.size == 6 }?.firstOrNull { "replaceable" in it.tags }
            // The refund is price times sellRatio, truncated; for example 2000 × 0.6 gives 1200.
            val refund = replace?.takeIf { rules.confirmed }?.let { item -> item.price?.let { p -> item.sellRatio?.let { (p * it).toInt() } } }
            // The cost stays null unless a replacement's refund is known; for example an 1800 item
            // minus a 1200 refund needs 600.
            val need = candidate.price?.takeIf { rules.confirmed && (replace == null || refund != null) }?.minus(refund ?: 0)
            val gold = state.gold?.takeIf { it.fresh(now) }?.value
            // Affordable is null when cost or fresh gold is unknown, or when a full inventory has
            // no slot to replace.
            BuildSuggestion(
                candidate, replace, reason,
                need?.takeIf { equipment == null || equipment.size < 6 || replace != null }?.let { n -> gold?.let { it >= n } },
                need
            )
        }.distinctBy { it.item.id }
    }
}
