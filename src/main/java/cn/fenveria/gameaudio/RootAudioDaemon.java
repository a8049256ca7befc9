/*
 * Runs as a root process that reads one JSON request per line from standard input and writes one
 * GA:-prefixed reply per line, managing OwnedDynamics effects on the audio sessions of a supported
 * game. main obtains a system context if it can, starts a watchdog, then loops through line and
 * handle; any failed request clears all effects before the error reply. handle gathers the game's
 * players and uids through currentPlayers and gameUids, then checks the requested sessions against
 * PlaybackTargets and AudioEffectInventory using one audio_flinger dump. Effects must be created
 * by prepare before apply configures them, and handle and clear are synchronized over the shared
 * effects map.
 */
package cn.fenveria.gameaudio;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import cn.fenveria.gameaudio.core.AudioEffectInventory;
import cn.fenveria.gameaudio.core.EffectLiveness;
import cn.fenveria.gameaudio.core.PlaybackRegistryParser;
import cn.fenveria.gameaudio.core.PlaybackRegistryParser.Player;
import cn.fenveria.gameaudio.core.PlaybackTargets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** UID 0 daemon; targets must be active, non-global sessions of the selected game. */
public final class RootAudioDaemon {
    /**
     * Keyed by session id in insertion order; prepare replaces the whole map, and apply requires
     * its key set to equal the requested sessions exactly.
     */
    private static final Map<Integer, OwnedDynamics> effects = new LinkedHashMap<>();
    /**
     * Refreshed for each input line; the watchdog exits the process once 12 seconds pass without
     * one.
     */
    private static volatile long heartbeat = System.nanoTime();
    private static volatile boolean running = true;
    /**
     * Earliest elapsedRealtime at which the dumpsys fallback may run again after the playback API
     * finds nothing; 0 lets the next empty result probe at once.
     */
    private static long nextEmptyProbe;
    /**
     * source names where the last player list came from ("none", "playback-api" or
     * "audio-service") and is reported in snapshot replies; a change of lastGame resets the probe
     * timer.
     */
    private static String lastGame = "", source = "none";

    /**
     * Each close failure is swallowed so one broken effect cannot stop the rest from being
     * released before the map is emptied.
     */
    public static synchronized void clear() {
        for (OwnedDynamics effect : effects.values()) {
            try { effect.close(); } catch (Exception ignored) {}
        }
        effects.clear();
    }

    private static void reply(JSONObject object) {
        // The GA: prefix marks protocol lines on stdout, and the flush sends each reply to the
        // reader immediately.
        System.out.println("GA:" + object);
        System.out.flush();
    }

