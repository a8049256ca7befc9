/*
 * Reports a failed rule import by writing a message that includes the exception's text.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableState

internal fun reportRuleImportFailure(
    exception: Throwable,
    message: MutableState<String>,
) {
    message.value = "导入失败，已保留原规则：${exception.message}"
}
