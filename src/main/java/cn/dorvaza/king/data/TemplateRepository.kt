/*
 * Keeps a folder of PNG hero and item samples and an in-memory list of VisualTemplate fingerprints
 * decoded from them. Construction copies bundled asset samples once, then reloads; save and delete
 * also reload, so the list and revision follow the folder. Writers share the instance lock, while
 * readers take the volatile list without it. Images are compared by building the same 24x24 RGB
 * fingerprint and passing it to VisualMatcher.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import cn.dorvaza.king.core.MatchAssessment
import cn.dorvaza.king.core.VisualMatcher
import cn.dorvaza.king.core.VisualTemplate
import java.io.File
import java.util.UUID

class TemplateRepository(private val context: Context) {
    private val dir = File(context.filesDir, "templates").apply { mkdirs() }
    /**
     * Replaced whole by reload and never mutated, so a list from snapshot stays consistent without
     * locking.
     */
    @Volatile private var templates = emptyList<VisualTemplate>()
    /**
     * Grows by one per reload; comparing getRevision values shows the templates changed.
     */
    @Volatile private var revision = 0L
    var loadWarning: String = ""
        private set

    init {
        // A failed seed only sets this warning, and reload still loads samples already on disk.
        runCatching { seedBuiltIn() }.onFailure { loadWarning = "内置头像样本未全部安装：${it.message}" }
        reload()
    }

    private fun seedBuiltIn() {
        val prefs = context.getSharedPreferences("built-in-templates", Context.MODE_PRIVATE)
        val marker = "screenshots-20261009-1"
        // The marker is stored only after every asset is copied, so a partial run repeats next
        // launch, harmlessly, since existing files are skipped.
        if (prefs.getString("version", null) == marker) return
        val names = (context.assets.list("built-in-templates") ?: emptyArray()).filter { it.endsWith(".png") }.sorted()
        require(names.isNotEmpty()) { "没有内置样本文件" }
        names.forEach { name ->
            require(Regex("hero__[a-zA-Z0-9_\\-]{1,64}__builtin-[a-zA-Z0-9\\-]+\\.png").matches(name)) { "内置样本名称无效" }
            val out = File(dir, name)
            if (!out.exists()) {
                require(stored().size < 600) { "已有600张样本；可先删除不需要的样本再重新打开APP" }
                val bytes = context.assets.open("built-in-templates/$name").use { it.readBytes() }
                require(bytes.size in 1..200_000) { "内置样本大小无效" }
                val atomic = AtomicFile(out)
                val stream = atomic.startWrite()
                // finishWrite exposes the file only when complete; failWrite discards the partial
                // write before rethrowing.
                try { stream.write(bytes); atomic.finishWrite(stream) } catch (e: Exception) { atomic.failWrite(stream); throw e }
            }
        }
        check(prefs.edit().putString("version", marker).commit()) { "样本初始化标记未保存" }
    }

    fun count() = templates.size

    fun snapshot() = templates

    private fun parse(file: File): StoredTemplate? {
        val parts = file.nameWithoutExtension.split("__")
        // hero__abc__v1 yields kind hero, id abc, variant v1; with two parts the variant takes the
        // fixed default label.
        if (parts.size !in 2..3 || parts[0] !in setOf("hero", "item") || !Regex("[a-zA-Z0-9_\\-]{1,64}").matches(parts[1])) return null
        return StoredTemplate(parts[0], parts[1], parts.getOrElse(2) { "原始" }, file)
    }

    @Synchronized fun stored(): List<StoredTemplate> =
        dir.listFiles().orEmpty().filter { it.extension == "png" }.mapNotNull(::parse).sortedBy { it.file.name }

    @Synchronized fun save(kind: String, id: String, bitmap: Bitmap): String {
        require(kind in setOf("hero", "item") && Regex("[a-zA-Z0-9_\\-]{1,64}").matches(id))
        require(stored().size < 600) { "模板已达600张，请先删除不需要的模板" }
        // Texture is checked on the caller's bitmap, before scaling to the 128x128 stored size.
        require(VisualMatcher.textureVariance(fingerprint(bitmap)) > 0.002) { "区域纹理不足，请框选真实头像或装备图标" }
        // The first 12 UUID characters: 8 hex digits, a hyphen and 3 more.
        val variant = UUID.randomUUID().toString().take(12)
        val file = File(dir, "${kind}__${id}__${variant}.png")
        val scaled = Bitmap.createScaledBitmap(bitmap, 128, 128, true)
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            check(scaled.compress(Bitmap.CompressFormat.PNG, 100, stream))
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            atomic.failWrite(stream)
            throw e
        } finally { if (scaled !== bitmap) scaled.recycle() }
        reload()
        return variant
    }

    @Synchronized fun delete(fileName: String) {
        // Rejects names with a directory part, so only files listed from the folder can be
        // removed.
        require(File(fileName).name == fileName)
        val item = stored().firstOrNull { it.file.name == fileName } ?: error("模板不存在")
        check(item.file.delete()) { "删除失败" }
        reload()
    }

    @Synchronized fun reload() {
        val loaded = stored().take(600).mapNotNull {
            runCatching {
                // Read only the dimensions first to reject oversized images before decoding
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(it.file.path, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 20_000_000)
                // Keeps the decoded long side at about 256 or more: 1024x512 gives 1024/256 = 4,
                // while 200x200 gives 0, raised to 1.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = false; inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / 256).coerceAtLeast(1) }
                val bmp = BitmapFactory.decodeFile(it.file.path, options) ?: return@runCatching null
                try {
                    val feature = fingerprint(bmp)
                    // Undecodable or flat files are dropped silently, so count can be below the
                    // stored file count.
                    if (VisualMatcher.textureVariance(feature) <= 0.002) null else VisualTemplate(it.kind, it.id, it.variant, feature)
                } finally { bmp.recycle() }
            }.getOrNull()
        }
        templates = loaded
        revision++
    }

    fun getRevision() = revision

    fun assess(kind: String, bitmap: Bitmap, templates: List<VisualTemplate> = this.templates): MatchAssessment =
        VisualMatcher.assess(kind, fingerprint(bitmap), templates)

    /**
     * Null when no template is accepted; otherwise only id and score are kept.
     */
    fun match(kind: String, bitmap: Bitmap): TemplateMatch? =
        assess(kind, bitmap).accepted?.let { TemplateMatch(it.id, it.score) }

    // Downscales to 24x24 and flattens the pixels into normalized RGB values
    private fun fingerprint(bmp: Bitmap): FloatArray {
        val small = Bitmap.createScaledBitmap(bmp, 24, 24, true)
        val pixels = IntArray(24 * 24)
        small.getPixels(pixels, 0, 24, 0, 0, 24, 24)
        return FloatArray(pixels.size * 3) { i ->
            val pixel = pixels[i / 3]
            // Alpha is dropped; pixel 0xFF336699 gives 0.2, 0.4, 0.6 in consecutive slots, 576
            // pixels times 3 = 1728 values.
            when (i % 3) {
                0 -> ((pixel shr 16) and 255) / 255f
                1 -> ((pixel shr 8) and 255) / 255f
                else -> (pixel and 255) / 255f
            }
        }.also { if (small !== bmp) small.recycle() }
    }
}
