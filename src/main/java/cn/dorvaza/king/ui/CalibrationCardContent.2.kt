package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ColumnScope.CalibrationCardContent(scope: CoroutineScope, app: AppRuntime, share: (File)->Unit, message: MutableState<String>) {
    Small("经济框仅包含一个数字，左右双方必须在同一帧读到。头像框尽量不含等级、血条或边框；不同皮肤与布局需要重新采样。模型未加载时，文字和模板识别仍可运行。")
            // Zip work runs on IO, while share and the error text are posted back on Main.
            // Exporting again overwrites the previous zip.
            Button(onClick = { scope.launch(Dispatchers.IO) { runCatching {
                // Bundle the captured datasets, templates and ROI/layout configuration into one zip for sharing
                val out = File(app.context.cacheDir, "exports/星辰王者助手-识别数据.zip"); out.parentFile?.mkdirs()
                // Only top-level regular files of each folder are zipped, under "folder/name". A
                // missing folder gives null and is skipped. Names cannot collide across the two
                // folders.
                ZipOutputStream(out.outputStream()).use { z -> listOf(File(app.context.filesDir, "datasets"), File(app.context.filesDir, "templates")).forEach { dir -> dir.listFiles()?.filter { it.isFile }?.forEach { f -> z.putNextEntry(ZipEntry("${dir.name}/${f.name}")); f.inputStream().use { it.copyTo(z) }; z.closeEntry() } }; z.putNextEntry(ZipEntry("roi.json")); z.write(app.roi.export().toByteArray()); z.closeEntry(); z.putNextEntry(ZipEntry("layouts.json")); z.write(app.roi.exportProfiles().toByteArray()); z.closeEntry() }
                withContext(Dispatchers.Main){ share(out) } }.onFailure { withContext(Dispatchers.Main){ message.value = it.message ?: "导出失败" } } } }) { Text("导出识别数据") }
}
