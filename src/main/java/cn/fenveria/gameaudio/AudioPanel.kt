package cn.fenveria.gameaudio

import cn.dorvaza.king.ui.Small
import cn.dorvaza.king.ui.Toggle
import cn.dorvaza.king.ui.Value
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.fenveria.gameaudio.core.OutputMode
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The audio tool's controls: the game, the AudioConfig that AudioStore.set saves, start and stop
 * of AudioDspService, the test tones, the detected device, Root/Shizuku state and the diagnostics
 * report. Every action goes through the code's own checks (the account check refuses a start
 * with «请先登录后开始增强»). It lays out as one column inside the host's scrolling page.
 */
@Composable
fun AudioPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val config by Kernel.store.config.collectAsStateWithLifecycle()
    val runtime by Kernel.store.runtime.collectAsStateWithLifecycle()
    val profile by Kernel.store.profile.collectAsStateWithLifecycle()
    val logs by Kernel.store.logs.collectAsStateWithLifecycle()
    val account by Kernel.auth.state.collectAsStateWithLifecycle()
    val shizuku by Kernel.shizuku.status.collectAsStateWithLifecycle()
    var game by remember { mutableStateOf(GameRegistry.selected()) }
    val installed = remember(game) { GameRegistry.installed() }
    var processed by remember { mutableStateOf(true) }
    var advanced by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf("") }
    var rootChecks by remember { mutableIntStateOf(0) }
    // A config edited by hand keeps its values under the name 自定义.
    fun edit(change: (AudioConfig) -> AudioConfig) = Kernel.store.set(change(Kernel.store.config.value).copy(preset = "自定义"))
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            context.contentResolver.openOutputStream(uri)!!.use { out -> DiagnosticFiles.pending(context).inputStream().use { it.copyTo(out) } }
        }.onSuccess { Kernel.store.log("诊断", "诊断报告已保存") }.onFailure { Kernel.store.log("错误", "保存诊断报告失败：${it.message}") }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Small(if (account.access.basicAudio) "账户已开放音效增强" else "账户未登录或未开放：开始增强会被拒绝，测试音按基础限制处理")

        Label("游戏")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            GameRegistry.games.forEach { (packageName, name) ->
                FilterChip(selected = packageName == game, onClick = { GameRegistry.select(packageName); game = GameRegistry.selected() },
                    label = { Text(if (packageName in installed) name else "$name（未安装）") })
            }
        }

        Label("运行状态")
        Value("音频", "${runtime.stage} · ${runtime.detail}")
        Value("后端", "${runtime.backend} / 会话 ${if (runtime.sessions.isEmpty()) "无" else runtime.sessions.joinToString()}")
        Value("FPS", "${runtime.fpsText()} · ${runtime.fpsDetail}")
        Value("画面", runtime.visual)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = { AudioDspService.start(context) }) { Text("开始增强") }
            OutlinedButton(onClick = { AudioDspService.restore(context) }) { Text("停止并恢复原声") }
            OutlinedButton(onClick = { AudioDspService.retry(context) }) { Text("重新接入") }
            OutlinedButton(onClick = { AudioDspService.preview(context) }) { Text("预览滤镜") }
        }

        Label("预设")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("自然增强", "脚步优先", "防炸耳", "极低响声", "强力听声", "原始", "自定义").forEach { name ->
                FilterChip(selected = config.preset == name, onClick = { Kernel.store.set(AudioConfig.preset(name, config)) }, label = { Text(name) })
            }
        }
        Label("输出方式")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(OutputMode.AUTO to "自动", OutputMode.SPEAKER to "扬声器", OutputMode.HEADPHONES to "耳机").forEach { (mode, name) ->
                FilterChip(selected = OutputMode.normalize(config.outputMode) == mode, onClick = { Kernel.store.set(config.copy(outputMode = mode)) }, label = { Text(name) })
            }
        }
        Toggle("仅在游戏画面时处理", config.autoGame) { Kernel.store.set(config.copy(autoGame = it)) }
        Toggle("护耳限幅", config.ear) { on -> edit { it.copy(ear = on) } }
        Toggle("帧率监测", config.fps) { Kernel.store.set(config.copy(fps = it)) }
        Level("脚步", config.footsteps, 0f..100f, "%.0f") { v -> edit { it.copy(footsteps = v) } }
        Level("枪声", config.guns, 0f..100f, "%.0f") { v -> edit { it.copy(guns = v) } }
        Level("爆炸", config.explosions, 0f..100f, "%.0f") { v -> edit { it.copy(explosions = v) } }
        Level("环境声削减", config.environment, 0f..100f, "%.0f") { v -> edit { it.copy(environment = v) } }
        Level("清晰度", config.clarity, 0f..100f, "%.0f") { v -> edit { it.copy(clarity = v) } }
        Level("低频削减", config.lowCut, 0f..100f, "%.0f") { v -> edit { it.copy(lowCut = v) } }
        Toggle("高级参数（动态与均衡）", advanced) { advanced = it }
        if (advanced) {
            Level("压缩门限", config.threshold, -36f..-3f, "%.0f dB") { v -> edit { it.copy(threshold = v) } }
            Level("压缩比", config.ratio, 1f..12f, "%.1f:1") { v -> edit { it.copy(ratio = v) } }
            Level("启动时间", config.attack, 1f..10f, "%.0f ms") { v -> edit { it.copy(attack = v) } }
            Level("释放时间", config.release, 50f..300f, "%.0f ms") { v -> edit { it.copy(release = v) } }
            Level("拐点", config.knee, 0f..12f, "%.0f dB") { v -> edit { it.copy(knee = v) } }
            Level("补偿增益", config.makeup, 0f..3f, "%.1f dB") { v -> edit { it.copy(makeup = v) } }
            Level("限幅门限", config.limit, -12f..-1f, "%.0f dB") { v -> edit { it.copy(limit = v) } }
            Level("限幅释放", config.limitRelease, 30f..200f, "%.0f ms") { v -> edit { it.copy(limitRelease = v) } }
            config.gains.forEachIndexed { band, gain ->
                Level("均衡 ${config.cutoffs[band].toInt()} Hz", gain, -9f..6f, "%.1f dB") { v ->
                    edit { it.copy(gains = it.gains.toMutableList().also { list -> list[band] = v }) }
                }
            }
        }

        Label("画面")
        Toggle("画面调节（鲜艳度与色温滤镜）", config.filter) { on -> Kernel.store.set(if (on) config.enableFilter() else config.copy(filter = false)) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("无", "暖色", "冷色", "柔暗").forEach { name ->
                FilterChip(selected = config.tint == name, onClick = { Kernel.store.set(config.copy(tint = name)) }, label = { Text(name) })
            }
        }
        Level("滤镜强度", config.filterStrength, 0f..20f, "%.0f") { Kernel.store.set(config.copy(filterStrength = it)) }
        Level("鲜艳度", config.saturation, 80f..160f, "%.0f%%") { Kernel.store.set(config.copy(saturation = it)) }

        Label("测试音")
        Toggle("按当前参数处理（左右声道始终原声）", processed) { processed = it }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("左", "右", "脚步", "枪声", "动态范围").forEach { kind ->
                OutlinedButton(onClick = { Kernel.tones.play(kind, processed) }) { Text(kind) }
            }
            OutlinedButton(onClick = { Kernel.tones.stop() }) { Text("停止") }
        }

        Label("设备")
        Value("型号", profile.model)
        Value("输出", "${profile.output}${if (profile.headphones) " · 耳机" else ""}")
        Value("采样率 / 缓冲", "${profile.sampleRate} / ${profile.buffer}")
        Value("DynamicsProcessing", if (profile.dp) "系统已提供" else "未列出")
        Value("游戏 UID", if (profile.uid >= 0) "${profile.uid}" else "未安装")
        OutlinedButton(onClick = { scope.launch { Kernel.detector.detect(false) } }) { Text("重新检测设备") }

        Label("系统授权")
        val root = Kernel.root
        Value("Root", rootChecks.let { when { root.rootGranted -> "已授权"; !root.rootChecked -> "未检测"; root.rootChecking -> "检测中"; else -> "未授权" } })
        Value("Shizuku", shizuku)
        OutlinedButton(onClick = { scope.launch { Kernel.detector.detect(true); rootChecks++ } }) { Text("请求 Root 授权") }

        Label("诊断")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { report = Kernel.store.report() }) { Text("刷新报告") }
            OutlinedButton(onClick = {
                context.startActivity(Intent.createChooser(DiagnosticFiles.share(context, Kernel.store.report()), "分享诊断报告")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("分享诊断报告") }
            OutlinedButton(onClick = { DiagnosticFiles.prepareSave(context, Kernel.store.report()); save.launch(DiagnosticFiles.name()) }) { Text("保存诊断报告") }
        }
        if (report.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState())) { Small(report) }
        }
        logs.takeLast(3).forEach { Small(it) }
    }
}

@Composable
private fun Label(text: String) = Text(text, style = MaterialTheme.typography.titleSmall)

@Composable
private fun Level(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: String, onChange: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text("$label：${String.format(Locale.ROOT, format, value)}", fontSize = 14.sp)
        Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
    }
}
