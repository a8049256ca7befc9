/*
 * Battle conditions with Chinese display labels; base, tower and skills each come in known and
 * unknown variants.
 */
package cn.dorvaza.king.core

enum class BattleSignal(val label: String) {
    BASE_THREAT("兵线到家"),
    BASE_CLEAR("基地兵线已清"),
    BASE_UNKNOWN("基地兵线未知"),
    TOWER_WAVE("兵线到敌塔"),
    TOWER_CLEAR("敌塔前没有兵线"),
    TOWER_UNKNOWN("敌塔兵线未知"),
    SKILLS_READY("关键技能就绪"),
    SKILLS_MISSING("关键技能未就绪"),
    SKILLS_UNKNOWN("关键技能未知"),
    CANCEL_OPPORTUNITY("取消抓人机会")
}
