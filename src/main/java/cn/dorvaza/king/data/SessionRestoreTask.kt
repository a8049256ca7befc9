/*
 * Applies a session restore result by restoring any loaded snapshot or logging a failure, then
 * marking the session ready with a status that tells failure, no record and success apart.
 */
package cn.dorvaza.king.data

import cn.dorvaza.king.core.SessionSnapshot
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.finishSessionRestore(
    runtime: AppRuntime,
    result: Result<SessionSnapshot?>
) {
    result.getOrNull()?.let { runtime.restore(it) }
    result.exceptionOrNull()?.let { error ->
        runtime.log("本地对局恢复失败：${error.message}；可以开始新对局")
    }
    runtime.diag {
        it.copy(
            sessionReady = true,
            checkpointStatus = when {
                result.isFailure -> "恢复失败"
                // This branch is reached only on success, so null here means no saved snapshot,
                // not an error.
                result.getOrNull() == null -> "尚无本地对局记录"
                else -> "已恢复本地对局记录"
            }
        )
    }
}
