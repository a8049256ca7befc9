/*
 * Replaces filter values that were never touched with preset ones when the filter is enabled.
 */
package cn.fenveria.gameaudio.core;

public final class FilterDefaults {
    public record Values(float saturation, String tint, float strength) {}

    public static Values enable(float saturation, String tint, float strength) {
        // The preset applies only when saturation is exactly 100 and either the tint is the
        // checked literal or strength is zero or less.
        if (saturation == 100f && (tint.equals("无") || strength <= 0f))
            return new Values(130f, "冷色", 8f);
        return new Values(saturation, tint, strength);
    }
}
