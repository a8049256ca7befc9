/*
 * Records resource kills into an immutable GameState and hands back an undo token. record reads
 * the live game clock and passes the result to recordAt. undo puts back the replaced event only
 * while canUndo holds.
 */
package cn.dorvaza.king.core

object ResourceRecorder {
    fun record(state: GameState, id: String, now: Long): Pair<GameState, ResourceUndo> {
        require(state.active && !state.ended && state.matchId.isNotBlank()) { "请先开始本局画面分析" }
        // A null second means the clock is uncalibrated or stale, and the call fails.
        val sec = state.gameSec(now)
            ?: error("请先校正游戏时间；过期时钟不能用于资源计时")
        return recordAt(state, id, now, sec, Source.MANUAL, keepOccurrences = false)
    }

    fun recordAt(
        state: GameState, id: String, now: Long, sec: Int, source: Source, keepOccurrences: Boolean = false
    ): Pair<GameState, ResourceUndo> {
        require(state.active && !state.ended && state.matchId.isNotBlank() && sec in 0..14400) { "当前对局时间无效" }
        val previous = state.events.findLast { it.id == id }
        // A repeat within 0..2000 ms of the last one is refused; for example, 10_000 then 11_500
        // is refused. A negative gap is allowed.
        require(previous == null || now - previous.observed.at !in 0..2000) { "刚刚已记录该资源，请勿重复确认" }
        val observed = Observed("击杀", source, now, 1.0, Long.MAX_VALUE)
        val recorded = ResourceEvent(id, sec, observed)
        // Without keepOccurrences, earlier events with this id are dropped, so only the newest one
        // stays.
        val events = if (keepOccurrences) state.events else state.events.filterNot { it.id == id }
        val next = state.copy(events = events + recorded)
        // The token lasts 20 seconds. previous is null when occurrences are kept, because nothing
        // was removed.
        return next to ResourceUndo(
            state.matchId, if (keepOccurrences) null else previous, recorded, now + 20_000
        )
    }

    fun canUndo(state: GameState, token: ResourceUndo?, now: Long): Boolean {
        if (token == null || now > token.expiresAt || now < token.recorded.observed.at ||
            state.matchId != token.matchId || state.ended
        ) return false
        // Undo is allowed only while this record is still the newest event for its id.
        return state.events.findLast { it.id == token.recorded.id } == token.recorded
    }

    fun undo(state: GameState, token: ResourceUndo, now: Long): GameState {
        require(canUndo(state, token, now)) { "撤销已过期，或资源记录已更新" }
        val rest = state.events.filterNot { it == token.recorded }
        // The restored previous event goes at the end of the list.
        return state.copy(events = rest + listOfNotNull(token.previous))
    }
}
