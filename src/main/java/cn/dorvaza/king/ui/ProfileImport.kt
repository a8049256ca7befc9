/*
 * Reads recognition-profile bytes from a URI, passes them to the runtime and reports the result
 * through the message state on the main dispatcher.
 */
package cn.dorvaza.king.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importProfile(
    runtime: AppRuntime,
    uri: Uri,
    message: MutableState<String>,
) {
    runCatching {
        val stream = runtime.context.contentResolver.openInputStream(uri) ?: error("无法读取布局")
        val bytes = stream.readLimited(512_000)
        runtime.importRecognitionProfiles(bytes)
        withContext(Dispatchers.Main) {
            message.value = "识别布局导入成功，下一帧使用新范围"
        }
    }.onFailure { exception ->
        withContext(Dispatchers.Main) {
            // Errors from opening, reading or importing all land here, and the exception's message
            // text is appended.
            message.value = "布局导入失败，保留原配置：${exception.message}"
        }
    }
}
