/*
 * Tests the audio tool's privileged and DSP paths under Robolectric. Covered are frame-rate
 * sampling from SurfaceFlinger dumps, choosing the game's stereo sessions from an audio_flinger
 * dump and attaching DynamicsProcessing, a test tone written through AudioTrack and compared with
 * SafeStereoDsp, the tint overlay preview lease, and the root daemons' command handlers. Root
 * access and dumps come from files written under the STUB_DEVICE_DUMPS folder before
 * Kernel.detector runs, and the folder is deleted after each test. The shadow classes declared
 * here take effect only in tests that name them in @Config.
 */
package cn.fenveria.gameaudio

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioTrack
import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.os.Binder
import android.os.Parcel
import android.os.IInterface
import android.view.WindowManager
import cn.fenveria.gameaudio.core.AudioEffectInventory
import cn.fenveria.gameaudio.core.PlaybackTargets
import cn.fenveria.gameaudio.core.PreviewLease
import cn.fenveria.gameaudio.core.SafeStereoDsp
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.Optional
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Robolectric's AudioEffect shadow, holding control of its session as a device grants it when no one else owns it. */
@Implements(AudioEffect::class)
open class ControlledAudioEffect : ShadowAudioEffect() {
    /**
     * Effects created under this shadow report that they control their session.
     */
    @Implementation protected fun native_hasControl(): Boolean = true
}

/** DynamicsProcessing on the shadow above, reporting two channels (parameter 16) as Robolectric's own shadow does. */
@Implements(DynamicsProcessing::class)
class ControlledDynamics : ControlledAudioEffect() {
    /**
     * ByteBuffer equality compares the remaining bytes, so only a request whose bytes equal the
     * int 16 gets 2; any other parameter has no default.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        if (parameter == ByteBuffer.wrap(AudioEffect.intToByteArray(16))) Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(2)))
        else Optional.empty()
}

/** Robolectric's AudioTrack shadow, keeping the float PCM that is written to it. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    /**
     * Each write copies just offset..offset+size and reports all of it written; the lock is needed
     * because the player thread writes while the test reads.
     */
    @Implementation protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(written) { written += data.copyOfRange(offset, offset + size) }
        return size
    }
    /**
     * The list is static and shared by every track, so the test clears it before each tone.
     */
    companion object { val written = mutableListOf<FloatArray>() }
}

