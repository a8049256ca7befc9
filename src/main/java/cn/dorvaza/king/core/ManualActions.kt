package cn.dorvaza.king.core

/**
 * Manual corrections from the floating overlay's 校正 panel. Each returns the new GameState with a
 * MANUAL observation at full confidence; TacticalEngine reads these fields while they are fresh.
 */
object ManualActions {
    // 兵线、塔下、技能的人工确认有效30秒，存活人数15秒（浮窗提示「有效15秒」），开野路线2分钟。
    private const val SIGNAL_TTL = 30_000L
    private const val ALIVE_TTL = 15_000L
    private const val OPENING_TTL = 120_000L

    /**
     * The three-way signals set a flag true, false, or clear it (unknown); CANCEL_OPPORTUNITY
     * clears the lane opportunity.
     */
    fun signal(state: GameState, signal: BattleSignal, now: Long): GameState {
        fun flag(value: Boolean?) = value?.let { Observed(it, Source.MANUAL, now, 1.0, SIGNAL_TTL) }
        return when (signal) {
            BattleSignal.BASE_THREAT -> state.copy(laneAtBase = flag(true))
            BattleSignal.BASE_CLEAR -> state.copy(laneAtBase = flag(false))
            BattleSignal.BASE_UNKNOWN -> state.copy(laneAtBase = null)
            BattleSignal.TOWER_WAVE -> state.copy(waveAtEnemyTower = flag(true))
            BattleSignal.TOWER_CLEAR -> state.copy(waveAtEnemyTower = flag(false))
            BattleSignal.TOWER_UNKNOWN -> state.copy(waveAtEnemyTower = null)
            BattleSignal.SKILLS_READY -> state.copy(keySkillsReady = flag(true))
            BattleSignal.SKILLS_MISSING -> state.copy(keySkillsReady = flag(false))
            BattleSignal.SKILLS_UNKNOWN -> state.copy(keySkillsReady = null)
            BattleSignal.CANCEL_OPPORTUNITY -> state.copy(lane = null)
        }
    }

    fun alive(state: GameState, ally: Int, enemy: Int, now: Long): GameState =
        state.copy(alive = Observed(Alive(ally, enemy), Source.MANUAL, now, 1.0, ALIVE_TTL))

    /**
     * route is «蓝开» or «红开»: the enemy's seen start feeds EnemyRouteEngine, our actual start
     * replaces the opening recommendation.
     */
    fun opening(state: GameState, route: String, enemy: Boolean, now: Long): GameState {
        val observed = Observed(route, Source.MANUAL, now, 1.0, OPENING_TTL)
        return if (enemy) state.copy(enemyStart = observed) else state.copy(actualStart = observed)
    }
}
