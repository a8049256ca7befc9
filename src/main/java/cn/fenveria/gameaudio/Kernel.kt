/*
 * Holds the app-wide singletons, created once by init(). Every property is lateinit, so reading
 * any of them before init() throws UninitializedPropertyAccessException. The creation order
 * follows the constructor dependencies: the store comes first, then RootManager, which uses it,
 * then DeviceDetector, which takes both. Background work runs in an IO scope with a SupervisorJob,
 * so a failing child does not cancel the others.
 */
package cn.fenveria.gameaudio

import android.annotation.SuppressLint
import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用级服务容器。
 *
 * 持有 [AuthRepository]、[RootManager]、[DeviceDetector]、[ShizukuBridge]、[AudioStore]、
 * [TestTonePlayer] 与 [GraphicsAccess] 的单例，由 [init] 统一创建。
 */
@SuppressLint("StaticFieldLeak")
object Kernel {
    lateinit var app: Application; private set
    lateinit var root: RootManager; private set
    lateinit var detector: DeviceDetector; private set
    lateinit var store: AudioStore; private set
    lateinit var tones: TestTonePlayer; private set
    lateinit var auth: AuthRepository; private set
    lateinit var shizuku: ShizukuBridge; private set
    lateinit var graphics: GraphicsAccess; private set

    /** 应用级协程作用域，授权轮询与设备检测在其中运行。 */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Must run before any other code reads these properties; calling it again would replace every
     * instance and start another polling loop.
     */
    fun init(a: Application) {
        app = a
        val store = AudioStore(a)
        this.store = store
        root = RootManager(a, store)
        detector = DeviceDetector(a, store, root)
        tones = TestTonePlayer(store)
        auth = AuthRepository(a)
        shizuku = ShizukuBridge(a)
        graphics = GraphicsAccess()

        // Polling and the detection below run as separate children of the same supervised scope.
        auth.startPolling(scope)
        // 启动时检测一次设备。
        scope.launch { detector.detect(false) }
    }
}
