/*
 * Streams a user-chosen model from a URI into a temporary file, checks its size and renames it
 * onto the active model file, then reports the outcome through the message state on the main
 * dispatcher.
 */
package cn.dorvaza.king.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importModel(
    runtime: AppRuntime,
    uri: Uri,
    message: MutableState<String>,
) {
    try {
        val directory = File(runtime.context.filesDir, "model").apply { mkdirs() }
        // Copied to a temporary file first and only moved over the active model once complete.
        val temporary = File(directory, "detector.new")
        val size = runtime.context.contentResolver.openInputStream(uri)
            ?.use { input -> temporary.outputStream().use { output -> input.copyLimited(output, 200_000_000L, "模型不得超过200 MB") } }
            ?: error("无法读取模型")
        // A copy of 100 bytes or fewer throws here, before the rename, so the active model stays
        // untouched.
        require(size > 100L)
        val target = File(directory, "detector.onnx")
        // A failed rename throws, so the success message is not shown.
        check(temporary.renameTo(target))
        withContext(Dispatchers.Main) {
            ModelSavedSuspend(message)()
        }
    } catch (exception: Throwable) {
        withContext(Dispatchers.Main) {
            ModelImportErrorSuspend(exception, message)()
        }
    }
}
