/*
 * After a successful rule import, this bumps the revision counter, posts a success message, then
 * asks the runtime to recalculate.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime

internal fun applyRuleImportSuccess(
    runtime: AppRuntime,
    revision: MutableIntState,
    message: MutableState<String>,
) {
    revision.value += 1
    message.value = "规则导入成功，下一次分析将使用新数据"
    runtime.recalculate()
}
