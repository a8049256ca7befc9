package cn.dorvaza.king.data

import cn.dorvaza.king.core.RecognitionLayout

/** 一次看到的复用界面 + 那个界面的版本。 */
data class LayoutSnapshot(
    val layout: RecognitionLayout,
    val revision: Long,
    val regions: Map<String, Region>,
)
