/*
 * Records a hero's skill use at a game-time second, with an optional cooldown.
 */
package cn.dorvaza.king.core

data class SkillEvent(
    val heroId: String,
    val skillId: String,
    val usedAtGameSec: Int,
    val cooldownSec: Int?,
)
