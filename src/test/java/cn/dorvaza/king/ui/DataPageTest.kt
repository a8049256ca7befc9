/*
 * Drives MainActivity's data page through the picker helper. Rules, layouts, an ONNX model and a
 * descriptor are each written into cacheDir/picked and imported, and the test awaits each import's
 * message before checking the stored value. The second test seeds a report file and a visual
 * template, then taps each share button and checks the FileProvider authority and the export path
 * it shares. Finally it deletes the template and waits until both the count and its list entry are
 * gone.
 */
package cn.dorvaza.king.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import cn.dorvaza.king.MainActivity
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.await
import cn.dorvaza.king.clearFileProviderCache
import cn.dorvaza.king.awaitText
import cn.dorvaza.king.page
import cn.dorvaza.king.pick
import cn.dorvaza.king.shared
import cn.dorvaza.king.tap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = (rule.activity.application as StarApplication).runtime

    @Before
    fun fresh() = clearFileProviderCache()
    /**
     * A getter, so the folder is created again each time it is used.
     */
    private val dir get() = File(rule.activity.cacheDir, "picked").apply { mkdirs() }

    @Test
    fun importsThroughThePickerLandAndShowTheirMessage() {
        rule.page("DATA")
        // The bundled rules with only the version changed, so the pack passes import and the new
        // version appears on the page.
        val pack = JSONObject(rule.activity.assets.open("rules.json").reader().readText()).put("version", "测试规则 2")
        rule.tap("导入规则包"); rule.pick(File(dir, "rules.json").apply { writeText(pack.toString()) })
        rule.awaitText("规则导入成功")
        rule.onNodeWithText("测试规则 2").assertExists()
        // An empty object is rejected, and the version check below shows the earlier pack was
        // kept.
        rule.tap("导入规则包"); rule.pick(File(dir, "bad.json").apply { writeText("{}") })
        rule.awaitText("导入失败，已保留原规则")
        assertEquals("测试规则 2", app.rules.pack.version)

        // A round trip: the layouts the app exports must import again.
        rule.tap("导入布局"); rule.pick(File(dir, "layouts.json").apply { writeText(app.roi.exportProfiles()) })
        rule.awaitText("识别布局导入成功")

        rule.tap("导入 ONNX 模型"); rule.pick(File(dir, "m.onnx").apply { writeBytes(ByteArray(4096) { it.toByte() }) })
        rule.awaitText("ONNX 模型已保存")
        // Only the length is checked: all 4096 bytes reached filesDir/model.
        assertEquals(4096L, File(rule.activity.filesDir, "model/detector.onnx").length())

        // The same schema and output format that OnnxDetectorTest uses, with inputSize 320.
        val descriptor = JSONObject().put("schemaVersion", 1).put("outputFormat", "xyxy-score-class").put("inputSize", 320)
            .put("labels", JSONArray().put(JSONObject().put("kind", "hero").put("id", "flame_mage")))
        rule.tap("导入描述 JSON"); rule.pick(File(dir, "d.json").apply { writeText(descriptor.toString()) })
        rule.awaitText("模型描述已保存")
    }

    @Test
    fun sharesReportsAndTemplateDeletion() {
        File(rule.activity.filesDir, "reports").apply { mkdirs() }.resolve("复盘-1.txt").writeText("复盘")
        // The report was written straight to disk, so the list is refreshed before the page reads
        // it.
        app.refreshReports()
        // The returned variant is part of the label checked below.
        val variant = app.saveVisualTemplate("hero", "flame_mage", noiseBitmap(96, 96))
        rule.page("DATA")
        // Each button shares a copy under cacheDir/exports through the provider with authority
        // cn.dorvaza.king.diagnostics.
        mapOf("分享当前规则" to "/exports/星辰王者助手-当前规则.json", "分享布局" to "/exports/星辰王者助手-识别布局.json", "分享" to "/exports/复盘-1.txt").forEach { (button, path) ->
            rule.tap(button)
            val uri = rule.shared()
            assertEquals("cn.dorvaza.king.diagnostics", uri.authority)
            assertEquals(path, uri.path)
        }
        // The shared copy keeps the report's text.
        assertEquals("复盘", File(rule.activity.cacheDir, "exports/复盘-1.txt").readText())

        rule.onNodeWithText("炎法师 · $variant").assertExists()
        assertEquals(1, app.templates.count())
        rule.tap("删除")
        rule.awaitText("已删除模板")
        // Deletion finishes asynchronously, so the count is awaited before the list is checked.
        rule.await { app.templates.count() == 0 }
        assertEquals(0, rule.onAllNodesWithText("炎法师 · $variant").fetchSemanticsNodes().size)
    }
}
