/*
 * Guards an audio effect against stale state, throwing IllegalStateException at the first check
 * that fails.
 */
package cn.fenveria.gameaudio.core;

import java.util.Set;

public final class EffectLiveness {
    public static void require(Set<Integer> expected, Set<Integer> current, boolean permitted) {
        // Validity is checked first: more than 16 sessions, or any id of zero or below, fails
        // before the two sets are compared.
        if (expected.size() > 16 || expected.stream().anyMatch(session -> session <= 0))
            throw new IllegalStateException("无效音频会话");
        if (!current.equals(expected))
            throw new IllegalStateException("助手音效会话已改变，正在重新接入");
        if (!permitted)
            throw new IllegalStateException("音效控制权或启用状态已改变");
    }
}
