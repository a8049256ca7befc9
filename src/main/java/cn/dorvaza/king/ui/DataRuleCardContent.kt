/*
 * Shows the current rule pack's version, update date, confirmation state and entry counts, with
 * buttons to import a rule pack or share the current one. Import hands a picker Uri to whoever
 * owns ruleImport.
 */
package cn.dorvaza.king.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import cn.dorvaza.king.data.AppRuntime
import java.io.File

@Composable
internal fun ColumnScope.DataRuleCardContent(app: AppRuntime, revision: MutableIntState, ruleImport: ManagedActivityResultLauncher<Array<String>, Uri?>, share: (File) -> Unit) {
    // Reading the revision makes this card recompose when it changes
    revision.intValue
    Value("规则版本", app.rules.pack.version)
    Value("更新日期", app.rules.pack.updated)
    Value("版本确认", if (app.rules.current) "确认标记有效（仍请核对英雄资料）" else "待确认或可能过期")
    // Each count is the size of one pack collection, so a pack with 120 heroes shows "120 英雄机制".
    Value("数据量", "${app.rules.pack.heroes.size} 英雄机制 / ${app.rules.pack.heroNames.size} 名称 / ${app.rules.pack.items.size} 装备 / ${app.rules.pack.resources.size} 资源")
    Small("内置数据用于机制参考，未填写装备价格与刷新秒数。可导入完整 JSON 更新包；更新时校验格式与 ID，失败保留原数据。超过 45 天的确认规则不启用资源计时。")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { ruleImport.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }) { Text("导入规则包") }
        // toString(2) pretty-prints the raw rules with a two-space indent. The file in
        // cacheDir/exports is overwritten on every share.
        OutlinedButton(onClick = {
            val file = File(app.context.cacheDir, "exports/星辰王者助手-当前规则.json")
            file.parentFile?.mkdirs()
            file.writeText(app.rules.raw.toString(2)); share(file)
        }) { Text("分享当前规则") }
    }
}
