/*
 * Application subclass that hands itself to Kernel.init when the process is created.
 */
package cn.fenveria.gameaudio

import android.app.Application

open class GameAudioApp : Application() {
  override fun onCreate() {
    super.onCreate()
    Kernel.init(this)
  }
}
