/*
 * Stores the new settings in runtime and recalculates before emitting, so collectors receive
 * settings that have already been applied.
 */
package cn.dorvaza.king.data

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UserSettings>.emitSettings(runtime: AppRuntime, value: UserSettings) {
    runtime.settings.value = value
    runtime.recalculate()
    emit(value)
}
