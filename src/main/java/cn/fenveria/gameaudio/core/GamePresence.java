/*
 * Decides whether a game counts as active from screen, focus, window, usage and frame signals.
 * Rules are tried in priority order, and the first match is returned with a source tag.
 */
package cn.fenveria.gameaudio.core;

public final class GamePresence {
    public record Signal(String game, String assistant, boolean interactive,
                         boolean visibilityKnown, boolean gameVisible, String focused,
                         boolean usageAllowed, boolean usageGame, boolean assistantVisible,
                         boolean assistantMultiWindow, boolean freshGameFrames) {}
    public record Decision(boolean active, boolean known, String source) {}

    public static Decision decide(Signal signal) {
        if (!signal.interactive()) return new Decision(false, true, "screen-off");
        // When task visibility is known it settles the answer outright, so the later heuristics
        // run only when visibility is unknown.
        if (signal.visibilityKnown())
            return new Decision(signal.gameVisible(), true, "visible-task");
        if (signal.game().equals(signal.focused()))
            return new Decision(true, true, "focused-game");
        // Fresh game frames count as play while the assistant is shown in multi-window mode,
        // provided focus is empty or on the assistant.
        if (signal.assistantVisible() && signal.assistantMultiWindow()
                && signal.freshGameFrames() && (signal.focused().isBlank()
                || signal.assistant().equals(signal.focused())))
            return new Decision(true, true, "assistant-window-game-frames");
        if (signal.usageAllowed() && signal.usageGame())
            return new Decision(true, true, "resumed-game");
        // With nothing focused, fresh frames count unless the assistant is visible outside
        // multi-window mode.
        if (signal.focused().isBlank() && signal.freshGameFrames()
                && (!signal.assistantVisible() || signal.assistantMultiWindow()))
            return new Decision(true, true, "current-game-frames");
        // Inactive here; known is true only if there was a focus value or usage access to judge
        // by.
        return new Decision(false, !signal.focused().isBlank() || signal.usageAllowed(),
                "waiting-game");
    }
}
