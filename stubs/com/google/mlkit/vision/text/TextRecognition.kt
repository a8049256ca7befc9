// Stand-in for ML Kit's on-device Chinese text recognizer (com.google.mlkit:text-recognition-chinese), which
// no registry here serves and which runs only on a device. The reading is done for real by Debian's
// tesseract-ocr with its Chinese data (chi_sim): the image is written to a temporary PNG and the
// `tesseract` process (found on PATH, or at the path in the system property / environment variable
// STAR_TESSERACT) prints the text. Results come back as the served play-services-tasks Task, like ML Kit's.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.language)
}

class TextRecognizer internal constructor(private val language: String) : AutoCloseable {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "tesseract-ocr").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        // The PNG is written before returning, so the caller may recycle the bitmap once the task completes.
        val png = try {
            write(image)
        } catch (error: Exception) {
            source.setException(error)
            return source.task
        }
        try {
            worker.execute {
                try {
                    source.setResult(Text(read(png)))
                } catch (error: Exception) {
                    source.setException(error)
                } finally {
                    png.delete()
                }
            }
        } catch (error: Exception) {
            png.delete()
            source.setException(IllegalStateException("识别器已关闭", error))
        }
        return source.task
    }

    private fun write(image: InputImage): File {
        val upright = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
        )
        val file = File.createTempFile("ocr-", ".png")
        try {
            file.outputStream().use { check(upright.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG编码失败" } }
        } finally {
            if (upright !== image.bitmap) upright.recycle()
        }
        return file
    }

    private fun read(png: File): String {
        val binary = System.getProperty("STAR_TESSERACT") ?: System.getenv("STAR_TESSERACT") ?: "tesseract"
        val process = ProcessBuilder(binary, png.path, "stdout", "-l", language, "--psm", "6", "-c", "page_separator=")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("tesseract 超时")
        }
        check(process.exitValue() == 0) { "tesseract 退出码 ${process.exitValue()}" }
        // Tesseract separates Chinese characters with spaces; the device recognizer returns them joined.
        return output.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.joinToString("\n") {
            it.replace(Regex("(?<=[\\u3400-\\u9fff\\uff00-\\uffef])\\s+(?=[\\u3400-\\u9fff\\uff00-\\uffef])"), "")
        }
    }

    override fun close() {
        worker.shutdown()
    }
}
