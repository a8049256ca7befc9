/*
 * Writes diagnostic report text into a diagnostics folder under the cache directory, either as a
 * fixed pending file kept for a later save or as a timestamped file shared through a FileProvider
 * intent.
 */
package cn.fenveria.gameaudio

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticFiles {
    private const val PENDING_FILE = "pending-save.txt"

    fun name(): String =
        "StarGameAssistant-1.0.11-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.txt"

    fun pending(context: Context): File = File(context.cacheDir, "diagnostics/$PENDING_FILE")

    fun prepareSave(context: Context, report: String) {
        val file = pending(context)
        // Creates the diagnostics folder on first use.
        file.parentFile!!.mkdirs()
        file.writeText(report)
    }

    fun share(context: Context, report: String): Intent {
        val directory = File(context.cacheDir, "diagnostics").apply { mkdirs() }
        // Keep only the 15 most recent shared reports
        directory.listFiles()?.filter { it.name != PENDING_FILE }?.sortedByDescending { it.lastModified() }?.drop(15)?.forEach(File::delete)
        // Written after pruning, so the folder can hold 16 shared reports plus the pending file.
        val target = File(directory, name()).apply { writeText(report) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.diagnostics", target)
        // The read grant flag and the clipData let the receiving app open the file through the
        // URI.
        return Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .also { it.clipData = ClipData.newRawUri("诊断报告", uri) }
    }
}

/** The FileProvider of packageName + ".diagnostics" (a class of its own, beside the ".files" one). */
class DiagnosticsProvider : FileProvider()
