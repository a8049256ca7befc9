/*
 * Picks the reset button text: restore the calibration point once calibrated, otherwise delete the
 * point.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 已校准时显示恢复，否则显示删除
 */
@Composable
internal inline fun RowScope.RestoreOrDeleteLabel(calibrated: Boolean) {
    Text(if (calibrated) "恢复校准点" else "删除点位")
}
