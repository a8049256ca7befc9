/*
 * Keeps a synchronized in-memory journal of at most 1,200 entries, plus a revision counter that is
 * bumped by every reset, restore and new note. Callers can compare revisions from snapshot to tell
 * whether the log changed. advice logs advice only when its id differs from the last logged one.
 * finish is not synchronized and works from the entries passed to it: it writes a JSON and a text
 * match report into the reports folder and prunes old files there. exportEvents renders the
 * internal log as indented JSON.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.util.AtomicFile
import cn.dorvaza.king.core.Advice
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.JournalEntry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Journal(private val context: Context) {
    private val events = ArrayDeque<JournalEntry>()
    private var lastAdvice = ""
    private var revision = 0L

    @Synchronized fun reset() { events.clear(); lastAdvice = ""; revision++ }
    @Synchronized fun restore(entries: List<JournalEntry>) {
        // Clearing lastAdvice means the next advice is logged even if its id matches one logged
        // before the restore.
        events.clear(); entries.takeLast(1_200).forEach(events::add); lastAdvice = ""; revision++
    }
    /**
     * Returns the revision paired with a copy of the entries, so callers can read it without
     * holding the lock.
     */
    @Synchronized fun snapshot() = revision to events.toList()

    @Synchronized fun note(type: String, message: String, at: Long = System.currentTimeMillis()) {
        // The oldest entry is dropped first, so the size never goes above 1,200.
        if (events.size >= 1_200) events.removeFirst()
        events += JournalEntry(at, type.take(100), message.take(4_096))
        revision++
    }

    @Synchronized fun advice(advice: Advice) {
        // Only back-to-back repeats are suppressed: ids A, A, B, A log three entries.
        if (lastAdvice == advice.id) return
        lastAdvice = advice.id
        note("建议", "${advice.action}｜${advice.reason}｜有效期截止 ${advice.expiresAt}｜置信 ${advice.confidence}")
    }

    fun finish(state: GameState, result: String, recorded: List<JournalEntry>): File {
        val dir = File(context.filesDir, "reports").apply { mkdirs() }
        // The file name stamp comes from the first recorded entry, so repeated calls with the same
        // entries and match id resolve to the same files.
        val anchor = recorded.firstOrNull()?.at ?: System.currentTimeMillis()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date(anchor))
        val matchStamp = state.matchId.filter { it.isLetterOrDigit() }.take(12)
        val base = "星辰王者助手-复盘-$stamp-$matchStamp"
        val out = File(dir, "$base.txt")
        // File.length returns 0 for a missing file. The existing text report is returned unchanged
        // only when both files already hold data.
        if (out.length() > 0 && File(dir, "$base.json").length() > 0) return out
        File(dir, "$base.json").writeAtomic(JSONObject()
            .put("matchId", state.matchId)
            .put("result", result)
            .put("events", recorded.jsonEvents())
            .put("economy", state.economy?.let { JSONObject()
                .put("ally", it.value.ally)
                .put("enemy", it.value.enemy)
                .put("source", it.source.label)
                .put("at", it.at)
            } ?: JSONObject.NULL)
            .toString(2))
        val adviceEntries = recorded.filter { it.type == "建议" }
        val missing = mutableListOf<String>()
        if (state.economy == null) missing.add("双方经济")
        if (state.alive == null) missing.add("存活人数")
        val allyPlayers = state.allyHeroes?.value
        val enemyPlayers = state.enemyHeroes?.value
        // A lineup counts as missing when either side is null or does not list exactly five
        // heroes.
        if (allyPlayers?.size != 5 || enemyPlayers?.size != 5) missing.add("完整十人阵容")
        if (state.equipment == null) missing.add("己方装备")
        out.writeAtomic(buildString {
            appendLine("星辰王者助手 · 对局复盘")
            appendLine("结果：$result")
            appendLine("记录：${state.matchId}")
            appendLine()
            appendLine("观察范围：本复盘只使用画面识别与人工校正记录，不表示全局回放。")
            // When nothing is missing, joinToString yields a blank string and ifBlank supplies the
            // full-coverage note.
            appendLine("缺失信息：${missing.joinToString().ifBlank { "主要人工/识别字段齐全；仍无隐藏视野" }}")
            appendLine()
            appendLine("经济最近记录：${state.economy?.let { "${it.value.ally} : ${it.value.enemy}，来源${it.source.label}，时间${Date(it.at)}" } ?: "未观察到"}")
            appendLine()
            appendLine("战术建议记录（${adviceEntries.size}条）：")
            adviceEntries.forEach { appendLine("${Date(it.at)}  ${it.message}") }
            appendLine()
            appendLine("复盘重点：逐条核对当时的数据是否新鲜；没有完整回放与结算截图时，无法评价建议执行效果或计算胜率。")
            appendLine()
            appendLine("资源事件：")
            state.events.forEach { appendLine("${it.id} 在 ${it.killedAtGameSec} 秒确认击杀，${it.observed.source.label}") }
        })
        // Keep only the 100 most recently modified report files.
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(100)?.forEach(File::delete)
        return out
    }

    private fun File.writeAtomic(text: String) {
        val atomic = AtomicFile(this)
        // On failure, the previous file is kept and the exception propagates out of finish, which
        // does not catch it.
        val stream = atomic.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            atomic.failWrite(stream)
            throw e
        }
    }
    private fun List<JournalEntry>.jsonEvents() = JSONArray(map {
        JSONObject().put("at", it.at).put("type", it.type).put("message", it.message)
    })
    /**
     * Reads the internal log under the lock, unlike finish, which uses the list it is given.
     */
    @Synchronized fun exportEvents(): String = JSONArray(events.map { JSONObject()
        .put("at", it.at).put("type", it.type).put("message", it.message) }).toString(2)
}
