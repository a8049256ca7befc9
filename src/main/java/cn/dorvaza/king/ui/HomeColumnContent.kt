/*
 * Builds the home screen controls from the diagnostics flags and game state, and routes taps to
 * callbacks the caller supplies. Enabled states, the resume prompt, the checkpoint age and the
 * overlay hint are recomputed on each recomposition. The now timestamp is passed in, so the
 * checkpoint age only moves when the caller recomposes with a new value.
 */
package cn.dorvaza.king.ui

import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.SessionLifecycle
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Diagnostics

@Composable
fun ColumnScope.HomeColumnContent(
    diagnostics: Diagnostics,
    state: GameState,
    start: (Boolean) -> Unit,
    now: Long,
    app: AppRuntime,
    calibrate: () -> Unit,
    diagnose: () -> Unit,
    stop: () -> Unit,
    overlay: () -> Unit
) {
    Small("原因：${diagnostics.status.reason}\n下一步：${diagnostics.status.action}")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = calibrate) { Text("校正") }
        OutlinedButton(onClick = diagnose) { Text("诊断") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both start paths go through the same callback: false here, and true for the resume
        // button below.
        val startAction = remember(start) { { start(false) } }
        // Start is enabled only for a ready session with no capture running and no authorization
        // pending, so it cannot be pressed again while a capture is live or awaiting permission.
        Button(
            onClick = startAction,
            enabled = diagnostics.sessionReady && !diagnostics.captureRunning && !diagnostics.authorizationPending
        ) { Text(if (SessionLifecycle.canResume(state)) "继续本局分析" else "开始画面分析") }
        OutlinedButton(onClick = stop, enabled = diagnostics.captureRunning) { Text("停止") }
        OutlinedButton(onClick = overlay) { Text("悬浮窗") }
    }
    // The resume prompt shows only when the state can resume and capture is stopped; its button
    // needs a ready session but ignores pending authorization.
    if (SessionLifecycle.canResume(state) && !diagnostics.captureRunning) {
        Small("本局记录已保留。确认还是同一场比赛后继续；继续时重新授权，并重新确认游戏时钟。")
        val resumeAction = remember(start) { { start(true) } }
        TextButton(onClick = resumeAction, enabled = diagnostics.sessionReady) { Text("确认同一比赛，继续") }
    }
    Small(
        buildString {
            append(diagnostics.checkpointStatus)
            // The age is appended only when checkpointAt is positive, so a zero timestamp shows
            // the status text alone.
            if (diagnostics.checkpointAt > 0) {
                append(" · ")
                // The elapsed time is divided by 1000 into whole seconds and clamped at zero: now
                // 12500 and checkpointAt 9000 give 3, and a future checkpointAt gives 0.
                append(((now - diagnostics.checkpointAt) / 1000).coerceAtLeast(0).toString())
                append("秒前")
            }
        }
    )
    LayoutSelector(app)
    // Overlay permission is queried on each recomposition, so the hint changes after permission is
    // granted once this content recomposes.
    val canDrawOverlay = Settings.canDrawOverlays(app.context)
    Small(
        if (canDrawOverlay) {
            "浮窗可拖动、缩放、收起后点星标恢复。在浮窗「校正」直接确认兵线、技能、人数、时间与经济；「计时」记录资源击杀。共享请选择「单个应用 → 王者荣耀」，避免悬浮提示录入游戏画面。"
        } else {
            "悬浮窗权限待开启，开启后请重新开始采集。"
        }
    )
}
