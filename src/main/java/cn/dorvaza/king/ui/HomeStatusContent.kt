/*
 * Lays out the game readings from GameState in a column, showing 未知 for any missing value.
 * Observation notes come from obs, and a button hands off to manual correction.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.data.AppRuntime

@Composable
fun ColumnScope.HomeStatusContent(state: GameState, now: Long, app: AppRuntime, manual: () -> Unit) {
    val gameSec = state.gameSec(now)
    Value("游戏时间", gameSec?.let { sec(it.toInt()) } ?: "未知")
    Small(obs(state.clock, now))
    Value("双方经济", state.economy?.value?.let { "${it.ally} : ${it.enemy}（差 ${it.diff}）" } ?: "未知")
    Small(obs(state.economy, now))
    Value("存活人数", state.alive?.value?.let { "${it.ally} : ${it.enemy}" } ?: "未知")
    Value("双方平均等级", state.levels?.value?.let { "%.1f : %.1f".format(it.allyAverage, it.enemyAverage) } ?: "未知")
    // Gold counts only if its observation is fresh at now, so stale gold reads as unknown or
    // expired. Economy, alive counts and levels are shown whatever their age.
    val gold = state.gold?.takeIf { it.fresh(now) }?.value
    Value("己方金币", gold?.toString() ?: "未知或已过期")
    Small(obs(state.gold, now))
    // Hero ids with no entry in the rules pack are shown through toString.
    Value("我方阵容", state.allyHeroes?.value?.joinToString { app.rules.pack.hero(it)?.name ?: it.toString() } ?: "未知")
    Value("敌方阵容", state.enemyHeroes?.value?.joinToString { app.rules.pack.hero(it)?.name ?: it.toString() } ?: "未知")
    OutlinedButton(onClick = manual) { Text("手动修正关键情况") }
}
