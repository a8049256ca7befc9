/*
 * Shows the status reason and next step, plus a button that passes app.diagnosticFile() to the
 * share callback; the file is requested only when clicked.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Diagnostics
import java.io.File

@Composable
fun ColumnScope.DiagnosticShareSection(diagnostics: Diagnostics, share: (File) -> Unit, app: AppRuntime) {
    Small("原因：${diagnostics.status.reason}\n下一步：${diagnostics.status.action}")
    Button(onClick = { share(app.diagnosticFile()) }) { Text("复制或导出诊断数据") }
}
