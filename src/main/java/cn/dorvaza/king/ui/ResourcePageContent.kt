/*
 * Builds the resource page from top to bottom: a minimap timer header card, one card per minimap
 * camp with a status label and its details, an optional list of custom rule timers, and an enemy
 * route estimate card. A camp's timer view is computed from the elapsed seconds and the game's
 * events only when seconds is non-null; otherwise it stays null. The page holds no state of its
 * own. The MutableState holders it receives (message, positionOnly, calibration, showCustom,
 * configure) are passed on to the child content, which writes to them.
 */
package cn.dorvaza.king.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.MinimapCamp
import cn.dorvaza.king.core.MinimapPoint
import cn.dorvaza.king.core.MinimapPositioning
import cn.dorvaza.king.core.MinimapTimers
import cn.dorvaza.king.core.ResourceRule
import cn.dorvaza.king.core.TimerEngine
import cn.dorvaza.king.data.AppRuntime

/**
 * The status label takes the first match in this order: calibrated, then located, then unmarked.
 * For example, a camp that is not calibrated itself but whose other phase has a marked point gets
 * the "located, awaiting calibration" label. Custom timer cards are rebuilt from TimerEngine.views
 * with the current rule pack and now on each call of Body, and only while showCustom is true.
 */
internal class ResourcePageContent(private val gameState: GameState, private val runtime: AppRuntime, private val now: Long, private val seconds: Int?, private val message: MutableState<String>, private val calibrated: Set<String>, private val points: State<Map<String, MinimapPoint>>, private val positionOnly: MutableState<Boolean>, private val calibration: MutableState<MinimapCamp?>, private val showCustom: MutableState<Boolean>, private val configure: MutableState<ResourceRule?>) {
 // A camp counts as located when it or its other phase has a marked point or a calibration
 @Composable @Suppress("FunctionName") fun ColumnScope.Body() { CardBox("小地图计时", null) { ResourcePageTimerInfo(seconds, message) }; MinimapTimers.camps.forEach { camp -> val timer=seconds?.let { MinimapTimers.view(camp, it, gameState.events) }; val located=points.value.containsKey(camp.id)||points.value.containsKey(MinimapPositioning.otherPhase(camp.id))||camp.id in calibrated||MinimapPositioning.otherPhase(camp.id) in calibrated; val state=if(camp.id in calibrated)"识别已校准" else if(located)"已定位 · 待校准识别" else "待标记点位"; CardBox(camp.label, state) { ResourcePageCampInfo(timer, seconds, camp, gameState, runtime, positionOnly, calibration, message) } }; TextButton({ showCustom.value = !showCustom.value }) { Text(if(showCustom.value)"收起自定义" else "显示自定义英雄/巡游/暴君") }; if (showCustom.value) TimerEngine.views(gameState, runtime.rules.pack, now, runtime.rules.current).forEach { view -> CardBox(view.name, view.source) { with(ResourceTimerCardContent(view, runtime, message, configure)) { Body() } } }; CardBox("敌方打野路线") { with(RouteEstimateCardContent(gameState, now)) { Body() } }
 }
}
