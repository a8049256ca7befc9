package cn.fenveria.gameaudio;

import android.os.IBinder;
import android.os.Parcel;

/**
 * The display's colour saturation, set through SurfaceFlinger's saturation transaction (code
 * 1022, what "service call SurfaceFlinger 1022 f 1.3" sends), which uid 0 (the root daemon) and
 * the shell (the Shizuku service) may call. The level is a percent of native (80..160, 100 =
 * native); close puts native back if this changed it.
 */
public final class OwnedSaturation implements AutoCloseable {
    private static final int SET_SATURATION = 1022;
    private boolean changed;

    public synchronized void apply(float saturation) throws Exception {
        if (!(saturation >= 80f && saturation <= 160f)) throw new IllegalArgumentException("鲜艳度超出范围");
        changed = true;
        send(saturation / 100f);
    }

    @Override
    public synchronized void close() {
        if (!changed) return;
        try {
            send(1f);
            changed = false;
        } catch (Exception ignored) {
            // Left marked as changed, so the next restore tries again.
        }
    }

    private static void send(float level) throws Exception {
        IBinder flinger = (IBinder) Class.forName("android.os.ServiceManager")
            .getMethod("getService", String.class).invoke(null, "SurfaceFlinger");
        if (flinger == null) throw new IllegalStateException("SurfaceFlinger 不可用");
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeFloat(level);
            if (!flinger.transact(SET_SATURATION, data, null, 0))
                throw new IllegalStateException("显示调节被拒绝");
        } finally {
            data.recycle();
        }
    }
}
