/*
 * Lists the camp kinds, each with a first time and an optional respawn time; STORM has no respawn.
 */
package cn.dorvaza.king.core

enum class CampKind(val first: Int, val respawn: Int? = null) {
    BUFF(30, 90),
    SMALL(30, 70),
    CRAB(60, 60),
    EARLY_BOSS(240, 240),
    BOSS(600, 210),
    STORM(1200)
}
