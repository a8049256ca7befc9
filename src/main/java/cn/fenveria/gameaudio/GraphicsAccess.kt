/*
 * Supplies an AudioHelper for display adjustments. With root granted it returns the root manager's
 * helper; otherwise it binds a Shizuku user service and wraps the IAudioBridge it exposes. The
 * ServiceConnection stores the bridge only after registerOwner succeeds, and helper() polls that
 * field on the main thread until the binder answers a ping. Each helper sends JSON commands
 * through an RpcSession whose callback calls disconnect(). disconnect() destroys the service and
 * opens a 300 ms window that the next bind waits out.
 */
package cn.fenveria.gameaudio

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import cn.fenveria.gameaudio.core.RpcSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONException
import org.json.JSONObject
import rikka.shizuku.Shizuku

class GraphicsAccess {
    /**
     * A non-daemon user service with its own process suffix; Shizuku matches an already running
     * service by the tag and version.
     */
    private val args = Shizuku.UserServiceArgs(ComponentName(Kernel.app, ShizukuGraphicsService::class.java))
        .daemon(false).processNameSuffix("display_bridge")
        .tag("gameaudio-display").version(127)
    /**
     * Token handed to the service through registerOwner on every new connection.
     */
    private val owner = Binder()
    /**
     * Written by the connection callbacks and the dead listener, and polled by helper(); null
     * means there is no usable connection.
     */
    @Volatile private var binder: IAudioBridge? = null
    private var closingUntil = 0L
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val next = IAudioBridge.Stub.asInterface(service)
            // If registerOwner throws, the bridge is dropped, so helper() keeps polling and times
            // out instead of using it.
            val ok = runCatching { next.registerOwner(owner) }.isSuccess
            binder = if (ok) next else null
        }
        override fun onServiceDisconnected(name: ComponentName) {
            // The field is cleared only when the stored binder no longer answers a ping.
            if (runCatching { binder }.getOrNull()?.asBinder()?.pingBinder() != true) runCatching { binder = null }
        }
    }

    init {
        // Shizuku 的 Binder 死亡时丢弃当前连接，下一次请求会重新绑定服务。
        Shizuku.addBinderDeadListener { binder = null }
    }

    suspend fun helper(): AudioHelper {
        if (Kernel.root.rootGranted) return Kernel.root.graphicsHelper()
        val bridge = withContext(Dispatchers.Main) {
            check(Kernel.shizuku.authorized())
            // Example: disconnect at t=1000 sets closingUntil to 1300, so a call at t=1100 waits
            // 200 ms before rebinding.
            val wait = closingUntil - SystemClock.elapsedRealtime()
            if (wait > 0) delay(wait)
            // 复用仍然存活的连接，否则重新绑定并等待服务连上。
            binder?.takeIf { it.asBinder().pingBinder() }?.let { return@withContext it }
            Shizuku.bindUserService(args, connection)
            // Checks every 50 ms for up to 8000 ms and throws TimeoutCancellationException if no
            // live binder appears.
            withTimeout(8_000) { while (binder?.asBinder()?.pingBinder() != true) delay(50) }
            binder ?: error("显示服务暂不可用")
        }
        return object : AudioHelper {
            private val rpc = RpcSession(6_000) { disconnect(bridge) }
            /**
             * The sessions argument is ignored; only cmd and the optional config reach the
             * service.
             */
            override val ids = emptySet<Int>()
            @Synchronized override fun request(cmd: String, sessions: List<Int>, config: AudioConfig?): JSONObject {
                val message = JSONObject().put("cmd", cmd)
                config?.let { message.put("config", it.json()) }
                val response = try {
                    JSONObject(rpc.call { bridge.request(message.toString()) })
                } catch (e: JSONException) {
                    // A reply that is not JSON closes the RPC session before the parse error is
                    // rethrown.
                    rpc.close()
                    throw e
                }
                // Any reply without "ok": true becomes an IllegalStateException that carries the
                // service's error text.
                if (!response.optBoolean("ok")) error(response.optString("error", "显示调节暂不可用"))
                return response
            }
            override fun close() = rpc.close()
        }
    }

    @Synchronized private fun disconnect(expected: IAudioBridge) {
        // Acts only on the bridge this helper was built on; a bridge that is already cleared or
        // replaced is left alone.
        if (binder?.asBinder() != expected.asBinder()) return
        binder = null
        closingUntil = SystemClock.elapsedRealtime() + 300
        runCatching { expected.destroy() }
    }
}
