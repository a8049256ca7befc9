/*
 * Runs one match session for the Android app: it holds the game state, diagnostics, decision and
 * report lists as state flows and routes manual input and recognized frames into them. Recognition
 * callbacks carry a generation number and a capture time, and every configuration or session
 * change increments recognitionGeneration, so results from an older generation reach
 * RecognitionCommitPolicy with a stale value. State changes go through updateState, which bumps
 * revision and calls recalculate to rebuild the decision and offer voice advice. Background loops
 * persist the session every five seconds when its version changed, rebuild advice every second,
 * and write diagnostics in debounced batches.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import cn.dorvaza.king.core.Advice
import cn.dorvaza.king.core.BattleSignal
import cn.dorvaza.king.core.CampKind
import cn.dorvaza.king.core.Decision
import cn.dorvaza.king.core.FieldDiagnostic
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.JournalEntry
import cn.dorvaza.king.core.ManualActions
import cn.dorvaza.king.core.MinimapTimers
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.RecognitionCommitPolicy
import cn.dorvaza.king.core.RecognitionFields
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.core.ResourceRecorder
import cn.dorvaza.king.core.ResourceUndo
import cn.dorvaza.king.core.RuntimeEvidence
import cn.dorvaza.king.core.RuntimeStatus
import cn.dorvaza.king.core.RuntimeStatusResolver
import cn.dorvaza.king.core.SessionLifecycle
import cn.dorvaza.king.core.SessionSnapshot
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.core.TabletBattleHud
import cn.dorvaza.king.core.TacticalEngine
import cn.dorvaza.king.core.TimerEngine
import cn.dorvaza.king.voice.VoiceCommander

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONException

class AppRuntime(val context: Context) {
    /**
     * SupervisorJob keeps one failed child coroutine, such as a save, from cancelling the timer
     * and persistence loops; Main.immediate runs launches already on the main thread without a
     * redispatch.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val settingsStore = SettingsStore(context)
    val rules = RuleRepository(context)
    val settings = MutableStateFlow(UserSettings())
    val state = MutableStateFlow(GameState())
    val diagnostics = MutableStateFlow(Diagnostics())
    /**
     * Seeds the decision from the initial empty GameState so observers have a value before the
     * first recalculate tick.
     */
    val decision = MutableStateFlow(TacticalEngine().decide(state.value, rules.pack, System.currentTimeMillis()))
    val reports = MutableStateFlow<List<File>>(emptyList())
    val journal = Journal(context)
    val diagnosticHistory = DiagnosticStore(context)
    private val diagnosticMutex = Mutex()
    /**
     * CONFLATED keeps at most one pending signal, so a burst of diagnosticEvent calls collapses
     * into one write by the loop in init.
     */
    private val diagnosticSaves = Channel<Unit>(Channel.CONFLATED)
    private val sessions = SessionRepository(context)
    private val saveMutex = Mutex()
    /**
     * Bumped on every game-state change; paired with the journal's own revision to form the
     * version that persistSession compares against savedVersion.
     */
    private var revision = 0L
    /**
     * The (revision, journal revision) pair of the last successful save or clear; null until the
     * first one, so the first checkpoint is always written.
     */
    private var savedVersion: Pair<Long, Long>? = null
    /**
     * Last clock value seen while the session could resume; checkpoint falls back to it when the
     * live clock has been cleared by a pause or capture problem.
     */
    private var lastConfirmedClock: Observed<Int>? = null
    /**
     * Outcome text of the finished match, written into snapshots and cleared only when a new match
     * starts instead of resuming.
     */
    private var result: String? = null
    private val engine = TacticalEngine()
    /**
     * The callback classifies a voice status message as ready only when it contains the ready
     * marker and lacks the negation marker; every other message is logged as unavailable.
     */
    val voice = VoiceCommander(context, { settings.value }) { message ->
        diag { it.copy(voice = message) }
        diagnosticEvent(
            "中文语音",
            if (message.contains("就绪") && !message.contains("未")) "TTS_READY" else "TTS_UNAVAILABLE",
            message,
            "语音不可用时仍可查看文字；在系统设置安装/启用中文TTS，再点试听。"
        )
    }
    val roi = RoiRepository(context)
    val templates = TemplateRepository(context)
    val minimapProfiles = MinimapProfiles(context)
    val snapshot = MutableStateFlow<File?>(null)
    var onSnapshotRequested: (() -> Unit)? = null
    @Volatile
    var recognitionGeneration = 0L
        private set
    /**
     * Last status published as a diagnostic event, so refreshRuntimeStatus records a history entry
     * only when the resolved status actually changes.
     */
    private var lastStatus: RuntimeStatus? = null

    init {
        // Debounced writer for diagnostic events queued by diagnosticEvent().
        scope.launch(Dispatchers.IO) {
            // Each received signal waits 400 ms before writing, so events recorded during that
            // wait are saved by the same write; the mutex keeps the history file and the automatic
            // report from being written concurrently.
            for (ignored in diagnosticSaves) {
                delay(400)
                diagnosticMutex.withLock {
                    diagnosticHistory.persist()
                    saveAutomaticDiagnostic()
                }
            }
        }
        diag { it.copy(templates = templates.count()) }
        if (roi.loadWarning.isNotBlank()) log(roi.loadWarning)
        if (roi.presetStartup.isNotBlank()) diagnosticEvent(
            "内置截图校准",
            "BUILT_IN_READY",
            roi.presetStartup,
            "按实际界面切换识别布局；加载画面的我方上排/下排可在首页调整。"
        )
        if (templates.loadWarning.isNotBlank()) diagnosticEvent(
            "内置头像样本",
            "BUILT_IN_TEMPLATES_FAILED",
            templates.loadWarning,
            "在工作台→模板查看已安装样本；未匹配的英雄或皮肤仍需补充样本。"
        )
        // A read failure in the settings flow is shown in diagnostics and ends that collection;
        // settings then keep their last value.
        scope.launch { settingsStore.flow.catch { diag { d -> d.copy(error = "设置读取失败：${it.message}") } }.collect { settings.value = it } }
        scope.launch {
            // Runs on the main dispatcher once per second, so timers and freshness-based advice
            // update even when no new frame or input arrives.
            while (isActive) {
                delay(1000)
                recalculate()
            }
        }
        scope.launch(Dispatchers.IO) {
            // The load runs on IO and its Result, success or failure, is handed to
            // finishSessionRestore on Main before periodic persistence starts, so no checkpoint
            // can overwrite a stored session before it has been restored.
            val loaded = runCatching { sessions.load() }
            withContext(Dispatchers.Main) {
                finishSessionRestore(this@AppRuntime, loaded)
            }
            while (isActive) {
                delay(5_000)
                persistSession()
            }
        }
        refreshReports()
    }

    @Synchronized
    internal fun restore(snapshot: SessionSnapshot) {
        // A restored clock is kept only for resumable sessions; the paused state stored next may
        // not carry it, and checkpoint can still fall back to this value.
        lastConfirmedClock = snapshot.state.clock?.takeIf { SessionLifecycle.canResume(snapshot.state) }
        state.value = SessionLifecycle.pause(snapshot.state)
        result = snapshot.result
        journal.restore(snapshot.entries)
        // Bumping revision makes the restored state differ from savedVersion, so the next
        // persistence tick writes it back.
        revision++
        diag { it.copy(capture = if (SessionLifecycle.canResume(snapshot.state)) "本局已恢复，等待重新授权" else "未开始采集", suspended = SessionLifecycle.canResume(snapshot.state), checkpointAt = snapshot.savedAt) }
        val finished = snapshot.result
        // A restored match that had already ended with a result regenerates its report file.
        if (finished != null && snapshot.state.ended) saveReport(snapshot.state, finished, snapshot.entries)
        recalculate()
    }

    @Synchronized
    private fun checkpoint(): Pair<Pair<Long, Long>, SessionSnapshot>? {
        // Returns null until session restore has finished or when no match has been started, so
        // the persistence loop writes nothing in those cases.
        if (!diagnostics.value.sessionReady || state.value.matchId.isBlank()) return null
        val (eventRevision, entries) = journal.snapshot()
        val current = state.value
        // Example: after a pause clears the clock, a resumable state is recorded with
        // lastConfirmedClock, so a reload can still continue the game time.
        val recorded = if (SessionLifecycle.canResume(current)) {
            current.copy(clock = current.clock ?: lastConfirmedClock)
        } else current
        // The first element is the version key; persistSession skips the write when it equals
        // savedVersion.
        return (revision to eventRevision) to SessionSnapshot(System.currentTimeMillis(), recorded, entries, result)
    }

    private suspend fun persistSession() {
        saveMutex.withLock {
            val next = checkpoint() ?: return
            val (version, snapshot) = next
            // Nothing changed since the last successful save or clear, so the disk write is
            // skipped.
            if (savedVersion == version) return
            runCatching {
                // An ended match deletes the stored session instead of saving it, so a finished
                // game is not offered for resume.
                if (snapshot.state.ended) sessions.clear() else sessions.save(snapshot)
            }.onSuccess {
                // savedVersion moves forward only on success, so a failed save is retried on the
                // next five-second tick or saveNow call.
                savedVersion = version
                diag {
                    it.copy(
                        checkpointAt = snapshot.savedAt,
                        checkpointStatus = if (snapshot.state.ended) "本局计时记录已清除" else "本局已保存"
                    )
                }
            }.onFailure { error ->
                diag { it.copy(checkpointStatus = "保存失败：${error.message}") }
                diagnosticEvent("本局保存", "SESSION_SAVE_FAILED", "保存失败：${error.message}", "检查应用存储空间；继续保留APP运行，导出诊断与复盘记录。")
            }
        }
    }

    private fun saveNow() {
        // Fire-and-forget on IO; the save mutex serializes it with the periodic loop, and an
        // unchanged version makes the extra call a no-op.
        scope.launch(Dispatchers.IO) { persistSession() }
    }

    fun saveSettings(next: UserSettings) {
        scope.launch {
            try {
                settingsStore.save(next)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                log("设置未保存：${error.message}；检查应用存储空间后重试")
            }
        }
    }

    @Synchronized
    fun setRecognitionLayout(layout: RecognitionLayout) {
        roi.activate(layout)
        // Bumps the generation so frames analysed with the old layout are rejected, and clears the
        // last field checks that described the old regions.
        recognitionGeneration++
        diag { it.copy(lastRecognitionAt = 0L, fieldChecks = emptyList()) }
        journal.note("识别布局", "切换为${layout.title}；不重启采集")
        recalculate()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun saveRecognitionRegion(key: String, region: Region, layout: RecognitionLayout) {
        roi.save(key, region, layout)
        recognitionGeneration++
        diag { it.copy(lastRecognitionAt = 0L, fieldChecks = emptyList()) }
        diagnosticEvent(
            "校准",
            "CALIBRATION_SAVED",
            "${RecognitionFields.names[key]}范围已保存到${layout.title}。",
            "先运行截图自测，再回到对应游戏界面等待两帧确认。"
        )
    }

    @Synchronized
    @Throws(JSONException::class)
    fun importRecognitionProfiles(bytes: ByteArray) {
        roi.importProfiles(bytes)
        recognitionGeneration++
        diag { it.copy(lastRecognitionAt = 0L, fieldChecks = emptyList()) }
    }

    @Synchronized
    private fun configureBuiltIn(code: String, message: String, change: () -> Unit) {
        try {
            change()
        } catch (error: Exception) {
            diagnosticEvent("内置截图校准", "BUILT_IN_CHANGE_FAILED", "修改未成功：${error.message}", "检查应用存储空间，原有效范围仍可使用。")
            throw error
        }
        recognitionGeneration++
        diag { it.copy(lastRecognitionAt = 0L, fieldChecks = emptyList()) }
        diagnosticEvent("内置截图校准", code, message, "保持实际游戏界面与所选识别布局一致；等待下一轮画面读取。")
        recalculate()
    }

    fun useBuiltInCalibration() = configureBuiltIn(
        "BUILT_IN_APPLIED", "已启用内置截图校准，此前范围已备份。"
    ) { roi.applyBuiltIn() }

    fun setLoadingTeamRow(row: String) {
        // Any value other than "top" is labelled as the lower row.
        val label = if (row == "top") "上排" else "下排"
        configureBuiltIn(
            "LOADING_ROW_CHANGED", "加载画面我方队伍已切换为$label，其他界面的范围保留。"
        ) { roi.setLoadingAllyRow(row) }
    }

    fun restoreCalibrationBackup() = configureBuiltIn(
        "CALIBRATION_RESTORED", "已恢复应用内置预设之前的校准范围。"
    ) { roi.restoreBackup() }

    @Synchronized
    @Throws(IOException::class)
    fun saveVisualTemplate(kind: String, id: String, bitmap: Bitmap): String {
        // IOException from the template save propagates before the generation bump, so stale
        // frames are invalidated only when the sample was written.
        val saved = templates.save(kind, id, bitmap)
        recognitionGeneration++
        diag { it.copy(lastRecognitionAt = 0L) }
        return saved
    }

    @Synchronized
    fun deleteVisualTemplate(name: String) {
        templates.delete(name)
        recognitionGeneration++
        diag { it.copy(templates = templates.count()) }
    }

    fun refreshReports() {
        // listFiles returns null when the reports directory does not exist, which orEmpty turns
        // into an empty list; newest reports come first.
        reports.value = File(context.filesDir, "reports").listFiles()?.filter { it.extension == "txt" }?.sortedByDescending { it.lastModified() }.orEmpty()
    }

    /**
     * Compare-and-set retry loop: transform may run more than once when another thread updates
     * concurrently, so it must only derive a copy from its argument.
     */
    fun diag(transform: (Diagnostics) -> Diagnostics) {
        // Example: if another thread swaps diagnostics between the read and compareAndSet, the CAS
        // fails and transform runs again on the newer value, so neither update is lost.
        do {
            val current = diagnostics.value
        } while (!diagnostics.compareAndSet(current, transform(current)))
    }

    fun diagnosticEvent(module: String, code: String, detail: String, action: String) {
        // Records in memory immediately; trySend on the conflated channel never suspends, so this
        // is callable from any thread and inside synchronized blocks.
        diagnosticHistory.record(module, code, detail, action)
        diagnosticSaves.trySend(Unit)
    }

    /**
     * Writes a failure message to three places: the journal, the visible error field and the
     * persisted diagnostic history.
     */
    fun log(message: String) {
        journal.note("诊断", message)
        diag { it.copy(error = message) }
        diagnosticEvent("操作", "OPERATION_FAILED", message, "打开工作台→诊断查看完整原因；按对应功能提示重试。")
    }

    @Synchronized
    fun captureProblem(code: String, detail: String) {
        val current = diagnostics.value
        // The generation is bumped only when the problem is new, so a frame loop reporting the
        // same code every frame does not keep invalidating its own work.
        if (!current.suspended || current.captureProblem != code) recognitionGeneration++
        if (state.value.clock != null) {
            // A capture problem drops the clock so advice stops relying on game time that can no
            // longer be confirmed; lastConfirmedClock still keeps the last value for checkpoints.
            state.value = state.value.copy(clock = null)
            revision++
        }
        diag { it.copy(recognition = detail, tabletHudAt = 0L, suspended = true, captureProblem = code, captureDetail = detail) }
        voice.stop()
        recalculate()
    }

    private fun recognitionAllowed(generation: Long, capturedAt: Long): Boolean {
        val current = diagnostics.value
        return RecognitionCommitPolicy.allows(
            generation, recognitionGeneration, current.captureRunning,
            current.inputPaused, current.suspended, capturedAt,
            current.lastFrameAt, System.currentTimeMillis()
        )
    }

    fun authorization(pending: Boolean) {
        // Starting authorization clears any capture problem code; ending it leaves the existing
        // code in place.
        diag { it.copy(authorizationPending = pending, captureProblem = if (pending) "" else it.captureProblem) }
        refreshRuntimeStatus()
    }

    fun clearCaptureProblem() {
        diag { it.copy(captureProblem = "", captureDetail = "") }
    }

    /**
     * Builds RuntimeEvidence from diagnostics, game state and the active ROI snapshot and stores
     * the resolved status; example: three enabled regions of which two are calibrated give
     * enabledFields 3 and calibratedFields 2.
     */
    fun refreshRuntimeStatus() {
        val current = diagnostics.value
        val game = state.value
        val now = System.currentTimeMillis()
        val roiSnapshot = roi.snapshot()
        val regions = roiSnapshot.regions
        val status = RuntimeStatusResolver.resolve(RuntimeEvidence(
            ready = current.sessionReady,
            captureRunning = current.captureRunning,
            authorizationPending = current.authorizationPending,
            ended = game.ended,
            inputPaused = current.inputPaused,
            suspended = current.suspended,
            captureProblem = current.captureProblem,
            captureDetail = current.captureDetail,
            lastFrameAt = current.lastFrameAt,
            lastProcessedAt = current.lastProcessedAt,
            lastConfirmedAt = current.lastRecognitionAt,
            enabledFields = regions.values.count { it.enabled },
            calibratedFields = regions.values.count { it.enabled && it.calibrated },
            clockFresh = game.clock?.fresh(now) == true,
            layout = roiSnapshot.layout
        ), now)
        diag { it.copy(status = status) }
        // The dedupe check uses the same monitor as the synchronized methods, so two threads
        // cannot both see a change and record the same transition twice.
        synchronized(this) {
            if (lastStatus != status) {
                lastStatus = status
                diagnosticEvent("运行状态", status.code, status.reason, status.action)
            }
        }
    }

    @Synchronized
    fun frameDiagnostics(
        generation: Long,
        capturedAt: Long,
        checks: List<FieldDiagnostic>,
        text: String,
        confirmed: Int,
        now: Long
    ): Boolean {
        // Returns false for frames from an old generation or for an ended match, so the caller can
        // tell that its diagnostics were discarded.
        if (!recognitionAllowed(generation, capturedAt) || state.value.ended) return false
        // Previous checks are keyed by field so only code transitions are logged below.
        val previous = diagnostics.value.fieldChecks.associateBy { it.key }
        diag {
            it.copy(
                fieldChecks = checks,
                ocrText = text,
                templates = templates.count(),
                lastRecognitionAt = if (confirmed > 0) now else it.lastRecognitionAt,
                recognition = if (confirmed > 0) "已确认${confirmed}个字段，其余字段见诊断" else "本次未确认有效字段，原因见逐项诊断",
            )
        }
        // Example: a field that stays at the same failing code across 100 frames adds one history
        // entry, not 100; disabled fields never add entries.
        checks.filter { it.code != "DISABLED" && previous[it.key]?.code != it.code }.forEach { field ->
            diagnosticEvent(field.label, field.code, field.reason, field.action)
        }
        refreshRuntimeStatus()
        return true
    }

    @Synchronized
    fun requestCalibrationSnapshot(): Boolean {
        val request = onSnapshotRequested
        // A snapshot can be requested only while capture is running and a frame handler has
        // installed the callback.
        if (request == null || !diagnostics.value.captureRunning) {
            diagnosticEvent(
                "校准截图", "SNAPSHOT_NOT_STARTED", "尚未运行画面共享，不能采集截图。",
                "先回对局开始画面分析，或直接导入已截好的游戏图片。"
            )
            return false
        }
        // The path of the current snapshot file before the request; the timeout check compares
        // against it to detect that no new file arrived.
        val baseline = snapshot.value?.path
        request()
        scope.launch {
            // After 12 seconds an unchanged path records a timeout event; the method has already
            // returned true by then.
            delay(12_000)
            if (snapshot.value?.path == baseline) diagnosticEvent(
                "校准截图", "SNAPSHOT_TIMEOUT", "请求后12秒没有收到新的校准截图。",
                "核对共享窗口与横屏画面，或使用系统截图导入。"
            )
        }
        diagnosticEvent("校准截图", "SNAPSHOT_REQUESTED", "已请求下一张共享画面。", "切回共享的游戏，保持横屏画面；采集成功后回到校准页。")
        return true
    }

    private fun saveAutomaticDiagnostic() {
        runCatching {
            // Overwrites one fixed file in app storage on each debounced write, so it always
            // reflects the latest state; a failure is reported only through autoReportStatus.
            File(context.filesDir, "diagnostics/最新运行诊断.txt").apply {
                parentFile?.mkdirs()
                writeText(diagnosticText())
            }
        }.onSuccess { diag { it.copy(autoReportStatus = "最新诊断已自动保存") } }
            .onFailure { error ->
                diag { it.copy(autoReportStatus = "诊断文件写入失败：${error.message}；可尝试手动导出") }
            }
    }

    @Synchronized
    fun startMatch(forceNew: Boolean = false) {
        // Throws IllegalArgumentException until session restore has finished, so a new match
        // cannot overwrite a session still being loaded.
        require(diagnostics.value.sessionReady) { "请等待本地记录检查完成" }
        val resume = !forceNew && SessionLifecycle.canResume(state.value)
        // Forcing a new match over a resumable one first finishes the old match with an
        // unconfirmed result, which also writes its report.
        if (forceNew && SessionLifecycle.canResume(state.value)) finishMatch("切换新对局；上一局胜负未确认")
        val next = SessionLifecycle.begin(state.value, UUID.randomUUID().toString(), forceNew)
        // Only a genuinely new match clears the journal, result and last clock; resuming keeps
        // them.
        if (!resume) {
            journal.reset()
            result = null
            lastConfirmedClock = null
        }
        voice.stop()
        resourceUndo = null
        state.value = next
        revision++
        recognitionGeneration++
        diag {
            it.copy(
                lastRecognitionAt = 0L, tabletHudAt = 0L, suspended = true, captureRunning = true,
                authorizationPending = false, captureProblem = "", captureDetail = "",
                fieldChecks = emptyList()
            )
        }
        journal.note(
            if (resume) "继续" else "开始",
            if (resume) "重新授权后继续原对局；等待重新确认游戏时间，旧观察不续期" else "新对局状态已建立"
        )
        recalculate()
        // Saves immediately instead of waiting for the five-second loop so a crash right after
        // starting still leaves a checkpoint.
        saveNow()
    }

    @Synchronized
    fun pauseCapture() {
        recognitionGeneration++
        val before = state.value
        state.value = SessionLifecycle.pause(before)
        // revision changes only if pausing actually altered the state, so repeated pauses do not
        // force a new save.
        if (before != state.value) revision++
        voice.stop()
        diag { it.copy(capture = "已停止采集", captureFps = 0.0, processedFps = 0.0, suspended = true, captureRunning = false, inputPaused = false) }
        journal.note("暂停", "采集已停止，保留本局记录；继续时需重新授权")
        recalculate()
        saveNow()
    }

    @Synchronized
    fun setOverlayEditing(editing: Boolean) {
        // The generation moves only on an actual change, invalidating frames captured before the
        // overlay editor opened or closed.
        if (diagnostics.value.inputPaused != editing) recognitionGeneration++
        diag { it.copy(inputPaused = editing) }
        if (editing) voice.stop()
        recalculate()
    }

    @Synchronized
    fun finishMatch(result: String = "手动结束，胜负未确认") {
        // A no-op for an already ended match or when no match was started, so repeated finish
        // requests write only one report.
        if (state.value.ended || state.value.matchId.isBlank()) return
        val finished = state.value.copy(active = false, ended = true)
        // The visible state drops clock and events, but the report below is built from finished,
        // which still holds them.
        state.value = finished.copy(clock = null, events = emptyList())
        lastConfirmedClock = null
        // The parameter shadows the field, hence this.result.
        this.result = result
        revision++
        recognitionGeneration++
        resourceUndo = null
        journal.note("结束", result)
        saveReport(finished, result, journal.snapshot().second)
        voice.stop()
        recalculate()
        saveNow()
    }

    /**
     * Runs the journal write on IO; a failure is logged, and the report list is refreshed on Main
     * in either case.
     */
    private fun saveReport(state: GameState, result: String, entries: List<JournalEntry>) {
        scope.launch(Dispatchers.IO) {
            runCatching {
                journal.finish(state, result, entries)
            }.onFailure { error ->
                log("复盘保存失败：${error.message}")
            }
            withContext(Dispatchers.Main) {
                refreshReports()
            }
        }
    }

    @Synchronized
    fun updateState(note: String? = null, transform: (GameState) -> GameState) {
        val before = state.value
        state.update(transform)
        val after = state.value
        // Any difference bumps revision; an unchanged transform produces no revision change and
        // therefore no new save.
        if (before != after) revision++
        if (SessionLifecycle.canResume(after) && after.clock != before.clock && after.clock != null) {
            lastConfirmedClock = after.clock
            if (before.clock == null) saveNow()
        }
        if (note != null) {
            // A note marks manual input, so bumping the generation rejects frames captured before
            // the user's correction and keeps them from overwriting it.
            recognitionGeneration++
            journal.note("观察", note)
        }
        // Journals economy and lineup only when their values change, not when only source or
        // timestamp change.
        if (before.economy?.value != after.economy?.value) after.economy?.let { journal.note("经济观察", "${it.value.ally}:${it.value.enemy} / ${it.source.label}", it.at) }
        if (before.allyHeroes?.value != after.allyHeroes?.value || before.enemyHeroes?.value != after.enemyHeroes?.value) {
            journal.note("阵容观察", "我方${after.allyHeroes?.value} / 敌方${after.enemyHeroes?.value}")
        }
        recalculate()
    }

    /**
     * Returns false when the frame is stale or the match ended; the transform is applied through
     * updateState so revision, journal and advice follow.
     */
    fun applyRecognition(generation: Long, capturedAt: Long, transform: (GameState) -> GameState): Boolean = synchronized(this) {
        if (!recognitionAllowed(generation, capturedAt) || state.value.ended) return false
        updateState(transform = transform)
        true
    }

    @Synchronized
    fun recordTabletHud(generation: Long, capturedAt: Long, layout: TabletBattleHud.Layout) {
        // Also drops layouts captured earlier than the one already stored, so out-of-order frames
        // cannot roll the HUD layout back.
        if (!recognitionAllowed(generation, capturedAt) || capturedAt < diagnostics.value.tabletHudAt) return
        diag { it.copy(tabletHudLayout = layout, tabletHudAt = capturedAt) }
    }

    @Synchronized
    fun recordMinimapKills(
        generation: Long,
        matchId: String,
        capturedAt: Long,
        kills: Map<String, Int>
    ) {
        val current = state.value
        if (!recognitionAllowed(generation, capturedAt) || current.matchId != matchId ||
            !current.active || current.ended || "timers" !in settings.value.enabled) return
        // Without a confirmed clock the capture time cannot be mapped to game seconds, so nothing
        // is recorded.
        val gameSec = current.gameSec(capturedAt) ?: return
        var next = current
        kills.forEach { (id, killed) ->
            val camp = MinimapTimers.find(id) ?: return@forEach
            // Example: gameSec 125 and killed 123 give delay 2, which is recorded; killed 121
            // gives 4 and a kill reported ahead of the clock gives a negative value, both skipped.
            val delay = gameSec - killed
            if (delay !in 0 until 3) return@forEach
            // Checked against next, not current, so kills earlier in the same map see events
            // already added in this loop.
            if (!MinimapTimers.canRecord(camp, killed, next.events)) return@forEach
            next = ResourceRecorder.recordAt(
                next, id, capturedAt, killed,
                Source.TEMPLATE,
                camp.kind == CampKind.CRAB
            ).first
            journal.note("野区", "${camp.label} ${killed} 秒画面确认击败", capturedAt)
        }
        if (next != current) {
            // Applies all accepted kills as one state change and saves at once.
            updateState { next }
            saveNow()
        }
    }

    @Synchronized
    fun clockRegressed(matchId: String, seconds: Int): Boolean =
        state.value.let { it.matchId == matchId && SessionLifecycle.clockRegressed(
            SessionLifecycle.previousGameSecond(it, lastConfirmedClock), seconds
        ) }

    @Synchronized
    fun confirmBattleClock(
        generation: Long,
        matchId: String,
        clock: Observed<Int>,
        restart: Boolean
    ): Boolean {
        val before = state.value
        if (!recognitionAllowed(generation, clock.at) || before.matchId != matchId ||
            before.ended || restart != clockRegressed(matchId, clock.value)) return false
        if (restart) {
            // A regressed clock starts a fresh match; clearing suspended afterwards lets advice
            // resume under the new match.
            startMatch(forceNew = true)
            diag { it.copy(suspended = false) }
        } else {
            val previous = before.clock
            // Rejects a reading not newer than the current clock, and for 30 seconds keeps a fresh
            // manual clock; example: manual at 10 000 ms, reading at 25 000 ms gives 15 000 ms and
            // is refused.
            if (previous != null && (
                    previous.at >= clock.at ||
                    previous.source == Source.MANUAL &&
                    previous.fresh(clock.at) &&
                    clock.at - previous.at < 30_000)) return false
        }
        updateState { it.copy(clock = clock) }
        return true
    }

    @Synchronized
    fun finishRecognized(generation: Long, matchId: String, result: String, capturedAt: Long) {
        // Ignored for stale frames or another match; finishMatch itself ignores an already ended
        // match.
        if (!recognitionAllowed(generation, capturedAt) || state.value.matchId != matchId) return
        finishMatch(result)
    }

    @Synchronized
    fun recalculate() {
        val now = System.currentTimeMillis()
        // Refreshes the runtime status first so the pause check below reads current diagnostics.
        refreshRuntimeStatus()
        val started = System.nanoTime()
        val current = state.value
        val pausedCapture = diagnostics.value.suspended || diagnostics.value.inputPaused
        val why = if (diagnostics.value.inputPaused) "浮窗校正中，提交或取消后继续识别" else diagnostics.value.capture
        // While an active match is suspended or being edited, a fixed priority-100 pause advice
        // expiring in two seconds replaces the engine's decision.
        val decision = if (current.active && pausedCapture) Decision(
            primary = Advice(
                id = "paused",
                action = "等待有效游戏画面",
                reason = why,
                alternative = "检查所选共享窗口",
                risk = "暂停期间不发出战术指挥",
                next = "回到授权的游戏窗口",
                priority = 100,
                confidence = 1.0,
                expiresAt = now + 2_000
            ),
            alternatives = emptyList(),
            strength = null,
            dataNotes = listOf(why)
        )
        else engine.decide(current, rules.pack.copy(confirmed = rules.current), now, settings.value.enabled)
        this.decision.value = decision
        diag { it.copy(decisionMs = (System.nanoTime() - started) / 1_000_000.0) }
        // No journal entries or voice output for inactive matches.
        if (!state.value.active) return
        journal.advice(decision.primary)
        if (!pausedCapture) {
            val timer = if ("timers" in settings.value.enabled) {
                TimerEngine.views(current, rules.pack, now, rules.current).firstOrNull {
                    // A timer without a remaining value becomes 9999 and is excluded; example:
                    // remaining 12 qualifies, remaining 0 or 20 do not.
                    val seconds = it.remaining ?: 9999
                    seconds in 1..15
                }
            } else null
            // A due timer is spoken instead of the primary advice only when that advice's priority
            // is below 95.
            if (timer != null && decision.primary.priority < 95) {
                val killed = current.events.lastOrNull { it.id == timer.id }?.killedAtGameSec
                voice.offer(
                    Advice(
                        id = "timer-${timer.id}-${killed}",
                        action = "${timer.name}预计${timer.remaining}秒后刷新",
                        reason = "按已确认规则与击杀事件计时",
                        alternative = "先确认资源视野",
                        risk = "刷新时间不代表敌方位置",
                        next = "视情况集合",
                        priority = 80,
                        confidence = .8,
                        expiresAt = now + 5_000
                    )
                )
            } else {
                voice.offer(decision.primary)
            }
        }
    }

    @Synchronized
    fun resourceKilled(id: String) {
        // Throws IllegalStateException for an id missing from the rule pack or having no name.
        val definition = rules.pack.resources.firstOrNull { it.id == id } ?: error("未知资源")
        val name = definition.name ?: error("未知资源")
        val now = System.currentTimeMillis()
        val (next, recorded) = ResourceRecorder.record(state.value, id, now)
        // Stored before updateState so the undo window exists as soon as the new state is
        // published.
        resourceUndo = recorded
        updateState("$name 在游戏 ${recorded.recorded.killedAtGameSec} 秒人工确认击杀；20秒内可撤销") { next }
        saveNow()
    }

    @Synchronized
    fun minimapKilled(id: String) {
        val camp = MinimapTimers.find(id) ?: error("未知野点")
        val now = System.currentTimeMillis()
        val current = state.value
        // Manual camp kills need a confirmed clock and a camp that can currently be recorded;
        // otherwise an exception reaches the caller.
        val gameSec = current.gameSec(now) ?: error("请先确认本局游戏时钟")
        require(MinimapTimers.canRecord(camp, gameSec, current.events)) {
            "该野点还未刷新、已停刷或正在倒计时"
        }
        val (next, recorded) = ResourceRecorder.recordAt(
            current, id, now, gameSec, Source.MANUAL, camp.kind == CampKind.CRAB
        )
        resourceUndo = recorded
        updateState("${camp.label}在游戏 $gameSec 秒人工确认击败") { next }
        saveNow()
    }

    @Synchronized
    fun canUndoResource(now: Long = System.currentTimeMillis()): Boolean =
        ResourceRecorder.canUndo(state.value, resourceUndo, now)

    /**
     * Holds only the latest recorded kill; cleared on start, finish and undo, so only one step can
     * be undone.
     */
    private var resourceUndo: ResourceUndo? = null

    @Synchronized
    fun undoResourceKilled() {
        // Throws IllegalStateException when nothing is pending.
        val pending = resourceUndo ?: error("没有可撤销的资源记录")
        val next = ResourceRecorder.undo(state.value, pending, System.currentTimeMillis())
        resourceUndo = null
        updateState("撤销上次资源击杀记录：${pending.recorded.id}") { next }
        saveNow()
    }

    /**
     * Each quick action passes a note, so it journals the input and bumps the generation to reject
     * older frames.
     */
    fun quickSignal(signal: BattleSignal) {
        updateState("浮窗确认：${signal.label}") { ManualActions.signal(it, signal, System.currentTimeMillis()) }
    }

    fun quickAlive(ally: Int, enemy: Int) {
        updateState("浮窗确认存活人数 $ally:$enemy") { ManualActions.alive(it, ally, enemy, System.currentTimeMillis()) }
    }

    fun quickOpening(route: String, enemy: Boolean) {
        updateState(if (enemy) "人工确认可见的敌方$route" else "实际路线改为$route") { ManualActions.opening(it, route, enemy, System.currentTimeMillis()) }
    }

    /**
     * Builds the plain-text diagnostic report from the current diagnostics, observed game fields,
     * diagnostic history and journal events.
     */
    private fun diagnosticText(): String {
        val current = diagnostics.value
        val game = state.value
        val now = System.currentTimeMillis()
        val report = StringBuilder()
        report.appendLine("报告生成：${Instant.ofEpochMilli(now)}")
        report.appendLine("星辰王者助手 1.0.11")
        report.appendLine("Android ${Build.VERSION.RELEASE} / ${Build.MODEL}")
        report.appendLine("当前权限：悬浮窗=${Settings.canDrawOverlays(context)}，通知=${NotificationManagerCompat.from(context).areNotificationsEnabled()}，采集服务=${current.captureRunning}，等待授权=${current.authorizationPending}")
        report.appendLine("实时状态：${current.status.title} [${current.status.code}]")
        report.appendLine("原因：${current.status.reason}")
        report.appendLine("处理：${current.status.action}")
        report.appendLine("采集：${current.capture}")
        report.appendLine("实际采集FPS：${"%.2f".format(current.captureFps)}")
        report.appendLine("实际识别FPS：${"%.2f".format(current.processedFps)}")
        report.appendLine("尺寸：${current.size}")
        report.appendLine("帧总数：${current.frames}")
        report.appendLine("识别：${current.recognition}")
        report.appendLine("OCR耗时：${current.recognitionMs}ms")
        report.appendLine("决策耗时：${current.decisionMs}ms")
        report.appendLine("最后帧：${current.lastFrameAt}")
        report.appendLine("最后确认识别：${current.lastRecognitionAt}")
        // Used heap in MiB: total minus free memory, divided by 1 048 576.
        report.appendLine("内存：${(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576}MiB")
        report.appendLine("模型：${current.model}")
        report.appendLine("模板：${current.templates}")
        report.appendLine("语音：${current.voice}")
        report.appendLine("规则：${rules.pack.version}，${rules.pack.updated}，确认=${rules.pack.confirmed}，当前=${rules.current}")
        report.appendLine("识别布局：${roi.active.value.title} / 配置版本 ${roi.revision} / 模板版本 ${templates.getRevision()}")
        listOf("时间" to game.clock, "经济" to game.economy, "等级" to game.levels, "我方阵容" to game.allyHeroes, "敌方阵容" to game.enemyHeroes, "金币" to game.gold, "装备" to game.equipment).forEach { (name, value) ->
            val text = value?.let { "${it.value} / ${it.source.label} / ${it.age(now)}秒前 / 一致性分数${it.confidence}" } ?: "未知"
            report.appendLine("$name：$text")
        }
        report.appendLine()
        report.appendLine("逐项识别原因（本次共享/布局）：")
        current.fieldChecks.forEach { field ->
            report.appendLine("${field.label} [${field.code}]：${field.reason}")
            report.appendLine("处理：${field.action}")
            report.appendLine("原始内容：${field.raw.ifBlank { "空" }}")
        }
        report.appendLine()
        report.appendLine("独立诊断历史（保留最近200条，退出重开仍保留）：")
        diagnosticHistory.entries.value.forEach { item ->
            report.appendLine("${Instant.ofEpochMilli(item.at)}～${Instant.ofEpochMilli(item.lastAt)} ${item.module} [${item.code}] ×${item.repeats}")
            report.appendLine("原因：${item.detail}")
            report.appendLine("处理：${item.action}")
        }
        report.appendLine("自动报告：${current.autoReportStatus}")
        val storageWarning = diagnosticHistory.storageWarning
        report.appendLine("诊断文件状态：${storageWarning.ifBlank { "正常" }}")
        report.appendLine("最近错误：${current.error}")
        report.appendLine()
        report.appendLine("事件：")
        report.appendLine(journal.exportEvents())
        report.appendLine("本地对局：${current.checkpointStatus} / 保存时间 ${current.checkpointAt} / 浮窗输入暂停 ${current.inputPaused}")
        return report.toString()
    }

    fun diagnosticFile(): File {
        // Refreshes status first so the exported file reflects the current moment; the file is
        // written on the calling thread into the cache exports folder with a
        // millisecond-timestamped name.
        refreshRuntimeStatus()
        return File(context.cacheDir, "exports").apply { mkdirs() }.let {
            File(it, "星辰王者助手-诊断-${System.currentTimeMillis()}.txt").also { file -> file.writeText(diagnosticText()) }
        }
    }
}
