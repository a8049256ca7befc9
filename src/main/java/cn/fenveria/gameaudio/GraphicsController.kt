/*
 * Turns each update tick into a saturation state for the display service and returns a status
 * string for it. Each call checks the run gate for its token, foreground permission and the filter
 * setting. It creates a helper lazily and sends "visual-apply" only when the saturation has
 * changed, otherwise "ping". Any failure stops the helper, blocks retries for 30 seconds and logs
 * the message.
 */
package cn.fenveria.gameaudio

import android.os.SystemClock

class GraphicsController(
    private val access: GraphicsAccess,
    private val token: Long
) {
    private var helper: AudioHelper? = null
    private var last: Float? = null
    private var retryAt = 0L
    @Volatile private var closed = false

    suspend fun update(config: AudioConfig, allowed: Boolean): String {
        if (closed || !Kernel.store.runGate.active(token)) return "画面调节已关闭"
        if (!allowed || !config.filter) {
            stop()
            return if (config.filter) "等待游戏前台" else "画面调节已关闭"
        }
        // A saturation of exactly 100 counts as the native look, so any applied adjustment is
        // cleared rather than sent.
        if (config.saturation == 100f) {
            stop()
            return "原生鲜艳度"
        }
        if (SystemClock.elapsedRealtime() < retryAt) return "鲜艳度调节暂不可用"
        return try {
            val current = helper ?: access.helper().also {
                // Re-checked after the suspending helper() call, because close() or the gate may
                // change while it waits; a helper obtained too late is closed, not kept.
                if (closed || !Kernel.store.runGate.active(token)) {
                    it.close()
                    error("已停止")
                }
                helper = it
            }
            // Example: with last 120, a config of 120 only pings, while 130 reapplies and stores
            // 130.
            if (last != config.saturation) {
                current.request("visual-apply", config = config)
                last = config.saturation
            } else current.request("ping")
            "鲜艳度调节请求已应用"
        } catch (error: Exception) {
            stop()
            // 失败后 30 秒内不再重试。
            retryAt = SystemClock.elapsedRealtime() + 30_000
            Kernel.store.log("画面", error.message ?: "显示调节不可用")
            "此设备未开放鲜艳度调节"
        }
    }

    fun close() {
        closed = true
        stop()
    }

    /**
     * Resets last so the next helper sends "visual-apply" again; a failed "visual-clear" is
     * ignored so the helper is still closed.
     */
    fun stop() {
        val current = helper
        helper = null
        last = null
        if (current != null) {
            runCatching { current.request("visual-clear") }
            current.close()
        }
    }
}
