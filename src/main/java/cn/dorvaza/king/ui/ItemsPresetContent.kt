package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.data.AppRuntime

@Composable
fun ColumnScope.ItemsPresetContent(app: AppRuntime, s: GameState, now: Long) {
    // Collection pauses while the lifecycle is below STARTED.
    val settings by app.settings.collectAsStateWithLifecycle()
    Small("支持自定义顺序，使用装备 ID：resurrection（贤者的庇护）、blade（名刀）、moon（辉月）。独立商店会测试自动出售与购买；真实游戏通过悬浮窗提示，由你操作。")
    // Each keystroke saves a full settings copy. The field shows only what the settings flow emits
    // back.
    OutlinedTextField(settings.presets, { app.saveSettings(settings.copy(presets = it)) }, label = { Text("常用出装") }, modifier = Modifier.fillMaxWidth())
    // Like gold, equipment is hidden once stale. Unknown item IDs show as raw text.
    s.equipment?.takeIf { it.fresh(now) }?.value?.let { ids -> Small("当前装备：" + ids.joinToString { app.rules.pack.item(it)?.name ?: it.toString() }) } ?: Small("当前装备：未知或已过期")
}