    /**
     * Runs a fixed command with stderr merged into stdout, reading output on a daemon thread so a
     * full pipe cannot block waitFor. A run longer than 4 seconds, a nonzero exit, output reaching
     * 2,000,000 bytes, or a reader still alive after a 1 second join all throw.
     */
    private static String command(String... arguments) throws Exception {
        final Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> {
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) >= 0;) {
                    // Example: with 1,999,000 bytes held and a 4,096 byte read, only 1,000 bytes
                    // are written and the process is killed; the size then equals the cap, and the
                    // check after join rejects the result.
                    if (output.size() + read > 2_000_000) {
                        output.write(buffer, 0, 2_000_000 - output.size());
                        process.destroyForcibly();
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            } catch (Exception ignored) {}
        });
        drain.setDaemon(true);
        drain.start();
        if (!process.waitFor(4, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("只读诊断超时");
        }
        drain.join(1000);
        if (drain.isAlive() || process.exitValue() != 0 || output.size() >= 2_000_000) {
            throw new IOException("只读诊断失败");
        }
        return output.toString("UTF-8");
    }

    /**
     * Prefers the privileged lookup. When that is empty, it reads the current user id (one to six
     * digits, else it throws) and scans cmd package output for lines of the exact form
     * package:<game> uid:<n>, quoting the name so its dots match literally. Both paths return a
     * mutable set, which handle later extends with player uids.
     */
    private static Set<Integer> gameUids(String game) throws Exception {
        Set<Integer> privileged = PrivilegedPlayback.installedUids(game);
        if (!privileged.isEmpty()) return privileged;
        String user = command("/system/bin/am", "get-current-user").trim();
        if (!user.matches("\\d{1,6}"))
            throw new IOException("当前用户无法确认");
        String packages = command("/system/bin/cmd", "package", "list", "packages", "-U",
            "--user", user);
        Matcher matcher = Pattern.compile("(?m)^package:" + Pattern.quote(game) +
            "\\s+uid:(\\d+)\\s*$").matcher(packages);
        while (matcher.find()) privileged.add(Integer.parseInt(matcher.group(1)));
        return privileged;
    }

    /**
     * Starts with the playback API result and, only when that is empty, falls back to a dumpsys
     * audio dump. The fallback runs at most once per 5 seconds per game unless probeEmpty is set.
     * With a system context, uids are filtered by isGameUid alone and the shell lookup is skipped;
     * without one, isGameUid returns false and gameUids supplies the uids. A successful fallback
     * resets the timer, so the next empty result probes again at once.
     */
    private static List<Player> currentPlayers(
        String game, boolean probeEmpty) throws Exception {
        List<Player> result = PrivilegedPlayback.players(game);
        source = result.isEmpty() ? "none" : "playback-api";
        if (!game.equals(lastGame)) { lastGame = game; nextEmptyProbe = 0; }
        if (result.isEmpty() && (probeEmpty || SystemClock.elapsedRealtime() >=
            nextEmptyProbe)) {
            nextEmptyProbe = SystemClock.elapsedRealtime() + 5000;
            try {
                Set<Integer> uids = PrivilegedPlayback.available()
                    ? Collections.emptySet() : gameUids(game);
                for (Player player : PlaybackRegistryParser.currentDump(
                    command("/system/bin/dumpsys", "-t", "1", "audio"))) {
                    if (PrivilegedPlayback.isGameUid(game, player.uid()) ||
                        uids.contains(player.uid())) result.add(player);
                }
                if (!result.isEmpty()) {
                    source = "audio-service";
                    nextEmptyProbe = 0;
                }
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Reads one request up to a newline, which is dropped; a line longer than 40,001 characters
     * throws. At end of input, leftover text is returned as a last line, and an empty remainder
     * returns null, which ends the main loop.
     */
    private static String line(Reader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value; (value = reader.read()) >= 0;) {
            if (value == '\n') return line.toString();
            if (line.length() > 40_000) throw new IOException("命令过长");
            line.append((char) value);
        }
        return line.length() == 0 ? null : line.toString();
    }

    /**
     * clear and stop release all effects, and stop also ends the main loop. ping checks liveness
     * against the expected sessions; snapshot, prepare and apply look up the game's players; any
     * other command throws.
     */
    public static synchronized JSONObject handle(JSONObject request) throws Exception {
        String command = request.optString("cmd");
        if (command.equals("clear") || command.equals("stop")) {
            clear();
            if (command.equals("stop")) running = false;
            return new JSONObject().put("ok", true).put("ids", new JSONArray());
        }
        if (command.equals("ping")) {
            // At most 16 expected ids are accepted; EffectLiveness.require gets them, the held
            // session keys, and whether every effect reports healthy.
            JSONArray expected = request.getJSONArray("sessions");
            if (expected.length() > 16) throw new IOException("会话数量");
            Set<Integer> expectedIds = new HashSet<>();
            for (int index = 0; index < expected.length(); ++index) {
                expectedIds.add(expected.getInt(index));
            }
            EffectLiveness.require(expectedIds, effects.keySet(),
                effects.values().stream().allMatch(OwnedDynamics::healthy));
            JSONArray ids = new JSONArray();
            for (OwnedDynamics effect : effects.values()) ids.put(effect.id());
            return new JSONObject().put("ok", true).put("ids", ids);
        }
        if (!command.equals("snapshot") && !command.equals("prepare") &&
            !command.equals("apply")) throw new IOException("命令不在白名单");
        String gamePackage = PrivilegedPlayback.game(request);
        // snapshot may skip the dumpsys fallback if one ran in the last 5 seconds, while prepare
        // and apply force it whenever the API finds no players.
        List<Player> current = currentPlayers(gamePackage, !command.equals("snapshot"));
        Set<Integer> uids = gameUids(gamePackage);
        // Player uids are merged into the package uids so that both sets reach
        // PlaybackTargets.candidates.
        for (Player player : current) uids.add(player.uid());
        if (command.equals("snapshot")) {
            return PrivilegedPlayback.inspect(gamePackage, current)
                .put("uids", new JSONArray(uids)).put("source", source);
        }

        // One audio_flinger dump feeds both the allowed-session check and the effect inventory, so
        // both decisions see the same state.
        String audio = command("/system/bin/dumpsys", "-t", "3", "media.audio_flinger");
        Set<Integer> ourEffectIds = new HashSet<>();
        for (OwnedDynamics effect : effects.values()) ourEffectIds.add(effect.id());
        // Only the sessions that PlaybackTargets derives from the dump, the uids and the players
        // are accepted below.
        Set<Integer> allowed = new HashSet<>(PlaybackTargets.sessions(
            PlaybackTargets.candidates(audio, uids, current)));
        JSONArray sessions = request.getJSONArray("sessions");
        // One to 16 sessions are allowed, and each must be positive and listed in allowed.
        // Duplicates collapse in the LinkedHashSet, which keeps request order.
        if (sessions.length() <= 0 || sessions.length() > 16)
            throw new IOException("会话数量");
        Set<Integer> targets = new LinkedHashSet<>();
        for (int index = 0; index < sessions.length(); ++index) {
            int session = sessions.getInt(index);
            if (session <= 0) throw new IOException("禁止全局音频会话");
            if (!allowed.contains(session))
                throw new IOException("会话不属于所选游戏的活动输出");
            targets.add(session);
        }
        // The daemon's own effect ids go to the inventory along with the targets; any verdict
        // other than SAFE aborts with a CONFLICT or STATE_UNKNOWN code plus the reason.
        AudioEffectInventory.Result effectCheck = AudioEffectInventory.inspect(audio,
            ourEffectIds, targets);
        if (effectCheck.verdict() != AudioEffectInventory.Verdict.SAFE) {
            String code = effectCheck.verdict() == AudioEffectInventory.Verdict.CONFLICT
                ? "AUDIO_EFFECT_CONFLICT: " : "AUDIO_EFFECT_STATE_UNKNOWN: ";
            throw new IOException(code + effectCheck.reason());
        }
        if (command.equals("prepare")) {
            // prepare first discards earlier effects, then creates one OwnedDynamics per target
            // session in request order.
            clear();
            for (int session : targets) effects.put(session, new OwnedDynamics(session));
        } else {
            // apply works only on the exact session set created by the last prepare, and the
            // config is parsed afresh for each effect.
            if (!effects.keySet().equals(targets))
                throw new IOException("必须先备份 prepare 状态");
            for (OwnedDynamics effect : effects.values())
                effect.apply(DspJson.parse(request.getJSONObject("config")));
        }
        JSONArray ids = new JSONArray();
        JSONArray baselines = new JSONArray();
        JSONArray applied = new JSONArray();
        // The reply lists every effect's id and baseline, but applied only for effects where it is
        // non-empty, so after prepare applied can be shorter than ids.
        for (OwnedDynamics effect : effects.values()) {
            ids.put(effect.id());
            baselines.put(effect.baseline);
            if (!effect.applied.isEmpty()) applied.put(effect.applied);
        }
        return new JSONObject().put("ok", true).put("ids", ids)
            .put("baselines", baselines).put("applied", applied);
    }

    /**
     * Refuses to run unless its uid is 0. It then tries ActivityThread.systemMain and
     * getSystemContext through reflection to obtain a system Context for PrivilegedPlayback; on
     * failure that class stays uninitialized.
     */
    public static void main(String[] args) {
        try {
            if (android.os.Process.myUid() != 0) throw new SecurityException("需要 UID 0");
            Looper.prepare();
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Object instance = activityThread.getDeclaredMethod("systemMain").invoke(null);
                Context context = (Context) activityThread
                    .getDeclaredMethod("getSystemContext").invoke(instance);
                PrivilegedPlayback.initialize(context);
            } catch (Exception ignoredSystemContext) {
                // Without a system context, player and uid lookups fall back to shell commands.
            }
            // Polls every 500 ms and exits the process once 12 seconds pass without input; it
            // stops polling when running turns false.
            Thread watchdog = new Thread(() -> {
                while (running) {
                    try { Thread.sleep(500); } catch (InterruptedException ignoredSleep) {}
                    if (System.nanoTime() - heartbeat > 12_000_000_000L) System.exit(0);
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
            // The first reply announces the uid and protocol version 2 before any request is read.
            reply(new JSONObject().put("ok", true).put("uid", android.os.Process.myUid()).put("version", 2));
            Reader input = new InputStreamReader(System.in, "UTF-8");
            while (running) {
                String raw = line(input);
                if (raw == null) break;
                heartbeat = System.nanoTime();
                // Any failing request clears every effect before the error reply, so a partial
                // prepare or apply leaves nothing held.
                try { reply(handle(new JSONObject(raw))); }
                catch (Exception error) {
                    clear();
                    reply(new JSONObject().put("ok", false).put("error", error.toString()));
                }
            }
        } catch (Exception ignored) {
        } finally { clear(); System.exit(0); }
    }
}
