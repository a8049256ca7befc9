/*
 * Formats fps as a whole number, or a dash when it is missing or was sampled 3.5 seconds or more
 * ago.
 */
package cn.fenveria.gameaudio

import android.os.SystemClock
import java.util.Locale

internal fun RuntimeState.fpsText(): String =
    if (fps == null || SystemClock.elapsedRealtime() - fpsSampledAt >= 3_500) "—"
    else String.format(Locale.ROOT, "%.0f", fps)
