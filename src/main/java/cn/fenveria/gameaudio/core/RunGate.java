/*
 * A generation counter for runs. begin starts a new run and makes every older id stale. stop and
 * current look only at the id, while active also needs the run to be going.
 */
package cn.fenveria.gameaudio.core;

public final class RunGate {
    private long epoch; private boolean running;
    public synchronized long begin() { running = true; return ++epoch; }
    public synchronized boolean active(long generation) { return running && generation == epoch; }
    public synchronized boolean current(long generation) { return generation == epoch; }
    public boolean stop(long generation) { synchronized (this) { if (generation == epoch) { running = false; return true; } } return false; }
}
