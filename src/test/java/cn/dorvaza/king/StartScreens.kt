package cn.dorvaza.king

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.dorvaza.king.stub.AccountServerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the app as Android starts it — StarApplication, the launcher UnifiedActivity (its «打开王者助手»
 * disabled while the account refuses 王者), then MainActivity, started directly behind that check — with the account-server stand-in on 127.0.0.1, and a PNG of each screen in target/screens/. Not a test:
 * surefire's default includes leave it out; run it with -Dtest=StartScreens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreens {
    @get:Rule(order = 0) val account = object : ExternalResource() {
        private var server: AccountServerStandIn? = null
        override fun before() { server = AccountServerStandIn.start(0, null).also { System.setProperty("unified.server", it.url()) } }
        override fun after() { System.clearProperty("unified.server"); server?.close() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<UnifiedActivity>()
    private val out = File("target/screens").apply { mkdirs() }

    @Test fun start() {
        rule.waitForIdle()
        shot(rule.activity, "1-unified")
        // «打开王者助手» opens the assistant only for an account that allows 王者, which the stand-in never grants.
        rule.onNodeWithText("打开王者助手").performScrollTo().assertIsNotEnabled()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        listOf("HOME", "RESOURCES", "ITEMS", "DATA", "DIAGNOSTICS", "CALIBRATION", "SETTINGS").forEachIndexed { i, page ->
            rule.onNodeWithTag("page_$page").performClick()
            rule.waitForIdle()
            shot(main, "${i + 2}-main-${page.lowercase()}")
        }
    }

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${view.width}x${view.height} -> target/screens/$name.png")
    }
}
