/*
 * Holds one immutable snapshot of what has been read about a match, each reading wrapped in
 * Observed with its capture time, and works out the current in-match second from the clock
 * reading.
 */
package cn.dorvaza.king.core

/**
 * A reading that is absent is null or empty, and because every field is val, an updated state has
 * to be made with copy().
 */
data class GameState(
    val matchId: String = "",
    val clock: Observed<Int>? = null, //本局内已过秒数
    val player: Observed<String>? = null,
    val allyHeroes: Observed<List<String>>? = null,
    val enemyHeroes: Observed<List<String>>? = null,
    val banned: Observed<List<String>>? = null,
    val economy: Observed<Economy>? = null,
    val levels: Observed<Levels>? = null,
    val heroSnapshots: Map<String, Observed<HeroSnapshot>> = emptyMap(),
    val visiblePositions: Map<String, Observed<MapPosition>> = emptyMap(),
    val skillEvents: List<Observed<SkillEvent>> = emptyList(),
    val alive: Observed<Alive>? = null,
    val towers: Observed<Towers>? = null,
    val gold: Observed<Int>? = null,
    val equipment: Observed<List<String>>? = null,
    val enemyEquipment: Observed<List<String>>? = null,
    val lane: Observed<LaneOpportunity>? = null,
    val laneAtBase: Observed<Boolean>? = null,
    val waveAtEnemyTower: Observed<Boolean>? = null,
    val keySkillsReady: Observed<Boolean>? = null,
    val resourceAvailable: Observed<String>? = null,
    val actualStart: Observed<String>? = null,
    val enemyStart: Observed<String>? = null,
    val events: List<ResourceEvent> = emptyList(),
    val active: Boolean = false,
    val ended: Boolean = false
) {
    /**
     * Adds the whole seconds since the clock reading was taken to its value, so a value of 120
     * read 2500 ms ago gives 122. It returns null when there is no clock or fresh(now) rejects it.
     */
    fun gameSec(now: Long): Int? =
        clock?.takeIf { it.fresh(now) }?.let { it.value + ((now - it.at) / 1000).toInt() }
}
