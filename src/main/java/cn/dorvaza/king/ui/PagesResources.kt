package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.core.ResourceRule
import cn.dorvaza.king.data.AppRuntime

/** The jungle page: ResourcePageContent's cards, the camp calibration dialog it asks for, and the «配置» dialog of a rule timer. */
@Composable
internal fun ColumnScope.ResourcesPage(app: AppRuntime, state: GameState, now: Long) {
    val message = remember { mutableStateOf("") }
    val points = app.minimapProfiles.points.collectAsStateWithLifecycle()
    val profiles by app.minimapProfiles.profiles.collectAsStateWithLifecycle()
    val calibrated = profiles.map { it.id }.toSet()
    val positionOnly = remember { mutableStateOf(true) }
    val calibration = remember { mutableStateOf<MinimapCamp?>(null) }
    val showCustom = remember { mutableStateOf(false) }
    val configure = remember { mutableStateOf<ResourceRule?>(null) }
    with(ResourcePageContent(state, app, now, state.gameSec(now), message, calibrated, points, positionOnly, calibration, showCustom, configure)) { Body() }
    calibration.value?.let { camp ->
        MinimapCalibration(
            app = app,
            camp = camp,
            calibrated = camp.id in calibrated,
            positionOnly = positionOnly.value,
            positionSaved = camp.id in points.value,
            dismiss = { calibration.value = null },
        )
    }
    configure.value?.let { rule -> ResourceConfigDialog(app, rule, message) { configure.value = null } }
}

/** Edits one rule-pack resource; saving goes through RuleRepository.setResource, which validates and confirms the pack. */
@Composable
private fun ResourceConfigDialog(app: AppRuntime, rule: ResourceRule, message: MutableState<String>, dismiss: () -> Unit) {
    var name by remember(rule) { mutableStateOf(rule.name) }
    var first by remember(rule) { mutableStateOf(rule.firstSpawn?.toString().orEmpty()) }
    var respawn by remember(rule) { mutableStateOf(rule.respawn?.toString().orEmpty()) }
    var version by remember(rule) { mutableStateOf(app.rules.pack.version) }
    var error by remember(rule) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("配置${rule.name}") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("名称") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(first, { first = it }, label = { Text("首次刷新（秒，可留空）") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(respawn, { respawn = it }, label = { Text("重刷间隔（秒）") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(version, { version = it }, label = { Text("当前游戏版本") }, modifier = Modifier.fillMaxWidth())
                Small("保存后规则包标为已确认，并按今天的日期计算有效期。")
                if (error.isNotBlank()) Small(error)
            }
        },
        confirmButton = {
            Button(onClick = {
                runCatching {
                    val firstSpawn = first.trim().takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: error("首次刷新需要填写秒数") }
                    val interval = respawn.trim().toIntOrNull() ?: error("重刷间隔需要填写秒数")
                    app.rules.setResource(rule.id, name.trim().ifEmpty { rule.name }, firstSpawn, interval, version.trim())
                    app.recalculate()
                }.onSuccess {
                    message.value = "已保存${name.trim().ifEmpty { rule.name }}的刷新规则"
                    dismiss()
                }.onFailure { error = "保存失败：${it.message}" }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
    )
}
