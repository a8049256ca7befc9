/*
 * Declares a closable channel that sends a command, with optional session ids and an optional
 * config, and returns the reply as a JSON object.
 */
package cn.fenveria.gameaudio

import cn.fenveria.gameaudio.core.RpcSession
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface AudioHelper : AutoCloseable {
    @Throws(RpcSession.TransportException::class, IOException::class, InterruptedException::class, JSONException::class)
    fun request(cmd: String, sessions: List<Int> = emptyList(), config: AudioConfig? = null): JSONObject
    val ids: Set<Int>
}
