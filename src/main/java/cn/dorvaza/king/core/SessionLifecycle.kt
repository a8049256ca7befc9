/*
 * Decides whether a game session can resume, and derives its latest known game second. It also
 * detects when the clock has jumped backward. It either starts a fresh match or keeps the
 * resumable one.
 */
package cn.dorvaza.king.core

object SessionLifecycle {
    fun canResume(state: GameState) = state.active && !state.ended && state.matchId.isNotBlank()

    /**
     * Returns the larger of the last clock value and the latest kill second. It returns null when
     * the session can't resume or neither value exists.
     */
    fun previousGameSecond(
        state: GameState,
        lastClock: Observed<Int>? = state.clock,
    ): Int? {
        if (!canResume(state)) return null
        return listOfNotNull(
            lastClock?.value,
            state.events.maxOfOrNull { it.killedAtGameSec },
        ).maxOrNull()
    }

    /**
     * Previous 120 with seconds 112 counts as a regression; 113 does not.
     */
    fun clockRegressed(previous: Int?, seconds: Int) =
        previous != null && previous - seconds >= 8

    // Keeps the match and clears only the state's second field.
    fun pause(state: GameState) = if (canResume(state)) state.copy(state.matchId, null) else state

    fun begin(state: GameState, newId: String, forceNew: Boolean = false): GameState {
        require(newId.isNotBlank())
        // A resumable state keeps its own id, and newId is ignored.
        if (!forceNew && canResume(state)) return pause(state)
        // A state with a non-blank id that can't resume falls through and is replaced.
        if (!forceNew && state.matchId.isBlank()) return state.copy(matchId = newId, active = true, ended = false)
        return GameState(matchId = newId, active = true)
    }
}
