/*
 * Same binder bridge and caller rules as the audio service, but only request does work, passing
 * JSON to RootGraphicsDaemon, while read and readSurface always refuse. Heartbeat timeout, owner
 * death and destroy all leave through exit, which restores RootGraphicsDaemon first, and a failed
 * request restores as well.
 */
package cn.fenveria.gameaudio;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

public final class ShizukuGraphicsService extends IAudioBridge.Stub {
    private final int ownerUid;
    private IBinder owner;
    private volatile long heartbeat = System.nanoTime();

    public ShizukuGraphicsService(Context context) throws Exception {
        ownerUid = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), 0).uid;
        // Restore and exit once the owner has not called for 12 seconds.
        Thread guard = new Thread(() -> {
            while (true) {
                try { Thread.sleep(500); } catch (Exception ignored) {}
                if (System.nanoTime() - heartbeat > 12_000_000_000L) exit();
            }
        });
        guard.setDaemon(true);
        guard.start();
    }

    private void authorize() {
        if (Binder.getCallingUid() != ownerUid) throw new SecurityException("Wrong caller");
        heartbeat = System.nanoTime();
    }

    /**
     * Restores before System.exit because nothing runs after it; reached from the guard thread, an
     * owner death notification, or destroy.
     */
    private void exit() {
        RootGraphicsDaemon.restore();
        System.exit(0);
    }

    @Override
    public synchronized void registerOwner(IBinder binder) throws RemoteException {
        authorize();
        // The first non-null binder wins; the same binder again is accepted without relinking, any
        // other is refused.
        if (binder == null || (owner != null && !owner.equals(binder)))
            throw new SecurityException("Wrong owner");
        if (owner == null) {
            owner = binder;
            // Unlike the audio service, a RemoteException here is thrown to the caller rather than
            // ending the process.
            binder.linkToDeath(this::exit, 0);
        }
    }

    @Override
    public String read(int commandId) {
        // authorize still runs first, so even a refused read refreshes the heartbeat.
        authorize();
        throw new SecurityException("Read not allowed");
    }

    @Override
    public String readSurface(String layer) {
        authorize();
        throw new SecurityException("Read not allowed");
    }

    @Override
    public String request(String json) {
        authorize();
        if (json == null || json.length() > 40_000) throw new SecurityException("Invalid request");
        try {
            return RootGraphicsDaemon.handle(new JSONObject(json)).toString();
        } catch (Exception e) {
            // Any failure restores graphics state and returns a fixed error JSON without the
            // exception detail.
            RootGraphicsDaemon.restore();
            return "{\"ok\":false,\"error\":\"此设备未开放鲜艳度调节\"}";
        }
    }

    @Override
    public void destroy() {
        int caller = Binder.getCallingUid();
        if (caller != ownerUid && caller != 0 && caller != 2000)
            throw new SecurityException("Wrong caller");
        exit();
    }
}
