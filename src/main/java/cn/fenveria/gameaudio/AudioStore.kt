/*
 * Holds the app's shared audio state as observable flows and saves it. Config goes to
 * SharedPreferences, while log lines and up to 12 diagnostic sections are written as JSON files in
 * filesDir by a background coroutine that drains a conflated channel. Runtime and diagnostic
 * changes, and journal writes, carry a run token checked against runGate, so calls whose token
 * fails the check are dropped. A journal file is written by backup and removed by clearJournal; if
 * it still exists at the next start, the previous run ended without a clean stop. report reads all
 * state under the same lock to build a length-capped text report.
 */
package cn.fenveria.gameaudio

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import cn.fenveria.gameaudio.core.RunGate
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioStore(val app: Application) {
    val runGate = RunGate()
    private val prefs = app.getSharedPreferences("audio_config", 0)
    /**
     * Missing, empty or unparsable stored config falls back to a default AudioConfig instead of
     * throwing from the constructor.
     */
    val config = MutableStateFlow(runCatching { AudioConfig.from(JSONObject(prefs.getString("config", "{}")!!)) }.getOrDefault(AudioConfig()))
    val profile = MutableStateFlow(DeviceAudioProfile())
    val runtime = MutableStateFlow(RuntimeState())
    val logs = MutableStateFlow(emptyList<String>())
    val uiWindow = MutableStateFlow(UiWindowState())
    /**
     * linkedMapOf keeps insertion order, so keys.first() is the oldest section when trimming.
     * Re-putting an existing section keeps its original position.
     */
    private val diagnostics = linkedMapOf<String, DiagnosticEntry>()
    /**
     * CONFLATED keeps at most one pending signal, so many requests made during a write collapse
     * into one later write of the newest state.
     */
    private val persistence = Channel<Unit>(Channel.CONFLATED)
    private val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile because the IO coroutine writes it and report reads it on another thread.
     */
    @Volatile private var persistenceError = ""
    private val diagnosticFile = AtomicFile(File(app.filesDir, "latest-diagnostics.json"))
    private val logFile = AtomicFile(File(app.filesDir, "events.json"))
    private val journal = AtomicFile(File(app.filesDir, "runtime-recovery.json"))
    /**
     * Throttle timestamps in elapsedRealtime milliseconds, used by requestPersistence and set.
     */
    private var persistedRequestAt = 0L
    private var parameterLogAt = 0L

    init {
        // One-time migration of configs saved with the old filter defaults.
        if (!prefs.getBoolean("filter_fix_121", false)) {
            val c = config.value
            // Only a config that matches all four values exactly is rewritten through enableFilter
            // and saved back.
            if (c.filter && c.saturation == 100f && c.tint == "无" && c.filterStrength == 8f) {
                val migrated = c.enableFilter()
                config.value = migrated
                prefs.edit().putString("config", migrated.json().toString()).apply()
            }
            // The flag is set whether or not the config matched, so the check runs at most once
            // per preferences store.
            prefs.edit().putBoolean("filter_fix_121", true).apply()
        }

        runCatching {
            val array = JSONArray(String(logFile.readFully(), Charsets.UTF_8))
            // Keeps only the newest 1000 entries. With 1500 stored, first is 500 and indices
            // 500..1499 are loaded. Any read or parse failure leaves logs empty.
            val first = maxOf(0, array.length() - 1000)
            logs.value = List(minOf(1000, array.length())) { array.optString(first + it) }
        }
        runCatching {
            val array = JSONArray(String(diagnosticFile.readFully(), Charsets.UTF_8))
            // Reads at most the first 12 objects and skips blank sections. Entries are marked
            // restored with token 0, so report labels them as previous-run records.
            for (index in 0 until minOf(12, array.length())) {
                val item = array.optJSONObject(index) ?: continue
                val section = item.optString("section").take(80)
                if (section.isNotBlank()) {
                    diagnostics[section] = DiagnosticEntry(item.optLong("at"), token = 0, item.optString("body").take(12000), restored = true)
                }
            }
        }

        persistenceScope.launch {
            for (Unit in persistence) {
                // The snapshot is taken under the store lock so logs and diagnostics stay
                // consistent with each other, while the slower file writes happen outside the
                // lock.
                val snapshot = synchronized(this@AudioStore) {
                    val diagnosticsArray = JSONArray()
                    diagnostics.forEach { (section, entry) -> diagnosticsArray.put(JSONObject().put("section", section).put("at", entry.at).put("body", entry.body)) }
                    JSONArray(logs.value).toString().toByteArray(Charsets.UTF_8) to diagnosticsArray.toString().toByteArray(Charsets.UTF_8)
                }
                // Each failure is recorded for report and cleared by the next successful write.
                // The loop keeps running either way.
                runCatching { writeAtomic(logFile, snapshot.first); writeAtomic(diagnosticFile, snapshot.second) }
                    .onSuccess { persistenceError = "" }
                    .onFailure { persistenceError = it.toString().take(300) }
            }
        }
        // A leftover journal means the previous run ended without a clean stop.
        if (journal.baseFile.exists()) {
            // The tag is one of the immediate-save tags, so this entry is persisted without
            // waiting for the 5-second throttle.
            log("恢复", "发现上次运行记录：普通 Binder 效果随进程退出释放，Root 助手将在失联 12 秒内释放；未修改系统文件或主音量")
            journal.delete()
        }
    }

    /**
     * Runs change only while runGate reports the token active, so a stale run cannot overwrite the
     * runtime state.
     */
    fun patchRuntime(token: Long, change: (RuntimeState) -> RuntimeState) = synchronized(this) {
        if (runGate.active(token)) runtime.value = change(runtime.value)
    }

    /**
     * Shows a recovering state with alive false. finishStop later resets runtime to defaults. Both
     * check runGate.current rather than active.
     */
    fun markStopping(token: Long, reason: String) = synchronized(this) {
        if (runGate.current(token)) {
            runGate.stop(token)
            runtime.value = runtime.value.copy(alive = false, stage = "恢复中", detail = reason)
        }
    }

    fun finishStop(token: Long) = synchronized(this) {
        if (runGate.current(token)) {
            runGate.stop(token)
            runtime.value = RuntimeState()
        }
    }

    private fun requestPersistence(immediate: Boolean = false) = synchronized(this) {
        val now = SystemClock.elapsedRealtime()
        // Without immediate, a request 3 s after the last accepted one is dropped. Its changes are
        // saved by the next accepted request, since the snapshot is taken at write time.
        if (immediate || now - persistedRequestAt >= 5000) { persistedRequestAt = now; persistence.trySend(Unit) }
    }

    fun diagnostic(token: Long, section: String, text: String, immediate: Boolean = false) =
        synchronized(this) {
            if (!runGate.active(token)) return@synchronized
            diagnostics[section] = DiagnosticEntry(System.currentTimeMillis(), token, text.take(12000))
            // Evicts the oldest sections until no more than 12 remain.
            while (diagnostics.size > 12) diagnostics.remove(diagnostics.keys.first())
            requestPersistence(immediate)
        }

    @Throws(IOException::class)
    private fun writeAtomic(file: AtomicFile, bytes: ByteArray) {
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial new file so the previous base file stays intact, and
            // the error is rethrown to the caller.
            output?.let(file::failWrite)
            throw error
        }
    }

    fun log(tag: String, text: String) = synchronized(this) {
        // Each line gets an HH:mm:ss prefix and a body cut to 500 chars, and only the last 1000
        // lines are kept.
        logs.value = (logs.value + "${SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())} [$tag] ${text.take(500)}").takeLast(1000)
        requestPersistence(tag in listOf("接入", "服务", "恢复"))
    }

    fun set(c: AudioConfig) {
        // The JSON round trip normalizes the config the same way as loading it from preferences.
        val clean = AudioConfig.from(c.json())
        val previous = config.value
        config.value = clean
        prefs.edit().putString("config", clean.json().toString()).apply()
        val now = SystemClock.elapsedRealtime()
        // Logs at most once per second unless the preset changed.
        if (previous.preset != clean.preset || now - parameterLogAt >= 1000) {
            parameterLogAt = now
            log("参数", "预设=${c.preset}")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun backup(token: Long, backend: String, sessions: List<Int>, baseline: String) = synchronized(this) {
        // check throws IllegalStateException for an inactive token. The journal is written through
        // AtomicFile, so a failed write leaves any previous journal in place.
        check(runGate.active(token)) { "服务已停止" }
        val record = JSONObject().put("runToken", token).put("backend", backend).put("sessions", JSONArray(sessions)).put("baseline", baseline)
            .put("ownsNewTransientEffects", true).put("systemFilesModified", false).put("mixerModified", false).put("masterVolumeModified", false)
        val output = journal.startWrite()
        try { output.write(record.toString().toByteArray(Charsets.UTF_8)); journal.finishWrite(output) } catch (error: Exception) { journal.failWrite(output); throw error }
    }

    /**
     * A null token deletes the journal unconditionally.
     */
    fun clearJournal(token: Long? = null) = synchronized(this) { if (token == null || runGate.current(token)) journal.delete() }

    fun report() = synchronized(this) {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val p = profile.value
        val r = runtime.value
        // Wrapped so that any failure reading authorization state yields fallback text instead of
        // breaking the report.
        val authorization = runCatching { "Root=${Kernel.root.rootGranted} / Shizuku=${Kernel.shizuku.status.value}" }.getOrDefault("授权状态未读取")
        val persistenceNotice = if (persistenceError.isBlank()) "" else "记录保存失败：$persistenceError\n"
        val header = "星辰游戏助手 1.0.11 诊断报告\n" +
            "生成时间：${fmt.format(Date())}\n" +
            "\n" +
            "[当前状态]\n" +
            "设备：${p.model}\n" +
            "游戏：${p.gamePackage}\n" +
            "音频：${r.stage}\n" +
            "说明：${r.detail}\n" +
            "输出：${p.output}\n" +
            "后端：${r.backend} / 会话：${r.sessions} / 声道：${r.channels}\n" +
            "FPS：${r.fpsText()} / ${r.fpsDetail}\n" +
            "画面：${r.visual}\n" +
            "授权：$authorization\n" +
            "助手窗口：${uiWindow.value}\n" +
            "悬浮窗权限：${Settings.canDrawOverlays(app)}\n" +
            persistenceNotice +
            "\n[当前调音参数]\n" +
            "${config.value.forOutput(p.headphones).spec()}\n" +
            "输出选择：${config.value.outputMode} / 耳机设备已连接：${p.headphones}\n" +
            "\n" +
            "[设备与运行详情]\n" +
            "$p\n" +
            "$r\n"
        val diagnosticsBlock = diagnostics.entries
            .sortedBy { (section, _) -> when { "错误" in section -> 0; "调音参数" in section -> 1; else -> 2 } }
            .joinToString("\n\n") { (section, entry) ->
                val state = if (entry.restored || !runGate.active(entry.token)) "上次运行记录" else "本次运行记录"
                "[$section]\n记录时间：${fmt.format(Date(entry.at))} · $state\n${entry.body}"
            }
            .ifEmpty { "\n[检测记录]\n尚未开始本次检测。开始增强并进入游戏后，点击刷新报告。\n" }
        val result = buildString {
            append(header)
            append(diagnosticsBlock)
            append("\n\n[最近运行日志]\n")
            // Only the last 120 log lines are included.
            append(logs.value.takeLast(120).joinToString("\n"))
        }
        // Reports over 90,000 chars are cut from the end, dropping the later log lines, and a
        // notice is appended.
        if (result.length <= 90_000) result else result.take(90_000) + "\n\n报告过长，已截取最近与关键记录。\n"
    }

    /**
     * restored marks entries loaded from the diagnostics file, which report labels as previous-run
     * records.
     */
    private data class DiagnosticEntry(val at: Long, val token: Long, val body: String, val restored: Boolean = false)
}
