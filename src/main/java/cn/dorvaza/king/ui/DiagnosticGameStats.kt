/*
 * Shows seven GameState observations as label/value rows, each formatted by obs against now, then
 * notes how text scores are derived.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cn.dorvaza.king.core.GameState

@Composable
fun ColumnScope.DiagnosticGameStats(state: GameState, now: Long) {
    listOf("时钟" to state.clock, "我方阵容" to state.allyHeroes, "敌方阵容" to state.enemyHeroes, "双方经济" to state.economy, "双方平均等级" to state.levels, "金币" to state.gold, "装备" to state.equipment).forEach { (k, v) -> Value(k, obs(v, now)) }
    Small("文字识别分数来自多帧一致性检验，并非 ML Kit 提供的字符置信概率。")
}
