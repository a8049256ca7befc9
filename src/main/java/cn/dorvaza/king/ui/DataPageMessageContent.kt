/*
 * Displays the data page's status text, and because it reads the shared MutableState, any write to
 * message recomposes it.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class DataPageMessageContent(
    private val message: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(message.value, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
