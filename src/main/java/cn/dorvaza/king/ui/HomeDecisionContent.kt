/*
 * Shows either the current primary decision with its reason, options, validity and confidence, or
 * a waiting message while an active session is suspended or paused for calibration. Data notes are
 * listed in both cases.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.dorvaza.king.core.Decision
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.data.Diagnostics

@Composable
fun ColumnScope.HomeDecisionContent(
    diagnostics: Diagnostics,
    state: GameState,
    decision: Decision,
    now: Long
) {
    // These flags replace the advice only while the state is active, and inputPaused takes
    // priority in the sub-line.
    if ((diagnostics.suspended || diagnostics.inputPaused) && state.active) {
        Text(
            "等待有效游戏画面",
            fontSize = 23.sp,
            fontWeight = FontWeight.Medium
        )
        Small(if (diagnostics.inputPaused) "浮窗校正中" else diagnostics.capture)
    } else {
        val primary = decision.primary
        Text(
            primary.action,
            fontSize = 23.sp,
            fontWeight = FontWeight.Medium
        )
        Text(primary.reason, fontSize = 14.sp, lineHeight = 23.sp)
        Small(
            "备选：${primary.alternative}\n风险：${primary.risk}\n下一步：${primary.next}"
        )
        val remainingSeconds =
            ((primary.expiresAt - now) / 1000).coerceAtLeast(0)
        Small(
            "建议有效期：$remainingSeconds 秒 · 规则信心 ${
                String.format("%.0f", primary.confidence * 100)
            }%（非胜率）"
        )
    }
    decision.dataNotes.forEach { note -> Small("· $note") }
}
