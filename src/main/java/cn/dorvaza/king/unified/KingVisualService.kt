/*
 * Runs a foreground service that, once a second, samples the game's frame rate and checks whether
 * the game was the last resumed activity and whether the screen is on. From those results and
 * stored preferences it drives a screen tint and a small floating FPS label. All work runs in one
 * coroutine on the main dispatcher, and only the FPS sample moves to IO. The loop stops the
 * service itself when UnifiedRepo.can("king") is false or diagnostics report that capture is not
 * running.
 */
package cn.dorvaza.king.unified

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat

import cn.fenveria.gameaudio.AudioConfig
import cn.fenveria.gameaudio.FpsMonitor
import cn.fenveria.gameaudio.FpsReading
import cn.fenveria.gameaudio.Kernel
import cn.fenveria.gameaudio.ScreenTint
import cn.dorvaza.king.R
import cn.dorvaza.king.StarApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** King mode from the unified tool: FPS read and eye-comfort overlay. */
class KingVisualService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var wm: WindowManager
    private lateinit var tint: ScreenTint
    /**
     * Null while no overlay is attached, including after a failed addView, so a later tick
     * retries.
     */
    private var label: TextView? = null
    /**
     * End of the last usage-event query window; 0 means no query has run yet.
     */
    private var usageAt = 0L
    /**
     * Kept between ticks because each query returns only new events.
     */
    private var lastPackage = ""

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WindowManager::class.java)
        tint = ScreenTint(this)
        val channel = NotificationChannel("king_visual", "王者画面监测",
            NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        startForeground(201, NotificationCompat.Builder(this, "king_visual")
            .setSmallIcon(R.drawable.ic_launcher).setContentTitle("星辰王者助手")
            .setContentText("画面监测运行中").setOngoing(true).setSilent(true).build())
        val fps = FpsMonitor(Kernel.root)
        val prefs = getSharedPreferences("unified-ui", MODE_PRIVATE)
        // The first tick waits 2 s; both stop conditions are re-read on every tick.
        scope.launch {
            delay(2_000)
            while (isActive) {
                if (!UnifiedRepo.can("king")) { stopSelf(); return@launch }
                val runtime = (application as StarApplication).runtime
                if (!runtime.diagnostics.value.captureRunning) { stopSelf(); return@launch }
                val showFps = prefs.getBoolean("kingFps", true)
                val reading =
                    if (showFps) withContext(Dispatchers.IO) { fps.sample("com.tencent.tmgp.sgame") }
                    else FpsReading()
                val foreground = gameVisible()
                val interactive = getSystemService(PowerManager::class.java).isInteractive
                val config = AudioConfig(
                    filter = prefs.getBoolean("kingFilter", false),
                    tint = prefs.getString("kingTint", "冷色") ?: "冷色",
                    filterStrength = prefs.getFloat("kingStrength", 4f))
                // The tint is applied only while the game is in front and the screen is
                // interactive.
                tint.update(config, foreground && interactive)
                // The label may stay visible while the game is not in front, as long as a reading
                // still has an FPS value.
                val needsLabel = showFps && interactive &&
                    (foreground || reading.fps != null) && Settings.canDrawOverlays(this@KingVisualService)
                if (needsLabel) {
                    if (label == null) {
                        val view = TextView(this@KingVisualService).apply {
                            setTextColor(Color.WHITE); textSize = 12f; setPadding(22, 12, 22, 12)
                            background = GradientDrawable().apply {
                                setColor(Color.argb(175, 36, 43, 53)); cornerRadius = 36f
                                setStroke(1, Color.argb(120, 220, 235, 255))
                            }
                        }
                        // If addView throws, label stays null and the next tick tries again.
                        runCatching {
                            wm.addView(view, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSLUCENT).apply {
                                gravity = Gravity.TOP or Gravity.END; x = 20
                                // On a 2,400 px tall screen this gives 2400 × 0.083 = 199.2, so y
                                // is 199 px.
                                y = (resources.displayMetrics.heightPixels * 0.083f).toInt()
                                alpha = 0.7f
                            })
                            label = view
                        }
                    }
                    // "%.0f" rounds, so 59.6 is shown as 60; with no FPS value the reading's
                    // message is shown instead.
                    label?.text = reading.fps?.let { "王者 · ${"%.0f".format(it)} FPS" }
                        ?: "王者 · ${reading.message}"
                } else hideLabel()
                delay(1_000)
            }
        }
    }

    /**
     * Scans events from the previous call up to now, or the last 60 s on the first call. It keeps
     * the package of the latest ACTIVITY_RESUMED event, so a window with no events leaves the
     * previous answer standing.
     */
    private fun gameVisible(): Boolean {
        val now = System.currentTimeMillis()
        val manager = getSystemService(UsageStatsManager::class.java)
        val events = manager.queryEvents(if (usageAt == 0L) now - 60_000L else usageAt, now)
        usageAt = now
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) lastPackage = event.packageName
        }
        return lastPackage == "com.tencent.tmgp.sgame"
    }

    private fun hideLabel() {
        // label is cleared even if removal throws, so no stale view is kept.
        label?.let { runCatching { wm.removeViewImmediate(it) } }
        label = null
    }

    override fun onDestroy() {
        // The scope is cancelled first so the loop cannot re-add the label after it is removed.
        scope.cancel(); tint.hide(); hideLabel(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The system will not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY
}
