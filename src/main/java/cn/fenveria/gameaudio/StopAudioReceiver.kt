package cn.fenveria.gameaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The audio notification's «停止» and «恢复系统声音» actions: stop the service and give back the original sound. */
class StopAudioReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AudioDspService.restore(context.applicationContext)
    }
}
