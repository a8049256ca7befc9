/*
 * UI tests for calibration on MainActivity, drawn with native graphics. A generated 1600×900 noise
 * screenshot is fed in through the pick helper. In the first test, a drag saves the clock region,
 * a named avatar template is saved, the single-frame self-test finds that template, and the report
 * export is shared. In the second test, a tap on the zoomed minimap preview stores the first
 * camp's point with the screenshot's aspect ratio.
 */
package cn.dorvaza.king.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cn.dorvaza.king.MainActivity
import cn.dorvaza.king.StarApplication
import cn.dorvaza.king.await
import cn.dorvaza.king.clearFileProviderCache
import cn.dorvaza.king.awaitText
import cn.dorvaza.king.core.MinimapTimers
import cn.dorvaza.king.page
import cn.dorvaza.king.pick
import cn.dorvaza.king.shared
import cn.dorvaza.king.tap
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A textured image: 8-pixel blocks of random colours. */
internal fun noiseBitmap(w: Int, h: Int): Bitmap {
    // A fixed seed gives the same image on every run, so the template and self-test results are
    // repeatable.
    val random = Random(7)
    // One opaque colour per 8×8 block; the +1 covers the partial block at the right and bottom
    // edges.
    val blocks = IntArray((w / 8 + 1) * (h / 8 + 1)) { 0xFF000000.toInt() or random.nextInt(0x1000000) }
    // Pixel index it → column it % w and row it / w, then block (column / 8) + (row / 8) × blocks
    // per row. For w = 1600, pixel (17, 9) uses block 2 + 1 × 201 = 203.
    return Bitmap.createBitmap(IntArray(w * h) { blocks[(it % w) / 8 + (it / w / 8) * (w / 8 + 1)] }, w, h, Bitmap.Config.ARGB_8888)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalibrationPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the runtime is looked up from the activity the rule has launched.
     */
    private val app get() = (rule.activity.application as StarApplication).runtime

    @Before
    fun fresh() = clearFileProviderCache()

    private fun screenshot(): File = File(rule.activity.cacheDir, "picked/shot.png").apply {
        parentFile?.mkdirs()
        // PNG is lossless, so the quality argument has no effect on the pixels.
        outputStream().use { noiseBitmap(1600, 900).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun importedScreenshotSavesARegionATemplateAndSelfTests() {
        rule.page("CALIBRATION")
        rule.tap("对局画面")
        rule.tap("从相册导入截图"); rule.pick(screenshot())
        rule.awaitText("截图导入成功")
        rule.awaitText("第3步 · 选择目标并框选")
        // A drag draws the box from where it started (past the touch slop) to where the finger is.
        rule.onNodeWithContentDescription("真实游戏截图，用于选择识别区域").performScrollTo().performTouchInput {
            // The finger goes down touchSlop + 1 px left of 0.45, so the first move to 0.45 passes
            // the slop and the box starts there.
            down(Offset(width * 0.45f - viewConfiguration.touchSlop - 1f, height * 0.005f))
            // Ending at (0.58, 0.08) gives w = 0.58 − 0.45 = 0.13 and h = 0.08 − 0.005 = 0.075, as
            // asserted below.
            moveTo(Offset(width * 0.45f, height * 0.005f)); moveTo(Offset(width * 0.58f, height * 0.08f)); up()
        }
        rule.tap("保存识别范围")
        rule.awaitText("范围已保存")
        val clock = app.roi.snapshot().regions.getValue("clock")
        assertTrue(clock.calibrated)
        assertEquals(0.45f, clock.x, 0.005f); assertEquals(0.13f, clock.w, 0.005f)
        assertEquals(0.005f, clock.y, 0.005f); assertEquals(0.075f, clock.h, 0.005f)

        rule.tap("我方头像1")
        // The name is typed into the only node that accepts text replacement.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("炎法师")
        rule.tap("保存头像/装备视觉模板")
        rule.awaitText("已追加样本")
        // Exactly one sample exists, so the self-test can only match this template.
        assertEquals(1, app.templates.count())
        rule.tap("测试当前目标是否读对")
        rule.awaitText("最佳候选：炎法师")
        rule.awaitText("单帧测试有有效候选")
        rule.tap("导出自测报告")
        // The export is shared as a file under the exports path.
        assertEquals("/exports/星辰王者助手-截图自测.txt", rule.shared().path)
    }

    @Test
    fun campCalibrationSavesItsPoint() {
        val camp = MinimapTimers.camps.first()
        rule.page("RESOURCES")
        rule.tap("当前截屏校准")
        // The prompt names the first camp, so the saved point belongs to camp.id.
        rule.awaitText("标记${camp.label}位置")
        rule.tap("1 图片"); rule.pick(screenshot())
        rule.awaitText("换图")
        // The preview opens zoomed on the top-left 36 % × 50 %, so its centre is (0.18, 0.25) of the screenshot.
        rule.onNodeWithContentDescription("选择小地图上的野点").performTouchInput { click(center) }
        rule.tap("保存到首页")
        // Saving is asynchronous, so the test waits until the point appears in the profile.
        rule.await { camp.id in app.minimapProfiles.points.value }
        val point = app.minimapProfiles.points.value.getValue(camp.id)
        assertEquals(0.18f, point.x, 0.01f)
        assertEquals(0.25f, point.y, 0.01f)
        // The aspect is taken from the 1600×900 screenshot.
        assertEquals(1600f / 900f, point.aspect, 0.01f)
    }
}
