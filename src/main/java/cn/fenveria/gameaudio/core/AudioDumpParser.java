/*
 * Extracts the target app's active playback tracks from audio dump text and checks effect listings
 * for dynamics effects the caller does not own. active first walks the dump line by line, tracking
 * whether it is inside a playback or capture section and which header row names the columns, then
 * rescans the text before the first capture section with a fixed row regex for an older layout.
 * Both passes feed add, which drops implausible values and merges repeats by session. readable
 * gates every public check.
 */
package cn.fenveria.gameaudio.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses Android audio dumps for active playback tracks and effects. */
public final class AudioDumpParser {
    /**
     * Older row layout; groups are 1 active flag, 2 pid, 3 uid, 4 session, 5 hex channel mask and
     * 6 sample rate, with the unnamed fields between skipped.
     */
    private static final Pattern ROW = Pattern.compile(
            "\\b(yes|no)\\s+(\\d+)\\s*/\\s*(\\d+)\\s+(\\d+)\\s+\\d+\\s+\\S+\\s+"
                    + "(?:0x)?[0-9a-fA-F]+\\s+(?:0x)?[0-9a-fA-F]{1,8}\\s+"
                    + "((?:0x)?[0-9a-fA-F]{1,8})\\s+(\\d+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Null counts as empty; the text must exceed 100 characters, mention playback in any case, and
     * contain none of the three failure markers.
     */
    public static boolean readable(String dump) {
        String text = dump == null ? "" : dump;
        return text.length() > 100 && text.toLowerCase(Locale.ROOT).contains("playback")
                && !text.contains("Permission Denial") && !text.contains("Can't find service")
                && !text.contains("SHIZUKU_READ_FAILED");
    }

    /**
     * Additionally requires a Session column name and a Client or UID column name.
     */
    public static boolean recognized(String dump) {
        return readable(dump) && dump.contains("Session")
                && (dump.contains("Client") || dump.contains("UID"));
    }

    /**
     * Joins multi-word column names into single tokens so header cells split on whitespace line up
     * with row cells; for example "Client (pid/uid)" becomes "Client" and "Sample Rate" becomes
     * "SampleRate".
     */
    private static String normalizeHeader(String header) {
        return header.replaceAll("(?i)Port\\s+Id", "Port")
                .replaceAll("(?i)(Chn|Channel)\\s+mask", "Channels")
                .replaceAll("(?i)Sample\\s*Rate", "SampleRate")
                .replaceAll("(?i)Client\\s*\\(\\s*pid\\s*/\\s*uid\\s*\\)", "Client");
    }

    /**
     * Scans cells in order, so the earliest column matching any name wins, ignoring case; -1 when
     * none match.
     */
    private static int index(String[] cells, String... names) {
        for (int i = 0; i < cells.length; i++) {
            for (String name : names) if (cells[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /**
     * Keeps only app UIDs of 10,000 and up, 1 to 8 channels and 8,000 to 384,000 Hz. A session
     * seen again with another channel count is stored with 0, which then sticks: 2 then 6 gives 0,
     * and a later 2 keeps 0. The map keeps the session's first-seen position.
     */
    private static void add(Map<Integer, Track> found, int session, int uid, int channels,
                            int sampleRate) {
        if (session <= 0 || uid < 10_000 || channels < 1 || channels > 8
                || sampleRate < 8_000 || sampleRate > 384_000) return;
        Track old = found.get(session);
        found.put(session, new Track(session, uid,
                old != null && (old.channels() == 0 || old.channels() != channels) ? 0 : channels,
                sampleRate));
    }

    /**
     * With no pid map, rows that carry only a pid never match.
     */
    public static List<Track> active(String dump, int targetUid) {
        return active(dump, targetUid, Collections.emptyMap());
    }

    public static List<Track> active(String dump, int targetUid,
                                               Map<Integer, Integer> pidUids) {
        Map<Integer, Track> found = new LinkedHashMap<>();
        if (!readable(dump) || targetUid < 10_000) return Collections.emptyList();
        String[] lines = dump.split("\\R");
        String[] header = null;
        // Starts in playback mode so rows before any thread heading are still considered.
        boolean playback = true;
        boolean mmap = false;
        for (String raw : lines) {
            String lower = raw.toLowerCase(Locale.ROOT);
            // A record or capture heading without "playback" turns row parsing off, a playback
            // heading turns it on and notes MMAP; either one drops the old header so it is never
            // applied to another table.
            if (lower.contains("thread") && (lower.contains("playback")
                    || lower.contains("record") || lower.contains("mmap"))) {
                if ((lower.contains("record") || lower.contains("capture"))
                        && !lower.contains("playback")) {
                    playback = false;
                    mmap = false;
                    header = null;
                } else if (lower.contains("playback")) {
                    playback = true;
                    mmap = lower.contains("mmap");
                    header = null;
                }
            }
            if (!playback) continue;
            String normalized = normalizeHeader(raw.trim());
            String[] words = normalized.split("\\s+");
            // A header needs Session plus Client or UID, and either an Active column or, in an
            // MMAP section, a channel column.
            if (index(words, "Session") >= 0 && index(words, "Client", "UID") >= 0) {
                if (index(words, "Active") >= 0) {
                    header = words;
                    continue;
                } else if (mmap && index(words, "Channels", "ChannelMask", "ChnMask") >= 0) {
                    header = words;
                    continue;
                }
            }
            if (header == null) continue;
            try {
                // Joins a spaced pair such as "123 / 10045" into one token so it fills the single
                // Client cell.
                String data = raw.trim().replaceAll("(\\d+)\\s*/\\s*(\\d+)", "$1/$2");
                String[] values = data.split("\\s+");
                int active = index(header, "Active");
                int session = index(header, "Session");
                int client = index(header, "Client");
                int uid = index(header, "UID");
                int channels = index(header, "Channels", "ChnMask", "ChannelMask",
                        "ChannelCount");
                int rate = index(header, "SampleRate", "SRate");
                if (channels < 0 || rate < 0) continue;
                // Rows may be offset from the header; align on the pid/uid pair or the active flag.
                int shift = 0;
                boolean pairAligned = false;
                // Example: header "Active Client Session" with row "T yes 123/10045 57" finds the
                // pair at 2 against Client at 1, giving shift 1.
                for (int i = 0; client >= 0 && i < values.length; i++) {
                    if (values[i].matches("\\d+/\\d+")) {
                        shift = i - client;
                        pairAligned = true;
                        break;
                    }
                }
                if (!pairAligned && active >= 0) {
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].equalsIgnoreCase("yes") || values[i].equalsIgnoreCase("no")
                                || values[i].equalsIgnoreCase("true")
                                || values[i].equalsIgnoreCase("false")) {
                            shift = i - active;
                            break;
                        }
                    }
                }
                int clientIndex = (uid >= 0 ? uid : client) + shift;
                // Skips rows whose shifted columns fall outside the row, whose active flag is not
                // yes, true or 1, or that have no Active column outside an MMAP section.
                if (clientIndex < 0 || clientIndex >= values.length
                        || session + shift < 0 || session + shift >= values.length
                        || channels + shift < 0 || channels + shift >= values.length
                        || rate + shift < 0 || rate + shift >= values.length
                        || values.length <= Math.max(session + shift,
                        Math.max(channels + shift, rate + shift))
                        || (active >= 0 && (active + shift < 0 || active + shift >= values.length
                        || !values[active + shift].equalsIgnoreCase("yes")
                        && !values[active + shift].equalsIgnoreCase("true")
                        && !values[active + shift].equals("1")))
                        || active < 0 && !mmap) {
                    continue;
                }
                // A lone pid is looked up in pidUids. A miss gives -1, which never matches
                // targetUid, since targetUid is at least 10,000.
                int clientUid = uid >= 0 ? Integer.parseInt(values[clientIndex])
                        : values[clientIndex].split("/").length == 2
                        ? Integer.parseInt(values[clientIndex].split("/")[1])
                        : pidUids.getOrDefault(Integer.parseInt(
                        values[clientIndex].split("/")[0]), -1);
                if (clientUid != targetUid) continue;
                String channelValue = values[channels + shift].replaceFirst("(?i)^0x", "");
                // ChannelCount is decimal; other channel columns are hex masks whose set bits
                // among the low 30 are counted, so 0x3 gives 2 and 0x3f gives 6.
                int channelCount = header[channels].equalsIgnoreCase("ChannelCount")
                        ? Integer.parseInt(channelValue)
                        : Integer.bitCount((int) Long.parseLong(channelValue, 16) & 0x3fffffff);
                add(found, Integer.parseInt(values[session + shift]), clientUid,
                        channelCount, Integer.parseInt(values[rate + shift]));
            } catch (RuntimeException ignored) {}
        }
        // With limit 2, element 0 is the text before the first capture heading, or the whole dump
        // when there is none.
        String legacy = dump.split("(?im)^.*(?:Record thread|recording thread|MMAP "
                + "capture thread).*$", 2)[0];
        Matcher match = ROW.matcher(legacy);
        while (match.find()) {
            try {
                int uid = Integer.parseInt(match.group(3));
                // Sessions already found by the line pass merge in add, so a differing mask turns
                // channels into 0.
                if (!match.group(1).equalsIgnoreCase("yes") || uid != targetUid) continue;
                add(found, Integer.parseInt(match.group(4)), uid,
                        Integer.bitCount((int) Long.parseLong(match.group(5)
                                .replaceFirst("(?i)^0x", ""), 16) & 0x3fffffff),
                        Integer.parseInt(match.group(6)));
            } catch (RuntimeException ignored) {}
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Fails when any effect block mentioning the listed UUID or "dynamics" has an ID outside
     * ownedEffectIds.
     */
    public static boolean safe(String dump, Set<Integer> ownedEffectIds) {
        if (!readable(dump)) return false;
        // Each block runs from one Effect ID line to the next, or to the end of the dump.
        Matcher start = Pattern.compile("(?im)^.*Effect ID\\s+(\\d+).*\\R").matcher(dump);
        List<Integer> ids = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        while (start.find()) {
            ids.add(Integer.parseInt(start.group(1)));
            indexes.add(start.start());
        }
        for (int i = 0; i < ids.size(); i++) {
            String block = dump.substring(indexes.get(i), i + 1 < indexes.size()
                    ? indexes.get(i + 1) : dump.length()).toLowerCase(Locale.ROOT);
            if ((block.contains("7261676f-6d75-7369-6364-28e2fd3ac39e")
                    || block.contains("dynamics")) && !ownedEffectIds.contains(ids.get(i))) {
                return false;
            }
        }
        // With no effect IDs, passes only when the dump reports 0 effect chains and never mentions
        // dynamics; a dump with neither fails.
        return !ids.isEmpty() || Pattern.compile("(?i)\\b0\\s+effect chains\\b")
                .matcher(dump).find() && !dump.toLowerCase(Locale.ROOT).contains("dynamics");
    }

    /**
     * channels is 0 only when add saw conflicting channel counts for the session.
     */
    public record Track(int session, int uid, int channels, int sampleRate) {}
}
