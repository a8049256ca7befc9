/*
 * Extracts started audio players from an AudioPlaybackConfiguration dump. currentDump keeps only
 * the lines under a players: heading and passes them to records. records parses the owner uid and
 * pid, the session, the channel mask and the sample rate from each line. owners then maps each pid
 * to a single uid. A line that fails any check is dropped quietly and the parse goes on.
 */
package cn.fenveria.gameaudio.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaybackRegistryParser {
    public record Player(int uid, int pid, int session, int channels, int sampleRate) {}

    /**
     * Matches text such as "u/pid: 10123/456", capturing the uid and then the pid.
     */
    private static final Pattern OWNER = Pattern.compile("\\bu/pid\\s*[:=]\\s*(\\d+)\\s*/\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SESSION = Pattern.compile("\\bsession(?:Id)?\\s*[:=]\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * A playing state is the word started or the code 2; the other listed words let the pattern
     * match only so the line can then be rejected.
     */
    private static final Pattern STATE = Pattern.compile("\\bstate\\s*[:=]\\s*(started|paused|stopped|released|idle|2)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MASK = Pattern.compile("\\bchannelMask\\s*[:=]\\s*(0x[0-9a-f]+|\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RATE = Pattern.compile("\\bsampleRate\\s*[:=]\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    public static List<Player> records(String dump) {
        List<Player> output = new ArrayList<>();
        if (dump == null)
            return output;
        for (String line : dump.split("\\R")) {
            if (!line.trim().startsWith("AudioPlaybackConfiguration "))
                continue;
            Matcher owner = OWNER.matcher(line);
            Matcher session = SESSION.matcher(line);
            Matcher state = STATE.matcher(line);
            // Since && binds tighter than ||, the last two clauses together reject any state that
            // is neither started nor 2; a missing owner, session or state also rejects the line.
            if (!owner.find() || !session.find() || !state.find()
                    || !state.group(1).equalsIgnoreCase("started")
                    && !state.group(1).equals("2"))
                continue;
            // A number too large for int or long throws NumberFormatException, which skips only
            // that line.
            try {
                int uid = Integer.parseInt(owner.group(1));
                int pid = Integer.parseInt(owner.group(2));
                int sessionId = Integer.parseInt(session.group(1));
                // Only uids of 10000 and above, and positive pids and sessions, are kept.
                if (uid < 10000 || pid <= 0 || sessionId <= 0)
                    continue;
                Matcher mask = MASK.matcher(line);
                Matcher rate = RATE.matcher(line);
                // -1 marks an unknown channel count and stays when the mask is absent or zero.
                int channels = -1;
                if (mask.find()) {
                    String text = mask.group(1);
                    long value = text.toLowerCase(Locale.ROOT).startsWith("0x")
                            ? Long.parseLong(text.substring(2), 16)
                            : Long.parseLong(text);
                    // The channel count is the number of set bits among the low 30 mask bits; for
                    // example, 0x3 gives 2 and 0xC gives 2.
                    channels = value > 0 ? Long.bitCount(value & 0x3fff_ffffL) : -1;
                }
                int sample = rate.find() ? Integer.parseInt(rate.group(1)) : 0;
                // More than 8 channels, or a rate outside 0 to 384000, drops the player; a missing
                // rate is recorded as 0.
                if (channels > 8 || sample < 0 || sample > 384_000)
                    continue;
                output.add(new Player(uid, pid, sessionId, channels, sample));
            } catch (NumberFormatException ignored) {
            }
        }
        return output;
    }

    public static List<Player> currentDump(String dump) {
        // A denial message anywhere in the dump yields an empty list.
        if (dump == null || dump.contains("Permission Denial"))
            return Collections.emptyList();
        StringBuilder registry = new StringBuilder();
        boolean players = false;
        for (String raw : dump.split("\\R")) {
            // A leading "(not logged)" marker is stripped before the line is tested.
            String line = raw.trim().replaceFirst("^\\(not logged\\)\\s*", "");
            // The section stays open across blank lines and player lines; any other non-empty line
            // closes it until another players: heading appears.
            if (line.equalsIgnoreCase("players:")) players = true;
            else if (players && !line.isEmpty()
                    && !line.startsWith("AudioPlaybackConfiguration ")
                    && !line.startsWith("(not logged)"))
                players = false;
            if (players && line.startsWith("AudioPlaybackConfiguration "))
                registry.append(line).append('\n');
        }
        return records(registry.toString());
    }

    public static Map<Integer, Integer> owners(List<Player> players) {
        Map<Integer, Integer> output = new HashMap<>();
        for (Player player : players)
            output.merge(player.pid(), player.uid(),
                    (first, second) -> first.equals(second) ? first : -1);
        return output;
    }
}
