/*
 * Names the screen layouts the recognizer can calibrate and decides which recognition keys each
 * layout may hold.
 */
package cn.dorvaza.king.core

enum class RecognitionLayout(val title: String) {
    LEGACY("原有布局"),
    BP("选人/BP"),
    LOADING("加载阵容"),
    BATTLE("对局画面"),
    SCOREBOARD("战绩面板"),
    RESULT("结算界面");

    /**
     * Unknown keys are rejected before the layout is checked, so item_slot_7 is refused even by
     * LEGACY or SCOREBOARD.
     */
    fun accepts(key: String): Boolean {
        if (!known(key)) return false
        return when (this) {
            LEGACY -> true
            BP -> key in setOf("player", "ban_roster", "ally_roster", "enemy_roster") ||
                key.startsWith("ally_slot_") || key.startsWith("enemy_slot_")
            LOADING -> key in setOf("player", "ally_roster", "enemy_roster") ||
                key.startsWith("ally_slot_") || key.startsWith("enemy_slot_")
            // The contains check covers ally, enemy and item slots alike.
            BATTLE -> key in setOf("clock", "gold", "equipment") || key.contains("slot_")
            // Every known key except result and ban_roster.
            SCOREBOARD -> key != "result" && key != "ban_roster"
            RESULT -> key == "result"
        }
    }

    companion object {
        /**
         * Accepts the same keys that RecognitionFields.names lists. matches needs the whole string
         * to fit, so ally_slot_10 fails.
         */
        fun known(key: String): Boolean = key in setOf(
            "clock", "player", "ban_roster", "ally_roster", "enemy_roster", "ally_economy",
            "enemy_economy", "gold", "equipment", "enemy_equipment", "result", "ally_levels", "enemy_levels"
        ) || key.matches(Regex("(?:ally|enemy)_slot_[1-5]|item_slot_[1-6]"))
    }
}
