package cn.dorvaza.king

import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.unified.AppUpdater
import cn.fenveria.gameaudio.GameAudioApp

/** The app's one Application: the audio tool's Kernel (GameAudioApp), then the assistant's runtime and the updater. */
class StarApplication : GameAudioApp() {
    lateinit var runtime: AppRuntime
        private set

    override fun onCreate() {
        super.onCreate()
        runtime = AppRuntime(this)
        AppUpdater.init(this)
    }
}
