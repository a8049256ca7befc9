package cn.fenveria.gameaudio

/**
 * What the audio service is doing now, as AudioStore.runtime holds it. The first seven fields are
 * in the order the service's positional copy calls give them. fps is sampled at fpsSampledAt
 * (elapsedRealtime ms) and fpsText shows a dash once it is stale.
 */
data class RuntimeState(
    val alive: Boolean = false,
    val stage: String = "未启动",
    val backend: String = "无",
    val sessions: List<Int> = emptyList(),
    val channels: Int = 0,
    val detail: String = "尚未开始增强",
    val spec: String = "无",
    val visual: String = "画面调节未运行",
    val gameActive: Boolean = false,
    val fps: Double? = null,
    val fpsDetail: String = "等待游戏画面",
    val fpsLayer: String = "",
    val fpsSampledAt: Long = 0L,
)
