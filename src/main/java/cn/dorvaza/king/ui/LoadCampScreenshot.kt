package cn.dorvaza.king.ui

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import java.io.InputStream

/**
 * 从输入流读取营地截图
 */
internal suspend fun CoroutineScope.loadCampScreenshot(open: () -> InputStream): Bitmap? =
    readCampScreenshot(open)
