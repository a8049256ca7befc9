/*
 * Adds the home screen's data-source note and an end-match button to a column; the button finishes
 * the match in the runtime, then calls stop.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.data.AppRuntime

@Composable
fun ColumnScope.HomeControlsContent(app: AppRuntime, stop: () -> Unit, state: GameState) {
    Small("数据来自可见文字、校准后的头像模板或你手动输入的内容。野怪击败可在「野区」校准后识别可见图标。英雄位置、血量和技能状态可手动补充。")
    // Enabled only while a match id is set and the match has not ended.
    Button(onClick = { app.finishMatch(); stop() }, enabled = state.matchId.isNotBlank() && !state.ended) { Text("结束当前对局") }
}
