/*
 * Shows the data page's import controls: a help note and two buttons that open the caller's
 * document pickers for a model file and a descriptor JSON. The picked files are handled wherever
 * those launchers were registered, not here.
 */
package cn.dorvaza.king.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DataPageButtonsContent(
    private val modelImport: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val descriptorImport: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Small("内置离线 OCR + 用户头像模板可直接使用。专用 ONNX 模型需自行训练或取得适配模型；模型描述、张量格式与训练资料在源码包。没有导入模型时不能自动推断小地图、血量和技能。")
        // The click lambda is remembered per launcher so recompositions reuse it, and the trailing
        // wildcard lets any file type be picked.
        OutlinedButton(onClick = remember(modelImport) { { modelImport.launch(arrayOf("application/octet-stream", "*/*")) } }) { Text("导入 ONNX 模型") }
        OutlinedButton(onClick = remember(descriptorImport) { { descriptorImport.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) } }) { Text("导入描述 JSON") }
    }
}
