/*
 * Holds one immutable snapshot of capture, recognition, session and status readings, with defaults
 * describing the state before anything has run. The tablet HUD layout is stored with the time it
 * was recorded, and tabletHud hides any layout older than two seconds.
 */
package cn.dorvaza.king.data

import cn.dorvaza.king.core.FieldDiagnostic
import cn.dorvaza.king.core.RuntimeStatus
import cn.dorvaza.king.core.TabletBattleHud

/**
 * Defaults give zero counters and timestamps, placeholder strings and a RESTORING status.
 */
data class Diagnostics(
    val capture: String = "未开始采集",
    val captureFps: Double = 0.0,
    val processedFps: Double = 0.0,
    val frames: Long = 0,
    val recognition: String = "等待画面",
    val recognitionMs: Long = 0,
    // 决策管线耗时。
    val decisionMs: Double = 0.0,
    val lastFrameAt: Long = 0,
    val lastRecognitionAt: Long = 0,
    val size: String = "—",
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    val tabletHudAt: Long = 0,
    val tabletHudLayout: TabletBattleHud.Layout? = null,
    val ocrText: String = "",
    val model: String = "未安装可选 ONNX 模型",
    val templates: Int = 0,
    val error: String = "",
    val voice: String = "语音关闭",
    val suspended: Boolean = false,
    val captureRunning: Boolean = false,
    val inputPaused: Boolean = false,
    val sessionReady: Boolean = false,
    val checkpointAt: Long = 0,
    val checkpointStatus: String = "正在检查本地对局记录",
    val authorizationPending: Boolean = false,
    val captureProblem: String = "",
    val captureDetail: String = "",
    val lastProcessedAt: Long = 0,
    val autoReportStatus: String = "等待生成诊断",
    val fieldChecks: List<FieldDiagnostic> = emptyList(),
    val status: RuntimeStatus = RuntimeStatus(
        "RESTORING",
        "正在检查本地记录",
        "正在读取保存状态。",
        "检查完成后可以开始。",
        false,
    ),
) {
    fun tabletHud(now: Long): TabletBattleHud.Layout? =
        tabletHudLayout?.takeIf {
            // Zero means never recorded. The age must fall within 0..2000 inclusive: with
            // tabletHudAt 10_000, now 12_000 keeps the layout, while now 12_001 or 9_999 returns
            // null.
            tabletHudAt > 0L && now - tabletHudAt in 0..2_000L
        }

    /**
     * Applies the same freshness rule.
     */
    fun hasTabletHud(now: Long): Boolean = tabletHud(now) != null
}
