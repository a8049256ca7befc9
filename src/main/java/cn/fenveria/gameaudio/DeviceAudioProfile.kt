/*
 * Holds a snapshot of the device's audio setup, root status and target game package. Its string
 * fields start as placeholder text until detection fills them.
 */
package cn.fenveria.gameaudio

data class DeviceAudioProfile(
    val model: String = "检测中",
    val output: String = "检测中",
    val headphones: Boolean = false,
    val root: Boolean = false,
    val uid: Int = -1,
    val sampleRate: String = "未知",
    val buffer: String = "未知",
    val effects: String = "检测中",
    val dp: Boolean = false,
    val flinger: String = "未检测",
    val policy: String = "未检测",
    val mixer: String = "未检测",
    val configs: String = "未检测",
    val prioritized: Boolean = false,
    val gamePackage: String = "com.tencent.tmgp.pubgmhd",
)
