/*
 * Holds a rule pack's heroes, items and resource rules, with lookups that match either an id or a
 * name, the first match in list order winning.
 */
package cn.dorvaza.king.core

/** 规则包。未确认时英雄数据默认仅作参考。 */
data class RulePack(
    val version: String,
    val updated: String,
    val confirmed: Boolean,
    val heroes: List<Hero>,
    val items: List<Item>,
    val resources: List<ResourceRule>,
    val maxAgeDays: Int = 45,
    val heroReferenceOnly: Boolean = !confirmed,
    val heroNames: List<String> = emptyList()
) {
    fun hero(idOrName: String): Hero? = heroes.firstOrNull { it.id == idOrName || it.name == idOrName }
    /**
     * Falls back to heroNames, returning the given string itself when listed there.
     */
    fun resolveHero(idOrName: String): String? =
        hero(idOrName)?.id ?: heroNames.firstOrNull { it == idOrName }
    fun item(idOrName: String): Item? = items.firstOrNull { it.id == idOrName || it.name == idOrName }
}
