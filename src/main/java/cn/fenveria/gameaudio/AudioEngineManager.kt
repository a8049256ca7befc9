/*
 * Attaches per-session dynamics effects to the selected game's playback sessions and keeps them in
 * step with the live tuning config. When local effects cannot be created, it falls back to a
 * privileged helper. update reads the flinger dump and an optional snapshot, picks target sessions
 * and checks that no foreign effect sits on them. It recreates effects only when the targets
 * change, and re-sends parameters only when the config JSON differs from the last one applied.
 * Every step is gated by the closed flag and the store run gate for token; failures tear down
 * through clear and set a 10-second back-off that requestRetry cancels.
 */
package cn.fenveria.gameaudio

import android.os.SystemClock
import cn.fenveria.gameaudio.core.AudioDumpParser
import cn.fenveria.gameaudio.core.AudioEffectInventory
import cn.fenveria.gameaudio.core.AudioFailure
import cn.fenveria.gameaudio.core.PlaybackRegistryParser
import cn.fenveria.gameaudio.core.PlaybackTargets
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AudioEngineManager(
    private val store: AudioStore,
    private val root: RootManager,
    private val token: Long,
) : AutoCloseable {
    /**
     * Local effects keyed by session id. When this map is empty while sessions is not, the helper
     * is carrying the effects, and the ping, apply and inspect paths branch on that.
     */
    private val effects = ConcurrentHashMap<Int, OwnedDynamics>()

    @Volatile
    private var helper: AudioHelper? = null
    /**
     * Target sessions that were last attached successfully; update compares new targets against
     * this list, in order, to decide whether to recreate effects.
     */
    private var sessions = emptyList<Int>()
    /**
     * Config JSON last applied; it is reset on every clear and on recreation so the next update
     * re-sends parameters.
     */
    private var previous = ""
    /**
     * Both back-off deadlines use the SystemClock.elapsedRealtime clock; zero means no wait.
     */
    private var retryAfter = 0L
    private var inspectRetryAfter = 0L

    @Volatile
    private var closed = false

    @Volatile
    private var retryRequested = false

    /**
     * Only sets a flag; the next inspect or update consumes it and zeroes both back-offs before
     * its own checks.
     */
    fun requestRetry() {
        retryRequested = true
    }

    private fun consumeRetry() {
        if (!retryRequested) return
        retryRequested = false
        retryAfter = 0
        inspectRetryAfter = 0
    }

    /**
     * root.helper() suspends, so the stop state is checked again afterwards; a connection obtained
     * after a stop is closed instead of cached.
     */
    private suspend fun connection(): AudioHelper {
        helper?.let { return it }
        val connected = root.helper()
        if (closed || !store.runGate.active(token)) {
            connected.close()
            error("服务已停止")
        }
        helper = connected
        return connected
    }

    /**
     * Returns null when stopped, not granted or inside the inspect back-off. On a failure that is
     * not caused by a stop, it drops the helper; if no local effects exist, the attached state
     * depended on that helper, so sessions and the journal are reset.
     */
    suspend fun inspect(): JSONObject? {
        consumeRetry()
        if (
            closed ||
            !store.runGate.active(token) ||
            !root.granted ||
            SystemClock.elapsedRealtime() < inspectRetryAfter
        ) {
            return null
        }
        return try {
            // A snapshot that arrives after a stop is discarded.
            connection().request("snapshot").takeIf {
                !closed && store.runGate.active(token)
            }
        } catch (throwable: Exception) {
            if (!closed && store.runGate.active(token)) {
                val failedHelper = helper
                helper = null
                failedHelper?.close()
                if (effects.isEmpty()) {
                    sessions = emptyList()
                    previous = ""
                    store.clearJournal(token)
                }
                inspectRetryAfter = SystemClock.elapsedRealtime() + 10_000
                store.log("播放检测", throwable.toString())
                store.diagnostic(token, "播放检测错误", throwable.toString())
            }
            null
        }
    }

    /**
     * Synchronized teardown: it closes local effects, then asks the helper to clear. If that
     * request fails, the helper is discarded so the next connection() reconnects.
     */
    @Synchronized
    fun clear() {
        effects.values.forEach { item -> runCatching { item.close() } }
        effects.clear()
        val current = helper
        if (current != null) {
            val result = runCatching { current.request("clear") }
            if (result.isFailure) {
                current.close()
                helper = null
            }
        }
        sessions = emptyList()
        previous = ""
        store.clearJournal(token)
    }

    /**
     * Channels reads 2 and spec comes from the live config only when desired is non-empty;
     * otherwise both show the empty defaults.
     */
    private fun state(stage: String, detail: String, backend: String = "无", desired: List<Int> = emptyList()) {
        store.patchRuntime(token) {
            it.copy(
                stage = stage,
                backend = backend,
                sessions = desired,
                channels = if (desired.isEmpty()) 0 else 2,
                detail = detail,
                spec = if (desired.isEmpty()) "无" else liveConfig().spec().toString(),
            )
        }
    }

    private fun liveConfig(): AudioConfig =
        Kernel.auth.effective(store.config.value)
            .forOutput(store.profile.value.headphones)

    /**
     * Each call walks a stage-tracked pipeline. Any exception lands in the outer catch, which
     * classifies it, clears and logs the stage it failed in.
     */
    suspend fun update(snapshot: JSONObject? = null, allowed: () -> Boolean = { true }) {
        consumeRetry()
        if (closed || !store.runGate.active(token)) return
        if (!Kernel.auth.state.value.access.basicAudio) {
            clear()
            state("仅监测", "基础调音当前未开放")
            return
        }
        if (!root.granted) {
            clear()
            state("等待授权", "请在设置中授权 Root 或 Shizuku")
            return
        }
        // Only uids of at least 10000 from the first 128 snapshot entries are kept; for example
        // [1000, 10123] yields {10123}. The profile uid is used only when there is no snapshot, so
        // a snapshot without uids leads to "未找到游戏".
        val selectedUids = buildSet {
            snapshot?.optJSONArray("uids")
                ?.let { array ->
                    for (index in 0 until minOf(128, array.length())) {
                        val uid = array.optInt(index)
                        if (uid >= 10_000) add(uid)
                    }
                }
            if (snapshot == null) {
                store.profile.value.uid.takeIf { it >= 10_000 }?.let { add(it) }
            }
        }
        if (selectedUids.isEmpty()) {
            clear()
            state("未找到游戏", "请安装游戏，并在设置中选择正确的版本")
            return
        }
        // The back-off is checked after the uid checks, so a missing game or lost access still
        // clears and updates state during the wait.
        if (SystemClock.elapsedRealtime() < retryAfter) return
        var stage = "检查效果存活"
        var playbackFound = false
        try {
            // A lost effect clears everything and throws, which sets the outer back-off.
            if (effects.values.any { !it.healthy() }) {
                clear()
                error("音频效果控制权已改变")
            }
            // The session list is sent only when the helper holds the effects.
            helper?.request("ping", if (effects.isEmpty()) sessions else emptyList())
            stage = "读取游戏音轨"
            val dump = root.read(ReadCommand.FLINGER)
            // The dump read suspends, so stop is re-checked before using its result.
            if (closed || !store.runGate.active(token)) return
            val players = mutableListOf<PlaybackRegistryParser.Player>()
            // A channels value of -1 means the field was absent and is accepted; 0 or 9 rejects
            // the player.
            snapshot?.optJSONArray("players")
                ?.let { array ->
                    for (index in 0 until minOf(128, array.length())) {
                        val item = array.optJSONObject(index) ?: continue
                        val uid = item.optInt("uid")
                        val session = item.optInt("session")
                        val pid = item.optInt("pid")
                        val channels = item.optInt("channels", -1)
                        val rate = item.optInt("rate")
                        if (
                            uid in selectedUids &&
                            session > 0 &&
                            pid > 0 &&
                            (channels == -1 || channels in 1..8)
                        ) {
                            players += PlaybackRegistryParser.Player(uid, pid, session, channels, rate)
                        }
                    }
                }
            val candidates = PlaybackTargets.candidates(dump, selectedUids, players)
            val targets = PlaybackTargets.sessions(candidates)
            // Recorded before later steps so that error and empty-target messages can say sound
            // was detected.
            playbackFound = candidates.isNotEmpty()
            store.profile.value = store.profile.value.copy(
                flinger = when {
                    players.isNotEmpty() -> "播放记录与音轨交叉检测"
                    AudioDumpParser.recognized(dump) -> "游戏音轨格式已识别"
                    else -> "音轨格式未识别"
                },
            )
            val processIds = PlaybackRegistryParser.owners(players).keys
            // Matches any selected uid or player pid as a whole number. For example uids {10123}
            // and pids {4567} give \b(?:10123|4567)\b, which matches "pid 4567" but not "145670".
            val identifiers = Regex("\\b(?:${(selectedUids + processIds).joinToString("|")})\\b")
            // Keep only the dump lines relevant to the game's playback, capped in count and size.
            val relevant = dump.lineSequence()
                .filter { line ->
                    line.contains("thread", ignoreCase = true) ||
                        line.contains("Session") ||
                        line.contains("Effect Chains", ignoreCase = true) ||
                        identifiers.containsMatchIn(line)
                }
                .take(100)
                .joinToString("\n")
                .take(18_000)
            store.diagnostic(
                token,
                "游戏音频",
                "game=${GameRegistry.selected()}\nuids=$selectedUids\nsource=${snapshot?.optString("source") ?: "flinger-only"}\nplayers=$players\ntracks=$candidates\n$relevant",
            )
            // Stage text separates playback that was found but has no supported sessions, a
            // recognized dump with no playback, and an unrecognized dump.
            if (targets.isEmpty()) {
                clear()
                state(
                    when {
                        playbackFound -> "音轨暂不支持"
                        AudioDumpParser.recognized(dump) -> "等待游戏声音"
                        else -> "未识别音轨"
                    },
                    if (playbackFound) {
                        "已检测到游戏声音，当前声道格式暂不支持增强"
                    } else {
                        "尚未检测到所选游戏的声音，请确认游戏版本并进入对局"
                    },
                )
                return
            }
            // Ids of effects owned here and by the helper, so the inventory check does not count
            // them as conflicts.
            val own = effects.values.map { it.id() }.toSet() + (helper?.ids ?: emptySet())
            stage = "确认游戏会话音效状态"
            if (!AudioDumpParser.readable(dump)) error("音轨诊断读取失败")
            val inspection = AudioEffectInventory.inspect(dump, own, targets)
            store.diagnostic(token, "音效会话检查", inspection.toString())
            // Only a SAFE verdict proceeds; CONFLICT and every other verdict throw with distinct
            // prefixes for AudioFailure.classify.
            if (inspection.verdict() != AudioEffectInventory.Verdict.SAFE) {
                if (inspection.verdict() == AudioEffectInventory.Verdict.CONFLICT) {
                    error("AUDIO_EFFECT_CONFLICT: ${inspection.reason()}")
                } else {
                    error("AUDIO_EFFECT_STATE_UNKNOWN: ${inspection.reason()}")
                }
            }
            if (!allowed()) {
                clear()
                state("自动模式等待", "游戏画面已离开，返回游戏后自动恢复")
                return
            }
            // List equality is order-sensitive, so a reordered target list also recreates the
            // effects.
            val changed = targets != sessions
            if (changed) {
                clear()
                // A pending backup is written before any effect is created.
                store.backup(token, "待接入", targets, "创建独立临时音效")
                stage = "普通音效接入"
                try {
                    for (sessionId in targets) {
                        val dynamics = OwnedDynamics(sessionId)
                        // Each effect goes into the map before the stop check, so one created
                        // during a stop is closed and removed here, and all earlier ones are left
                        // for the outer clear.
                        effects[sessionId] = dynamics
                        if (closed || !store.runGate.active(token)) {
                            dynamics.close()
                            effects.remove(sessionId)
                            error("服务已停止")
                        }
                    }
                    store.backup(
                        token,
                        "AudioEffect",
                        targets,
                        effects.values.joinToString(separator = "\n") { it.baseline },
                    )
                } catch (local: Exception) {
                    // A stop is not a local failure; it goes on to the outer catch.
                    if (closed || !store.runGate.active(token)) throw local
                    // Local effects could not be created; let the privileged helper prepare them instead.
                    store.diagnostic(
                        token,
                        "普通音效接入",
                        "sessions=$targets\n${local.stackTraceToString()}",
                    )
                    effects.values.forEach { item -> runCatching { item.close() } }
                    effects.clear()
                    stage = "${root.label} 创建游戏音效"
                    // If prepare throws, the outer catch handles it as an attach failure.
                    val prepared = connection().request("prepare", targets)
                    store.backup(
                        token,
                        "${root.label} AudioEffect",
                        targets,
                        prepared.getJSONArray("baselines").toString(),
                    )
                }
                store.diagnostic(
                    token,
                    "音效初始状态",
                    "mode=FREQUENCY_RESOLUTION\nsessions=$targets\n" +
                        if (effects.isEmpty()) {
                            "${root.label} 助手已创建独立游戏音效"
                        } else {
                            effects.values.joinToString(separator = "\n") { it.baseline }
                        },
                )
                // The targets are stored only after attachment succeeded, and previous is reset so
                // the new effects receive parameters.
                sessions = targets
                previous = ""
            }
            val config = liveConfig()
            // Access, foreground and stop are re-checked after the possibly slow attachment,
            // before anything is written.
            if (!Kernel.auth.state.value.access.basicAudio || !allowed() || closed || !store.runGate.active(token)) {
                clear()
                return
            }
            val json = config.json().toString()
            stage = "应用最新调音参数"
            if (json != previous) {
                store.diagnostic(token, "请求调音参数", "sessions=$targets\n${config.spec()}\n${config.json()}")
                val diagnostic = if (effects.isEmpty()) {
                    // Helper path; a missing helper throws so the outer catch clears and backs
                    // off.
                    val response = helper?.request("apply", targets, config) ?: error("音频连接已断开")
                    response.optJSONArray("applied")?.toString() ?: "助手已完成写入与回读"
                } else {
                    // Local path: the spec is applied to each effect and their applied reports are
                    // joined for diagnostics.
                    effects.values.forEach { it.apply(config.spec()) }
                    effects.values.joinToString("\n") { it.applied }
                }
                store.diagnostic(
                    token,
                    "已应用调音参数",
                    diagnostic,
                )
                // Set only after a successful apply, so a failed write is retried on the next
                // update.
                previous = json
                store.log("音效", "已应用参数，会话=$targets")
            }
            if (!allowed()) {
                clear()
                state("自动模式等待", "游戏画面已离开，返回游戏后自动恢复")
                return
            }
            if (closed || !store.runGate.active(token)) return
            state(
                "已接入",
                if (Kernel.auth.canAdvanced()) "游戏立体声音效已启用，关闭增强即可恢复原声" else "基础脚步增强已启用",
                if (effects.isNotEmpty()) "AudioEffect" else "${root.label} AudioEffect",
                targets,
            )
        } catch (error: Exception) {
            // A stop returns silently without clearing; teardown is left to emergencyClose.
            if (closed || !store.runGate.active(token)) return
            val failure = AudioFailure.classify(error)
            clear()
            // The 10-second attach back-off makes the next updates return early at the retryAfter
            // check.
            retryAfter = SystemClock.elapsedRealtime() + 10_000
            state(
                "未接入 · ${failure.label}",
                buildString {
                    if (playbackFound) append("已检测到游戏声音。")
                    append(failure.detail)
                },
            )
            store.diagnostic(
                token,
                "音效接入错误",
                "step=$stage\nreason=${failure.name}\nbackend=${root.label}\ngame=${store.profile.value.gamePackage}\nfoundPlayback=$playbackFound\n${error.stackTraceToString()}",
                true,
            )
            store.log("接入", "$stage / ${failure.name} / $error")
        }
    }

    /**
     * Sets closed first so in-flight update and inspect calls see the stop. It closes the helper
     * connection without sending clear, and it is not synchronized with clear.
     */
    fun emergencyClose() {
        closed = true
        val current = helper
        helper = null
        current?.close()
        effects.values.forEach { item -> runCatching { item.close() } }
        effects.clear()
        store.clearJournal(token)
    }

    override fun close() {
        emergencyClose()
    }
}
