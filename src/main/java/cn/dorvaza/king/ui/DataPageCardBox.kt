/*
 * Builds a settings section that edits the rule download address and, when tapped, fetches rules
 * from it over HTTPS and imports them. The caller owns the shared states: loading gates the button
 * and is cleared after each attempt, revision rises after a successful import, and message reports
 * the outcome.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.UserSettings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun dataPageCardBox(
    app: AppRuntime,
    settings: State<UserSettings>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    revision: MutableIntState,
    message: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    OutlinedTextField(
        value = settings.value.ruleUrl,
        onValueChange = remember(app, settings) {
            { value: String -> app.saveSettings(settings.value.copy(ruleUrl = value)) }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("https://rules.example/kog_qq_cn_rules.json") },
    )
    Button(
        enabled = !loading.value && settings.value.ruleUrl.startsWith("https://"),
        onClick = remember(scope, settings, app) {
            {
                // Set before launching so the button disables at once and a second tap cannot
                // start a parallel download.
                loading.value = true
                scope.launch(Dispatchers.IO) {
                    runCatching {
                        // The address is read again at run time, and require throws into
                        // runCatching for any protocol other than https.
                        val url = URL(settings.value.ruleUrl)
                        require(url.protocol == "https")
                        val connection = (url.openConnection() as HttpURLConnection).apply {
                            connectTimeout = 15000
                            readTimeout = 15000
                            // With redirects off, a 3xx reply reaches the status check, so a 301
                            // ends as "更新失败：更新服务器返回 301".
                            instanceFollowRedirects = false
                        }
                        try {
                            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                                "更新服务器返回 ${connection.responseCode}"
                            }
                            // The import runs on the IO thread, and the body passes through
                            // readLimited with a 2,000,000 limit.
                            app.rules.`import`(connection.inputStream.readLimited(2_000_000))
                        } finally {
                            // Runs on success or failure, so the connection is released before any
                            // UI update.
                            connection.disconnect()
                        }
                        // Revision rises only when the import did not throw.
                        withContext(Dispatchers.Main) {
                            revision.intValue += 1
                            message.value = "规则更新已应用"
                            app.recalculate()
                        }
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            message.value = "更新失败：${it.message}"
                        }
                    }
                    // Because runCatching keeps the error inside, this step runs after either
                    // outcome and re-enables the button.
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                }
            }
        },
    ) {
        Text(if (loading.value) "正在更新…" else "立即检查并导入")
    }
    Small("只在你点击时请求这个地址。实时截图和对局数据保留在设备，本版本不将截图发往云端。")
}
