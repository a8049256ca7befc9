/*
 * Renders the layout-data card: a layout selector, a note, and two buttons. Import opens a
 * document picker through profileImport. Share writes the exported layout profiles to a cache file
 * and passes that file to the caller's share callback.
 */
package cn.dorvaza.king.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.dorvaza.king.data.AppRuntime
import java.io.File

@Composable
internal fun ColumnScope.DataPageCardContent(app: AppRuntime, profileImport: ManagedActivityResultLauncher<Array<String>, Uri?>, share: (File) -> Unit) {
    LayoutSelector(app)
    Small("每种界面独立保存识别范围。导入只更新布局，不导入截图或战局。安装包自带11张头像样本，其他皮肤可继续追加。")
    FlowRow {
        Button(onClick = { profileImport.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }) { Text("导入布局") }
        // The export overwrites the same cache file each time. mkdirs creates the exports folder
        // first, because writeText cannot create missing parent directories.
        OutlinedButton(onClick = {
            val file = File(app.context.cacheDir, "exports/星辰王者助手-识别布局.json")
            file.parentFile?.mkdirs()
            file.writeText(app.roi.exportProfiles())
            share(file)
        }) { Text("分享布局") }
    }
}
