/*
 * Collects the app's permission and service states into one JSON object for callers to read.
 * refresh asks Kernel.shizuku to refresh, clears the usage-access cache and starts a background
 * root recheck. snapshot reads the overlay, root, Shizuku, usage, notification and
 * battery-optimisation states as they are at that moment, without waiting for the recheck. refresh
 * and usageAllowed are synchronized on the object, so the cache fields change under one lock.
 */
package cn.dorvaza.king.unified

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import cn.fenveria.gameaudio.Kernel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

object PermissionMonitor {
    /**
     * Elapsed-realtime time of the last usage check; 0 marks the cache as empty.
     */
    private var usageAt = 0L
    private var usageValue = false
    private var rootJob: Job? = null

    @Synchronized
    fun refresh() {
        Kernel.shizuku.refresh()
        // Zeroing the time makes the next usageAllowed call query the system again instead of
        // returning the cached value.
        usageAt = 0L
        // Start a new root check only when none is still running.
        if (rootJob?.isActive != true) {
            // The job runs in Kernel.scope, so refresh returns without waiting for the recheck.
            rootJob = Kernel.scope.launch { Kernel.root.recheck() }
        }
    }

    @Synchronized
    fun usageAllowed(context: Context): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Reuse the cached result for up to 3 seconds.
        if (usageAt > 0L && now - usageAt < 3000L) return usageValue
        // Any exception thrown during the check becomes false.
        usageValue = runCatching {
            when (context.getSystemService(AppOpsManager::class.java).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
            )) {
                AppOpsManager.MODE_ALLOWED -> true
                // With MODE_DEFAULT, usage access counts as allowed if the permission is granted,
                // or else if daily usage stats for the last 24 hours (86,400,000 ms) return at
                // least one entry; an empty or null list means not allowed.
                AppOpsManager.MODE_DEFAULT -> context.checkSelfPermission(
                    Manifest.permission.PACKAGE_USAGE_STATS
                ) == PackageManager.PERMISSION_GRANTED ||
                    context.getSystemService(UsageStatsManager::class.java).queryUsageStats(
                        UsageStatsManager.INTERVAL_DAILY,
                        System.currentTimeMillis() - 86_400_000,
                        System.currentTimeMillis()
                    )?.isNotEmpty() == true
                else -> false
            }
        }.getOrDefault(false)
        // The time is stored even when the check failed, so a false result is also reused for 3
        // seconds.
        usageAt = now
        return usageValue
    }

    fun snapshot(context: Context): JSONObject {
        val shizuku = Kernel.shizuku.authorized()
        val fallbackText = if (Kernel.shizuku.wasAuthorized) "之前已授权 · 服务未连接，等待核验"
        else "服务未连接"
        // The live status is shown when Shizuku is authorized or its status differs from the
        // literal compared here; otherwise the fallback says whether it was authorized before.
        val shizukuText = if (shizuku || Kernel.shizuku.status.value != "未运行") Kernel.shizuku.status.value
        else fallbackText
        // rootChecking stays true until a root check has completed. notification needs
        // notifications enabled and, from TIRAMISU on, POST_NOTIFICATIONS granted.
        return JSONObject()
            .put("overlay", Settings.canDrawOverlays(context))
            .put("root", Kernel.root.rootGranted)
            .put("rootChecking", Kernel.root.rootChecking || !Kernel.root.rootChecked)
            .put("rootPrevious", Kernel.root.wasGranted)
            .put("shizuku", shizuku)
            .put("shizukuText", shizukuText)
            .put("usage", usageAllowed(context))
            .put(
                "notification",
                NotificationManagerCompat.from(context).areNotificationsEnabled() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED)
            )
            .put("battery", context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName))
    }
}
