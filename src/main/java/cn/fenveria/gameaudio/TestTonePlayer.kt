/*
 * Builds a short synthetic stereo test sound in a coroutine, optionally runs it through
 * SafeStereoDsp, and streams it to an AudioTrack. play() first calls stop(), then captures the
 * generation counter; the job checks that value before publishing its track and before each write
 * chunk, so any later stop() or play() ends it. The track field is shared between stop(), which
 * pauses and flushes it, and the job, whose finally block stops and releases it.
 */
package cn.fenveria.gameaudio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import cn.fenveria.gameaudio.core.SafeStereoDsp
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.launch

class TestTonePlayer(private val store: AudioStore) {
    /**
     * Volatile so stop() on another thread sees the track the coroutine publishes.
     */
    @Volatile private var track: AudioTrack? = null
    // Bumped on every stop; a playback job only keeps writing while its captured value is current.
    private val generation = AtomicInteger()

    /**
     * Does not release the track; the job's finally block does that once its loop sees the new
     * generation.
     */
    fun stop() {
        generation.incrementAndGet()
        val old = track
        track = null
        runCatching { old?.pause() }
        runCatching { old?.flush() }
    }

    fun play(kind: String, processed: Boolean) {
        stop()
        // Refuses to play while the runtime sessions include id 0; it logs and returns without
        // starting a job.
        if (store.runtime.value.sessions.contains(0)) {
            store.log("测试", "全局效果运行时请先恢复，避免测试重复处理")
            return
        }
        // Read after stop() has bumped the counter, so only a later stop or play makes this value
        // stale.
        val id = generation.get()
        Kernel.scope.launch {
            // At 48 kHz, 2 s gives 96 000 frames and 4 s gives 192 000; pcm is interleaved stereo,
            // so it holds twice that many floats.
            val seconds = if (kind == "左" || kind == "右") 2 else 4
            val rate = 48_000
            val frames = seconds * rate
            val pcm = FloatArray(frames * 2)
            // The fixed seed makes the noise the same on every run.
            var rng = Random(123)
            for (frame in 0 until frames) {
                val t = frame.toDouble() / rate
                // Fades linearly over 15 ms at each end: t = 0.0075 gives 0.5, and values that go
                // negative are clamped to 0.
                val pulse = (minOf(1.0, minOf(t / .015, (seconds - t) / .015))).coerceAtLeast(0.0)
                // Any other kind plays 1800 Hz at 0.035 for the first 2 s, then at 0.32.
                val base = when (kind) {
                    "左" -> Math.sin(2 * Math.PI * 660 * t) * .18
                    "右" -> Math.sin(2 * Math.PI * 660 * t) * .18
                    "脚步" -> {
                        // Repeats every 0.55 s with decay exp(-35·age); at age 0.1 s the envelope
                        // is about 0.03.
                        val footstep = (t % .55)
                        val env = kotlin.math.exp(-footstep * 35)
                        env * (.10 * Math.sin(2 * Math.PI * 160 * t) + .12 * Math.sin(2 * Math.PI * 1800 * t) + (rng.nextDouble() - .5) * .08)
                    }
                    "枪声" -> {
                        // Repeats once per second with decay exp(-65·age); at 0.05 s the envelope
                        // is about 0.039.
                        val shotAge = t % 1.0
                        val env = kotlin.math.exp(-shotAge * 65)
                        env * (.30 * Math.sin(2 * Math.PI * 180 * t) + (rng.nextDouble() - .5) * .30)
                    }
                    else -> (if (t < 2) .035 else .32) * Math.sin(2 * Math.PI * 1800 * t)
                }
                val mixed = base * pulse
                val value = mixed.toFloat()
                // "右" silences the left channel and "左" the right; "动态范围" scales the right channel
                // by 0.6.
                pcm[frame * 2] = if (kind == "右") 0f else value
                pcm[frame * 2 + 1] = if (kind == "左") 0f else (mixed * (if (kind == "动态范围") .6 else 1.0)).toFloat()
            }

            // Processes pcm in place for the given number of frames.
            if (processed && kind != "左" && kind != "右") {
                val cfg = Kernel.auth.effective(store.config.value as AudioConfig).forOutput(store.profile.value.headphones).spec()
                SafeStereoDsp(cfg, rate).process(pcm, frames)
            }

            var localTrack: AudioTrack? = null
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                val format = AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
                localTrack = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(maxOf(4_096, AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // If stop() ran while the track was being built, exit without publishing it;
                // finally still releases it.
                if (id != generation.get()) return@launch
                track = localTrack
                localTrack.setVolume(.65f)
                localTrack.play()
                var offset = 0
                // Chunks of at most 512 floats keep the generation check frequent; a zero or
                // negative write result ends the loop.
                while (offset < pcm.size && id == generation.get()) {
                    val n = localTrack.write(pcm, offset, minOf(512, pcm.size - offset), AudioTrack.WRITE_BLOCKING)
                    if (n <= 0) break
                    offset += n
                }
                store.log("测试", "$kind / ${if (processed) "独立 PCM DSP" else "原始"}；不证明游戏处理已生效")
            } catch (e: Exception) {
                store.log("错误", "测试音：${e.message}")
            } finally {
                // Clears the field only if it still holds this job's track, leaving a newer job's
                // track intact.
                if (track == localTrack) track = null
                runCatching { localTrack?.stop() }
                localTrack?.release()
            }
        }
    }
}
