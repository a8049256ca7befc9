/*
 * Lists fixed shell commands that read audio, mixer, config and surface state, each holding its
 * command line in shell.
 */
package cn.fenveria.gameaudio

internal enum class ReadCommand(val shell: String) {
    FLINGER("dumpsys -t 3 media.audio_flinger"),
    POLICY("dumpsys -t 3 media.audio_policy"),
    /**
     * Prints a marker line instead of failing when tinymix is not on the path.
     */
    MIXER(
        "if command -v tinymix >/dev/null 2>&1; then tinymix; " +
            "else echo TINYMIX_UNAVAILABLE; fi",
    ),
    /**
     * The trailing true makes the exit status zero even when every listed path is missing.
     */
    CONFIGS(
        "ls -l /vendor/etc/audio/ /odm/etc/audio/ /system/etc/audio/ 2>/dev/null; " +
            "head -c 12000 /vendor/etc/audio_effects.xml /odm/etc/audio_effects.xml " +
            "/system/etc/audio_effects.xml 2>/dev/null; true",
    ),
    LAYERS("dumpsys -t 2 SurfaceFlinger --list"),
}
