/*
 * Turns a snapshot of observed match state into one primary piece of advice plus up to two
 * alternatives. decide reads each state field only while it is fresh at now, and records a note in
 * limits for each missing or unconfirmed input. It then computes an optional composite score and
 * collects candidate Advice through a local add helper. The candidates are ranked by priority, and
 * each one's confidence is lowered by the number of notes. opening supplies the early jungle-route
 * suggestion that decide adds when the game time is under 100 seconds. The class keeps no state
 * between calls.
 */
package cn.dorvaza.king.core

class TacticalEngine {
    /**
     * The enabled set gates the features. Without "economy", economy data is ignored; without
     * "tactical", only a notice is returned; without "opening", no route advice is added.
     */
    fun decide(
        state: GameState,
        rules: RulePack,
        now: Long,
        enabled: Set<String> = setOf("tactical", "opening", "economy")
    ): Decision {
        val limits = mutableListOf<String>()
        val gameSec = state.gameSec(now)
        // economy stays null unless the data is both fresh and enabled, so a disabled economy also
        // removes the score and every economy-based branch below.
        val economy = state.economy?.takeIf { it.fresh(now) && "economy" in enabled }?.value
        val alive = state.alive?.takeIf { it.fresh(now) }?.value
        val levels = state.levels?.takeIf { it.fresh(now) }?.value
        val towers = state.towers?.takeIf { it.fresh(now) }?.value
        val ally = state.allyHeroes?.takeIf { it.fresh(now) }?.value
        val enemy = state.enemyHeroes?.takeIf { it.fresh(now) }?.value
        val allyHeroes = ally?.mapNotNull(rules::hero).orEmpty()
        val enemyHeroes = enemy?.mapNotNull(rules::hero).orEmpty()
        // This is true when both lists are absent or empty, because all() on an empty list returns
        // true.
        val allHeroesKnown = (ally.orEmpty() + enemy.orEmpty()).all { rules.hero(it) != null }
        if (!allHeroesKnown) limits.add("部分英雄仅确认名称，缺少机制资料，不参与阵容强度或克制推算")
        if (gameSec == null) limits.add("未确认当前游戏时间")
        // A non-null state.economy here was filtered out by freshness or by "economy" not being
        // enabled.
        if (economy == null) limits.add(if (state.economy == null) "双方经济未知" else "经济数据已过期，不参与强度评分")
        if (alive == null) limits.add("双方存活人数未知")
        if (!rules.confirmed || rules.heroReferenceOnly) limits.add("英雄与装备资料为参考数据，请核对当前游戏版本")

        // powerDiff needs exactly five resolved heroes per side, confirmed non-reference rules and
        // a known time. Otherwise it is null and contributes 0 to the score.
        val powerDiff = if (!rules.confirmed || rules.heroReferenceOnly || gameSec == null ||
            allyHeroes.size != 5 || enemyHeroes.size != 5
        ) {
            null
        } else {
            allyHeroes.map { it.power(gameSec) }.average() -
                enemyHeroes.map { it.power(gameSec) }.average()
        }

        // The score exists only when economy is known. Example: relative .2 gives 1.0; alive 5:4
        // gives .65; a null powerDiff gives 0; average levels 10 vs 9 give .25; towers 3:2 give
        // .15. The total is 2.05. Because relative is clamped, economy contributes at most ±3.
        val score = economy?.let {
            it.relative.coerceIn(-.6, .6) * 5 +
                (alive?.let { values -> (values.ally - values.enemy) * .65 } ?: 0.0) +
                (powerDiff ?: 0.0) * .35 +
                (levels?.let { values -> (values.allyAverage - values.enemyAverage) * .25 } ?: 0.0) +
                (towers?.let { values -> (values.ally - values.enemy) * .15 } ?: 0.0)
        }

        val list = mutableListOf<Advice>()

        // 建议的有效期为 now + seconds 秒
        fun add(
            id: String,
            title: String,
            reason: String,
            alternative: String,
            risk: String,
            next: String,
            priority: Int,
            confidence: Double = .75,
            seconds: Int = 12
        ) {
            // now is treated as milliseconds, so the default 12 seconds gives an expiry of now +
            // 12000.
            list.add(Advice(id, title, reason, alternative, risk, next, priority, confidence, now + seconds * 1000))
        }

        // An ended match takes precedence over the disabled notice and over all tactical analysis.
        if (state.ended) {
            add(
                "ended",
                "对局已结束",
                "本局已归档，可查看复盘中的数据来源和建议记录。",
                "开始新对局",
                "复盘只覆盖已观察信息",
                "检查本局建议",
                100,
                1.0
            )
        } else if ("tactical" !in enabled) {
            add("disabled", "实时战术分析已关闭", "可在设置重新开启。", "查看 BP 和计时", "关闭后不推送战术建议", "按需开启分析", 100, 1.0)
        } else {
            // 兵线进家时只给出回防建议，跳过其余分析。
            if (state.laneAtBase?.takeIf { it.fresh(now) }?.value == true) {
                add(
                    "defend",
                    "先回防处理进家兵线",
                    "已确认敌方兵线接近我方基地，此时回防价值高于争夺野区。",
                    "让能安全回城的队友清线",
                    "不要全员离开基地",
                    "清线后重新评估资源",
                    99,
                    .95,
                    6
                )
            } else {
            // Opening advice goes in first, but the final ranking by priority decides its place.
            if (gameSec != null && gameSec < 100 && "opening" in enabled) opening(state, rules, now)?.let(list::add)
            // The relative-gold threshold tightens as the game goes on. At 300 s, a team counts as
            // clearly behind only beyond 14%.
            val threshold = when {
                gameSec == null -> .16
                gameSec < 240 -> .18
                gameSec < 600 -> .14
                else -> .12
            }
            // The gold gap must reach the larger of 600 and 8% of the average gold. With 12000 vs
            // 10000, the average is 11000, so the gap must be at least 880; a gap of 2000 passes.
            val significantEconomy = economy != null && kotlin.math.abs(economy.diff) >= maxOf(
                600,
                ((economy.ally + economy.enemy) / 2 * .08).toInt()
            )
            // A score below -.75 alone can flag losing even while ahead in gold, which is why the
            // recover text handles a non-negative diff.
            val losingBadly = significantEconomy && (economy.relative < -threshold ||
                (score != null && score < -.75))
            // economy is non-null whenever significantEconomy holds, so score is non-null here
            // too.
            val leadingClearly = significantEconomy && economy.relative > threshold &&
                (score ?: 0.0) > .5
            val skillGuard = state.keySkillsReady?.takeIf { it.fresh(now) }?.value
            val resourceRisk = state.resourceAvailable?.takeIf { it.fresh(now) }?.value
            val pressureRisk = state.waveAtEnemyTower?.takeIf { it.fresh(now) }?.value == true

            // Only an explicit false blocks the fight advice; an unknown or stale value (null)
            // does not, because the later checks compare against false.
            if (skillGuard == false) {
                add(
                    "wait-skills",
                    "先等关键技能，避免主动开团",
                    "已确认关键技能尚未就绪，当前不能按完整战斗力计算。",
                    "在安全位置清线",
                    "对方可能借技能真空期进攻",
                    "技能就绪后再集合",
                    87,
                    .9
                )
            }
            // Number advice needs at least two more allies alive, no heavy deficit and key skills
            // that are not known to be down.
            if (alive != null && alive.ally - alive.enemy >= 2 && !losingBadly && skillGuard != false) {
                if (pressureRisk) {
                    add(
                        "push-numbers",
                        "集合利用人数差推进防御塔",
                        "双方存活 ${alive.ally}:${alive.enemy}，已确认兵线接近敌塔。",
                        "推进受阻时转向已确认刷新的资源",
                        "经济、技能未知时避免越塔",
                        "推塔后撤退补状态",
                        91,
                        .87,
                        8
                    )
                }
                if (resourceRisk != null) {
                    add(
                        "resource-numbers",
                        "集合争夺$resourceRisk",
                        "已确认资源可用，且我方存活人数占优。",
                        "有兵线时优先推进",
                        "先确认周围视野，勿独自开资源",
                        "拿到资源后用兵线推进",
                        89,
                        .86,
                        8
                    )
                }
            }
            // The three lead branches exclude each other. economy is non-null because
            // leadingClearly requires significantEconomy.
            if (leadingClearly && skillGuard != false) {
                if (pressureRisk) {
                    add(
                        "push-lead",
                        "利用经济优势抱团推塔",
                        "当前经济领先 ${economy!!.diff}（${(economy.relative * 100).toInt()}%），且兵线已到敌塔。",
                        "推进受阻时控制已确认的资源",
                        "对方高爆发与关键技能仍可反打",
                        "扩大视野，压缩敌方安全发育区",
                        84,
                        .84
                    )
                } else if (resourceRisk != null) {
                    add(
                        "resource-lead",
                        "集合控制$resourceRisk",
                        "资源已确认可用，我方经济有优势。",
                        "先清附近兵线再集合",
                        "未确认敌方位置，别无视视野直接开打",
                        "资源取得后组织推进",
                        83,
                        .82
                    )
                } else {
                    add("lead-vision", "先整理兵线，再集合推进", "经济领先，但缺少兵线、资源或敌方位置信息。", "保护核心输出位发育", "不要用经济领先替代视野确认", "观察可推进的兵线与关键资源", 72, .72)
                }
            }
            if (losingBadly) {
                // A comeback title is chosen only after ten minutes, and only when the reference
                // lineup power exceeds the enemy's by more than .8.
                val fightable = powerDiff != null && powerDiff > .8 && gameSec != null && gameSec >= 600
                add(
                    "recover",
                    if (fightable) "守住兵线，等核心装备后找反打" else "安全清线发育，保护核心输出",
                    "当前经济${if (economy!!.diff < 0) "落后 ${-economy.diff}（${kotlin.math.abs((economy.relative * 100).toInt())}%）" else "领先 ${economy.diff}，但已知等级或人数使团战能力不足"}。${
                        if (fightable) "我方参考阵容有后期潜力。" else "先减少无收益的阵亡。"
                    }",
                    "仅在确认局部人数优势时寻找反击",
                    "避免在缺视野时硬接资源团",
                    "补齐关键装备并观察对方分散机会",
                    88,
                    .82
                )
            }
            val laneChance = state.lane?.takeIf { it.fresh(now) }?.value
            // Every one of these conditions must hold: enemy exposed, ally control, more allies
            // than enemies nearby, not losing badly and skills not known to be down.
            if (laneChance != null && laneChance.enemyExposed && laneChance.allyControl &&
                laneChance.alliesNearby > laneChance.enemiesNearby && !losingBadly && skillGuard != false
            ) {
                add(
                    "gank-${laneChance.lane}",
                    "优先支援${laneChance.lane}",
                    "已确认对方位置危险、队友有控制，附近我方人数占优。",
                    "目标后退或信息过期就取消支援",
                    "敌方打野位置未确认时注意反蹲",
                    "支援后处理兵线再回野区",
                    85,
                    .85,
                    6
                )
            }
            // This fires after ten minutes when relative gold is within ±12%, whether or not other
            // advice was already added.
            if (gameSec != null && gameSec >= 600 && economy != null && kotlin.math.abs(economy.relative) <= .12 && skillGuard != false) add(
                "balanced",
                "先清兵线，寻找局部人数优势",
                "十分钟后双方经济接近，团战收益还取决于技能、人数和阵容。",
                "已确认资源刷新后提前集合占位",
                "不要在视野和技能未知时盲目开团",
                "观察对方落单与核心装备节点",
                67,
                .74
            )
            // This is the fallback only when nothing else was added, including opening advice. It
            // guarantees the list is non-empty.
            if (list.isEmpty()) add(
                "observe",
                "先确认信息，稳住兵线与发育",
                "当前可靠信息不足，无法判断安全抓人或开团时机。",
                "打开游戏战绩面板补充阵容与经济",
                "敌方位置未知，避免独自深入野区",
                "补充时间、经济、存活人数后重新分析",
                30,
                .66,
                8
            )
            }
        }
        // sortedByDescending is stable, so advice with equal priority keeps the order it was added
        // in.
        val ranked = list.sortedByDescending { it.priority }
        // Each note costs .025 confidence, with a floor of .5. For example, .9 with 4 notes
        // becomes .8, and .66 with 7 notes would be .485, so it is raised to .5.
        val warningAdjusted = ranked.map { it.copy(confidence = (it.confidence - limits.size * .025).coerceAtLeast(.5)) }
        // Every branch adds at least one advice, so first() has an element. Alternatives are the
        // next two at most.
        return Decision(warningAdjusted.first(), warningAdjusted.drop(1).take(2), score, limits)
    }

    /**
     * Returns null when the player's hero is stale or missing from the rules. A hero without the
     * "打野" role gets a generic 20-second suggestion instead of a route.
     */
    fun opening(state: GameState, rules: RulePack, now: Long): Advice? {
        val mine = state.player?.takeIf { it.fresh(now) }?.value ?: return null
        val hero = rules.hero(mine) ?: return null
        if ("打野" !in hero.roles) return Advice(
            "non-jungle",
            "先协助确认野区入口，再回线上",
            "当前选择${hero.name}，分路资料不以打野为主。",
            "若实际打野，请在人工校正设置分路",
            "不要因辅助建议丢掉首波兵线",
            "根据可见线上情况支援",
            55,
            .7,
            now + 20_000
        )
        // A start recorded in actualStart takes precedence over the mana heuristic and is read
        // without a freshness check.
        val actual = state.actualStart?.value
        // A mana value of .65 or more picks the blue start; anything lower picks red.
        val side = actual ?: if (hero.mana >= .65) "蓝开" else "红开"
        // Counts the fresh enemy heroes rated 4 or higher early. Two or more change the risk text.
        val enemyEarly = (state.enemyHeroes?.takeIf { it.fresh(now) }?.value ?: emptyList())
            .mapNotNull(rules::hero).count { it.early >= 4 }
        return Advice(
            "opening-$side",
            if (actual == null) "推荐$side" else "按实际${side}重新规划",
            "${hero.name}${if (side == "蓝开") "参考资料显示技能与蓝量收益较高" else "参考资料显示更适合考虑红区开局"}。${if (actual != null) "已采用你校正的实际路线。" else ""}",
            "入口被入侵时优先避开冲突，改去安全野区",
            if (enemyEarly >= 2) "敌方参考阵容前期能力强，先确认入口与队友支援" else "线权和敌方位置尚未确认，路线只是备选",
            if (side == "蓝开") "蓝区 → 安全野区 → 观察邻近分路是否有支援条件" else "红区 → 安全野区 → 观察邻近分路是否有支援条件",
            62,
            if (rules.confirmed && !rules.heroReferenceOnly) .82 else .68,
            now + 25_000
        )
    }
}
