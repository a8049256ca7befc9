/*
 * Renders one toggle per feature key and saves a settings copy with that key added or removed.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.UserSettings

internal class SettingsToggleContent(private val settings: UserSettings, private val runtime: AppRuntime) {
 /**
  * This list fixes both the display order and the keys stored in settings.enabled. Renaming a key
  * leaves previously saved entries unmatched, so that toggle would show as off.
  */
 @Composable @Suppress("FunctionName") fun ColumnScope.Body() { listOf("bp" to "自动 BP 分析","opening" to "红开 / 蓝开建议","tactical" to "实时战术建议","timers" to "野区资源计时","economy" to "经济参与战术判断","items" to "动态出装建议","swap" to "换装快捷面板","text" to "悬浮窗文字提醒").forEach { (key, label) -> Toggle(label, key in settings.enabled) { checked -> runtime.saveSettings(settings.copy(enabled = if (checked) settings.enabled + key else settings.enabled - key)) } }; Small("功能关闭时，相应悬浮窗和战术模块停止给出对应建议；录屏仍可用于其他已开启模块。") }
}
