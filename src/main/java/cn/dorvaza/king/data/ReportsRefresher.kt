/*
 * A suspending CoroutineScope extension that only delegates to runtime.refreshReports.
 */
package cn.dorvaza.king.data

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshReportsFromRepository(runtime: AppRuntime) {
    runtime.refreshReports()
}
