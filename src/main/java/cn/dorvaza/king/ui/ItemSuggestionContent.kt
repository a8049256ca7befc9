/*
 * Shows a build suggestion's reason, the item it would replace, whether gold suffices and, when
 * known, the net cost.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.dorvaza.king.core.BuildSuggestion
import cn.dorvaza.king.core.GameState

@Composable
fun ColumnScope.ItemSuggestionContent(suggestion: BuildSuggestion, state: GameState) {
    Text(suggestion.reason, fontSize = 14.sp, lineHeight = 22.sp)
    // With no replacement, exactly six known items means nothing is confirmed to swap out. Any
    // other count, or unknown equipment, is treated as an empty-slot purchase.
    Value("替换", suggestion.replace?.name ?: if (state.equipment?.value?.size == 6) "当前没有确认可替换的装备" else "空槽购买；装备未齐时请核对")
    Value("金币条件", when (suggestion.affordable) { true -> "已知金币足够"; false -> "已知金币不足"; null -> "金币或价格规则未知" })
    suggestion.cost?.let { Value("扣除出售收入后的花费", it.toString()) }
}
