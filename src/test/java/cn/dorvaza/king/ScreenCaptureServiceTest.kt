/*
 * Robolectric tests feed drawn screenshots to ScreenCaptureService as RGBA images and check what
 * the runtime reads from them. start() passes a consent intent holding the fake projection binder
 * through the service's start helper, then builds the service from the intent that was recorded.
 * screen() draws a clock, two economy totals and optionally a camp square. feed() hands a frame to
 * onFrame and drains the main looper. One test goes through OCR, minimap kill detection, a
 * calibration snapshot and stopping. The other covers black, portrait and revoked shares. Native
 * graphics mode makes Canvas drawing and getPixels produce real pixels.
 */
package cn.dorvaza.king

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.Image
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.core.Economy
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.MinimapArea
import cn.dorvaza.king.data.MinimapProfile
import cn.dorvaza.king.data.Region
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * The screen arrives where a device's share would put it: frames built from a screenshot bitmap are
 * handed to the service's frame handler; recognition (OCR through the tesseract stand-in), the
 * minimap camp check and the diagnostics are the program's own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureServiceTest {
    /**
     * setUp casts this application context to StarApplication to reach its runtime.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: AppRuntime
    /**
     * The service registers its callback on this instance, which is how the revoke test later ends
     * the share.
     */
    private val projection = FakeProjection()

    /** Stands for the system's screen-share token in the consent result. */
    private class FakeProjection : IMediaProjection.Stub() {
        // Set by start() and null until then. blackPortraitAndRevokedSharesShowTheirProblem calls
        // onStop on it.
        var callback: IMediaProjectionCallback? = null
        override fun start(callback: IMediaProjectionCallback) { this.callback = callback }
        override fun stop() {}
        override fun canProjectAudio() = false
        // Video is the only kind of projection reported as possible: not audio, and not secure
        // video.
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback) {}
        override fun getLaunchCookie() = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    /** An RGBA_8888 frame with one plane, as ImageReader delivers it. */
    private class Frame(private val bitmap: Bitmap) : Image() {
        /**
         * Read once, when the frame is built, from the shadowed SystemClock. Frames built after
         * advance() therefore carry later timestamps.
         */
        private val stamp = SystemClock.elapsedRealtimeNanos()
        /**
         * Each ARGB int from the bitmap is written as R, G, B, A bytes, four per pixel, row after
         * row. For example, 0xFF283848 becomes 0x28, 0x38, 0x48, 0xFF.
         */
        private val bytes = ByteBuffer.allocateDirect(bitmap.width * bitmap.height * 4).also { buffer ->
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                .forEach { p -> buffer.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte()).put((p ushr 24).toByte()) }
            // The puts leave the buffer's position at its end. Rewinding lets the reader start
            // from the first pixel.
            buffer.rewind()
        }
        /**
         * 1 is the value of PixelFormat.RGBA_8888, which matches the byte order written above.
         */
        override fun getFormat() = 1
        override fun getWidth() = bitmap.width
        override fun getHeight() = bitmap.height
        override fun getTimestamp() = stamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            // Rows have no padding, so a 1280-wide frame has 5120 bytes per row.
            override fun getRowStride() = bitmap.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = bytes
        })
        override fun close() {}
    }

    @Before
    fun setUp() {
        // Overlay permission is granted so the service can open its floating window, which the
        // first test checks.
        ShadowSettings.setCanDrawOverlays(true)
        app = (context as StarApplication).runtime
        // Waits up to 120 s, because the runtime's session has to be ready before capture starts.
        idleUntil("本地记录检查", 120_000) { app.diagnostics.value.sessionReady }
    }

    /**
     * idle runs only the tasks that are already due. advance also moves the looper's clock forward
     * by ms, which spaces frames apart in time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): ServiceController<ScreenCaptureService> {
        // MainActivity hands the consent result on; the share token rides in the result intent.
        val consent = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection) })
        // The shadow application records the start intent instead of running the service, so the
        // next line builds the service by hand.
        ScreenCaptureService.start(context, Activity.RESULT_OK, consent)
        val started = shadowOf(context as android.app.Application).nextStartedService
        // Building from the recorded intent means the consent extras reach onStartCommand. The
        // arguments are flags 0 and start id 1.
        val controller = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1)
        idle()
        return controller
    }

    /**
     * Texts sit at fixed pixel positions, while the camp square scales with the frame and covers
     * 24% to 76% of CAMP_AREA each way. At 1280×720 the square spans x 140.3–166.9 and y
     * 372.3–398.9, and the clock drawn at x 600 falls inside the clock region's 576–729.6.
     */
    private fun screen(clock: String, campAlive: Boolean, width: Int = 1280, height: Int = 720): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(BACKGROUND)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 36f; typeface = Typeface.DEFAULT_BOLD }
            canvas.drawText(clock, 600f, 44f, paint)
            canvas.drawText("12500", 340f, 44f, paint)
            canvas.drawText("11800", 820f, 44f, paint)
            if (campAlive) {
                paint.color = CAMP
                canvas.drawRect(CAMP_AREA.x * width + CAMP_AREA.width * width * 0.24f, CAMP_AREA.y * height + CAMP_AREA.height * height * 0.24f,
                    CAMP_AREA.x * width + CAMP_AREA.width * width * 0.76f, CAMP_AREA.y * height + CAMP_AREA.height * height * 0.76f, paint)
            }
        }

    private fun feed(service: ScreenCaptureService, bitmap: Bitmap) {
        // The frame goes straight into onFrame, with no ImageReader in between.
        service.onFrame(Frame(bitmap))
        idle()
    }

    @Test
    fun framesFromTheShareAreReadIntoTheMatch() {
        app.setRecognitionLayout(RecognitionLayout.SCOREBOARD)
        val fields = mapOf(
            "clock" to Region(0.45f, 0f, 0.12f, 0.09f, calibrated = true),
            "ally_economy" to Region(0.25f, 0f, 0.12f, 0.09f, calibrated = true),
            "enemy_economy" to Region(0.62f, 0f, 0.12f, 0.09f, calibrated = true),
        )
        // Every saved region not in fields is disabled, so only the clock and the two economies
        // are read.
        app.roi.snapshot().regions.forEach { (key, region) -> app.saveRecognitionRegion(key, fields[key] ?: region.copy(enabled = false), RecognitionLayout.SCOREBOARD) }
        // Adds any of the three fields that the layout did not have yet.
        fields.filterKeys { it !in app.roi.snapshot().regions }.forEach { (key, region) -> app.saveRecognitionRegion(key, region, RecognitionLayout.SCOREBOARD) }
        // The templates are 20×20 (400 pixels). alive has a 10×10 camp block in rows and columns 5
        // to 14, the same middle half that screen() fills.
        val empty = IntArray(400) { BACKGROUND }
        val alive = IntArray(400) { if (it % 20 in 5..14 && it / 20 in 5..14) CAMP else BACKGROUND }
        // The ally_blue profile pairs CAMP_AREA with its alive and empty templates.
        app.minimapProfiles.save("ally_blue", MinimapProfile("ally_blue", CAMP_AREA, alive, empty))

        val controller = start()
        val service = controller.get()
        // start() alone must turn capture on and make the match active.
        assertTrue(app.diagnostics.value.captureRunning)
        assertTrue(app.state.value.active)
        // The floating overlay opened with the capture.
        val windows: org.robolectric.shadows.ShadowWindowManagerImpl = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))
        assertTrue(windows.views.isNotEmpty())

        // Two frames some seconds apart, their game clocks as far apart as the wall clock, confirm
        // the clock and both economies.
        val first = System.currentTimeMillis()
        // The first frame shows 05:12, that is 312 s.
        feed(service, screen("05:12", campAlive = true))
        // Recognition runs off the main thread. lastProcessedAt leaving 0 marks the first frame as
        // processed.
        idleUntil("识别", 120_000) { app.diagnostics.value.lastProcessedAt > 0 }
        val firstProcessed = app.diagnostics.value.lastProcessedAt
        // gap is the elapsed wall time plus 1.3 s, in whole seconds and at least 2. If 0.9 s has
        // passed, (900 + 1300) / 1000 gives 2.
        val gap = ((System.currentTimeMillis() - first + 1_300) / 1_000).coerceAtLeast(2)
        // Sleeps until exactly gap seconds after the first frame, so the wall-clock gap equals the
        // game-clock gap drawn next.
        Thread.sleep((first + gap * 1_000 - System.currentTimeMillis()).coerceAtLeast(0))
        advance(2_000)
        // The second clock is 312 + gap, so a gap of 2 gives 314, drawn as "05:14".
        val seconds = (312 + gap).toInt()
        feed(service, screen("%02d:%02d".format(seconds / 60, seconds % 60), campAlive = true))
        idleUntil("下一次识别", 120_000) { app.diagnostics.value.lastProcessedAt > firstProcessed }
        val state = app.state.value
        assertEquals(seconds, state.clock?.value)
        assertEquals(Source.OCR, state.clock?.source)
        assertEquals(Economy(12500, 11800), state.economy?.value)
        val diagnostics = app.diagnostics.value
        // After two readings that agree with the wall clock, the clock field check must be
        // CONFIRMED.
        assertEquals("CONFIRMED", diagnostics.fieldChecks.first { it.key == "clock" }.code)
        assertTrue(diagnostics.ocrText, diagnostics.ocrText.contains("%02d:%02d".format(seconds / 60, seconds % 60)))
        // frames counts both frames fed so far.
        assertEquals(2L, diagnostics.frames)
        assertEquals(1280, diagnostics.frameWidth)
        assertEquals(720, diagnostics.frameHeight)
        assertEquals("1280×720", diagnostics.size)
        assertTrue(diagnostics.captureFps > 0)

        // The blue buff's icon disappears: two frames with it, two without.
        listOf(true, true, false, false).forEach { present ->
            advance(300)
            // Frames come 300 ms apart, and an empty clock string draws no clock text.
            feed(service, screen("", campAlive = present))
        }
        // single requires exactly one ally_blue event after the camp vanishes for two frames.
        val kill = app.state.value.events.single { it.id == "ally_blue" }
        assertEquals(Source.TEMPLATE, kill.observed.source)
        // The recorded kill must fall within one second of the last clock that was read.
        assertTrue(kill.killedAtGameSec in seconds..seconds + 1)

        // A calibration snapshot is the next frame, saved for the calibration page.
        assertTrue(app.requestCalibrationSnapshot())
        advance(300)
        feed(service, screen("", campAlive = false))
        // The snapshot holds the encoded image, and decoding it must give back the full 1280-pixel
        // width.
        val shot = app.snapshot.value!!
        assertEquals(1280, shot.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)

        // «停止» pauses the match, keeping it for a resume, and closes the overlay.
        ScreenCaptureService.stop(context)
        // The checks that follow run after destroy, so they see the state after the service has
        // shut down completely.
        controller.destroy()
        assertFalse(app.diagnostics.value.captureRunning)
        assertTrue(app.diagnostics.value.suspended)
        // The clock is cleared while the match stays active, which means the match is suspended
        // rather than ended.
        assertEquals(null, app.state.value.clock)
        assertTrue(app.state.value.active)
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun blackPortraitAndRevokedSharesShowTheirProblem() {
        val controller = start()
        val service = controller.get()
        feed(service, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) })
        assertEquals("BLACK", app.diagnostics.value.status.code)
        // The frame is 720×1280, taller than it is wide.
        feed(service, screen("00:10", campAlive = false, width = 720, height = 1280))
        assertEquals("PORTRAIT", app.diagnostics.value.status.code)
        feed(service, screen("00:10", campAlive = false))
        assertEquals("", app.diagnostics.value.captureProblem)
        assertFalse(app.diagnostics.value.suspended)

        // The system ends the share (for example from its notification).
        projection.callback!!.onStop()
        // Idling lets the service's reaction to the stop callback run.
        idle()
        assertEquals("REVOKED", app.diagnostics.value.status.code)
        assertFalse(app.diagnostics.value.captureRunning)
        controller.destroy()
    }

    private companion object {
        /**
         * Opaque ARGB colours. The literals exceed Int.MAX_VALUE, so they are Long literals
         * converted with toInt().
         */
        const val BACKGROUND = 0xFF283848.toInt()
        const val CAMP = 0xFF3060E0.toInt()
        /**
         * The height is scaled by 1280/720, so on a 1280×720 frame the area is 51.2 px in both
         * directions.
         */
        val CAMP_AREA = MinimapArea(0.1f, 0.5f, 0.04f, 0.04f * 1280 / 720, 1280f / 720)
    }
}
