/*
 * Keeps per-camp minimap profiles in an atomic JSON file and camp positions in shared preferences,
 * and exposes each as a StateFlow loaded once at construction. The writers are synchronized,
 * persist first, and publish new state only after the write succeeds, so observers never see
 * unsaved values. Unreadable or malformed stored data becomes an empty list or a missing entry
 * instead of throwing.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.util.AtomicFile

import cn.dorvaza.king.core.MinimapPoint
import cn.dorvaza.king.core.MinimapTimers

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

import kotlin.text.Charsets

class MinimapProfiles(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "minimap-camps.json"))
    private val placement = context.getSharedPreferences(
        "minimap-camp-points",
        Context.MODE_PRIVATE,
    )
    private val state = MutableStateFlow(load())
    private val pointState = MutableStateFlow(loadPoints())
    val profiles: StateFlow<List<MinimapProfile>> = state.asStateFlow()
    val points: StateFlow<Map<String, MinimapPoint>> = pointState.asStateFlow()

    private fun loadPoints(): Map<String, MinimapPoint> {
        val json = runCatching {
            JSONObject(placement.getString("points", "{}") ?: "{}")
        }.getOrDefault(JSONObject())
        // Only ids of known camps are read back. An entry that is absent or lacks three numbers is
        // dropped instead of failing the whole map.
        return MinimapTimers.camps.mapNotNull { timer ->
            val values = json.optJSONArray(timer.id) ?: return@mapNotNull null
            runCatching {
                timer.id to MinimapPoint(
                    values.getDouble(0).toFloat(),
                    values.getDouble(1).toFloat(),
                    values.getDouble(2).toFloat(),
                )
            }.getOrNull()
        }.toMap()
    }

    /** 保存或清除（point 为 null）某个野点在小地图上的位置。 */
    @Synchronized fun place(id: String, point: MinimapPoint?) {
        require(MinimapTimers.find(id) != null)
        val previous = pointState.value
        // A null point removes the id; otherwise the new point replaces any earlier position.
        val next = point?.let { previous + (id to it) } ?: (previous - id)
        val json = JSONObject().also { obj ->
            next.forEach { (campId, value) ->
                obj.put(campId, JSONArray(listOf(value.x, value.y, value.aspect)))
            }
        }
        // commit is synchronous and reports failure, so the check throws before pointState
        // changes.
        check(placement.edit().putString("points", json.toString()).commit()) { "无法保存野点位置" }
        pointState.value = next
    }

    private fun load() = runCatching {
        val array = file.openRead().bufferedReader(Charsets.UTF_8).use { JSONArray(it.readText()) }
        // More entries than there are camps is treated as corrupt and falls back to an empty list.
        require(array.length() <= MinimapTimers.camps.size)
        (0 until array.length()).map { MinimapProfile.parse(array.getJSONObject(it)) }
            .distinctBy(MinimapProfile::id)
    }.getOrDefault(emptyList())

    @Synchronized fun save(id: String, profile: MinimapProfile?) {
        require(profile == null || profile.id == id)
        // A saved profile is moved to the end of the list, while null just deletes it.
        val next = state.value.filterNot { it.id == id } + listOfNotNull(profile)
        val stream = file.startWrite()
        try {
            stream.write(JSONArray(next.map(MinimapProfile::json)).toString().toByteArray())
            file.finishWrite(stream)
            state.value = next
        } catch (e: Exception) {
            // failWrite discards the partial file and the exception propagates, leaving state at
            // its previous value.
            file.failWrite(stream)
            throw e
        }
    }
}
