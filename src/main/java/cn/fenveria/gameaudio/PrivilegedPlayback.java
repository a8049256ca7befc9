/*
 * Answers, through one static Context set by initialize, which uids belong to a named package,
 * which active audio players those uids own, and which task windows are on screen; while no
 * Context is set, every lookup returns an empty or default result. players renders the
 * AudioManager's active playback configurations to text, hands that text to
 * PlaybackRegistryParser, and keeps records whose uid passes isGameUid. game checks the requested
 * package against MonitorCommands.PACKAGES. inspect merges the window state from windows with the
 * player list into one JSON reply.
 */
package cn.fenveria.gameaudio;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import cn.fenveria.gameaudio.core.PlaybackRegistryParser;
import cn.fenveria.gameaudio.core.PlaybackRegistryParser.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Playback and task lookups through a privileged system context, when one is available. */
final class PrivilegedPlayback {
    /**
     * Shared by every method and null until initialize runs; while it is null, each lookup returns
     * its empty or default result.
     */
    private static Context context;

    static void initialize(Context value) {
        context = value;
    }

    static boolean available() { return context != null; }

    /**
     * The result holds at most one uid, the package's own, kept only when isGameUid confirms it; a
     * missing package or any lookup failure leaves the set empty.
     */
    static Set<Integer> installedUids(String packageName) {
        HashSet<Integer> result = new HashSet<>();
        if (context == null) return result;
        try {
            int uid = context.getPackageManager()
                .getApplicationInfo(packageName, 0).uid;
            if (isGameUid(packageName, uid)) result.add(uid);
        } catch (Exception ignored) {}
        return result;
    }

    static boolean isGameUid(String packageName, int uid) {
        // Uids below 10000 are rejected before any package lookup, so for example uid 1000 gives
        // false whatever packages share it.
        if (context == null || uid < 10000) return false;
        try {
            // A uid can be shared by several packages, so the check is true if any package on that
            // uid equals packageName.
            String[] names = context.getPackageManager().getPackagesForUid(uid);
            if (names != null) {
                for (String name : names) if (name.equals(packageName)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    static List<Player> players(String packageName) {
        ArrayList<Player> result = new ArrayList<>();
        if (context == null) return result;
        try {
            AudioManager manager = context.getSystemService(AudioManager.class);
            StringBuilder dump = new StringBuilder();
            // Each configuration's toString is joined one per line so
            // PlaybackRegistryParser.records can read the player fields from plain text.
            for (AudioPlaybackConfiguration configuration :
                manager.getActivePlaybackConfigurations()) {
                dump.append(configuration).append('\n');
            }
            for (Player player : PlaybackRegistryParser.records(dump.toString())) {
                if (isGameUid(packageName, player.uid())) result.add(player);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Tries a public isVisible method first, then a field of that name, both through reflection;
     * null means neither could be read, which windows treats as unknown rather than hidden.
     */
    private static Boolean visible(ActivityManager.RunningTaskInfo task) {
        try {
            return (Boolean) task.getClass().getMethod("isVisible").invoke(task);
        } catch (Exception ignored) {}
        try {
            return task.getClass().getField("isVisible").getBoolean(task);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Reads up to 32 running tasks. The first task's top package becomes foreground, and each task
     * whose top activity reads as visible adds its package to visiblePackages. gameVisibilityKnown
     * turns true only when a task topped by packageName reported a visibility. With two game
     * tasks, one hidden and one visible, gameVisible ends true because the flags are ORed.
     */
    private static JSONObject windows(String packageName) throws JSONException {
        String foreground = "";
        JSONArray visible = new JSONArray();
        boolean gameVisible = false;
        boolean known = false;
        if (context != null) {
            try {
                ActivityManager manager =
                    context.getSystemService(ActivityManager.class);
                List<ActivityManager.RunningTaskInfo> tasks =
                    manager.getRunningTasks(32);
                for (int index = 0; index < tasks.size(); ++index) {
                    ActivityManager.RunningTaskInfo task = tasks.get(index);
                    String top = task.topActivity != null
                        ? task.topActivity.getPackageName() : "";
                    // Index 0 sets foreground even when its top activity is null, which yields an
                    // empty string.
                    if (index == 0) foreground = top;
                    Boolean topVisible = visible(task);
                    if (Boolean.TRUE.equals(topVisible) && !top.isBlank()) {
                        visible.put(top);
                    }
                    if (packageName.equals(top) && topVisible != null) {
                        known = true;
                        gameVisible |= topVisible;
                    }
                }
            } catch (Exception ignored) {}
        }
        return new JSONObject().put("foreground", foreground)
            .put("gameVisibilityKnown", known)
            .put("gameVisible", gameVisible)
            .put("visiblePackages", visible);
    }

    /**
     * Returns the requested package only when it appears in MonitorCommands.PACKAGES; otherwise it
     * throws SecurityException, so everything downstream sees only listed packages.
     */
    static String game(JSONObject request) throws Exception {
        String packageName = request.optString("game");
        for (String supported : MonitorCommands.PACKAGES) {
            if (supported.equals(packageName)) return packageName;
        }
        throw new SecurityException("Unsupported game");
    }

    /**
     * Each player becomes an object with uid, pid, session, channels and rate, and the array is
     * added to the windows object along with ok and the game name.
     */
    static JSONObject inspect(String packageName, List<Player> results)
        throws Exception {
        JSONArray players = new JSONArray();
        for (Player player : results) {
            players.put(new JSONObject().put("uid", player.uid())
                .put("pid", player.pid()).put("session", player.session())
                .put("channels", player.channels()).put("rate", player.sampleRate()));
        }
        return windows(packageName).put("ok", true).put("game", packageName)
            .put("players", players);
    }
}
