package cn.dorvaza.king.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.dorvaza.king.data.AppRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any failure, including a missing input stream or a rejected import, is caught here and reported
 * through reportRuleImportFailure.
 */
suspend fun CoroutineScope.importRules(runtime: AppRuntime, uri: Uri, revision: MutableIntState, message: MutableState<String>) = runCatching {
    val input = runtime.context.contentResolver.openInputStream(uri) ?: error("无法读取规则")
    runtime.rules.import(input.readLimited(2000000))
    // The UI state updates run on the main dispatcher.
    withContext(Dispatchers.Main) { applyRuleImportSuccess(runtime, revision, message) }
}.onFailure { withContext(Dispatchers.Main) { reportRuleImportFailure(it, message) } }
