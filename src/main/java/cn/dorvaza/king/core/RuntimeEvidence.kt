package cn.dorvaza.king.core

/**
 * Snapshot of runtime facts: capture and pause state, the timestamps of the last frame, the last
 * processed frame and the last confirmed result, and the field calibration counts.
 */
data class RuntimeEvidence(
    val ready: Boolean = true,
    val captureRunning: Boolean = false,
    val authorizationPending: Boolean = false,
    val ended: Boolean = false,
    val inputPaused: Boolean = false,
    val suspended: Boolean = false,
    val captureProblem: String = "",
    val captureDetail: String = "",
    val lastFrameAt: Long = 0,
    val lastProcessedAt: Long = 0,
    val lastConfirmedAt: Long = 0,
    val enabledFields: Int = 0,
    val calibratedFields: Int = 0,
    val clockFresh: Boolean = false,
    val layout: RecognitionLayout = RecognitionLayout.LEGACY,
)
