/*
 * Supplies the ordered table of recognition keys with their on-screen labels, plus per-key framing
 * advice for the calibration screen.
 */
package cn.dorvaza.king.core

object RecognitionFields {
    /**
     * Insertion order is kept: the 13 named keys first, then ally_slot_1..5, enemy_slot_1..5 and
     * item_slot_1..6, which makes 29 entries. Kotlin's map plus keeps that order, so a caller
     * walking this map sees it as written.
     */
    val names: Map<String, String> = linkedMapOf(
        "clock" to "游戏时间",
        "player" to "己方英雄姓名",
        "ban_roster" to "禁用英雄名字",
        "ally_roster" to "我方英雄名字",
        "enemy_roster" to "敌方英雄名字",
        "ally_economy" to "我方总经济",
        "enemy_economy" to "敌方总经济",
        "gold" to "可用金币",
        "ally_levels" to "我方五人等级",
        "enemy_levels" to "敌方五人等级",
        "equipment" to "己方装备文字",
        "enemy_equipment" to "敌方装备文字",
        "result" to "结算文字",
    ) + (1..5).associate { "ally_slot_$it" to "我方头像$it" } +
        (1..5).associate { "enemy_slot_$it" to "敌方头像$it" } +
        (1..6).associate { "item_slot_$it" to "装备槽$it" }

    // Keys that the calibration card's coordinate presets stand for.
    const val BAN_ROSTER = "ban_roster"
    const val ENEMY_ROSTER = "enemy_roster"
    const val ENEMY_LEVELS = "enemy_levels"
    const val ALLY_SLOT_1 = "ally_slot_1"
    const val ALLY_SLOT_2 = "ally_slot_2"

    /**
     * Exact keys are matched first, and gold shares the economy text. Any other key that contains
     * "slot" gets icon advice, and all the rest (rosters, equipment, unknown keys) get name-text
     * advice.
     */
    fun help(key: String): String = when (key) {
        "clock" -> "只框游戏里的mm:ss，例如03:25；不要框手机时间、比分或网络延迟。"
        "player" -> "只框自己的一个英雄名字，不能混入队友姓名。"
        "ally_economy", "enemy_economy" -> "只框这一方的一个金额数字，不要包含KDA或其他数字。双方总经济需要同一帧。"
        "gold" -> "只框这一方的一个金额数字，不要包含KDA或其他数字。双方总经济需要同一帧。"
        "ally_levels", "enemy_levels" -> "框这一方全部五个等级数字（1至15）；双方要同时可见。"
        "result" -> "只框结算页的胜利或失败文字。"
        else -> if (key.contains("slot")) "只框一个清晰图标，避免等级/血条；保存对应名称模板，皮肤变化可追加样本。"
            else "框清晰的英雄或装备名称文字；小头像请改用头像槽并保存模板。"
    }
}
