package cn.dorvaza.king.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.dorvaza.king.core.BuildEngine
import cn.dorvaza.king.core.Decision
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Diagnostics
import cn.dorvaza.king.data.UserSettings
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** What the pages hand back to MainActivity: sharing, the capture's start/stop, the overlay and its manual correction. */
class PageActions(
    val share: (File) -> Unit,
    val start: (Boolean) -> Unit,
    val stop: () -> Unit,
    val overlay: () -> Unit,
    val manual: () -> Unit,
)

internal enum class Page(val title: String) {
    HOME("对局"), RESOURCES("野区"), ITEMS("出装"), DATA("工作台"), DIAGNOSTICS("诊断"), CALIBRATION("校准"), SETTINGS("设置")
}

/** The page host: a row of page chips above the scrolling page; back returns to the match page. */
@Composable
fun KingPages(app: AppRuntime, actions: PageActions) {
    var page by rememberSaveable { mutableStateOf(Page.HOME) }
    BackHandler(page != Page.HOME) { page = Page.HOME }
    val diagnostics by app.diagnostics.collectAsStateWithLifecycle()
    val state by app.state.collectAsStateWithLifecycle()
    val decision by app.decision.collectAsStateWithLifecycle()
    // A one-second clock for the countdowns and ages; it runs on the main looper, not in the composition's effect clock.
    val now by produceState(System.currentTimeMillis()) {
        withContext(Dispatchers.Main) { while (true) { delay(1_000); value = System.currentTimeMillis() } }
    }
    Column(Modifier.fillMaxSize()) {
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Page.entries.forEach { p ->
                FilterChip(selected = p == page, onClick = { page = p }, label = { Text(p.title) }, modifier = Modifier.testTag("page_${p.name}"))
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (page) {
                Page.HOME -> HomePage(app, diagnostics, state, decision, now, actions) { page = it }
                Page.RESOURCES -> ResourcesPage(app, state, now)
                Page.ITEMS -> ItemsPage(app, state, now)
                Page.DATA -> DataPage(app, actions.share)
                Page.DIAGNOSTICS -> DiagnosticsPage(app, diagnostics, state, now, actions.share)
                Page.CALIBRATION -> CalibrationPage(app, actions.share)
                Page.SETTINGS -> SettingsPage(app)
            }
        }
    }
}

@Composable
private fun ColumnScope.HomePage(app: AppRuntime, diagnostics: Diagnostics, state: GameState, decision: Decision, now: Long, actions: PageActions, go: (Page) -> Unit) {
    CardBox(diagnostics.status.title) {
        HomeColumnContent(diagnostics, state, actions.start, now, app, calibrate = { go(Page.CALIBRATION) }, diagnose = { go(Page.DIAGNOSTICS) }, stop = actions.stop, overlay = actions.overlay)
    }
    CardBox("当前建议") { HomeDecisionContent(diagnostics, state, decision, now) }
    CardBox("局势") { HomeStatusContent(state, now, app, actions.manual) }
    CardBox("本局") { HomeControlsContent(app, actions.stop, state) }
}

@Composable
private fun ColumnScope.ItemsPage(app: AppRuntime, state: GameState, now: Long) {
    val suggestions = BuildEngine.analyze(state, app.rules.pack, now)
    if (suggestions.isEmpty()) {
        CardBox("出装建议") { ItemsHintText(hasEnemyObservation = state.enemyHeroes != null || state.enemyEquipment != null) }
    } else {
        suggestions.forEach { suggestion -> CardBox("建议：${suggestion.item.name}") { ItemSuggestionContent(suggestion, state) } }
    }
    CardBox("换装预设") { ItemsPresetContent(app, state, now) }
}

@Composable
private fun ColumnScope.DiagnosticsPage(app: AppRuntime, diagnostics: Diagnostics, state: GameState, now: Long, share: (File) -> Unit) {
    CardBox(diagnostics.status.title) { DiagnosticShareSection(diagnostics, share, app) }
    CardBox("采集与识别") { DiagnosticCaptureStats(diagnostics, now, app) }
    CardBox("逐项识别结果") { DiagnosticFieldChecks(diagnostics) }
    CardBox("对局数据来源") { DiagnosticGameStats(state, now) }
    CardBox("OCR 文本与错误") { DiagnosticPageShareContent(diagnostics, share, app) }
}

/**
 * The settings that SettingsStore saves: the feature switches, then an editor for each value that no
 * other page edits, over SettingsStore's ranges (the store clamps again on save).
 */
@Composable
private fun ColumnScope.SettingsPage(app: AppRuntime) {
    val settings by app.settings.collectAsStateWithLifecycle()
    fun save(next: UserSettings) = app.saveSettings(next)
    CardBox("功能") { with(SettingsToggleContent(settings, app)) { Body() } }
    CardBox("语音提醒") {
        Toggle("本地语音播报", settings.voice) { save(settings.copy(voice = it)) }
        SettingSlider("语速", settings.speechRate, 0.6f..1.6f, "%.1f 倍") { save(settings.copy(speechRate = it)) }
        SettingSlider("音量", settings.volume, 0f..1f, "%.2f") { save(settings.copy(volume = it)) }
        SettingSlider("同类提醒间隔", settings.cooldownSec.toFloat(), 15f..120f, "%.0f 秒") { save(settings.copy(cooldownSec = it.roundToInt())) }
    }
    CardBox("识别与浮窗") {
        SettingSlider("识别间隔", settings.intervalMs.toFloat(), 500f..4000f, "%.0f 毫秒") { save(settings.copy(intervalMs = it.roundToInt().toLong())) }
        SettingSlider("浮窗不透明度", settings.overlayAlpha, 0.35f..0.95f, "%.2f") { save(settings.copy(overlayAlpha = it)) }
    }
    CardBox("BP 偏好") {
        OutlinedTextField(settings.heroPool, { save(settings.copy(heroPool = it)) }, label = { Text("英雄池（逗号或空格分隔）") }, modifier = Modifier.fillMaxWidth())
        val roles = remember(app.rules.pack) { listOf("不限") + app.rules.pack.heroes.flatMap { it.roles }.distinct() }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            roles.forEach { role -> FilterChip(selected = settings.role == role, onClick = { save(settings.copy(role = role)) }, label = { Text(role) }) }
        }
        Small("BP 推荐优先英雄池与所选位置；不限表示任意位置。")
    }
}

/** A slider that moves locally and saves once the drag ends, so the store is not written on every step. */
@Composable
private fun SettingSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: String, onSave: (Float) -> Unit) {
    var moving by remember(value) { mutableFloatStateOf(value.coerceIn(range.start, range.endInclusive)) }
    Value(label, format.format(moving))
    Slider(moving, { moving = it }, valueRange = range, onValueChangeFinished = { onSave(moving) }, modifier = Modifier.testTag("slider_$label"))
}
