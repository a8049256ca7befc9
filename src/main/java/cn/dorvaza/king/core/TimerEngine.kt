/*
 * Maps each resource rule to a TimerView and picks one status in priority order. Unconfirmed or
 * disabled rules come first, then unknown game time, then the latest recorded kill, then the
 * pending first spawn.
 */
package cn.dorvaza.king.core

/** Builds a countdown view for every resource rule from the observed game state. */
object TimerEngine {
    fun views(state: GameState, rules: RulePack, now: Long, rulesCurrent: Boolean): List<TimerView> =
        rules.resources.map { resource ->
            val gameSec = state.gameSec(now)
            // The last matching entry in events wins, so a later kill overrides an earlier one.
            val event = state.events.lastOrNull { it.id == resource.id }
            val respawn = resource.respawn
            val firstSpawn = resource.firstSpawn
            when {
                !rules.confirmed || !rulesCurrent || !resource.enabled || respawn == null ->
                    TimerView(resource.id, resource.name, null, "规则待确认", "未启用未经确认的刷新间隔")
                gameSec == null ->
                    TimerView(resource.id, resource.name, null, "游戏时间未知", "等待时钟识别或人工校正")
                event != null -> {
                    // A kill at 300 with respawn 90 gives 40 seconds at 350. A negative result
                    // shows 0 with the needs-confirmation status.
                    val remaining = event.killedAtGameSec + respawn - gameSec
                    TimerView(
                        resource.id,
                        resource.name,
                        maxOf(0, remaining),
                        if (remaining > 0) "基于已确认击杀" else "预计已刷新，需画面确认",
                        event.observed.source.label,
                    )
                }
                firstSpawn != null && gameSec < firstSpawn ->
                    TimerView(resource.id, resource.name, firstSpawn - gameSec, "等待首刷", "已确认的版本规则")
                else -> TimerView(resource.id, resource.name, null, "存活状态未知", "没有观察到击杀事件")
            }
        }
}
