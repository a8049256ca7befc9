/*
 * Normalizes an output mode string and decides whether the speaker is in use.
 */
package cn.fenveria.gameaudio.core;

public final class OutputMode {
    public static final String AUTO = "auto";
    public static final String SPEAKER = "speaker";
    public static final String HEADPHONES = "headphones";

    public static String normalize(String value) {
        // Any other value, null included, becomes auto.
        return SPEAKER.equals(value) || HEADPHONES.equals(value) ? value : AUTO;
    }

    public static boolean isSpeaker(String value, boolean connectedHeadphones) {
        String mode = normalize(value);
        // Because && binds tighter than ||, auto means speaker exactly when no headphones are
        // connected.
        return SPEAKER.equals(mode) || AUTO.equals(mode) && !connectedHeadphones;
    }

    private OutputMode() {}
}
