/*
 * Picks one of two hints, depending on whether any enemy information has been observed.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.ItemsHintText(hasEnemyObservation: Boolean) {
    Small(if (hasEnemyObservation) "已获得部分敌方信息，当前没有满足规则的出装建议；继续观察完整阵容与装备。" else "自动识别后或人工校正敌方英雄和装备，系统会评估物防、法防、回复克制与穿透需求。")
}
