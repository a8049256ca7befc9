/*
 * Turns a draft state into pick advice. It resolves both sides' heroes through the rule pack and
 * lists which tag-based needs the ally side leaves unfilled. It then filters the roster by bans,
 * role and hero pool, ranks the rest with score and packs notes, counter chains and a coverage
 * summary into a BpReport. The gaps list feeds both ranking and notes, so it is built first; the
 * object keeps no state between calls.
 */
package cn.dorvaza.king.core

object BpEngine {

    fun analyze(state: GameState, rules: RulePack, pool: Set<String>, role: String): BpReport {
        // Entries that rules.hero cannot resolve are dropped, so gap, score and counter checks use
        // only heroes with mechanics data.
        val allyHeroes = state.allyHeroes?.value.orEmpty().mapNotNull { rules.hero(it) }
        val enemyHeroes = state.enemyHeroes?.value.orEmpty().mapNotNull { rules.hero(it) }

        // Each gap is added when no ally has the matching tag; the last one is added when three or
        // more allies have late of at least 4.0.
        val gaps = buildList {
            if (allyHeroes.none { "front" in it.tags }) add("前排承伤")
            if (allyHeroes.none { "engage" in it.tags }) add("可靠开团")
            if (allyHeroes.none { "control" in it.tags }) add("硬控")
            if (allyHeroes.none { "magic" in it.tags }) add("法术伤害")
            if (allyHeroes.none { "physical" in it.tags }) add("物理输出")
            if (allyHeroes.count { it.late >= 4.0 } >= 3) add("前期节奏")
        }

        // Deduplicated resolved names give the n/5 counts in the summary and are matched against
        // hero.id when filtering candidates.
        val allyNames = state.allyHeroes?.value.orEmpty().mapNotNull { rules.resolveHero(it) }.distinct()
        val enemyNames = state.enemyHeroes?.value.orEmpty().mapNotNull { rules.resolveHero(it) }.distinct()
        // Heroes already picked on either side are treated as banned so they are never
        // recommended.
        val bannedNames = (state.banned?.value.orEmpty() + allyNames + enemyNames)

        // Role "不限" accepts any role, and an empty pool accepts every hero; otherwise the pool may
        // hold either the id or the name.
        val candidates = rules.heroes.filter { hero ->
            hero.id !in bannedNames &&
                (role == "不限" || role in hero.roles) &&
                (pool.isEmpty() || hero.id in pool || hero.name in pool)
        }

        // Sorting is stable, so candidates with equal scores keep their roster order before the
        // top four are taken.
        val picks = candidates.sortedByDescending { score(enemyHeroes, allyHeroes, gaps, it) }.take(4).map { hero ->
            val notes = buildList {
                enemyHeroes.filter { hero.counters.contains(it.id) }.forEach { add("对${it.name}有机制应对能力") }
                if ("front" in hero.tags && "前排承伤" in gaps) add("补足前排")
                if ("control" in hero.tags && "硬控" in gaps) add("补充控制")
                if ("magic" in hero.tags && "法术伤害" in gaps) add("补法术伤害")
                // The fallback note is checked before difficulty is appended, so it appears only
                // when no counter or gap note applies.
                if (isEmpty()) add("符合所选分路，可结合熟练度选择")
                add("操作难度：${hero.difficulty}")
            }
            hero to notes.joinToString("；")
        }

        // Lists counters in both directions: ally over enemy, then enemy over ally.
        val chains = buildList {
            allyHeroes.forEach { ally -> enemyHeroes.filter { ally.counters.contains(it.id) }.forEach { add("${ally.name} → ${it.name}（机制参考）") } }
            enemyHeroes.forEach { enemy -> allyHeroes.filter { enemy.counters.contains(it.id) }.forEach { add("${enemy.name} → ${it.name}（留意对方克制）") } }
        }

        // Heroes that resolved to a name but have no mechanics data are reported here.
        val missing = if (allyNames.size > allyHeroes.size || enemyNames.size > enemyHeroes.size) {
            "部分英雄仅确认名称；机制资料覆盖我方${allyHeroes.size}/${allyNames.size}、敌方${enemyHeroes.size}/${enemyNames.size}，缺失资料不参与强度与克制评估。"
        } else ""
        return BpReport(
            "已记录我方 ${allyNames.size}/5、敌方 ${enemyNames.size}/5；推荐优先匹配英雄池。$missing",
            gaps,
            picks,
            chains,
            !rules.confirmed || rules.heroReferenceOnly,
        )
    }

    /**
     * Weights are 4 per countered enemy, 2 per ally in synergy and 3 per gap filled; "前期节奏" maps
     * to the "early" tag through else. Example: two countered enemies, one synergy ally and one
     * filled gap give 8+2+3=13.
     */
    private fun score(enemies: List<Hero>, allies: List<Hero>, gaps: List<String>, hero: Hero): Int {
        var value = 0
        value += enemies.count { hero.counters.contains(it.id) } * 4
        value += allies.count { hero.synergy.contains(it.id) } * 2
        value += gaps.count { gap ->
            when (gap) {
                "物理输出" -> "physical"; "法术伤害" -> "magic"; "硬控" -> "control"; "前排承伤" -> "front"; "可靠开团" -> "engage"; else -> "early"
            }.let { it in hero.tags }
        } * 3
        return value
    }
}
