/*
 * Runs a root helper process as a line-based JSON channel: requests go to its stdin, and a daemon
 * thread queues stdout lines prefixed GA: as replies. Replies are matched to requests only by
 * their order in the queue. Write failures, timeouts and transport failures close the client and
 * clear its cached ids.
 */
package cn.fenveria.gameaudio

import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class RootAudioClient(
    private val process: Process,
    private val graphics: Boolean = false,
) : AudioHelper {
    private val closed = AtomicBoolean(false)
    /**
     * Holds at most 32 replies, and offer silently drops any reply that arrives while it is full.
     */
    private val replies = LinkedBlockingQueue<JSONObject>(32)
    private val writer = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8))
    private val reader = Thread {
        try {
            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { input ->
                // 逐字符读到换行为止，并限制单行长度
                while (true) {
                    var next = input.read()
                    if (next < 0) break
                    val builder = StringBuilder()
                    while (next >= 0 && next != '\n'.code) {
                        // A line longer than 40000 characters throws here, which ends reading and
                        // falls through to the failure reply below.
                        check(builder.length < 40_000) { "助手协议超过上限" }
                        builder.append(next.toChar())
                        next = input.read()
                    }
                    val line = builder.toString()
                    if (line.length > 40_000) {
                        process.destroyForcibly()
                        break
                    }
                    // Lines without the GA: prefix are ignored, and a GA: line that is not valid
                    // JSON also ends the reader.
                    if (line.startsWith("GA:")) replies.offer(JSONObject(line.substring(3)))
                }
            }
        } catch (_: Exception) {
        } finally {
            // Posted however the reader ends, so a waiting poll sees the lost connection instead
            // of timing out.
            replies.offer(JSONObject().put("ok", false).put("transportFailure", true).put("error", "助手失联"))
        }
    }.apply { isDaemon = true; start() }
    private var currentIds: Set<Int> = emptySet()
    override val ids get() = currentIds
    init {
        // The helper must report ok with uid 0 within 7 seconds, or the constructor closes the
        // process and throws.
        val ready = replies.poll(7, TimeUnit.SECONDS)
        if (ready?.optBoolean("ok") != true || ready.optInt("uid") != 0) {
            close(); error("Root 助手无法启动")
        }
    }

    /**
     * Synchronized so only one request waits on the queue at a time, which keeps replies in step
     * with requests.
     */
    @Synchronized override fun request(cmd: String, sessions: List<Int>, config: AudioConfig?): JSONObject {
        check(!closed.get()) { "助手连接已关闭" }
        val request = JSONObject().put("cmd", cmd).put("game", GameRegistry.selected()).put("sessions", JSONArray(sessions))
            .also { if (config != null) it.put("config", config.json()) }
        val reply = try {
            writer.write(request.toString()); writer.newLine(); writer.flush()
            replies.poll(6, TimeUnit.SECONDS) ?: error("Root 助手超时")
        } catch (error: Exception) {
            close(); throw error
        }
        // A transport failure closes the client, while an ordinary error reply only throws and
        // leaves it open.
        if (reply.optBoolean("transportFailure")) { close(); error(reply.optString("error")) }
        if (!reply.optBoolean("ok")) error(reply.optString("error"))
        // A reply that carries ids replaces the cached set, and a reply without ids keeps the old
        // one.
        reply.optJSONArray("ids")?.let { values -> currentIds = List(values.length(), values::getInt).toSet() }
        return reply
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // With graphics set, the helper gets a stop command and up to 6 seconds to exit on a
        // daemon thread before it is killed; otherwise it is destroyed at once.
        if (graphics) {
            runCatching {
                writer.write("""{"cmd":"stop"}""")
                writer.newLine()
                writer.flush()
                writer.close()
            }
            Thread {
                if (!process.waitFor(6, TimeUnit.SECONDS)) process.destroyForcibly()
            }.apply { isDaemon = true; start() }
        } else {
            runCatching { process.destroy() }
            runCatching { writer.close() }
        }
        currentIds = emptySet()
    }
}
