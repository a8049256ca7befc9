/*
 * Runs in a privileged Shizuku process and serves one app's binder calls: fixed diagnostic reads
 * through dumpsys or a shell, SurfaceFlinger latency reads for a checked layer, and JSON requests
 * handed to RootAudioDaemon. Every call except destroy first goes through authorize, which checks
 * the caller UID and refreshes the heartbeat that a daemon guard thread polls, so the owner must
 * keep calling or the process exits. registerOwner ties the process lifetime to the owner's
 * binder, and both read paths share runRead, which caps output size and run time.
 */
package cn.fenveria.gameaudio;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ShizukuAudioService extends IAudioBridge.Stub {
    /**
     * UID of this app's own package, the only caller authorize accepts.
     */
    private final int ownerUid;
    /**
     * Time of the last authorized call in nanoTime units; volatile because binder threads write it
     * while the guard thread reads it.
     */
    private volatile long heartbeat = System.nanoTime();
    /**
     * First registered owner binder; set once under the registerOwner lock and never cleared.
     */
    private IBinder owner;

    public ShizukuAudioService(Context context) throws Exception {
        // If this throws, the constructor fails before the guard thread is started.
        PrivilegedPlayback.initialize(context);
        ownerUid = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), 0).uid;
        // Exit once the owner has not called for 12 seconds.
        Thread guard = new Thread(() -> {
            while (true) {
                try{Thread.sleep(500);}catch(Exception ignored){}
                // Polled every 500 ms, so exit comes between 12 and about 12.5 seconds after the
                // last authorized call.
                if (System.nanoTime() - heartbeat > 12_000_000_000L) System.exit(0);
            }
        });
        guard.setDaemon(true);
        guard.start();
    }

    private void authorize() {
        if (Binder.getCallingUid() != ownerUid) throw new SecurityException("Wrong caller UID");
        heartbeat = System.nanoTime();
    }

    @Override
    public synchronized void registerOwner(IBinder binder) {
        authorize();
        if (binder == null) throw new SecurityException("Owner missing");
        // A repeat call with the same binder does nothing; a different binder is refused, so the
        // first owner keeps the process.
        if (owner != null) {
            if (!owner.equals(binder)) throw new SecurityException("Owner already registered");
            return;
        }
        owner = binder;
        // The process exits when the owner dies; a RemoteException means the owner is already
        // dead, so it exits at once.
        try { binder.linkToDeath(() -> System.exit(0), 0); }
        catch (RemoteException ignored) { System.exit(0); }
    }

    @Override
    public String read(int which) {
        authorize();
        String[] command;
        // Only these five fixed commands can run, and any other index is refused, so callers never
        // supply command text.
        switch (which) {
            case 0: command = new String[] {"/system/bin/dumpsys", "-t", "3", "media.audio_flinger"}; break;
            case 1: command = new String[] {"/system/bin/dumpsys", "-t", "3", "media.audio_policy"}; break;
            case 2: command = new String[] {"/system/bin/sh", "-c", "if command -v tinymix >/dev/null 2>&1; then tinymix; else echo TINYMIX_UNAVAILABLE; fi"}; break;
            case 3: command = new String[] {"/system/bin/sh", "-c",
                "ls -l /vendor/etc/audio/ /odm/etc/audio/ /system/etc/audio/ 2>/dev/null; "
                        + "head -c 12000 /vendor/etc/audio_effects.xml /odm/etc/audio_effects.xml "
                        + "/system/etc/audio_effects.xml 2>/dev/null; "
                        + "true"}; break;
            case 4: command = new String[] {"/system/bin/dumpsys", "-t", "2", "SurfaceFlinger", "--list"}; break;
            default: throw new SecurityException("Command not allowed");
        }
        return runRead(command);
    }

    @Override
    public String readSurface(String layer) {
        authorize();
        // The layer name is passed as one argv element with no shell, and only after validLayer
        // accepts it.
        if (!MonitorCommands.validLayer(layer)) throw new SecurityException("Invalid layer");
        return runRead(new String[]{"/system/bin/dumpsys", "-t", "2", "SurfaceFlinger",
                "--latency", layer});
    }

    private String runRead(String[] command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread pump = new Thread(() -> {
                try (InputStream input = process.getInputStream()) {
                    byte[] chunk = new byte[4096];
                    for (int read; (read = input.read(chunk)) >= 0;) {
                        // Caps output at 2,000,000 bytes: with 1,999,000 stored and 4,096 just
                        // read, only 1,000 bytes are written, the process is killed and the loop
                        // stops.
                        if (output.size() + read > 2_000_000) {
                            output.write(chunk, 0, 2_000_000 - output.size());
                            process.destroyForcibly();
                            break;
                        }
                        output.write(chunk, 0, read);
                    }
                } catch (Exception ignored) {}
            });
            pump.setDaemon(true);
            pump.start();
            // The pump drains the pipe in parallel so the child cannot stall on a full pipe while
            // waitFor counts down the 4 seconds.
            if (!process.waitFor(4, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new java.io.IOException("Read timed out");
            }
            // Gives the pump up to 500 ms to finish; a still-running pump, a non-zero exit, or
            // output exactly at the cap all count as failure.
            pump.join(500);
            if (pump.isAlive() || process.exitValue() != 0 || output.size() >= 2_000_000) {
                throw new java.io.IOException("Read denied or truncated");
            }
            return output.toString("UTF-8");
        } catch (Exception e) {
            return "SHIZUKU_READ_FAILED: " + e.getMessage();
        }
    }

    @Override
    public String request(String json) {
        authorize();
        if (json == null || json.length() > 40_000) {
            throw new SecurityException("Invalid request length");
        }
        // RootAudioDaemon then acts with this process's identity; finally restores the caller
        // identity even when handling throws.
        long identity = Binder.clearCallingIdentity();
        try {
            return RootAudioDaemon.handle(new org.json.JSONObject(json)).toString();
        } catch (Exception e) {
            // Any failure, malformed JSON included, resets the daemon before the error is
            // returned.
            RootAudioDaemon.clear();
            try {
                return new org.json.JSONObject().put("ok", false)
                        .put("error", e.toString()).toString();
            } catch (Exception encodingFailure) {
                // Fixed reply in case building the error JSON itself fails.
                return "{\"ok\":false,\"error\":\"Shizuku audio effect unavailable\"}";
            }
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public void destroy() {
        int caller = Binder.getCallingUid();
        // Also accepts root (0) and shell (2000) and skips authorize, so it neither requires the
        // owner UID nor refreshes the heartbeat.
        if (caller != ownerUid && caller != 0 && caller != 2000) {
            throw new SecurityException("Wrong caller");
        }
        System.exit(0);
    }
}
