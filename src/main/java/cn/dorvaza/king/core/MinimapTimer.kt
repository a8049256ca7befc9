/*
 * Formats remaining seconds as mm:ss (75 gives 01:15), else shows the status text.
 */
package cn.dorvaza.king.core

import java.util.Locale

data class MinimapTimer(val label: String, val remaining: Int?, val status: String) {
    val text: String
        get() = remaining?.let { String.format(Locale.ROOT, "%02d:%02d", it / 60, it % 60) } ?: status
}
