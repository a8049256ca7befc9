/*
 * Puts the model import failure, with the exception's message, into the shared status text.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableState

internal class ModelImportErrorSuspend(
    private val error: Throwable,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        message.value = "模型导入失败：${error.message}"
    }
}
