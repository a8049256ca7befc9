/*
 * Runs an optional object detector from a model file and JSON descriptor in the app's model
 * directory. infer calls reloadIfChanged, which calls load only when the directory's files change.
 * infer then turns the bitmap into a planar RGB tensor, runs it, and filters the output rows into
 * Detection boxes normalized to 0..1. Every public method is synchronized, so session and
 * descriptor change under one lock.
 */
package cn.dorvaza.king.recognition

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class OnnxDetector(context: Context) : AutoCloseable {
    private val dir = File(context.filesDir, "model").apply { mkdirs() }
    private val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
    private var session: OrtSession? = null
    private var descriptor: JSONObject? = null
    private var loadedRevision = ""
    var status = "未安装可选 ONNX 模型"
        private set

    @Synchronized
    @Throws(OrtException::class)
    fun reloadIfChanged() {
        // Fingerprint of each file's name, modification time and length in name order; a missing
        // directory yields the initial value, so nothing loads.
        val revision = dir.listFiles()?.sortedBy { it.name }?.joinToString {
            "${it.name}:${it.lastModified()}:${it.length()}"
        }.orEmpty()
        if (revision != loadedRevision) {
            // Recorded before loading, so a failed load is not retried until the files change
            // again.
            loadedRevision = revision
            load()
        }
    }

    @Synchronized
    @Throws(OrtException::class)
    fun load() {
        session?.close()
        session = null
        descriptor = null
        val model = File(dir, "detector.onnx")
        val desc = File(dir, "descriptor.json")
        // Both files are required; otherwise infer returns an empty list.
        if (!model.exists() || !desc.exists()) {
            status = "未安装可选 ONNX 模型"
            return
        }
        try {
            val json = JSONObject(desc.readText())
            // Only rows laid out as x1, y1, x2, y2, score, class are accepted; any failed check
            // throws and is caught below, leaving no session.
            require(json.getInt("schemaVersion") == 1 && json.getString("outputFormat") == "xyxy-score-class") {
                "模型输出格式不支持"
            }
            val input = json.getInt("inputSize")
            require(input in 64..640)
            val labels = json.getJSONArray("labels")
            require(labels.length() in 1..500)
            OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(2)
                options.setInterOpNumThreads(1)
                session = env.createSession(model.path, options)
            }
            // Set only after the session opens, so infer never sees a descriptor without a
            // session.
            descriptor = json
            status = "模型已加载（尚需实战验证）"
        } catch (error: Throwable) {
            session?.close()
            session = null
            status = "模型加载失败：${error.message}"
        }
    }

    @Synchronized
    fun infer(bitmap: Bitmap): List<Detection> {
        reloadIfChanged()
        val ort = session ?: return emptyList()
        val json = descriptor ?: return emptyList()
        val input = json.getInt("inputSize")
        // The image is stretched to a square; the identity check keeps the caller's bitmap from
        // being recycled when no scaling happened.
        val resized = Bitmap.createScaledBitmap(bitmap, input, input, true)
        val pixels = IntArray(input * input).also { resized.getPixels(it, 0, input, 0, 0, input, input) }
        if (resized !== bitmap) resized.recycle()
        // Planar RGB (NCHW) input scaled to 0..1
        val data = FloatArray(3 * input * input)
        val plane = input * input
        for (i in pixels.indices) {
            val pixel = pixels[i]
            // Pixel 0xFF336699 gives 0.2, 0.4 and 0.6 in the red, green and blue planes.
            data[i] = ((pixel shr 16) and 255) / 255f
            data[i + plane] = ((pixel shr 8) and 255) / 255f
            data[i + 2 * plane] = (pixel and 255) / 255f
        }
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), longArrayOf(1, 3, input.toLong(), input.toLong())).use { tensor ->
            ort.run(mapOf(ort.inputNames.first() to tensor)).use { result ->
                val output = result[0].value as? Array<*> ?: error("输出必须为 [1,N,6]")
                val rows = output.firstOrNull() as? Array<*> ?: error("输出批次格式错误")
                val labels = json.getJSONArray("labels")
                // Pixel coordinates are divided by inputSize; x1 = 320 at inputSize 640 becomes
                // 0.5.
                val scale = if (json.optBoolean("normalizedBoxes")) 1f else input.toFloat()
                return rows.take(500).mapNotNull { raw ->
                    val row = raw as? FloatArray ?: return@mapNotNull null
                    if (row.size != 6 || row.any { !it.isFinite() } || row[4] !in 0.85f..1f) return@mapNotNull null
                    val classId = row[5].roundToInt()
                    // A class value of 2.0004 maps to label 2, while 2.3 drops the row.
                    if (abs(row[5] - classId) > 0.001f || classId !in 0 until labels.length()) return@mapNotNull null
                    val label = labels.getJSONObject(classId)
                    val left = (row[0] / scale).coerceIn(0f, 1f)
                    val top = (row[1] / scale).coerceIn(0f, 1f)
                    val right = (row[2] / scale).coerceIn(0f, 1f)
                    val bottom = (row[3] / scale).coerceIn(0f, 1f)
                    // Boxes that collapse to zero width or height after clamping are dropped;
                    // Detection takes width and height, not right and bottom.
                    if (right <= left || bottom <= top) return@mapNotNull null
                    Detection(label.getString("kind"), label.getString("id"), row[4].toDouble(), left, top, right - left, bottom - top)
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        // After close, infer returns nothing until the model files change and trigger a reload.
        session?.close()
        session = null
    }
}
