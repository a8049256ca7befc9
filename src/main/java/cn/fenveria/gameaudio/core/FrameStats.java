/*
 * Estimates a frame rate from a text dump of presentation timestamps in nanoseconds. Only stamps
 * near nowNs are kept, and the rate is measured over the newest second.
 */
package cn.fenveria.gameaudio.core;

import java.util.TreeSet;

public final class FrameStats {
    public record Sample(double fps, long lastPresentationNs, int frames) {}

    public static Sample parse(String dump, long nowNs) {
        TreeSet<Long> stamps = new TreeSet<>();
        if (dump == null)
            return new Sample(Double.NaN, 0L, 0);
        // Only lines with exactly three whitespace-separated fields count; the second field is the
        // timestamp, and a field that fails to parse is skipped.
        for (String line : dump.split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 3)
                continue;
            try {
                long stamp = Long.parseLong(parts[1]);
                // A stamp must fall between 2 s before and 0.1 s after nowNs; the TreeSet keeps
                // stamps sorted and drops duplicates.
                if (stamp > 0L && stamp < Long.MAX_VALUE
                        && stamp <= nowNs + 100_000_000L
                        && stamp >= nowNs - 2_000_000_000L)
                    stamps.add(stamp);
            } catch (NumberFormatException ignored) {
            }
        }
        if (stamps.size() < 3)
            return new Sample(Double.NaN, stamps.isEmpty() ? 0L : stamps.last(), stamps.size());
        long newest = stamps.last();
        // If the newest frame is more than 0.75 s old there is no live rate, but that stamp is
        // still reported.
        if (nowNs - newest > 750_000_000L)
            return new Sample(Double.NaN, newest, stamps.size());
        TreeSet<Long> recent = new TreeSet<>(stamps.tailSet(newest - 1_000_000_000L, true));
        if (recent.size() < 3)
            return new Sample(Double.NaN, newest, recent.size());
        long span = newest - recent.first();
        // n stamps span n-1 intervals, so 61 stamps over 1e9 ns give 60 fps; a result outside 1 to
        // 500 becomes NaN.
        double fps = span > 0L ? (recent.size() - 1) * 1_000_000_000d / span : Double.NaN;
        return new Sample(fps >= 1d && fps <= 500d ? fps : Double.NaN, newest, recent.size());
    }
}
