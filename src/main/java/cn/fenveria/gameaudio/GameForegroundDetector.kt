/*
 * Decides whether the selected game currently has a resumed activity by replaying usage-stats
 * activity events into a ResumedActivities tracker. The first call reads the last day of events,
 * and later calls read only from the previous query time, so tracker state builds up across calls.
 */
package cn.fenveria.gameaudio

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.PowerManager
import cn.fenveria.gameaudio.core.ResumedActivities
import cn.dorvaza.king.unified.PermissionMonitor

class GameForegroundDetector(private val app: Application) {
  private var cursor = 0L
  private val resumed = ResumedActivities()

  fun allowed() = PermissionMonitor.usageAllowed(app)

  fun game(): Boolean {
    // Without usage access or with the screen off, it returns early and the cursor is not
    // advanced.
    if (!allowed()) return false
    val screenOn = app.getSystemService(PowerManager::class.java).isInteractive
    if (!screenOn) return false
    val now = System.currentTimeMillis()
    val stats = app.getSystemService(UsageStatsManager::class.java)
    val events = stats.queryEvents(if (cursor == 0L) now - 86_400_000 else cursor, now)
    val event = UsageEvents.Event()
    while (events.hasNextEvent()) {
      events.getNextEvent(event)
      when (event.eventType) {
        UsageEvents.Event.ACTIVITY_RESUMED -> resumed.resume(event.packageName, event.className)
        UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED -> resumed.pause(event.packageName, event.className)
      }
    }
    // Advancing the cursor keeps later calls from replaying the same events.
    cursor = now
    return resumed.contains(GameRegistry.selected())
  }
}
