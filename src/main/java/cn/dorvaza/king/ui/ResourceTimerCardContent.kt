/*
 * Shows one resource timer card. It puts the remaining seconds in large text with the status
 * below, or only the status when nothing remains. Two buttons let the user record a kill or open
 * that resource's configuration.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dorvaza.king.core.ResourceRule
import cn.dorvaza.king.core.TimerView
import cn.dorvaza.king.data.AppRuntime

internal class ResourceTimerCardContent(private val view: TimerView, private val runtime: AppRuntime, private val message: MutableState<String>, private val configure: MutableState<ResourceRule?>) {
 /**
  * The kill button writes either a confirmation or the thrown exception's message into message, so
  * a failing resourceKilled shows its error instead of propagating. The configure button sets
  * configure to the pack resource with the same id, or to null when none matches.
  */
 @Composable @Suppress("FunctionName") fun ColumnScope.Body() { Text(view.remaining?.let { "$it 秒" } ?: view.status, fontSize = 23.sp); view.remaining?.let { Small(view.status) }; Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { OutlinedButton({ message.value = try { runtime.resourceKilled(view.id); "已记录${view.name}击杀" } catch (e: Throwable) { e.message ?: "记录失败" } }) { Text("已击杀") }; TextButton({ configure.value = runtime.rules.pack.resources.firstOrNull { it.id == view.id } }) { Text("配置") } }
 }
}
