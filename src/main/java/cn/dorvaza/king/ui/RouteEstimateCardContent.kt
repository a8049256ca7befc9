/*
 * Shows the inferred enemy route, or a fixed notice when inference yields null.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import cn.dorvaza.king.core.EnemyRouteEngine
import cn.dorvaza.king.core.GameState

internal class RouteEstimateCardContent(private val gameState: GameState, private val now: Long) {
 /**
  * Probability is read as a 0..1 fraction and truncated, so 0.678 shows as 67%.
  */
 @Composable @Suppress("FunctionName") fun ColumnScope.Body() { EnemyRouteEngine.infer(gameState.enemyStart, now)?.let { Small("${it.route}\n估计概率：${(it.probability*100).toInt()}%（规则假设，未按实战校准）\n${it.basis}") } ?: Small("尚未观察到可靠开野事件，当前路线未知。不会根据刷新时间认定敌方实时位置。") }
}
