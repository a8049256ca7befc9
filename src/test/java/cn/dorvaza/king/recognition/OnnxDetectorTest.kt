/*
 * Imports a tiny ONNX model and its JSON descriptor through the same import functions the data
 * page uses, then runs OnnxDetector on them. A valid graph loads, and its single output row
 * becomes one normalized Detection. Arbitrary bytes leave the detector reporting a load failure
 * and finding nothing. The import runs on Dispatchers.IO while the test thread keeps idling the
 * main looper, so any work the import posts there can finish.
 */
package cn.dorvaza.king.recognition

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.ui.DescriptorImportSuspend
import cn.dorvaza.king.ui.importModel
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The optional model, imported as the data page does, runs on the onnxruntime JVM library. */
@RunWith(RobolectricTestRunner::class)
class OnnxDetectorTest {
    private val app = ApplicationProvider.getApplicationContext<StarApplication>().runtime

    private fun import(bytes: ByteArray) {
        // Both files are written under cacheDir/picked and handed over as file Uris, as a picker
        // result would be.
        val dir = File(app.context.cacheDir, "picked").apply { mkdirs() }
        val model = File(dir, "detector.onnx").apply { writeBytes(bytes) }
        val json = File(dir, "descriptor.json").apply { writeText(DESCRIPTOR) }
        val message = mutableStateOf("")
        @Suppress("OPT_IN_USAGE")
        val job = GlobalScope.launch(Dispatchers.IO) {
            importModel(app, Uri.fromFile(model), message)
            DescriptorImportSuspend(app, Uri.fromFile(json), message)()
        }
        // Joining here would block the thread that idles the main looper, so the job is polled
        // while the looper keeps running.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun importedModelLoadsAndDetects() {
        import(Base64.getDecoder().decode(MODEL))
        // use closes the detector once the checks are done.
        OnnxDetector(app.context).use { detector ->
            val found = detector.infer(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888))
            assertEquals("模型已加载（尚需实战验证）", detector.status)
            // The model answers the pixel box (8,16)-(40,48) at 0.9 for class 0.
            assertEquals(listOf(Detection("hero", "houyi", 0.9f.toDouble(), 0.125f, 0.25f, 0.5f, 0.5f)), found)
        }
    }

    @Test
    fun brokenModelIsReportedAndDetectsNothing() {
        import(ByteArray(400) { (it * 37).toByte() })
        OnnxDetector(app.context).use { detector ->
            assertTrue(detector.infer(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).isEmpty())
            // The full status is passed as the failure message, so a wrong prefix shows what was
            // reported.
            assertTrue(detector.status, detector.status.startsWith("模型加载失败"))
        }
    }

    private companion object {
        /**
         * One label only, so class index 0 is the only class the model can name.
         */
        const val DESCRIPTOR = """{"schemaVersion":1,"outputFormat":"xyxy-score-class","inputSize":64,"labels":[{"kind":"hero","id":"houyi"}]}"""
        // A 161-byte ONNX graph: input "images" [1,3,64,64], a constant output [1,1,6] = 8,16,40,48,0.9,0.
        const val MODEL = "CAdCBAoAEA06lgEKTRIKZGV0ZWN0aW9ucxoFY29uc3QiCENvbnN0YW50Ki4KBXZhbHVlKiIIAQgBCAYQAUoYAAAAQQAAgEEAACBCAABAQmZmZj8AAAAAoAEEEgFnWiAKBmltYWdlcxIWChQIARIQCgIIAQoCCAMKAghACgIIQGIgCgpkZXRlY3Rpb25zEhIKEAgBEgwKAggBCgIIAQoCCAY="
    }
}
