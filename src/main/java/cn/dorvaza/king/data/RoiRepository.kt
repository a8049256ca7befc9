/*
 * Keeps every recognition layout's regions in one JSON document stored in an atomic file. At
 * startup it loads that file, or else builds profiles from legacy roi.json or bundled defaults. It
 * applies the bundled calibration preset when the stored preset version differs or nothing was
 * loaded, backing up earlier user data first. Each synchronized change writes the file before
 * swapping the in-memory copy and bumping revision. replace also validates and republishes the
 * active and loadingAllyRow flows.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile

import cn.dorvaza.king.core.RecognitionLayout

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

class RoiRepository(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "recognition-layouts.json"))
    /**
     * Holds the layout from before a built-in preset was applied, and restoreBackup reads it back.
     */
    private val backup = AtomicFile(File(context.filesDir, "recognition-layouts-before-built-in.json"))
    /**
     * Its "version" key records which built-in preset version was last applied.
     */
    private val presetPrefs = context.getSharedPreferences("built-in-calibration", Context.MODE_PRIVATE)
    private val defaults = context.assets.open("roi-defaults.json").bufferedReader().use { JSONObject(it.readText()) }
    var loadWarning = ""; private set
    var presetStartup = ""; private set
    /**
     * Bumped after each successful change so snapshots can be compared; volatile so reads outside
     * the lock see it.
     */
    @Volatile var revision = 1L; private set
    private var data: JSONObject
    val active: MutableStateFlow<RecognitionLayout>
    val loadingAllyRow: MutableStateFlow<String?>

    init {
        val legacy = File(context.filesDir, "roi.json")
        val loaded = runCatching {
            // An interrupted AtomicFile write can leave only the .bak file, and openRead restores
            // from it, so either file counts as stored.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists())
                JSONObject(file.openRead().bufferedReader().use { it.readText() }).also(::validate) else null
        }
        // A read or validation failure leaves opened null, so startup falls through to rebuilt
        // profiles and forces the preset below.
        val loadFailure = loaded.exceptionOrNull()
        if (loadFailure != null) {
            loadWarning = "布局读取失败，尝试恢复内置截图范围：${loadFailure.message}"
        }
        val opened = loaded.getOrNull()
        // Without a stored layout file, build profiles from the legacy calibration or the bundled defaults
        data = opened ?: JSONObject().put("schemaVersion", 2).put("active", "LEGACY").put("profiles", JSONObject().apply {
            for (layout in RecognitionLayout.entries) {
                // Only the LEGACY profile takes the old roi.json; regions() parses it so bad
                // content falls back to defaults.
                val row = if (layout == RecognitionLayout.LEGACY && legacy.exists()) runCatching {
                    JSONObject(legacy.readText()).also(::regions)
                }.getOrElse {
                    loadWarning = "旧版校准读取失败，请重新校准"
                    // Reparsing the defaults' text gives each layout its own copy, so edits to one
                    // row never reach another.
                    JSONObject(defaults.toString())
                } else JSONObject(defaults.toString())
                // Other layouts start uncalibrated with everything disabled except BATTLE's clock;
                // keys are listed first, then each region is edited.
                if (layout != RecognitionLayout.LEGACY) row.keys().asSequence().toList().forEach { key ->
                    row.getJSONObject(key).put("enabled", layout == RecognitionLayout.BATTLE && key == "clock").put("calibrated", false)
                }
                put(layout.name, row)
            }
        }).also(::validate)
        if (presetPrefs.getString("version", null) != CalibrationProfiles.BUILT_IN_VERSION || opened == null) {
            runCatching {
                val preset = builtIn("bottom")
                // Backs up only when earlier user data existed and no backup exists yet, so the
                // first backup is kept.
                if ((opened != null || legacy.exists()) && !hasBackup()) writeAtomic(backup, data)
                // Writing before assigning means data changes only if the write succeeded.
                persist(preset); data = preset
                if (!presetPrefs.edit().putString("version", CalibrationProfiles.BUILT_IN_VERSION).commit()) appendWarning("内置范围已保存，但初始化标记未写入；请检查应用存储空间")
                presetStartup = "已自动启用这组截图的校准：对局时间、金币、战绩经济与阵容区域；加载己方默认在下排。"
            }.onFailure { appendWarning("内置校准未成功应用，保留已有有效范围：${it.message}") }
        }
        active = MutableStateFlow(RecognitionLayout.valueOf(data.getString("active")))
        loadingAllyRow = MutableStateFlow(CalibrationProfiles.loadingRow(data))
    }

    private fun appendWarning(message: String) {
        // Joins the non-blank parts with "；"; an empty warning plus "X" gives just "X".
        loadWarning = listOf(loadWarning, message).filter { it.isNotBlank() }.joinToString("；")
    }
    private fun builtIn(row: String): JSONObject {
        require(row == "top" || row == "bottom") { "加载队伍位置无效" }
        return context.assets.open("calibration-presets/loading-$row.json").use {
            CalibrationProfiles.parse(it.readBytes())
        }
    }
    private fun regions(value: JSONObject) = CalibrationProfiles.regions(value)
    private fun valid(region: Region) = CalibrationProfiles.valid(region)
    private fun validate(value: JSONObject) = CalibrationProfiles.validate(value)
    private fun writeAtomic(target: AtomicFile, value: JSONObject) {
        // On any write failure failWrite discards the partial output and the error is rethrown, so
        // the previous file stays intact.
        val stream = target.startWrite()
        try {
            stream.write(value.toString(2).toByteArray())
            target.finishWrite(stream)
        } catch (e: Exception) {
            target.failWrite(stream)
            throw e
        }
    }
    private fun persist(value: JSONObject) = writeAtomic(file, value)
    private fun replace(next: JSONObject) {
        // Validate and persist come first, so if either throws, the memory, revision and flows
        // stay unchanged.
        validate(next)
        persist(next)
        data = next
        revision++
        active.value = RecognitionLayout.valueOf(next.getString("active"))
        loadingAllyRow.value = CalibrationProfiles.loadingRow(next)
    }
    @Synchronized fun applyBuiltIn() {
        val preset = builtIn(loadingAllyRow.value ?: "bottom")
        // Unlike startup, this overwrites any existing backup.
        writeAtomic(backup, data)
        replace(preset)
        if (!presetPrefs.edit().putString("version", CalibrationProfiles.BUILT_IN_VERSION).commit()) {
            appendWarning("内置初始化标记未保存")
        }
    }
    /**
     * Merges the chosen row's preset into the current data rather than replacing it outright.
     */
    @Synchronized fun setLoadingAllyRow(row: String) = replace(CalibrationProfiles.withLoadingPreset(data, builtIn(row)))
    @Synchronized fun hasBackup() = backup.baseFile.exists() || File(backup.baseFile.path + ".bak").exists()
    @Synchronized fun restoreBackup() {
        require(hasBackup()) { "没有此前校准备份" }
        replace(backup.openRead().use { CalibrationProfiles.parse(it.readBytes()) })
    }
    /**
     * Only keys the layout accepts are kept, paired with the revision they were read at.
     */
    @Synchronized fun snapshot(layout: RecognitionLayout = active.value) = LayoutSnapshot(layout, revision,
        regions(data.getJSONObject("profiles").getJSONObject(layout.name)).filterKeys(layout::accepts))
    @Synchronized fun entries() = snapshot().regions
    @Synchronized fun activate(layout: RecognitionLayout) {
        if (active.value == layout) return
        // Copying through text leaves data untouched if persist throws.
        val next = JSONObject(data.toString()).put("active", layout.name)
        persist(next); data = next; revision++; active.value = layout
    }
    @Synchronized fun save(key: String, region: Region, layout: RecognitionLayout = active.value) {
        // The key must be 1 to 64 lowercase letters, digits or underscores, and accepted by the
        // layout.
        require(key.matches(Regex("[a-z_0-9]{1,64}")) && layout.accepts(key)); valid(region)
        val next = JSONObject(data.toString())
        next.getJSONObject("profiles").getJSONObject(layout.name).put(key, JSONObject()
            .put("x", region.x).put("y", region.y).put("w", region.w).put("h", region.h).put("enabled", region.enabled).put("calibrated", true))
        persist(next); data = next; revision++
    }
    /**
     * Only the active profile goes out here, while exportProfiles returns the whole document.
     */
    @Synchronized fun export() = data.getJSONObject("profiles").getJSONObject(active.value.name).toString(2)
    @Synchronized fun exportProfiles() = data.toString(2)
    @Synchronized fun importProfiles(bytes: ByteArray) = replace(CalibrationProfiles.parse(bytes))
}
