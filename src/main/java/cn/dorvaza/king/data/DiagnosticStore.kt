/*
 * Keeps a list of diagnostic events in memory and saves it as a JSON array in an AtomicFile under
 * the app's files directory. The constructor loads any saved history once. After that, record adds
 * events or folds repeats, and persist writes the whole list back. Both record and persist are
 * synchronized on the instance. storageWarning holds the text of the last load or save failure,
 * and a successful save clears it.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticStore(context: Context) {
    /**
     * The parent directories are created up front so that later writes do not fail on a missing
     * folder.
     */
    private val file = AtomicFile(File(context.filesDir, "diagnostics/history.json").apply {
        parentFile?.mkdirs()
    })
    val entries = MutableStateFlow<List<DiagnosticEvent>>(emptyList())

    @Volatile var storageWarning = ""
        private set

    init {
        runCatching {
            // AtomicFile keeps a ".bak" copy while a write is in progress, so checking for it lets
            // openRead recover history when only the backup survives.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
                val bytes = file.openRead().use { it.readBytes() }
                // Any failed require or JSON error is caught below and only sets storageWarning.
                // entries is assigned after every item parses, so one bad item leaves the list
                // empty.
                require(bytes.size <= 2_000_000)
                val array = JSONArray(bytes.toString(Charsets.UTF_8))
                require(array.length() <= 200)
                entries.value = (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    DiagnosticEvent(
                        item.getLong("at"),
                        item.optLong("lastAt", item.getLong("at")),
                        item.getString("module").take(80),
                        item.getString("code").take(80),
                        item.getString("detail").take(1_200),
                        item.getString("action").take(600),
                        item.optInt("repeats", 1).coerceIn(1, 999_999),
                    )
                }
            }
        }.onFailure { storageWarning = "历史诊断读取失败：${it.message}；可查看本次新事件" }
    }

    @Synchronized
    fun record(module: String, code: String, detail: String, action: String, now: Long = System.currentTimeMillis()) {
        // Only the newest entry is compared. For example, an event at 10_000 and an identical one
        // at 25_000 fold into one entry with repeats 2 and lastAt 25_000. A third at 46_000 is
        // 21_000 later, so it starts a new entry, and a negative gap also starts one.
        val last = entries.value.lastOrNull()
        // An identical event within 20 seconds of the previous one is folded into it as a repeat.
        val next = if (
            last != null &&
            last.module == module &&
            last.code == code &&
            last.detail == detail &&
            last.action == action &&
            now - last.lastAt in 0..20_000
        ) {
            entries.value.dropLast(1) + last.copy(lastAt = now, repeats = (last.repeats + 1).coerceAtMost(999_999))
        } else {
            entries.value + DiagnosticEvent(now, now, module.take(80), code.take(80), detail.take(1_200), action.take(600))
        }
        // Keeping the last 200 matches the load limit, so a saved list can be read back.
        entries.value = next.takeLast(200)
    }

    @Synchronized
    fun persist() {
        val array = JSONArray(entries.value.map {
            JSONObject()
                .put("at", it.at)
                .put("lastAt", it.lastAt)
                .put("module", it.module)
                .put("code", it.code)
                .put("detail", it.detail)
                .put("action", it.action)
                .put("repeats", it.repeats)
        })
        // A failure here leaves the in-memory entries unchanged.
        runCatching {
            val stream = file.startWrite()
            try {
                stream.write(array.toString().toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite drops the partial write and keeps the previous file. The exception is
                // rethrown so onFailure sets the warning.
                file.failWrite(stream)
                throw e
            }
        }
            .onSuccess { storageWarning = "" }
            .onFailure { storageWarning = "诊断保存失败：${it.message}；当前记录仍可导出" }
    }
}
