/*
 * Throttles incoming screen frames, finds the tablet battle HUD and reports minimap kills to the
 * shared runtime. The tracker is reset whenever capture is inactive, the match, generation or
 * profile objects change, or timers are off, so its state never carries across those boundaries.
 */
package cn.dorvaza.king.capture

import android.media.Image
import cn.dorvaza.king.core.MinimapDefeatTracker
import cn.dorvaza.king.core.MinimapPoint
import cn.dorvaza.king.core.TabletBattleHud
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.MinimapProfile
import java.nio.ByteOrder

class MinimapCapture(private val app: AppRuntime) {
    private var matchId: String? = null
    /**
     * Starts at -200 so that a first call at elapsed 0 passes the throttle.
     */
    private var lastSampleAt = -200L
    private var lastImageTimestamp = Long.MIN_VALUE
    private var generation = -1L
    private var watched = listOf<MinimapProfile>()
    private var watchedPoints = mapOf<String, MinimapPoint>()
    private val tracker = MinimapDefeatTracker()

    // Samples at most once every 200 ms.
    fun inspect(image: Image, elapsed: Long, capturedAt: Long) {
        if (elapsed - lastSampleAt < 200) return
        lastSampleAt = elapsed
        val runtimeGeneration = app.recognitionGeneration
        val profiles = app.minimapProfiles.profiles.value
        val marks = app.minimapProfiles.points.value
        val state = app.state.value
        val diagnostics = app.diagnostics.value
        // Portrait frames, where width is not above height, are skipped along with paused or ended
        // states.
        if (!state.active || state.ended || !diagnostics.captureRunning || diagnostics.inputPaused || diagnostics.suspended || image.width <= image.height) {
            tracker.reset()
            return
        }
        // Compared by reference, so a newly published list or map resets tracking even if its
        // content is equal.
        if (runtimeGeneration != generation || state.matchId != matchId || profiles !== watched || marks !== watchedPoints) {
            tracker.reset(); generation = runtimeGeneration; matchId = state.matchId; watched = profiles; watchedPoints = marks
        }
        // A zero timestamp is never treated as a repeated frame.
        if (image.timestamp > 0L && image.timestamp == lastImageTimestamp) return
        lastImageTimestamp = image.timestamp
        val first = image.planes.firstOrNull() ?: return
        val rowStride = first.rowStride
        val pixelStride = first.pixelStride
        val buffer = first.buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        val origin = buffer.position()
        // Byte offset of the last pixel; for example, 1920x1080 with rowStride 7680 and
        // pixelStride 4 gives origin plus 8,294,396.
        val lastOffset = origin + (image.height - 1) * rowStride + (image.width - 1) * pixelStride
        if (pixelStride < 4 || lastOffset + 4 > buffer.limit()) {
            tracker.reset(); return
        }
        // Reads four bytes big-endian and shifts out the last one, so the bytes 12 34 56 FF yield
        // 0x123456.
        val pixel = { x: Int, y: Int -> buffer.getInt(origin + y * rowStride + x * pixelStride) ushr 8 }
        val layout = tracker.confirmLayout(
            TabletBattleHud.detect(image.width, image.height, pixel), elapsed
        )
        // Republished when the layout object changes or 600 ms have passed since the last record.
        if (layout != null && (layout !== diagnostics.tabletHudLayout || capturedAt - diagnostics.tabletHudAt >= 600L)) {
            app.recordTabletHud(runtimeGeneration, capturedAt, layout)
        }
        if ("timers" !in app.settings.value.enabled) { tracker.reset(); return }
        val dynamic = profiles.associate { it.id to it.marker(image.width, image.height, pixel) }
        val kills = tracker.observe(
            image.width, image.height, pixel, layout, marks, dynamic, state.gameSec(capturedAt), state.events, elapsed
        )
        // Dropped if the profiles or points were replaced while observing.
        if (kills.isNotEmpty() && profiles === app.minimapProfiles.profiles.value && marks === app.minimapProfiles.points.value) {
            app.recordMinimapKills(runtimeGeneration, state.matchId, capturedAt, kills)
        }
    }
}
