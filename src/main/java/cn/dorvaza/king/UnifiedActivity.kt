package cn.dorvaza.king

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cn.dorvaza.king.ui.CardBox
import cn.dorvaza.king.unified.AppUpdater
import cn.dorvaza.king.unified.KingVisualService
import cn.dorvaza.king.unified.PermissionMonitor
import cn.dorvaza.king.unified.UnifiedRepo
import cn.fenveria.gameaudio.AudioPanel
import cn.fenveria.gameaudio.Kernel
import cn.fenveria.gameaudio.UiWindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 统一入口：王者模式、音效工具、账户、权限与应用更新。 */
class UnifiedActivity : ComponentActivity() {
    private class Snapshot(
        val king: Boolean,
        val peace: Boolean,
        val account: String,
        val permissions: JSONObject,
        val update: JSONObject,
    )

    private var state by mutableStateOf<Snapshot?>(null)
    private var updateError by mutableStateOf("")
    private val prefs get() = getSharedPreferences("unified-ui", MODE_PRIVATE)

    private fun read() = Snapshot(
        UnifiedRepo.can("king"), UnifiedRepo.can("peace"), UnifiedRepo.message,
        PermissionMonitor.snapshot(this), AppUpdater.snapshot(),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = read()
        lifecycleScope.launch { refreshAccount() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { state = read(); delay(1_000) }
            }
        }
        // 王者模式打开后，助手开始画面分析时启动画面监测服务；服务自行核对授权与采集状态。
        lifecycleScope.launch {
            (application as StarApplication).runtime.diagnostics.map { it.captureRunning }
                .distinctUntilChanged().collect { running ->
                    if (running && UnifiedRepo.runningGame == "king")
                        ContextCompat.startForegroundService(this@UnifiedActivity,
                            Intent(this@UnifiedActivity, KingVisualService::class.java))
                }
        }
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { state?.let { Screen(it) } } } }
    }

    private suspend fun refreshAccount() {
        runCatching { UnifiedRepo.refresh() }
        state = read()
    }

    override fun onStart() {
        super.onStart()
        Kernel.store.uiWindow.value = UiWindowState(visible = true, multiWindow = isInMultiWindowMode)
    }

    override fun onResume() {
        super.onResume()
        PermissionMonitor.refresh()
        AppUpdater.maybeInstall(this)
    }

    override fun onStop() {
        Kernel.store.uiWindow.value = UiWindowState(visible = false, multiWindow = isInMultiWindowMode)
        super.onStop()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        Kernel.store.uiWindow.value = Kernel.store.uiWindow.value.copy(multiWindow = isInMultiWindowMode)
    }

    private fun openSettings(action: String, withPackage: Boolean) {
        val intent = Intent(action)
        if (withPackage) intent.data = Uri.parse("package:$packageName")
        if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        runCatching { startActivity(intent) }.onFailure { startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }

    @Composable
    private fun Screen(snapshot: Snapshot) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("星辰游戏助手", style = MaterialTheme.typography.headlineSmall)
            CardBox("账户") {
                Text(snapshot.account)
                Text("王者助手：${if (snapshot.king) "已开放" else "未开放"}")
                Text("音效增强：${if (snapshot.peace) "已开放" else "未开放"}")
                OutlinedButton(onClick = { lifecycleScope.launch { refreshAccount() } }) { Text("刷新账户") }
            }
            CardBox("王者模式") { KingMode(snapshot.king) }
            CardBox("音效与画面") { AudioPanel() }
            CardBox("权限") { Permissions(snapshot.permissions) }
            CardBox("应用更新") { Update(snapshot.update) }
        }
    }

    @Composable
    private fun Toggle(label: String, key: String, default: Boolean) {
        var checked by remember { mutableStateOf(prefs.getBoolean(key, default)) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(checked = checked, modifier = Modifier.semantics { contentDescription = label }, onCheckedChange = {
                checked = it
                prefs.edit().putBoolean(key, it).apply()
            })
        }
    }

    @Composable
    private fun KingMode(allowed: Boolean) {
        Button(enabled = allowed, onClick = {
            UnifiedRepo.runningGame = "king"
            startActivity(Intent(this, MainActivity::class.java))
        }) { Text("打开王者助手") }
        Text("开始画面分析后，王者画面监测随之启动。", style = MaterialTheme.typography.bodySmall)
        Toggle("显示帧率", "kingFps", true)
        Toggle("护眼滤镜", "kingFilter", false)
        var tint by remember { mutableStateOf(prefs.getString("kingTint", "冷色") ?: "冷色") }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("暖色", "冷色", "柔暗").forEach { name ->
                FilterChip(selected = tint == name, onClick = {
                    tint = name
                    prefs.edit().putString("kingTint", name).apply()
                }, label = { Text(name) })
            }
        }
        var strength by remember { mutableStateOf(prefs.getFloat("kingStrength", 4f)) }
        Text("滤镜强度：${strength.toInt()}")
        Slider(value = strength, valueRange = 0f..20f, steps = 19, onValueChange = {
            strength = it
            prefs.edit().putFloat("kingStrength", it).apply()
        })
    }

    @Composable
    private fun Permissions(permissions: JSONObject) {
        @Composable
        fun Item(label: String, key: String, action: String?, withPackage: Boolean = false) {
            val granted = permissions.optBoolean(key)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("$label：${if (granted) "已开启" else "未开启"}", Modifier.weight(1f))
                if (!granted && action != null)
                    OutlinedButton(onClick = { openSettings(action, withPackage) }) { Text("去开启") }
            }
        }
        Item("悬浮窗", "overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, withPackage = true)
        Item("使用情况访问", "usage", Settings.ACTION_USAGE_ACCESS_SETTINGS)
        Item("通知", "notification", Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        Item("忽略电池优化", "battery", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        Text(
            "Root：" + when {
                permissions.optBoolean("root") -> "已授权"
                permissions.optBoolean("rootChecking") -> if (permissions.optBoolean("rootPrevious")) "之前已授权 · 检测中" else "检测中"
                else -> "未授权"
            }
        )
        Text("Shizuku：${permissions.optString("shizukuText")}")
        OutlinedButton(onClick = {
            PermissionMonitor.refresh()
            state = read()
        }) { Text("刷新权限") }
    }

    @Composable
    private fun Update(update: JSONObject) {
        val release = update.optJSONObject("release")
        Text("当前版本：${update.optString("current_version")}")
        if (release == null) {
            Text(if (update.optBoolean("checked")) "已是最新版本" else "尚未检查更新")
            return
        }
        Text("新版本：${release.optString("version_name")}${if (update.optBoolean("required")) "（必须更新）" else ""}")
        if (release.optString("notes").isNotBlank()) Text(release.optString("notes"), style = MaterialTheme.typography.bodySmall)
        val stage = update.optString("stage")
        Text(
            when (stage) {
                "downloading" -> "下载中 ${update.optInt("progress")}%"
                else -> update.optString("message")
            }.ifBlank { "可以下载更新" } + if (updateError.isNotEmpty()) "\n$updateError" else ""
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                enabled = stage !in setOf("downloading", "verifying"),
                onClick = {
                    lifecycleScope.launch {
                        updateError = runCatching { AppUpdater.start() }.exceptionOrNull()?.message.orEmpty()
                        state = read()
                    }
                },
            ) { Text("下载更新") }
            if (stage in setOf("ready", "permission"))
                OutlinedButton(onClick = { AppUpdater.install(this@UnifiedActivity); state = read() }) { Text("安装") }
        }
    }
}
