/*
 * Builds a DeviceAudioProfile of the phone, its current outputs and its audio effects, and
 * publishes it to store.profile. detect gathers everything on the IO dispatcher under a mutex,
 * refreshing root state first when asked so rootGranted is current. refreshOutput then rewrites
 * only the output and headphone fields of the last profile.
 */
package cn.fenveria.gameaudio

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DeviceDetector(private val app: Application, private val store: AudioStore, private val root: RootManager) {
    /**
     * Serializes detect calls so two detections never interleave writes to store.profile.
     */
    private val detectLock = Mutex()
    val audio = app.getSystemService(AudioManager::class.java)

    private fun headphoneDevices(): List<AudioDeviceInfo> {
        // Output types counted as headphones; the BLE headset type is added only on API 31 and
        // above.
        val types = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        ) + if (Build.VERSION.SDK_INT >= 31) setOf(AudioDeviceInfo.TYPE_BLE_HEADSET) else emptySet()
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.type in types }
    }

    /**
     * Joins the product names of every matching output with " / ", so two devices give "A / B";
     * with none it returns a fixed speaker label.
     */
    fun output(): String =
        headphoneDevices().let { list ->
            if (list.isEmpty()) "内置扬声器" else list.joinToString(" / ") { it.productName.toString() }
        }

    fun headphonesConnected(): Boolean = headphoneDevices().isNotEmpty()

    suspend fun detect(requestRoot: Boolean): Unit = detectLock.withLock {
        withContext(Dispatchers.IO) {
            if (requestRoot) root.detect()
            // A failing effect query yields an empty list, so the effects text is empty and dp is
            // false.
            val effects = runCatching { AudioEffect.queryEffects().toList() }.getOrDefault(emptyList())
            val game = GameRegistry.selected()
            // uid is -1 when the selected package is not installed or its info cannot be read.
            val uid = runCatching { app.packageManager.getApplicationInfo(game, 0).uid }.getOrDefault(-1)
            val model = Build.MODEL
            store.profile.value = DeviceAudioProfile(
                model = "${Build.MANUFACTURER} $model · Android ${Build.VERSION.RELEASE}",
                output = output(),
                headphones = headphonesConnected(),
                root = root.rootGranted,
                uid = uid,
                sampleRate = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ?: "未知",
                buffer = audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ?: "未知",
                effects = effects.joinToString("\n") { "${it.name} · ${it.type}" },
                dp = effects.any { it.type == AudioEffect.EFFECT_TYPE_DYNAMICS_PROCESSING },
                prioritized = model.equals("OPD2413", ignoreCase = true) || model.contains("Pad 2 Pro", ignoreCase = true),
                gamePackage = game,
            )
            store.log("设备", "设备=$model，游戏=$game，UID=$uid")
        }
    }

    fun refreshOutput() {
        store.profile.value = store.profile.value.copy(output = output(), headphones = headphonesConnected())
    }

}
