/*
 * Runs Chinese text recognition on bitmaps it takes ownership of, recycling each one once it is no
 * longer needed. readOwned resizes the image for the given field through prepareOwned, hands it to
 * the recognition client, and resumes the coroutine with the text or the error. pending counts
 * images still in flight, so close only marks the reader as closing, and the client is shut when
 * the last in-flight image is released.
 */
package cn.dorvaza.king.recognition

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import cn.dorvaza.king.core.OcrInputSizing
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class OcrReader : AutoCloseable {
    private val client = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    private val pending = AtomicInteger(0)
    private val closing = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private fun release(bitmap: Bitmap) {
        bitmap.recycle()
        pending.decrementAndGet()
        closeIfReady()
    }

    private fun closeIfReady() {
        // Called from both close and release, so whichever happens last closes the client;
        // compareAndSet makes sure it is closed only once.
        if (closing.get() && pending.get() == 0 && closed.compareAndSet(false, true)) client.close()
    }

    // Centers the source on a canvas of the size OCR expects; the source is recycled unless returned as is.
    private fun prepareOwned(source: Bitmap, field: String?): Bitmap {
        val size = OcrInputSizing.forField(source.width, source.height, field)
        // This return comes before the try, so the finally block does not run and the caller keeps
        // the same bitmap.
        if (size.width == source.width && size.height == source.height) return source
        try {
            val output = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            try {
                // Centers the content: on a 200 px wide canvas with 150 px of content, left is 25.
                val left = (size.width - size.contentWidth) / 2
                val top = (size.height - size.contentHeight) / 2
                Canvas(output).apply {
                    // Fills the padding with the colour of the source's top-left pixel.
                    drawColor(source.getPixel(0, 0))
                    drawBitmap(
                        source,
                        null,
                        Rect(left, top, left + size.contentWidth, top + size.contentHeight),
                        Paint(Paint.FILTER_BITMAP_FLAG)
                    )
                }
                return output
            } catch (exception: Exception) {
                output.recycle()
                throw exception
            }
        } finally {
            // Runs whether or not the copy succeeds, so past the early return only output, if
            // returned, is still alive.
            source.recycle()
        }
    }

    suspend fun readOwned(bitmap: Bitmap, field: String? = null): String = suspendCancellableCoroutine { cont ->
        if (closing.get()) {
            bitmap.recycle()
            cont.resumeWithException(IllegalStateException("识别器已关闭"))
            return@suspendCancellableCoroutine
        }
        val input = try {
            prepareOwned(bitmap, field)
        } catch (exception: Exception) {
            // prepareOwned may already have recycled the source in its finally block, so it is
            // recycled here only if still alive.
            if (!bitmap.isRecycled) bitmap.recycle()
            cont.resumeWithException(exception)
            return@suspendCancellableCoroutine
        }
        // Counted only once an input exists, so each increment is paired with a release in the
        // complete listener or in the catch below.
        pending.incrementAndGet()
        try {
            val task = client.process(InputImage.fromBitmap(input, 0))
            // The input is released on completion whatever the outcome; the result listeners check
            // isActive so a cancelled coroutine is not resumed.
            task.addOnCompleteListener { release(input) }
                .addOnSuccessListener { if (cont.isActive) cont.resume(it.text) }
                .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
        } catch (throwable: Exception) {
            release(input)
            if (cont.isActive) cont.resumeWithException(throwable)
        }
    }

    override fun close() {
        // New readOwned calls now fail at once, while the client stays open until pending drops to
        // zero.
        closing.set(true)
        closeIfReady()
    }
}
