/*
 * Checks a user-picked model descriptor JSON and, if every check passes, saves it pretty-printed
 * as model/descriptor.json under the app's files directory. Either outcome, a success note or the
 * failure's message, is written to the shared status text on the main thread.
 */
package cn.dorvaza.king.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DescriptorImportSuspend(
    private val runtime: AppRuntime,
    private val uri: Uri,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        runCatching {
            val text = (runtime.context.contentResolver.openInputStream(
                uri,
            ) ?: error("无法读取描述文件")).let { it.readLimited(200_000).toString(Charsets.UTF_8) }
            val json = JSONObject(text)
            // A missing key or a failed require throws, and runCatching turns that into the
            // failure message, so nothing is saved.
            require(json.getInt("schemaVersion") == 1 && json.getString("outputFormat") == "xyxy-score-class")
            val inputSize = json.getInt("inputSize")
            require(inputSize in 64..640)
            val labels = json.getJSONArray("labels")
            require(labels.length() in 1..500)
            repeat(labels.length()) { index ->
                val label = labels.getJSONObject(index)
                require(label.getString("kind") in setOf("hero", "item"))
                require(Regex("[a-zA-Z0-9_\\-]{1,64}").matches(label.getString("id")))
            }
            File(runtime.context.filesDir, "model").apply { mkdirs() }
                .resolve("descriptor.json").writeText(json.toString(2))
            withContext(Dispatchers.Main) { message.value = "模型描述已保存；下一次采集加载，加载失败会在诊断显示" }
        }.onFailure {
            withContext(Dispatchers.Main) { message.value = "描述文件导入失败：${it.message}" }
        }
    }
}
