/*
 * Runs as a root process holding one OwnedSaturation, reading one JSON request per line from
 * standard input and answering each with a GA:-prefixed line. handle refreshes the heartbeat,
 * applies the requested saturation, restores it on visual-clear or stop, accepts ping, and rejects
 * anything else; a failed request also restores saturation. A watchdog restores and exits after 12
 * seconds without a handled request, and end of input or an outer error restores before exit as
 * well.
 */
package cn.fenveria.gameaudio;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Root-only daemon that applies display saturation and restores it on clear, stop,
 * errors or a missed heartbeat.
 */
public final class RootGraphicsDaemon {
    private static final OwnedSaturation saturation = new OwnedSaturation();
    /**
     * Set at the start of handle, so a request that later fails still counts as a heartbeat, while
     * a line that fails JSON parsing does not.
     */
    private static volatile long heartbeat = System.nanoTime();

    public static void restore() { saturation.close(); }

    public static JSONObject handle(JSONObject request) throws Exception {
        heartbeat = System.nanoTime();
        String command = request.optString("cmd");
        if (command.equals("visual-apply")) {
            // The saturation is read from config as a double and narrowed to float.
            saturation.apply((float) request.getJSONObject("config").getDouble("saturation"));
        } else if (command.equals("visual-clear") || command.equals("stop")) {
            restore();
        } else if (!command.equals("ping")) {
            throw new SecurityException("Command not allowed");
        }
        return new JSONObject().put("ok", true);
    }

    public static void main(String[] args) {
        try {
            if (android.os.Process.myUid() != 0) throw new SecurityException("Root required");
            Looper.prepare();
            Thread watchdog = new Thread(() -> {
                while (true) {
                    try { Thread.sleep(500); } catch (Exception ignoredSleep) {}
                    // Once 12 seconds pass without a handled request, saturation is restored here
                    // before exit, because System.exit does not run the finally block in main.
                    if (System.nanoTime() - heartbeat > 12_000_000_000L) {
                        restore();
                        System.exit(0);
                    }
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
            System.out.println("GA:" + new JSONObject().put("ok", true).put("uid", 0));
            System.out.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                StringBuilder line = new StringBuilder();
                int value;
                // Reads up to a newline; a line longer than 40,001 characters throws, which leaves
                // the loop and reaches the restore in finally.
                while ((value = input.read()) >= 0 && value != '\n') {
                    if (line.length() > 40000) throw new IOException("Request too large");
                    line.append((char) value);
                }
                // End of input ends the loop and discards any unterminated last line.
                if (value < 0) break;
                JSONObject reply;
                try { reply = handle(new JSONObject(line.toString())); }
                catch (Exception ignored) {
                    // The reply carries a fixed error message instead of the exception text.
                    restore();
                    reply = new JSONObject().put("ok", false).put("error", "显示调节暂不可用");
                }
                System.out.println("GA:" + reply);
                System.out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            restore();
            System.exit(0);
        }
    }
}
