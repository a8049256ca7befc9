/*
 * Shows the latest OCR text and error from the diagnostics, with fallbacks when blank, plus a
 * button that shares a diagnostic file.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Diagnostics
import java.io.File

@Composable
fun ColumnScope.DiagnosticPageShareContent(
    diagnostics: Diagnostics,
    share: (File) -> Unit,
    app: AppRuntime
) {
    Small(diagnostics.ocrText.ifBlank { "尚未获得 OCR 文本" })
    Small("最近错误：${diagnostics.error.ifBlank { "无" }}")
    // The click lambda is rebuilt only when share or app changes, and diagnosticFile() runs on
    // each tap rather than during composition.
    Button(
        onClick = remember(share, app) { { share(app.diagnosticFile()) } }
    ) { Text("分享诊断包") }
}
