/*
 * Stores one session snapshot through AtomicFile, encoded by SessionCodec; load returns null when
 * no file exists.
 */
package cn.dorvaza.king.data

import android.content.Context
import android.util.AtomicFile
import cn.dorvaza.king.core.SessionCodec
import cn.dorvaza.king.core.SessionSnapshot
import java.io.File

class SessionRepository(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "current-session.xcks"))
    /**
     * The .bak path is checked too, since AtomicFile reads it when present; the size may exceed
     * MAX_BYTES by 20.
     */
    fun load(): SessionSnapshot? = if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) file.openRead().use { input -> require(input.available() <= SessionCodec.MAX_BYTES + 20) { "本地对局文件过大" }; SessionCodec.decode(input.readBytes()) } else null
    fun clear() = file.delete()
    /**
     * On error the partial write is discarded and the old file is kept.
     */
    fun save(snapshot: SessionSnapshot) { val bytes = SessionCodec.encode(snapshot); val output = file.startWrite(); try { output.write(bytes); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error } }
}
