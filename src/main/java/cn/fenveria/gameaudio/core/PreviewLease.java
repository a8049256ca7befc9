/*
 * Tracks a time-limited preview window with a generation counter, so an expiry meant for an older
 * request, or one that comes after cancel, is ignored.
 */
package cn.fenveria.gameaudio.core;

public final class PreviewLease {
    private final long duration;
    private long deadline;
    private boolean requested;
    private long generation;

    public PreviewLease(long durationMillis) {
        // The duration must be from 1 to 60000 ms.
        if (durationMillis <= 0L || durationMillis > 60_000L)
            throw new IllegalArgumentException("preview duration");
        duration = durationMillis;
    }

    public synchronized long request(long now) {
        // Rejects a negative time, or one whose deadline would overflow a long.
        if (now < 0L || now > Long.MAX_VALUE - duration)
            throw new IllegalArgumentException("monotonic time");
        deadline = now + duration;
        requested = true;
        return ++generation;
    }

    public synchronized boolean active(long now) {
        // Active from the latest request time up to, but not including, the deadline.
        return requested && now >= deadline - duration && now < deadline;
    }

    public boolean expire(long requestedGeneration, long now) {
        synchronized (this) {
            // Only the latest generation expires, and only once its deadline is reached; for
            // example, after a request at 0 with 5000 ms, expiring at 4999 gives false and at 5000
            // gives true.
            if (requestedGeneration != generation || !requested || now < deadline)
                return false;
            requested = false;
            return true;
        }
    }

    public synchronized void cancel() {
        requested = false;
        ++generation;
    }
}
