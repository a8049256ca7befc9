/*
 * Keeps the supported game packages and the user's chosen one, stored under "package" in the
 * "game" shared preferences.
 */
package cn.fenveria.gameaudio

import kotlinx.coroutines.launch

object GameRegistry {
  val games = linkedMapOf(
    "com.tencent.tmgp.pubgmhd" to "和平精英",
    "com.tencent.ig" to "PUBG MOBILE",
    "com.pubg.imobile" to "BGMI",
    "com.pubg.krmobile" to "PUBG 韩国版",
    "com.vng.pubgmobile" to "PUBG 越南版"
  )
  /**
   * A package counts as installed when getApplicationInfo does not throw; map order is kept.
   */
  fun installed() = games.keys.filter { packageName -> runCatching { Kernel.app.packageManager.getApplicationInfo(packageName, 0) }.isSuccess }
  fun selected(): String {
    val stored = Kernel.app.getSharedPreferences("game", 0).getString("package", "")
    // The stored choice is used only while it is installed; otherwise the first installed game is
    // used, or the first key if none is installed.
    return stored?.takeIf(installed()::contains) ?: installed().firstOrNull() ?: "com.tencent.tmgp.pubgmhd"
  }
  fun select(packageName: String) {
    // Unlisted packages are ignored; otherwise AudioDspService.restore runs before the choice is
    // saved, and detection reruns on Kernel.scope.
    if (packageName !in games) return
    AudioDspService.restore(Kernel.app)
    Kernel.app.getSharedPreferences("game", 0).edit().putString("package", packageName).apply()
    Kernel.scope.launch { Kernel.detector.detect(false) }
  }
}