@RunWith(RobolectricTestRunner::class)
class AudioToolTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Without the variable, constructing the test class fails at once with a message saying how to
     * run it.
     */
    private val device = File(System.getenv("STUB_DEVICE_DUMPS") ?: error("STUB_DEVICE_DUMPS: run the tests through Maven"))
    private val game = "com.tencent.tmgp.pubgmhd"

    /** The stand-in su grants root while the device folder exists; the stand-in dumpsys prints its files. */
    private fun rootedDevice(vararg dumps: Pair<String, String>) {
        // Clearing the folder first keeps one test's dumps from leaking into another.
        device.deleteRecursively()
        dumps.forEach { (name, text) -> File(device, name).apply { parentFile!!.mkdirs() }.writeText(text) }
        // Detection runs after the files exist, so its root check sees the folder, and the
        // assertion confirms root was granted.
        runBlocking { Kernel.detector.detect(true) }
        assertTrue(Kernel.root.rootGranted)
    }

    @After fun unroot() { device.deleteRecursively() }

    private fun waitForLog(text: String) {
        val until = System.currentTimeMillis() + 20_000
        // Polls the log every 20 ms, and check fails the test with the missing text once 20 s
        // pass.
        while (Kernel.store.logs.value.none { text in it }) { check(System.currentTimeMillis() < until) { "no log: $text" }; Thread.sleep(20) }
    }

    @Test
    fun fpsOfTheGamesLayerComesFromTheLayerListAndLatencyDump() {
        val layer = "SurfaceView[$game/com.epicgames.ue4.GameActivity](BLAST)#1234"
        // The game's RequestedLayerState entry sits between two unrelated layers, so the sampler
        // has to pick out the game's layer by package.
        rootedDevice("SurfaceFlinger--list.txt" to "com.android.systemui.ImageWallpaper#5\n" +
            "RequestedLayerState{$layer parentId=12 relativeParentId=-1 z=0 layerStack=0}\nStatusBar#77\n")
        // Two seconds of 60 fps frames, presented up to 0.1 s from now (the dump is read right after).
        val newest = System.nanoTime() + 100_000_000L
        // 120 frames spaced 16_666_667 ns apart, oldest first, with the three columns equal: 119
        // gaps span about 1.98 s, giving about 60 fps.
        val frames = (0 until 120).joinToString("\n") { val t = newest - (119 - it) * 16_666_667L; "$t $t $t" }
        // The layer name contains '/', so the latency dump's file name uses '_' instead; its first
        // line is the refresh period in ns.
        File(device, "SurfaceFlinger--latency/${layer.replace('/', '_')}.txt").apply { parentFile!!.mkdirs() }.writeText("16666666\n$frames\n")
        val reading = runBlocking { FpsMonitor(Kernel.root).sample(game) }
        assertEquals(layer, reading.layer)
        assertEquals(60.0, reading.fps!!, 0.5)
        // A layer of another app is never sampled.
        assertEquals("等待游戏画面", runBlocking { FpsMonitor(Kernel.root).sample("com.tencent.ig") }.message)
    }

    @Test @Config(shadows = [ControlledAudioEffect::class, ControlledDynamics::class])
    fun theGamesStereoSessionsAreFoundAndOwnedDynamicsAppliesTheSpec() {
        // Three tracks: session 57 is stereo (mask 3) for uid 10123, session 65 is six-channel
        // (mask 3f) for the same uid, and session 81 belongs to uid 10200; only session 57 has an
        // effect chain.
        val header = "Playback thread 0x7a1c3c8000, name AudioOut_D, tid 1523, type 0 (MIXER):\n" +
            "  3 Tracks of which 3 are active\n" +
            "    Type     Id Active Client(pid/uid) Session Port Id S  Flags   Format Chn mask  SRate ST Usg CT\n" +
            "           2451    yes     5210/10123       57     187 A  0x000 00000005 00000003 48000  3  14  0\n" +
            "           2452    yes     5210/10123       65     188 A  0x000 00000005 0000003f 48000  3  14  0\n" +
            "           2453    yes     6100/10200       81     189 A  0x000 00000005 00000003 48000  3   1  2\n" +
            "  1 Effect Chains\n    1 effects for session 57\n      Effect ID 12:\n"
        val flinger = header + "        - TYPE: 0bed4300-ddd6-11db-8f34-0002a5d5c51b\n        name: Equalizer\n"
        rootedDevice("media.audio_flinger.txt" to flinger)
        val dump = runBlocking { Kernel.root.read(ReadCommand.FLINGER) }
        // The six-channel session and the other app's session are left alone.
        val targets = PlaybackTargets.sessions(PlaybackTargets.candidates(dump, setOf(10123), emptyList()))
        assertEquals(listOf(57), targets)
        // An Equalizer alone in the session's chain is judged SAFE.
        assertEquals(AudioEffectInventory.Verdict.SAFE, AudioEffectInventory.inspect(dump, emptySet(), targets).verdict())
        val spec = Kernel.auth.effective(Kernel.store.config.value).forOutput(Kernel.store.profile.value.headphones).spec()
        val effect = OwnedDynamics(targets.single())
        // The effect is unhealthy before apply, healthy after it, and unhealthy again after close.
        assertFalse(effect.healthy())
        effect.apply(spec)
        assertTrue(effect.healthy())
        // The applied summary must show the effect enabled and the limiter threshold formatted
        // with one decimal under Locale.ROOT, so a locale's decimal comma cannot break the match.
        assertTrue(effect.applied, "enabled=true" in effect.applied && String.format(Locale.ROOT, "limiter=%.1f dB", spec.dynamicsAppliedThreshold()) in effect.applied)
        effect.close()
        assertFalse(effect.healthy())
        // Another owner's DynamicsProcessing on the game's session is a conflict: nothing is attached.
        val foreign = header + "        - TYPE: 7261676f-6d75-7369-6364-28e2fd3ac39e\n        name: Dynamics Processing\n"
        // The same header with a Dynamics Processing effect already in the chain makes the verdict
        // CONFLICT.
        assertEquals(AudioEffectInventory.Verdict.CONFLICT, AudioEffectInventory.inspect(foreign, emptySet(), targets).verdict())
    }

    @Test @Config(shadows = [RecordingAudioTrack::class])
    fun aTestTonePlaysThroughAudioTrackProcessedBySafeStereoDsp() {
        // Clears the recording, plays the tone, waits for its log line, then joins every written
        // buffer into one array.
        fun play(processed: Boolean, log: String): FloatArray {
            synchronized(RecordingAudioTrack.written) { RecordingAudioTrack.written.clear() }
            Kernel.tones.play("脚步", processed)
            waitForLog(log)
            return synchronized(RecordingAudioTrack.written) { RecordingAudioTrack.written.reduce { a, b -> a + b } }
        }
        val raw = play(false, "脚步 / 原始")
        val processed = play(true, "脚步 / 独立 PCM DSP")
        // 4 s at 48,000 Hz with two interleaved channels gives 384,000 floats.
        assertEquals(4 * 48_000 * 2, processed.size)
        val spec = Kernel.auth.effective(Kernel.store.config.value).forOutput(Kernel.store.profile.value.headphones).spec()
        // The raw tone is processed offline on a copy, with frames = size / 2 for interleaved
        // stereo; a tolerance of 0 requires the played samples to match exactly.
        val expected = raw.copyOf().also { SafeStereoDsp(spec, 48_000).process(it, it.size / 2) }
        assertArrayEquals(expected, processed, 0f)
        // The DSP must actually change the samples, or the equality above would prove nothing.
        assertFalse(raw.contentEquals(processed))
        // While a global session (0) is held, the test is refused.
        Kernel.store.runtime.value = RuntimeState(sessions = listOf(0))
        Kernel.tones.play("枪声", false)
        assertTrue(Kernel.store.logs.value.last().contains("全局效果运行时请先恢复"))
    }

    @Test
    fun screenTintPreviewShowsForEightSeconds() {
        val windows: ShadowWindowManagerImpl = Shadow.extract(app.getSystemService(WindowManager::class.java))
        val tint = ScreenTint(app)
        val real = Kernel.store.config.value
        // The probe and the lease that AudioDspService.showPreview uses.
        val probe = real.copy(filter = true, saturation = 100f, tint = "冷色", filterStrength = 16f)
        val lease = PreviewLease(8000L)
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission update returns false; with it a single tint view is added.
        assertFalse(tint.update(probe, true))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(tint.update(probe, true))
        val shown = windows.views.single()
        // The view's alpha is the overlay's tint opacity scaled by 0.8.
        assertEquals(OverlaySafety.tintOpacity(app) * 0.8f, (shown.layoutParams as WindowManager.LayoutParams).alpha, 1e-4f)
        // Requested at 1000 with an 8000 ms lease, it is active through 8999, and expiry for that
        // generation succeeds only at 9000.
        val generation = lease.request(1_000L)
        assertTrue(lease.active(8_999L))
        assertFalse(lease.expire(generation, 8_999L))
        assertTrue(lease.expire(generation, 9_000L))
        // renderTint then draws the real config again: with the filter off, the tint goes.
        assertTrue(tint.update(real.copy(filter = false), lease.active(9_000L)))
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun thePrivilegedHelpersRequestsAreAnsweredByTheDaemonsHandlers() {
        // The package is given uid 10321 so the snapshot handler can map the game to its uid.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.ig"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.ig"; uid = 10321 }
        })
        shadowOf(app.packageManager).setPackagesForUid(10321, "com.tencent.ig")
        // PrivilegedPlayback is set up before the handlers run and reset to null in finally, so
        // later tests do not see this application.
        PrivilegedPlayback.initialize(app)
        try {
            val snapshot = RootAudioDaemon.handle(JSONObject("""{"cmd":"snapshot","game":"com.tencent.ig","sessions":[]}"""))
            assertEquals("com.tencent.ig", snapshot.getString("game"))
            assertEquals(10321, snapshot.getJSONArray("uids").getInt(0))
            assertEquals(0, RootAudioDaemon.handle(JSONObject("""{"cmd":"ping","sessions":[]}""")).getJSONArray("ids").length())
            // A snapshot for a package other than the installed one is rejected with
            // SecurityException.
            assertTrue(runCatching { RootAudioDaemon.handle(JSONObject("""{"cmd":"snapshot","game":"com.example.other"}""")) }.exceptionOrNull() is SecurityException)
            // A command outside the allowed set is rejected with its own message.
            assertTrue(runCatching { RootAudioDaemon.handle(JSONObject("""{"cmd":"rm"}""")) }.exceptionOrNull()?.message == "命令不在白名单")
        } finally { PrivilegedPlayback.initialize(null) }

        val levels = mutableListOf<Float>()
        val flinger = object : Binder() {
            // The binder checks the interface token, records the float sent with code 1022, and
            // reports every transaction as handled.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("android.ui.ISurfaceComposer")
                if (code == 1022) levels += data.readFloat()
                return true
            }
        }
        // Stands for SurfaceFlinger: ServiceManager.getService("SurfaceFlinger") hands out this binder.
        ShadowServiceManager.addBinderService("SurfaceFlinger", IInterface::class.java, IInterface { flinger })
        // Setting the registered entry's cachedBinder through reflection makes the lookup return
        // flinger itself.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField<Map<String, Any>>(ShadowServiceManager::class.java, "binderServices")["SurfaceFlinger"], "cachedBinder", flinger)
        assertTrue(RootGraphicsDaemon.handle(JSONObject("""{"cmd":"visual-apply","config":{"saturation":130}}""")).getBoolean("ok"))
        assertTrue(RootGraphicsDaemon.handle(JSONObject("""{"cmd":"visual-clear"}""")).getBoolean("ok"))
        // Saturation 130 is expected to arrive as 1.3 and the clear as 1, in that order.
        assertEquals(listOf(1.3f, 1f), levels)
        // A command the graphics daemon does not accept raises SecurityException.
        assertTrue(runCatching { RootGraphicsDaemon.handle(JSONObject("""{"cmd":"exec"}""")) }.exceptionOrNull() is SecurityException)
    }
}
