/*
 * Samples the frame rate of a game package through root. A list of up to three surface-layer
 * candidates is rebuilt when the package changes or ten seconds pass. One layer's latency output
 * is then parsed into an FpsReading, and any thrown error becomes a message-only reading.
 */
package cn.fenveria.gameaudio

import android.os.SystemClock
import cn.fenveria.gameaudio.core.FrameStats
import cn.fenveria.gameaudio.core.SurfaceLayers

class FpsMonitor(private val root: RootManager) {
  private var target = ""
  private var checked = 0L
  private var layer = ""
  private var candidates = emptyList<String>()
  private var nextCandidate = 0

  suspend fun sample(packageName: String): FpsReading {
    if (!root.granted) return FpsReading(message = "授权后可读取帧率")
    return runCatching {
      if (packageName != target || SystemClock.elapsedRealtime() - checked > 10_000L) {
        target = packageName
        checked = SystemClock.elapsedRealtime()
        // Layers named SurfaceView or "Surface -" are preferred. If there are none, BLAST or
        // slash-containing names are used instead.
        candidates = root.read(ReadCommand.LAYERS).lineSequence()
          .map(SurfaceLayers::normalize)
          .filter { MonitorCommands.validLayer(it) }
          .filter { SurfaceLayers.belongsTo(it, packageName) }
          .distinct()
          .toList()
          .let { visible -> visible.filter { it.contains("SurfaceView", true) || it.contains("Surface -", true) }.ifEmpty { visible.filter { it.contains("BLAST", true) || it.contains("/") } } }
          .take(3)
        if (layer !in candidates) layer = ""
      }
      if (candidates.isEmpty()) return FpsReading(message = "等待游戏画面")
      // The last layer that gave a finite rate is reused; otherwise candidates rotate, so three
      // candidates give indices 0,1,2,0. floorMod keeps the index non-negative even after the
      // counter overflows.
      val selected = layer.takeIf(candidates::contains) ?: candidates[Math.floorMod(nextCandidate++, candidates.size)]
      val frame = FrameStats.parse(root.latency(selected), System.nanoTime())
      val fps = frame.fps()
      // Clearing the layer makes the next sample try another candidate.
      if (fps.isInfinite() || fps.isNaN()) {
        layer = ""
        return FpsReading(message = "系统暂未提供有效帧数据")
      }
      layer = selected
      FpsReading(fps, "游戏画面帧率", selected)
    }.getOrElse {
      FpsReading(message = "帧率读取暂不可用")
    }
  }
}
