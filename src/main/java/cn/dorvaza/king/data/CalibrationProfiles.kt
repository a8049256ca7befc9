/*
 * Validates and merges JSON calibration layouts whose profiles map each RecognitionLayout entry to
 * fractional screen regions. parse caps the size, decodes UTF-8 and runs validate, which checks
 * for schema version 2 and an active layout name, then checks each layout's regions through
 * regions and valid. withLoadingPreset validates both inputs, then copies current and replaces its
 * LOADING profile and ally row with the built-in preset's.
 */
package cn.dorvaza.king.data

import cn.dorvaza.king.core.RecognitionLayout
import org.json.JSONObject

object CalibrationProfiles {
    const val BUILT_IN_VERSION = "screenshots-20261009-1"

    /**
     * Regions are screen fractions: each side must be at least 0.005, and the 1.001 bound lets an
     * edge overshoot slightly, e.g. x 0.6 with w 0.4005 ends at 1.0005 and passes.
     */
    fun valid(region: Region) {
        val finite = region.x.isFinite() && region.y.isFinite() && region.w.isFinite() && region.h.isFinite()
        require(finite && region.x >= 0f && region.y >= 0f && region.w >= .005 && region.h >= .005
            && region.x + region.w <= 1.001 && region.y + region.h <= 1.001) { "识别范围无效" }
    }

    fun regions(value: JSONObject): Map<String, Region> = buildMap {
        for (key in value.keys().asSequence()) {
            // An unknown key throws rather than being skipped, so one bad field rejects the whole
            // profile.
            require(RecognitionLayout.known(key)) { "不支持的识别字段：$key" }
            val item = value.getJSONObject(key)
            // Missing enabled or calibrated flags read as false, while a missing coordinate makes
            // getDouble throw.
            val region = Region(
                item.getDouble("x").toFloat(), item.getDouble("y").toFloat(),
                item.getDouble("w").toFloat(), item.getDouble("h").toFloat(),
                item.optBoolean("enabled"), item.optBoolean("calibrated")
            )
            valid(region); put(key, region)
        }
    }

    fun validate(value: JSONObject) {
        require(value.getInt("schemaVersion") == 2) { "不支持的布局格式" }
        // valueOf throws if active is not an enum name, and the result is discarded.
        RecognitionLayout.valueOf(value.getString("active"))
        val profiles = value.getJSONObject("profiles")
        // Every enum entry needs a profile, because getJSONObject throws for a missing one.
        RecognitionLayout.entries.forEach { layout ->
            val items = profiles.getJSONObject(layout.name)
            require(items.length() <= 64) { "单套布局超过64项" }
            regions(items)
        }
    }

    fun parse(bytes: ByteArray): JSONObject {
        // The cap is 500 × 1024 = 512,000 bytes and is checked before any decoding.
        require(bytes.size <= 500 * 1024) { "布局文件超过512KB" }
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        validate(root)
        return root
    }

    /**
     * Yields null unless the value is exactly top or bottom.
     */
    fun loadingRow(value: JSONObject): String? =
        value.optJSONObject("calibrationInfo")?.optString("loadingAllyRow")?.takeIf {
            it == "top" || it == "bottom"
        }

    fun withLoadingPreset(current: JSONObject, builtIn: JSONObject): JSONObject {
        validate(current); validate(builtIn)
        val ally = requireNotNull(loadingRow(builtIn)) { "预设缺少加载队伍位置" }
        // The string round trip gives a deep copy, so current and builtIn are never modified.
        return JSONObject(current.toString()).also { copy ->
            copy.getJSONObject("profiles").put(
                "LOADING",
                JSONObject(builtIn.getJSONObject("profiles").getJSONObject("LOADING").toString())
            )
            // Creates calibrationInfo when it is absent, so the getJSONObject call below cannot
            // throw.
            copy.optJSONObject("calibrationInfo").let {
                if (it == null) copy.put("calibrationInfo", JSONObject())
            }
            copy.getJSONObject("calibrationInfo")
                .put("loadingAllyRow", ally)
                .put("loadingPresetVersion", BUILT_IN_VERSION)
            // Revalidates the merged result before returning it.
            validate(copy)
        }
    }
}
