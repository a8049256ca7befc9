/*
 * Pairs an optional JSON value with a timestamp, defaulting to null and 0.
 */
package cn.fenveria.gameaudio

import org.json.JSONObject

internal data class PlaybackSnapshot(val value: JSONObject? = null, val at: Long = 0)
