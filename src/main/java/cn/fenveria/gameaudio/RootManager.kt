/*
 * RootManager checks whether `su` runs as uid 0, caches the result in volatile fields and shared
 * preferences, and sends each read either to a `su` shell or to `Kernel.shizuku` when only Shizuku
 * is authorized. Two mutexes serialize the work: `lock` guards detection and most reads, while
 * `monitorLock` serializes layer listing and latency sampling separately. The private `run` helper
 * executes a process with a timeout and drains its output on a daemon thread, capped at 2,000,000
 * bytes. It registers read-only processes so `cancelPendingRead` can kill them. `helper` and
 * `graphicsHelper` start daemon classes from the app's own APK through `app_process` under `su`.
 */
package cn.fenveria.gameaudio

import android.app.Application
import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Tracks the Root grant state and runs root commands and helper daemons. */
class RootManager(private val app: Application, private val store: AudioStore) {
    private val lock = Mutex()
    private val monitorLock = Mutex()
    /**
     * Holds processes that `run` starts with `readOnly` set; it is a concurrent set because
     * `cancelPendingRead` touches it without taking either mutex.
     */
    private val activeReads = ConcurrentHashMap.newKeySet<Process>()
    /**
     * Only the caller whose `remove` succeeds destroys a given process here.
     */
    fun cancelPendingRead() {
        activeReads.forEach { process ->
            if (activeReads.remove(process)) process.destroyForcibly()
        }
    }
    private val permissionPrefs = app.getSharedPreferences("root-permission-state", Context.MODE_PRIVATE)
    @Volatile var rootChecked = false
        private set
    @Volatile var rootChecking = true
        private set
    @Volatile var rootGranted = false
        private set
    @Volatile private var checkedAt = 0L
    val wasGranted get() = permissionPrefs.getBoolean("last_granted", false)
    /**
     * Skips a new `su` probe if the last detection finished under 3,000 ms ago; otherwise `detect`
     * waits on `lock`.
     */
    suspend fun recheck(){if(rootChecked&&SystemClock.elapsedRealtime()-checkedAt<3_000)return;detect()}
    val granted: Boolean get() = rootGranted || Kernel.shizuku.authorized()
    val label: String get() = when {
        rootGranted -> "Root"; Kernel.shizuku.authorized() -> "Shizuku"; else -> "未授权"
    }
    suspend fun detect(): Boolean = lock.withLock { withContext(Dispatchers.IO) {
        rootChecking = true
        try {
            rootGranted = runCatching {
                // Root counts only when the `id` output contains `uid=0` as a whole token, e.g.
                // `uid=0(root)`. Any exception, timeout or non-zero exit yields false.
                Regex("uid=0\\b").containsMatchIn(run(listOf("su", "-c", "id"), 12, true))
            }.getOrDefault(false)
            permissionPrefs.edit().putBoolean("last_granted", rootGranted).apply()
            store.log("Root", if (rootGranted) "系统授权已核验" else "当前未获得 Root，可使用 Shizuku")
            rootGranted
        } finally { rootChecking = false; rootChecked = true; checkedAt = SystemClock.elapsedRealtime() }
    } }
    /**
     * LAYERS reads take `monitorLock`, so they do not queue behind detection or other reads that
     * hold `lock`.
     */
    internal suspend fun read(command: ReadCommand): String =
        (if (command == ReadCommand.LAYERS) monitorLock else lock).withLock { withContext(Dispatchers.IO) {
            check(granted) { "Root / Shizuku 未授权" }
            if (rootGranted) run(listOf("su", "-c", command.shell), 6, true)
            else Kernel.shizuku.read(command)
        } }

    suspend fun latency(layer: String): String = monitorLock.withLock { withContext(Dispatchers.IO) {
        check(granted && MonitorCommands.validLayer(layer))
        // Each single quote in the layer name is rewritten as `'\''`, so the whole name stays one
        // shell argument.
        if (rootGranted) run(listOf("su", "-c", "dumpsys -t 2 SurfaceFlinger --latency '${layer.replace("'", "'\\''")}'"), 4, true)
        else Kernel.shizuku.latency(layer)
    } }
    suspend fun graphicsHelper(): AudioHelper {
        check(rootGranted)
        val path = app.applicationInfo.sourceDir
        check(path.startsWith("/data/") && path.endsWith(".apk"))
        val quoted = "'${path.replace("'", "'\\''")}'"
        val process = ProcessBuilder("su", "-c", "CLASSPATH=$quoted /system/bin/app_process / cn.fenveria.gameaudio.RootGraphicsDaemon")
            .redirectErrorStream(true).start()
        return RootAudioClient(process, true)
    }

    private fun run(args: List<String>, timeout: Long, readOnly: Boolean = false): String {
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        if(readOnly) activeReads+=process
        try {
            val output = ByteArrayOutputStream()
            val reader = Thread { runCatching { process.inputStream.use { input ->
                val chunk = ByteArray(4096)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // Writes only up to the 2,000,000-byte cap and then kills the process, so the
                    // size check after `join` fails.
                    if (output.size() + count > 2_000_000) { output.write(chunk, 0, 2_000_000 - output.size()); process.destroyForcibly(); error("诊断超过上限") }
                    output.write(chunk, 0, count)
                }
            } } }
            reader.isDaemon = true; reader.start()
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) { process.destroyForcibly(); error("Root 命令超时") }
            // Waits at most one second for the reader thread to finish draining output after the
            // process exits.
            reader.join(1000)
            check(!reader.isAlive && output.size() < 2_000_000 && process.exitValue() == 0) { "Root 诊断失败" }
            return output.toString("UTF-8")
        } finally {
            if(readOnly)activeReads-=process
            if(process.isAlive)process.destroyForcibly()
        }
    }

    suspend fun helper(): AudioHelper {
        check(granted)
        // Without root, the Shizuku helper is returned instead of a daemon launched through `su`.
        if (!rootGranted) return Kernel.shizuku.helper()
        val path = app.applicationInfo.sourceDir
        check(path.startsWith("/data/") && path.endsWith(".apk"))
        val quoted = "'${path.replace("'", "'\\''")}'"
        val process = ProcessBuilder(
            "su", "-c",
            "CLASSPATH=$quoted /system/bin/app_process / cn.fenveria.gameaudio.RootAudioDaemon"
        ).redirectErrorStream(true).start()
        return RootAudioClient(process)
    }
}
