/*
 * Runs each callable on its own daemon worker thread and waits at most timeoutMs for the result. A
 * timeout, an exception from the callable or an interruption of the waiting thread closes the
 * session for good, so later calls fail at once with RPC_CLOSED. close flips the flag once and
 * runs the retire callback only on that first transition. Any runtime exception from the callback
 * is dropped.
 */
package cn.fenveria.gameaudio.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RpcSession implements AutoCloseable {
    private final AtomicBoolean closed = new AtomicBoolean();
    private final long timeoutMs; private final Runnable retire;
    public RpcSession(long timeoutMs, Runnable retire) { if (timeoutMs <= 0) throw new IllegalArgumentException("timeout"); this.timeoutMs = timeoutMs; this.retire = retire; }
    public boolean closed() { return closed.get(); }
    public <T> T call(Callable<T> callable) throws TransportException {
        if (closed()) throw new TransportException("RPC_CLOSED", null);
        // A new executor per call means a callable that hangs past its timeout cannot hold up the
        // next call. The daemon flag keeps such a thread from keeping the JVM alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> { Thread thread = new Thread(r, "Shizuku RPC"); thread.setDaemon(true); return thread; });
        try {
            // The check inside the task covers a close that lands between submit and the moment
            // the worker starts.
            Future<T> future = executor.submit(() -> { if (closed()) throw new IllegalStateException("RPC_CLOSED"); return callable.call(); });
            T result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            // A result that arrives after another thread closed the session is thrown away, not
            // returned.
            if (closed()) throw new TransportException("RPC_CLOSED", null);
            return result;
        } catch (TimeoutException error) { close(); throw new TransportException("RPC_TIMEOUT", error); }
        catch (ExecutionException error) { close(); throw new TransportException("RPC_LOST", error.getCause()); }
        catch (InterruptedException error) { close(); Thread.currentThread().interrupt(); throw new TransportException("RPC_INTERRUPTED", error); }
        finally { executor.shutdownNow(); }
    }
    /**
     * compareAndSet makes retire run at most once, even when a timeout and an explicit close race.
     */
    @Override public void close() { if (closed.compareAndSet(false, true)) { try { retire.run(); } catch (RuntimeException ignored) {} } }
    public static final class TransportException extends Exception { public TransportException(String code, Throwable cause) { super(code, cause); } }
}
