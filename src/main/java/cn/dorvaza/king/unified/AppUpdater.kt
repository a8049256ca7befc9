/*
 * Downloads, checks and hands to the system installer a newer APK of the running app, described by
 * a JSON release record. receive stores the release, start queues a DownloadManager request for a
 * file named after the release's sha, and poll is driven both by an 800 ms background loop and by
 * the download-complete broadcast; it tracks progress and calls verify on success. The string
 * field stage acts as a state machine: idle, downloading, verifying, ready, permission,
 * installing, or error via fail. init must run first because app is lateinit, and
 * SharedPreferences keep the release, active download and install flag across restarts. The Mutex
 * serialises receive, start and poll, while snapshot, maybeInstall and install read the volatile
 * fields without it.
 */
package cn.dorvaza.king.unified

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so every field below is shared by the broadcast receiver, the polling loop and
 * callers on any thread.
 */
internal object AppUpdater {
    private const val RELEASE_KEY = "latest"
    private const val ACTIVE_KEY = "active"
    private const val DOWNLOAD_ID_KEY = "download_id"
    /**
     * Persists wantInstall so that a download finishing after a restart can still open the
     * installer automatically.
     */
    private const val INSTALL_KEY = "want_install"
    // Version of the running build; only releases with a higher code are kept.
    private const val CURRENT_CODE = 20011L
    private const val CURRENT_NAME = "1.0.11"
    private lateinit var app: Application
    /**
     * The SupervisorJob lets one failing launched poll end without cancelling the long-running
     * polling loop started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    @Volatile private var checked = false
    @Volatile private var release: AppRelease? = null
    @Volatile private var active: AppRelease? = null
    @Volatile private var downloadId = 0L
    /**
     * The values used are idle, downloading, verifying, ready, permission, installing and error.
     */
    @Volatile private var stage = "idle"
    /**
     * Percent from 0 to 100; it stays at 99 or below until verify passes.
     */
    @Volatile private var progress = 0
    @Volatile private var message = ""
    @Volatile private var wantInstall = false

    private val prefs get() = app.getSharedPreferences("app-updater", Context.MODE_PRIVATE)
    private val manager get() = app.getSystemService(DownloadManager::class.java)

