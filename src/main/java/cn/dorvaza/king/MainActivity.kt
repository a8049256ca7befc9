package cn.dorvaza.king

import android.content.ClipData
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.core.content.FileProvider
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.overlay.QuickEditor
import cn.dorvaza.king.ui.KingPages
import cn.dorvaza.king.ui.PageActions
import java.io.File

/**
 * The assistant's window: the pages of cn.dorvaza.king.ui over the one AppRuntime of StarApplication.
 * Starting asks for the screen-capture consent and hands it to ScreenCaptureService; stopping pauses
 * the match and stops the service.
 */
class MainActivity : ComponentActivity() {
    private val app: AppRuntime get() = (application as StarApplication).runtime
    private var editor: QuickEditor? = null

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            ScreenCaptureService.start(this, result.resultCode, data)
        } else {
            // A refused consent leaves the pending state and shows the denial as a capture problem.
            app.authorization(false)
            app.captureProblem("AUTH_DENIED", "未授权画面共享，分析没有开始")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    KingPages(app, PageActions(share = ::share, start = ::start, stop = ::stop, overlay = ::overlay, manual = ::manual))
                }
            }
        }
    }

    override fun onDestroy() {
        editor?.close()
        editor = null
        super.onDestroy()
    }

    /** The Boolean is the «确认同一比赛» confirmation; either way a resumable match is resumed, never replaced. */
    private fun start(confirmed: Boolean) {
        runCatching {
            app.authorization(true)
            consent.launch((getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
        }.onFailure {
            app.authorization(false)
            app.captureProblem("START_FAILED", "无法请求画面共享：${it.message}")
        }
    }

    private fun stop() {
        ScreenCaptureService.stop(this)
    }

    private fun overlayAllowed(): Boolean {
        if (Settings.canDrawOverlays(this)) return true
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        return false
    }

    private fun overlay() {
        if (overlayAllowed()) ScreenCaptureService.showOverlay(this)
    }

    /** The overlay's manual correction of clock, economy and gold (QuickEditor), the only manual editor the app has. */
    private fun manual() {
        if (!overlayAllowed()) return
        val current = editor ?: QuickEditor(this, app).also { editor = it }
        current.numbers()
    }

    /**
     * Shares a file through a FileProvider URI in an ACTION_SEND chooser. Exports and diagnostics in
     * cacheDir go through ".diagnostics", downloads through ".files"; any other file (reports) is
     * copied into cacheDir/exports first.
     */
    fun share(file: File) {
        runCatching {
            val exports = File(cacheDir, "exports")
            val downloads = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
            val (authority, target) = when {
                file.canonicalPath.startsWith(exports.canonicalPath + File.separator) ||
                    file.canonicalPath.startsWith(File(cacheDir, "diagnostics").canonicalPath + File.separator) -> ".diagnostics" to file
                downloads != null && file.canonicalPath.startsWith(downloads.canonicalPath + File.separator) -> ".files" to file
                else -> ".diagnostics" to File(exports.apply { mkdirs() }, file.name).also { file.copyTo(it, overwrite = true) }
            }
            val uri = FileProvider.getUriForFile(this, packageName + authority, target)
            val send = Intent(Intent.ACTION_SEND)
                .setType(when (target.extension) { "txt" -> "text/plain"; "json" -> "application/json"; "zip" -> "application/zip"; else -> "application/octet-stream" })
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, target.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            send.clipData = ClipData.newRawUri(target.name, uri)
            startActivity(Intent.createChooser(send, "分享 ${target.name}"))
        }.onFailure {
            app.log("分享失败：${it.message}")
            Toast.makeText(this, "分享失败：${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
