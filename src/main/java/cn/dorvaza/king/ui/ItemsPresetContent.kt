/*
 * Lets the user edit the preset build order kept in settings, shows the current equipment while it
 * is fresh, and runs a test swap. simulateSwap reads fresh equipment and gold and picks a step
 * from the saved presets with SwapStep.pick. It runs that step through SwapMachine against a
 * SimulatorShop and returns text, which the composable holds in remembered state.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.SimulatorShop
import cn.dorvaza.king.core.SwapMachine
import cn.dorvaza.king.core.SwapStep
import cn.dorvaza.king.data.AppRuntime

@Composable
fun ColumnScope.ItemsPresetContent(app: AppRuntime, state: GameState, now: Long) {
    val settings by app.settings.collectAsStateWithLifecycle()
    Small("支持自定义顺序，使用装备 ID：resurrection（贤者的庇护）、blade（名刀）、moon（辉月）。独立商店会测试自动出售与购买；真实游戏通过悬浮窗提示，由你操作。")
    // Each edit saves a settings copy with the new presets, and the field reads its text back from
    // the collected settings flow.
    OutlinedTextField(settings.presets, { app.saveSettings(settings.copy(presets = it)) }, label = { Text("常用出装") }, modifier = Modifier.fillMaxWidth())
    state.equipment?.takeIf { it.fresh(now) }?.value?.let { ids -> Small("当前装备：" + ids.joinToString { app.rules.pack.item(it)?.name ?: it.toString() }) } ?: Small("当前装备：未知或已过期")
    var simulated by remember { mutableStateOf("") }
    // Passes the clock at click time, not the composition's now, so freshness is judged when the
    // button is pressed.
    OutlinedButton(onClick = { simulated = simulateSwap(app, state, System.currentTimeMillis()) }) { Text("在独立商店测试换装") }
    if (simulated.isNotEmpty()) Small(simulated)
}

/** Runs the preset the overlay's 换装 tab would pick on a simulated shop seeded with the fresh gold and equipment; the real game is never touched. */
private fun simulateSwap(app: AppRuntime, state: GameState, now: Long): String {
    // Each early return gives a message instead of a result, checked in order: equipment, then
    // gold, then a matching step.
    val equipment = state.equipment?.takeIf { it.fresh(now) }?.value ?: return "等待当前装备识别\n真实游戏由你自主出售、购买"
    val gold = state.gold?.takeIf { it.fresh(now) }?.value ?: return "金币未知，请核对游戏商店"
    val step = SwapStep.pick(app.settings.value.presets, equipment) ?: return "当前没有匹配的换装预案"
    val items = app.rules.pack.items.associateBy { it.id }
    val result = SwapMachine(items, app.rules.current).run(step, SimulatorShop(items, gold, equipment))
    // Equipment ids with no entry in the items map are printed as raw ids.
    return "${result.message}\n模拟商店：金币 ${result.snapshot.gold}，装备 " + result.snapshot.equipment.joinToString { items[it]?.name ?: it }
}
