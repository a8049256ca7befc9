/*
 * Copies a picked image into app storage as a PNG sample. It reads capped bytes, checks the header
 * dimensions, decodes with down-sampling, saves under filesDir/datasets and publishes the file
 * through runtime.snapshot, then reports success or failure on the main dispatcher.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSampleImage(runtime: AppRuntime, uri: Uri, sampleSource: MutableState<String>, message: MutableState<String>) {
    val failure = runCatching {
        val bytes = runtime.context.contentResolver.openInputStream(uri)?.let { input ->
            input.readLimited(32_000_000)
        } ?: error("无法读取图片")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed header decode leaves width and height non-positive, so it is rejected here. The
        // Long product keeps the 100-million-pixel limit from overflowing Int.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight < 100_000_000L) { "图片尺寸无法使用" }
        // The long side divided by 1920 sets the sample size: 4000×3000 gives 2 and decodes at
        // about 2000×1500, while anything under 3840 pixels gives 1 and stays full size.
        val options = bounds.apply { inJustDecodeBounds = false; inSampleSize = max(1, max(bounds.outWidth, bounds.outHeight) / 1920) }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: error("图片格式无效")
        val file = File(runtime.context.filesDir, "datasets/import-${System.currentTimeMillis()}.png")
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { stream -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) }
        bitmap.recycle()
        // The snapshot is set only after the PNG is fully written and the bitmap recycled.
        runtime.snapshot.value = file
        withContext(Dispatchers.Main) {
            calibrationGalleryImportSuccess(runtime, sampleSource, message)
        }
    }.exceptionOrNull()
    if (failure != null) withContext(Dispatchers.Main) {
        calibrationGalleryImportFailure(failure, runtime, message)
    }
}
