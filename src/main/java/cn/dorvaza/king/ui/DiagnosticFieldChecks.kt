/*
 * Lists each layout field check with status, reason, action and any raw text read, skipping fields
 * coded DISABLED and reporting only how many there are.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dorvaza.king.data.Diagnostics

@Composable
fun ColumnScope.DiagnosticFieldChecks(diagnostics: Diagnostics) {
    // On an empty list only this hint appears, since the loop and count below yield nothing.
    if (diagnostics.fieldChecks.isEmpty()) Small("尚无本次布局的逐项结果；请先授权并保持游戏画面。")
    diagnostics.fieldChecks.filterNot { it.code == "DISABLED" }.forEach { field ->
        Text("${field.label} · ${fieldStatusLabel(field.code)}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Small("原因：${field.reason}\n处理：${field.action}")
        // The raw-text line appears only when something non-blank was read.
        if (field.raw.isNotBlank()) Small("读到内容：${field.raw}")
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
    }
    val hidden = diagnostics.fieldChecks.count { it.code == "DISABLED" }
    if (hidden > 0) Small("另有${hidden}个范围未启用；需要时在校准页选择并保存启用。")
}
