/*
 * Pairs a camp's minimap area with 400-value alive and empty snapshots, classifies live frames
 * against them, and round-trips the whole profile through JSON. parse rebuilds the profile through
 * the constructor, so stored data passes the same checks.
 */
package cn.dorvaza.king.data

import cn.dorvaza.king.core.CampMarker
import cn.dorvaza.king.core.CampMarkerSamples
import cn.dorvaza.king.core.MinimapTimers

import org.json.JSONArray
import org.json.JSONObject

/** 单个野点图标的区域，以及存活与空两张样本。 */
class MinimapProfile(
    val id: String,
    val area: MinimapArea,
    private val alive: IntArray,
    private val empty: IntArray,
) {
    private val samples = CampMarkerSamples(alive, empty)

    init {
        require(MinimapTimers.find(id) != null)
        // Construction fails with this message when the two samples are not usable, so a bad
        // selection is rejected before it can be stored.
        require(samples.usable) {
            "两张样本的图标差异不明显，或周围区域变化过大。请使用同一局相同视角的截图，并调整选框。"
        }
    }

    /** 按区域取样当前画面并分类；无法判断时为 UNKNOWN。 */
    fun marker(width: Int, height: Int, pixel: (Int, Int) -> Int) =
        area.pixels(width, height, pixel)?.let(samples::classify) ?: CampMarker.UNKNOWN

    /**
     * These keys must match the ones parse reads back.
     */
    fun json() = JSONObject()
        .put("id", id)
        .put("x", area.x).put("y", area.y).put("w", area.width).put("h", area.height)
        .put("aspect", area.aspect)
        .put("alive", JSONArray(alive.toList()))
        .put("empty", JSONArray(empty.toList()))

    companion object {
        fun parse(json: JSONObject) = MinimapProfile(
            json.getString("id"),
            MinimapArea(
                json.number("x"), json.number("y"), json.number("w"), json.number("h"),
                json.number("aspect"),
            ),
            json.colors("alive"),
            json.colors("empty"),
        )

        private fun JSONObject.number(name: String) = getDouble(name).toFloat()

        private fun JSONObject.colors(name: String): IntArray {
            val array = getJSONArray(name)
            // It must hold exactly 400 values, the size of the 20×20 grid that area.pixels
            // produces.
            require(array.length() == 400)
            return IntArray(array.length(), array::getInt)
        }
    }
}