    fun init(application: Application) {
        app = application
        // Stored records whose code is not above CURRENT_CODE are dropped, so a release with code
        // 20011 is discarded once this build is running.
        release = read(RELEASE_KEY)?.takeIf { it.code > CURRENT_CODE }
        active = read(ACTIVE_KEY)?.takeIf { it.code > CURRENT_CODE }
        // A download id is restored only if its active release survived the check. Setting stage
        // to downloading makes the loop re-query the real status.
        downloadId = if (active != null) prefs.getLong(DOWNLOAD_ID_KEY, 0) else 0
        if (downloadId > 0) {
            stage = "downloading"
            wantInstall = prefs.getBoolean(INSTALL_KEY, false)
        }
        // Only broadcasts carrying the current downloadId trigger a poll. The broadcast is sent by
        // the system download service, so the receiver is exported.
        ContextCompat.registerReceiver(
            app,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (
                        intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE &&
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId
                    ) {
                        scope.launch { poll() }
                    }
                }
            },
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        scope.launch {
            while (isActive) {
                // Only downloading and verifying need polling. Any exception turns the stage into
                // error, which stops further polling, but the loop keeps running.
                if (downloadId > 0 && stage in setOf("downloading", "verifying")) {
                    runCatching { poll() }.onFailure { fail("下载状态读取失败，请重试") }
                }
                delay(800)
            }
        }
    }

    private fun read(key: String): AppRelease? =
        runCatching { AppRelease.parse(JSONObject(prefs.getString(key, "").orEmpty())) }.getOrNull()

    suspend fun receive(value: JSONObject) {
        // Parsing happens outside the lock; a release whose code is not newer is treated as no
        // update.
        val latest = AppRelease.parse(value)?.takeIf { it.code > CURRENT_CODE }
        lock.withLock {
            checked = true
            release = latest
            if (latest == null) {
                prefs.edit().remove(RELEASE_KEY).apply()
            } else {
                prefs.edit().putString(RELEASE_KEY, latest.json().toString()).apply()
            }
            // The download is kept only if the new release has the same sha, because the file name
            // and the hash check both depend on it; otherwise the download is cancelled and all
            // install state is cleared.
            if (active != null && (latest == null || latest.sha != active?.sha)) {
                runCatching { manager.remove(downloadId) }
                downloadId = 0
                active = null
                stage = "idle"
                wantInstall = false
                prefs.edit()
                    .remove(ACTIVE_KEY)
                    .remove(DOWNLOAD_ID_KEY)
                    .putBoolean(INSTALL_KEY, false)
                    .apply()
            }
        }
    }

    fun required(): Boolean = release?.mandatory == true

    @Throws(JSONException::class)
    fun snapshot(): JSONObject {
        val current = release
        return JSONObject()
            .put("checked", checked)
            .put("available", current != null)
            .put("required", current?.mandatory == true)
            .put("current_version", CURRENT_NAME)
            .put("stage", stage)
            .put("progress", progress)
            .put("message", message)
            .put("release", current?.json() ?: JSONObject.NULL)
    }

    suspend fun start() = withContext(Dispatchers.IO) {
        lock.withLock {
            val latest = release ?: error("当前没有可用更新")
            // Once a package has been verified, start only re-arms automatic install instead of
            // downloading again.
            if (stage in setOf("ready", "permission", "installing")) {
                wantInstall = true
                stage = "ready"
                return@withLock
            }
            if (stage == "downloading" || stage == "verifying") return@withLock
            if (downloadId > 0) runCatching { manager.remove(downloadId) }
            val directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: error("下载目录不可用，请检查存储空间")
            if (!directory.exists() && !directory.mkdirs()) error("下载目录无法创建")
            // An old file with the same sha name is deleted so the new download is written to the
            // exact path that file() later reads.
            File(directory, "${latest.sha}.apk").takeIf { it.exists() }?.delete()
            val request = DownloadManager.Request(Uri.parse(latest.url))
                .setTitle("星辰助手 ${latest.name}")
                .setDescription("正在下载更新安装包")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "${latest.sha}.apk")
            // State is set before enqueue. If enqueue throws, fail marks the error and the
            // exception is passed to the caller; active stays set.
            active = latest
            stage = "downloading"
            progress = 0
            message = "正在下载更新"
            wantInstall = true
            try {
                downloadId = manager.enqueue(request)
                prefs.edit()
                    .putString(ACTIVE_KEY, latest.json().toString())
                    .putLong(DOWNLOAD_ID_KEY, downloadId)
                    .putBoolean(INSTALL_KEY, true)
                    .apply()
            } catch (e: Exception) {
                fail("下载启动失败，请检查系统下载管理器")
                throw e
            }
        }
    }

    private suspend fun poll(): Unit = lock.withLock {
        if (downloadId <= 0) return@withLock
        manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) {
                fail("下载记录不存在，请重新下载")
                return@use
            }
            when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_PAUSED -> {
                    stage = "downloading"
                    message = "等待网络或系统恢复下载"
                }
                // The stage guard stops a late broadcast from hashing the file again once it is
                // ready or has failed.
                DownloadManager.STATUS_SUCCESSFUL -> if (stage == "downloading" || stage == "verifying") {
                    stage = "verifying"
                    message = "正在校验安装包"
                    verify()
                }
                DownloadManager.STATUS_FAILED -> fail("下载失败，请检查网络与存储空间后重试")
                else -> {
                    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        .takeIf { it > 0 } ?: active?.bytes ?: 1L
                    progress = (downloaded * 100 / total).toInt().coerceIn(0, 99)
                    message = "正在下载更新"
                }
            }
        }
    }

    /**
     * Uses the same directory and sha-based name that start passes to DownloadManager.
     */
    private fun file(value: AppRelease): File {
        val directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: error("下载目录不可用，请检查存储空间")
        return File(directory, "${value.sha}.apk")
    }

    /**
     * Checks run cheapest first: size, SHA-256, package name, version code equal to the release
     * and above the installed one, then the signer set. Any failed check throws into the catch,
     * which records the message and drops the download id so polling stops. The file is left for
     * start to delete.
     */
    private fun verify() {
        val current = active ?: return
        try {
            val payload = file(current)
            if (!payload.isFile || payload.length() != current.bytes) error("安装包大小不匹配")
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(payload).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val size = input.read(buffer)
                    if (size < 0) break
                    digest.update(buffer, 0, size)
                }
            }
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, so 0x0A
            // becomes "0a". The release sha must be in the same lowercase form to match.
            if (digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } != current.sha) {
                error("安装包完整性校验失败")
            }
            val archive = app.packageManager.getPackageArchiveInfo(payload.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: error("安装包无法识别")
            val installed = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            if (
                archive.packageName != app.packageName ||
                archive.longVersionCode != current.code ||
                archive.longVersionCode <= installed.longVersionCode
            ) error("安装包版本或包名不匹配")
            val installedSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet() ?: emptySet()
            val archiveSigners = archive.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet() ?: emptySet()
            // An empty installed signer set is rejected, so two missing signingInfo values cannot
            // pass by matching as empty sets.
            if (installedSigners.isEmpty() || archiveSigners != installedSigners) error("安装包签名与当前 APP 不一致")
            stage = "ready"
            progress = 100
            message = "校验通过，可以安装更新"
        } catch (e: Exception) {
            fail(e.message ?: "安装包校验失败")
            runCatching { manager.remove(downloadId) }
            downloadId = 0
            prefs.edit().remove(DOWNLOAD_ID_KEY).apply()
        }
    }

    /**
     * downloadId, active and progress are left as they are; start later removes the old download
     * before queueing a new one.
     */
    private fun fail(reason: String) {
        stage = "error"
        message = reason
        wantInstall = false
    }

    /**
     * Meant to be called when an activity is available. In the permission stage it proceeds only
     * after the user has granted unknown-source installs.
     */
    fun maybeInstall(activity: Activity) {
        if (!wantInstall) return
        if (stage == "ready") install(activity) else if (stage == "permission" && app.packageManager.canRequestPackageInstalls()) install(activity)
    }

    fun install(activity: Activity) {
        val current = active ?: return
        // Only a verified package gets past this check. Without the install permission, the user
        // is sent to settings and wantInstall stays set so maybeInstall can continue later.
        if (stage !in setOf("ready", "permission", "installing")) return
        if (!app.packageManager.canRequestPackageInstalls()) {
            stage = "permission"
            message = "请允许星辰助手安装更新包"
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")))
            return
        }
        try {
            // Automatic install is switched off before the installer opens, so returning to the
            // activity does not launch it again. If anything throws, the stage goes back to ready
            // with automatic install off.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file(current))
            wantInstall = false
            prefs.edit().putBoolean(INSTALL_KEY, false).apply()
            stage = "installing"
            message = "请在安卓安装界面确认更新"
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            stage = "ready"
            message = "无法打开安装界面，请重试"
            wantInstall = false
        }
    }
}
