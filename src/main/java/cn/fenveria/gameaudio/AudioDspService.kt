/*
 * Runs a foreground service that, while its run-gate token stays active, drives three polling
 * loops and a configuration collector on one IO scope. The detection loop merges screen state,
 * usage-stats results, the latest playback snapshot, UI window state and frame samples into a
 * GamePresence decision and stores it as observation. The audio loop writes playback and then
 * either clears or updates the engine, depending on account, preset, screen and that observation.
 * The graphics loop refreshes colorStatus. Conflated channels let device callbacks, intents and
 * config changes wake the loops early, and stopNow or onDestroy cancel every job before effects
 * are released.
 */
package cn.fenveria.gameaudio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.fenveria.gameaudio.core.AudioFailure
import cn.fenveria.gameaudio.core.GamePresence
import cn.fenveria.gameaudio.core.PreviewLease
import cn.dorvaza.king.UnifiedActivity
import cn.dorvaza.king.unified.UnifiedRepo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class AudioDspService : Service() {
    private lateinit var engine: AudioEngineManager
    private lateinit var fps: FpsMonitor
    private lateinit var graphics: GraphicsController
    internal lateinit var overlay: StatusOverlay
    internal lateinit var tint: ScreenTint
    /**
     * SupervisorJob keeps an exception in one loop from cancelling the sibling loops launched on
     * the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    private var audioWorker: Job? = null
    private var graphicsWorker: Job? = null
    private var configurationJob: Job? = null
    /**
     * Taken from runGate.begin() in onCreate and passed to every store write, while each loop and
     * UI step proceeds only while runGate.active(token) holds.
     */
    internal var token = 0L
    /**
     * Read from IO loops and the main thread, hence volatile; once set it is never cleared here,
     * so stopNow runs its body at most once per instance.
     */
    @Volatile private var stopping = false
    /**
     * Set on the device-callback thread and consumed by the audio loop, which resets it before
     * re-detecting output.
     */
    @Volatile private var routeChanged = false
    /**
     * CONFLATED means several trySend calls before one receive collapse into a single wakeup, and
     * trySend never suspends, so callbacks and intents can signal without blocking.
     */
    internal val settingsChanged = Channel<Unit>(Channel.CONFLATED)
    internal val graphicsChanged = Channel<Unit>(Channel.CONFLATED)

    /**
     * Written by the audio loop and read by the detection loop; its timestamp lets the reader
     * reject snapshots older than five seconds.
     */
    @Volatile private var playback = PlaybackSnapshot()
    /**
     * The 8000 ms lease length matches the delay in showPreview, so the scheduled expiry and the
     * lease agree.
     */
    private val previewLease = PreviewLease(8000L)
    /**
     * Written once per detection round and read by gameActiveNow, renderTint and the audio loop's
     * waiting message.
     */
    @Volatile private var observation = GameObservation()
    private var previewJob: Job? = null
    @Volatile private var colorStatus = "鲜艳度检测中"
    internal var lastNotification = ""
    /**
     * Any device added or removed forces the audio loop to clear the engine and re-detect output
     * on its next wakeup.
     */
    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(d: Array<out AudioDeviceInfo>) {
            routeChanged = true
            settingsChanged.trySend(Unit)
        }
        override fun onAudioDevicesRemoved(d: Array<out AudioDeviceInfo>) {
            routeChanged = true
            settingsChanged.trySend(Unit)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The token is obtained before any component is built, so the engine and graphics
        // controller share the same run identity.
        token = Kernel.store.runGate.begin()
        UnifiedRepo.runningGame = "peace"
        engine = AudioEngineManager(Kernel.store, Kernel.root, token)
        overlay = StatusOverlay(this)
        tint = ScreenTint(this)
        graphics = GraphicsController(Kernel.graphics, token)
        fps = FpsMonitor(Kernel.root)
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "audio_dsp", "星辰游戏助手", NotificationManager.IMPORTANCE_LOW)
        channel.setSound(null, null)
        manager.createNotificationChannel(channel)
        val first = notification("准备接入")
        // API 34 and above require an explicit foreground service type, so the special-use type is
        // passed there.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(11, first,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(11, first)
        Kernel.detector.refreshOutput()
        Kernel.detector.audio.registerAudioDeviceCallback(callback, null)
        Kernel.store.patchRuntime(token) { it.copy(
            alive = true, stage = "检测中") }
        Kernel.store.log("服务", "用户启动前台服务")
        val detector = GameForegroundDetector(Kernel.app)
        // Detection loop: one round per second, stopping when the gate closes, the scope is
        // cancelled or account checks fail twice.
        worker = scope.launch {
            while (isActive && Kernel.store.runGate.active(token)) {
                // The tint is hidden before a single refresh attempt; only if the account is still
                // unusable afterwards does the service stop.
                if (!Kernel.auth.canUse()) {
                    withContext(Dispatchers.Main) { tint.hide() }
                    Kernel.auth.refresh()
                    if (!Kernel.auth.canUse()) {
                        withContext(Dispatchers.Main) {
                            // stopNow touches overlay views and service lifecycle, so it runs on
                            // Main; the break then leaves this loop without waiting for
                            // cancellation.
                            stopNow("账户验证暂不可用")
                        }
                        break
                    }
                }
                val interactive = getSystemService(PowerManager::class.java)
                    .isInteractive
                val target = GameRegistry.selected()
                val usageAllowed = detector.allowed()
                // Without usage permission, or if game() throws, usage evidence counts as not in
                // game.
                val usageGame = if (usageAllowed)
                    runCatching { detector.game() }
                        .getOrDefault(false)
                else false
                val remote = playback
                // A snapshot whose "game" differs from the selected target is ignored entirely.
                val playbackGame = remote.value?.let {
                    if (it.optString("game") == target) it else null }
                val config = Kernel.store.config.value
                // Frames are sampled only with the screen on, monitoring enabled and the account
                // allowing it; otherwise the reading carries just an explanatory message and no
                // fps value.
                val measuredFrames = if (interactive && config.fps &&
                    Kernel.auth.canFps()) fps.sample(target)
                    else FpsReading(message = when {
                        !interactive -> "屏幕已关闭"
                        !config.fps -> "帧率监测已关闭"
                        else -> "当前账户未开放帧率监测"
                    })
                val nowMs = SystemClock.elapsedRealtime()
                // Playback snapshots only count while they are at most five seconds old.
                val playbackFresh = playbackGame != null &&
                    (nowMs - remote.at) in 0..5000
                val playerGame = if (playbackFresh)
                    // playbackFresh already implies playbackGame is non-null, which the !! relies
                    // on.
                    playbackGame!!.optString("foreground") else ""
                val ui = Kernel.store.uiWindow.value
                // A null, NaN or infinite fps all count as no fresh frames.
                val freshGameFrames = measuredFrames.fps?.isFinite() == true
                val decision = GamePresence.decide(
                    GamePresence.Signal(
                        target,
                        packageName,
                        interactive,
                        playbackFresh &&
                            playbackGame!!
                                .optBoolean("gameVisibilityKnown"),
                        playbackGame != null &&
                            playbackGame.optBoolean("gameVisible"),
                        playerGame,
                        usageAllowed,
                        usageGame,
                        ui.visible,
                        ui.multiWindow,
                        freshGameFrames
                    ))
                // The observation is stamped with nowMs; gameActiveNow ignores it once it is more
                // than 5000 ms old.
                observation = GameObservation(
                    target, decision.active(), decision.known(), nowMs,
                    decision.source())
                // The runtime gameActive field receives decision.known(), not decision.active().
                Kernel.store.patchRuntime(token) { runtime -> runtime.copy(
                    gameActive = decision.known(),
                    fps = measuredFrames.fps,
                    fpsDetail = measuredFrames.message,
                    fpsLayer = measuredFrames.layer,
                    fpsSampledAt = nowMs) }
                Kernel.store.diagnostic(
                    token, "前台检测",
                    "source=${decision.source()}\n" +
                        "focused=$playerGame\n" +
                        "visiblePackages=${playbackGame?.optJSONArray("visiblePackages")}\n" +
                        "visibilityKnown=${playbackGame?.optBoolean("gameVisibilityKnown")}\n" +
                        "gameVisible=${playbackGame?.optBoolean("gameVisible")}\n" +
                        "snapshotFresh=$playbackFresh\n" +
                        "game=$target\n" +
                        "inGame=${decision.active()}\n" +
                        "usageGame=$usageGame\n" +
                        "ui=$ui\n" +
                        "freshGameFrames=$freshGameFrames\n" +
                        "interactive=$interactive")
                // UI work is rechecked against the gate on Main because a stop may have happened
                // while this round ran on IO.
                withContext(Dispatchers.Main) {
                    if (Kernel.store.runGate.active(token)) {
                        renderTint()
                        val status = Kernel.store.runtime.value
                        overlay.update(status)
                        // The notification is reposted only when the stage text changes, avoiding
                        // a notify call every second.
                        if (status.stage != lastNotification) {
                            lastNotification = status.stage
                            getSystemService(NotificationManager::class.java)
                                .notify(11, notification(status.stage))
                        }
                    }
                }
                delay(1000)
            }
        }
        // Audio loop: runs immediately, then waits up to one second or until settingsChanged
        // fires.
        audioWorker = scope.launch {
            while (isActive && Kernel.store.runGate.active(token)) {
                try {
                    // The flag is reset before clearing, so a device change arriving during the
                    // refresh sets it again and is handled next round.
                    if (routeChanged) {
                        routeChanged = false
                        engine.clear()
                        Kernel.detector.refreshOutput()
                        Kernel.store.log("设备", "输出设备改变，重新检测游戏会话；耳机=${Kernel.store.profile.value.headphones}")
                    }
                    val interactive = getSystemService(PowerManager::class.java)
                        .isInteractive
                    val currentGame = GameRegistry.selected()
                    // Inspection happens only with the screen on and a usable account; a null
                    // result is still stored with a fresh timestamp, so the detection loop sees no
                    // snapshot.
                    val audioPlayback = (if (interactive &&
                        Kernel.auth.canUse()) engine.inspect() else null)
                        ?.let {
                            if (it.optString("game") == currentGame) it else null
                        }
                    playback = PlaybackSnapshot(
                        audioPlayback, SystemClock.elapsedRealtime())
                    val config = Kernel.store.config.value
                    // Branches are checked in order: account, the "原始" preset, screen off or auto
                    // mode without an active game, and only then the engine update.
                    if (!Kernel.auth.canUse()) engine.clear()
                    else if (config.preset == "原始") {
                        engine.clear()
                        // These copy arguments after alive are positional, so they bind to
                        // RuntimeState's constructor parameters in declaration order.
                        Kernel.store.patchRuntime(token) { it.copy(
                            it.alive, "原始音频", "无", emptyList(), 0,
                            "未处理音频", "无") }
                    } else if (!interactive ||
                        (config.autoGame && !gameActiveNow())) {
                        engine.clear()
                        Kernel.store.patchRuntime(token) { it.copy(
                            it.alive, "自动模式等待", "无", emptyList(), 0,
                            when {
                                !interactive -> "屏幕已关闭，已恢复原声"
                                !observation.known -> "暂未确认游戏画面，请开启应用使用情况权限"
                                else -> "游戏画面已离开，返回游戏后自动恢复"
                            }, "无") }
                    } else engine.update(audioPlayback) { audioAllowed() }
                    withContext(Dispatchers.Main) {
                        if (Kernel.store.runGate.active(token)) overlay.update(Kernel.store.runtime.value)
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrowing keeps cancellation from being swallowed by the generic handler
                    // below, so cancelling the job ends the loop.
                    throw cancelled
                } catch (error: Exception) {
                    if (Kernel.store.runGate.active(token)) {
                        // The clear is wrapped so a second failure while cleaning up cannot escape
                        // the handler and end the loop.
                        runCatching { engine.clear() }
                        val failure = AudioFailure.classify(error)
                        Kernel.store.patchRuntime(token) { it.copy(
                            it.alive, "未接入 · ${failure.label}", "无", emptyList(), 0,
                            failure.detail, "无") }
                        Kernel.store.diagnostic(token, "音频监测错误",
                            "step=音频监测循环\nreason=${failure.name}\n" + error.stackTraceToString(), true)
                        Kernel.store.log("接入", "音频监测循环 / $error")
                    }
                }
                // A timeout returns null and the loop simply continues, giving at most a
                // one-second interval between rounds.
                withTimeoutOrNull(1000) { settingsChanged.receive() }
            }
        }
        graphicsWorker = scope.launch {
            while (isActive && Kernel.store.runGate.active(token)) {
                val config = Kernel.store.config.value
                // The filter is permitted only for an account that allows it and while
                // gameActiveNow holds; the returned text feeds renderTint.
                colorStatus = graphics.update(
                    config, Kernel.auth.canFilter() && gameActiveNow())
                withContext(Dispatchers.Main) {
                    if (Kernel.store.runGate.active(token)) {
                        renderTint()
                        overlay.update(Kernel.store.runtime.value)
                    }
                }
                withTimeoutOrNull(1000) { graphicsChanged.receive() }
            }
        }
        // Runs on Main for the life of the service; each config emission re-renders the tint and
        // wakes both worker loops.
        configurationJob = scope.launch(Dispatchers.Main) {
            Kernel.store.config.collect {
                renderTint()
                if (Kernel.store.runGate.active(token)) {
                    overlay.update(Kernel.store.runtime.value)
                }
                settingsChanged.trySend(Unit)
                graphicsChanged.trySend(Unit)
            }
        }
    }

    /**
     * Mirrors the audio loop's branch conditions plus stopping and the run gate, so any one of
     * them turning false makes this return false.
     */
    private fun audioAllowed(): Boolean {
        val config = Kernel.store.config.value
        return !stopping &&
            Kernel.store.runGate.active(token) &&
            Kernel.auth.canUse() &&
            config.preset != "原始" &&
            getSystemService(PowerManager::class.java).isInteractive &&
            (!config.autoGame || gameActiveNow())
    }

    /**
     * Compares the observed game with the profile's gamePackage and accepts ages 0 to 5000 ms; for
     * example at=20000 passes at now=25000 and fails at now=25001.
     */
    private fun gameActiveNow(): Boolean {
        val snapshot = observation
        return getSystemService(PowerManager::class.java).isInteractive &&
            snapshot.active &&
            snapshot.game == Kernel.store.profile.value.gamePackage &&
            (SystemClock.elapsedRealtime() - snapshot.at) in 0..5000
    }

    private fun showPreview() {
        // The early return keeps a stopped or unauthorised service from taking a lease.
        if (stopping || !Kernel.store.runGate.active(token) ||
            !Kernel.auth.canFilter()) return
        val probe = Kernel.store.config.value.copy(
            filter = true, saturation = 100f, tint = "冷色",
            filterStrength = 16f)
        // A trial update with the probe settings tests whether the overlay can load; on failure
        // the lease is never requested, so no preview starts.
        if (!tint.update(probe, true)) {
            Kernel.store.patchRuntime(token) { it.copy(
                visual = "请允许悬浮窗后再预览") }
            return
        }
        // Each request yields a new generation; the earlier expiry job is cancelled, and expire
        // only succeeds for the current generation, so an older timer cannot end a newer preview.
        val generation = previewLease.request(SystemClock.elapsedRealtime())
        previewJob?.cancel()
        renderTint()
        previewJob = scope.launch(Dispatchers.Main) {
            delay(8000)
            if (previewLease.expire(generation, SystemClock.elapsedRealtime())) renderTint()
        }
    }

    internal fun renderTint() {
        // After stopping or once the gate closes, the tint is only hidden and no status is
        // written.
        if (stopping || !Kernel.store.runGate.active(token)) {
            tint.hide()
            return
        }
        val now = SystemClock.elapsedRealtime()
        val interactive =
            getSystemService(PowerManager::class.java).isInteractive
        // A lease counts only while the screen is on, so the preview is not applied with the
        // screen off.
        val previewing = interactive &&
            previewLease.active(now)
        val real = Kernel.store.config.value
        val config = if (previewing) real.copy(
            filter = true, saturation = 100f, tint = "冷色",
            filterStrength = 16f) else real
        val active = gameActiveNow()
        val allowed = Kernel.auth.canFilter() && (previewing || active)
        val loaded = tint.update(config, allowed)
        // The first matching case wins: an active preview outranks every other state, and the
        // graphics loop's colorStatus is shown only for an active game with saturation other than
        // 100.
        val base = when {
            previewing && Kernel.auth.canFilter() ->
                "冷色测试滤镜 · 8 秒后自动恢复"
            !real.filter -> "画面调节已关闭"
            !Kernel.auth.canFilter() -> "当前账户未开放画面调节"
            !observation.known -> "暂未确认游戏画面，请开启应用使用情况权限"
            !active -> "等待游戏画面"
            real.saturation == 100f -> "原生鲜艳度"
            else -> colorStatus
        }
        // The overlay suffix is added only when the filter is allowed, enabled, has a tint other
        // than "无" and a positive strength.
        val message = base +
            if (allowed && config.filter && config.tint != "无" &&
                config.filterStrength > 0f)
                if (loaded) " · 色温滤镜已加载" else " · 请允许悬浮窗后使用色温滤镜"
            else ""
        Kernel.store.patchRuntime(token) { it.copy(visual = message) }
        Kernel.store.diagnostic(token, "滤镜检测",
            "allowed=$allowed\npreview=$previewing\nconfig=${config.saturation}/" +
                "${config.tint}/${config.filterStrength}\noverlayPermission=" +
                Settings.canDrawOverlays(this) +
                "\ntintLoaded=$loaded\ngameObservation=$observation" +
                "\nfocusAgeMs=${now - observation.at}" +
                "\nstatus=${Kernel.store.runtime.value.visual}")
    }

    /**
     * Both actions send the same stop broadcast; the two pending intents use different request
     * codes, 2 and 1.
     */
    internal fun notification(status: String): Notification {
        val stop = PendingIntent.getBroadcast(this, 2,
            Intent(this, StopAudioReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = PendingIntent.getActivity(this, 1,
            Intent(this, UnifiedActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, "audio_dsp")
            .setSmallIcon(cn.dorvaza.king.R.drawable.ic_audio).setContentTitle("星辰游戏助手 · $status")
            .setContentText("停止即可恢复原音").setContentIntent(open).setOngoing(true).setSilent(true)
            .addAction(0, "停止", stop).addAction(0, "恢复系统声音", stop).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            // An unusable account stops the service whatever action arrived.
            intent?.action == "restore" || !Kernel.auth.canUse() ->
                stopNow()
            intent?.action == "preview-filter" &&
                Kernel.auth.canFilter() -> showPreview()
            intent?.action == "retry-audio" -> {
                engine.requestRetry()
                settingsChanged.trySend(Unit)
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    /**
     * Cancels all loops and hides overlays at once; engine and graphics release happen later in
     * onDestroy.
     */
    internal fun stopNow(reason: String = "用户停止") {
        if (stopping) return
        stopping = true
        Kernel.store.markStopping(token, reason)
        worker?.cancel()
        audioWorker?.cancel()
        graphicsWorker?.cancel()
        configurationJob?.cancel()
        previewJob?.cancel()
        previewLease.cancel()
        Kernel.root.cancelPendingRead()
        overlay.hide()
        tint.hide()
        Kernel.tones.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopNow()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Repeats the cancellation steps because destruction can arrive without stopNow, for example
     * through stopService; runningGame is reset only if it still holds this service's value.
     */
    override fun onDestroy() {
        if (UnifiedRepo.runningGame == "peace")
            UnifiedRepo.runningGame = ""
        stopping = true
        Kernel.store.markStopping(token, "正在释放音效与助手")
        worker?.cancel()
        audioWorker?.cancel()
        graphicsWorker?.cancel()
        configurationJob?.cancel()
        previewJob?.cancel()
        previewLease.cancel()
        // The scope is cancelled here, so the final cleanup below is launched on Kernel.scope
        // instead.
        scope.cancel()
        Kernel.root.cancelPendingRead()
        Kernel.detector.audio.unregisterAudioDeviceCallback(callback)
        overlay.hide()
        tint.hide()
        Kernel.tones.stop()
        Kernel.scope.launch {
            try {
                engine.emergencyClose()
                graphics.close()
                Kernel.store.log("恢复", "服务已停止，自有效果与助手已释放")
            } finally { Kernel.store.finishStop(token) }
        }
        super.onDestroy()
    }

    companion object {
        fun start(c: Context) {
            // Start requests are ignored while the stage equals "恢复中".
            if (Kernel.store.runtime.value.stage == "恢复中") return
            if (!Kernel.auth.canUse()) {
                Kernel.auth.showError("请先登录后开始增强")
                return
            }
            ContextCompat.startForegroundService(
                c, Intent(c, AudioDspService::class.java))
        }

        fun restore(c: Context) {
            Kernel.tones.stop()
            Kernel.root.cancelPendingRead()
            // stopService returns false when no instance was running, in which case the journal
            // and runtime state are reset directly.
            if (!c.stopService(Intent(c, AudioDspService::class.java))) {
                Kernel.store.clearJournal()
                Kernel.store.runtime.value = RuntimeState()
            }
        }

        fun retry(c: Context) {
            // Retry is sent only to a running service with a usable account; onStartCommand then
            // requests an engine retry and wakes the audio loop.
            if (Kernel.store.runtime.value.alive &&
                Kernel.auth.canUse())
                ContextCompat.startForegroundService(
                    c, Intent(c, AudioDspService::class.java).setAction("retry-audio"))
        }

        fun preview(c: Context) {
            // Previews require a running service; onStartCommand checks filter permission again
            // before showing one.
            if (!Kernel.store.runtime.value.alive) {
                Kernel.auth.showError("请先开始增强，再预览滤镜")
                return
            }
            if (!Kernel.auth.canFilter()) return
            ContextCompat.startForegroundService(
                c, Intent(c, AudioDspService::class.java)
                    .setAction("preview-filter"))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
