/*
 * Parses a text dump of audio effects into per-effect entries and decides whether any target game
 * session holds a dynamics effect outside the caller's own IDs. inspect walks the dump line by
 * line. It groups the lines under each "Effect ID n:" header into blocks and records chain headers
 * and declared chain counts as it goes. It then cross-checks those counts, reads each block's TYPE
 * UUID and session, and builds the entries. Any inconsistency, duplicate, missing descriptor or
 * runtime exception yields UNVERIFIED, while CONFLICT needs a dynamics entry in a target session
 * whose ID is not owned.
 */
package cn.fenveria.gameaudio.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 会话拓扑优先，只解析可确认的 HAL 块。 */
public final class AudioEffectInventory {
    /**
     * Type UUID compared against the lowercased TYPE value to mark an entry as dynamics; a name
     * line containing "dynamics" also counts.
     */
    private static final String DYNAMICS =
            "7261676f-6d75-7369-6364-28e2fd3ac39e";
    /**
     * Opens an effect block, e.g. "Effect ID 12:"; requiring nothing after the colon keeps it
     * apart from the "hal dump:" header handled later.
     */
    private static final Pattern EFFECT =
            Pattern.compile("^\\s*Effect ID\\s+(\\d+):\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Declared chain count line, e.g. "2 Effect Chains:"; counts from several such lines are
     * summed.
     */
    private static final Pattern CHAINS =
            Pattern.compile("^\\s*(\\d+)\\s+Effect Chains\\s*:?[\\s]*$",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Chain header, e.g. "3 effects for session 41", giving how many Effect ID headers must follow
     * while this chain is current.
     */
    private static final Pattern CHAIN =
            Pattern.compile("^\\s*(\\d+)\\s+effects? for session\\s+(-?\\d+)\\s*$",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Matched against a block body in multiline mode, so the UUID must stand alone on its line,
     * optionally after "- TYPE:".
     */
    private static final Pattern TYPE =
            Pattern.compile("(?im)^\\s*-?\\s*TYPE:\\s*"
                    + "([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})\\s*$");
    /**
     * Takes the first number on the line after a "Session State" heading, and requires a second
     * integer after it.
     */
    private static final Pattern STATE =
            Pattern.compile("(?im)^\\s*Session\\s+State[^\\r\\n]*\\R\\s*"
                    + "(-?\\d+)\\s+\\d+\\s+[^\\r\\n]*$");

    public enum Verdict { SAFE, CONFLICT, UNVERIFIED }
    public record Entry(
            int id,
            int session,
            String type,
            boolean dynamics) {}
    public record Result(
            Verdict verdict,
            List<Entry> entries,
            String reason) {}

    /**
     * ownIds are effect IDs the caller created and are exempt from conflict checks; gameSessions
     * are the sessions to protect. Null or non-positive session IDs, an empty session set or a
     * dump that fails the readability check return UNVERIFIED with no entries.
     */
    public static Result inspect(
            String dump,
            Set<Integer> ownIds,
            Collection<Integer> gameSessions) {
        if (!AudioDumpParser.readable(dump)
                || ownIds == null || gameSessions == null
                || gameSessions.isEmpty()
                || gameSessions.stream().anyMatch(
                        value -> value == null || value <= 0)) {
            return unknown(Collections.emptyList(), "invalid dump or target sessions");
        }
        List<Block> blocks = new ArrayList<>();
        List<Entry> entries = new ArrayList<>();
        List<Chain> chains = new ArrayList<>();
        try {
            // declared sums every CHAINS count and is later compared with the number of chain rows
            // actually seen.
            long declared = 0;
            int chainRows = 0;
            boolean declaredChains = false;
            boolean dumpedChains = false;
            // block collects the following lines until a boundary resets it; chain is the chain
            // that new blocks attach to and count against.
            Block block = null;
            Chain chain = null;
            for (String line : dump.split("\\R")) {
                Matcher declaration = CHAINS.matcher(line);
                Matcher row = CHAIN.matcher(line);
                Matcher effect = EFFECT.matcher(line);
                // Resetting both block and chain here keeps the lines of one section from leaking
                // into the next.
                if (declaration.matches()) {
                    declared += Integer.parseInt(declaration.group(1));
                    declaredChains = true;
                    block = null;
                    chain = null;
                    continue;
                }
                if (row.matches()) {
                    chain = new Chain(
                            Integer.parseInt(row.group(1)),
                            Integer.parseInt(row.group(2)));
                    chains.add(chain);
                    chainRows++;
                    dumpedChains = true;
                    block = null;
                    continue;
                }
                // A block inherits the current chain, or null outside any chain. For example, "2
                // effects for session 41" followed by two Effect ID headers gives found ==
                // expected == 2.
                if (effect.matches()) {
                    block = new Block(
                            Integer.parseInt(effect.group(1)), chain);
                    blocks.add(block);
                    if (chain != null) {
                        chain.found++;
                    }
                    continue;
                }
                String clean = line.toLowerCase(Locale.ROOT);
                // HAL dump headers end the current block without opening a new one, so their text
                // is attributed to no effect.
                if (clean.matches(
                        "\\s*effect id\\s+\\d+\\s+hal dump:.*")) {
                    block = null;
                    continue;
                }
                // Playback, record or mmap thread lines close both block and chain, so effects
                // under a later thread are not counted against an earlier chain.
                if (clean.contains("thread")
                        && (clean.contains("playback")
                                || clean.contains("record")
                                || clean.contains("mmap"))) {
                    block = null;
                    chain = null;
                    continue;
                }
                if (block != null) {
                    block.text.append(line).append('\n');
                }
            }
            // Mismatched counts, e.g. "2 Effect Chains" with one chain row, or a chain announcing
            // 3 effects but only 2 headers, reject the whole inventory.
            if ((declaredChains && declared != chainRows)
                    || chains.stream().anyMatch(value ->
                            value.expected != value.found)) {
                return unknown(entries, "incomplete effect chain inventory");
            }
            Set<Integer> seenIds = new HashSet<>();
            for (Block value : blocks) {
                String body = value.text.toString();
                Matcher type = TYPE.matcher(body);
                Matcher state = STATE.matcher(body);
                // A body containing "could not lock", a repeated ID or a missing TYPE line rejects
                // everything.
                if (body.toLowerCase(Locale.ROOT)
                        .contains("could not lock")
                        || !seenIds.add(value.id)
                        || !type.find()) {
                    return unknown(entries,
                            "missing, unlocked or duplicate effect descriptor");
                }
                // The session comes from the block's Session State line when present, otherwise
                // from its chain. A chainless block without a state line has no session.
                Integer sessionValue = state.find()
                        ? Integer.valueOf(Integer.parseInt(state.group(1)))
                        : value.chain == null ? null : value.chain.session;
                // Because && binds tighter than ||, this reads: no session, or a chain whose
                // session disagrees with the state line.
                if (sessionValue == null
                        || value.chain != null
                        && value.chain.session != sessionValue) {
                    return unknown(entries, "effect session cannot be confirmed");
                }
                String typeId = type.group(1).toLowerCase(Locale.ROOT);
                boolean dynamics = typeId.equals(DYNAMICS)
                        || Pattern.compile(
                                "(?im)^\\s*-?\\s*name:\\s*[^\\r\\n]*dynamics")
                                .matcher(body).find();
                entries.add(new Entry(
                        value.id, sessionValue, typeId, dynamics));
            }
            // An empty block list is accepted only when chain lines were seen and the word
            // "dynamics" appears nowhere in the dump.
            if (blocks.isEmpty() && (!declaredChains && !dumpedChains
                    || dump.toLowerCase(Locale.ROOT).contains("dynamics"))) {
                return unknown(entries, "no confirmed effect inventory");
            }
            // The first foreign dynamics entry in a target session decides the verdict; results
            // carry unmodifiable copies of the entries.
            for (Entry entry : entries) {
                if (entry.dynamics()
                        && gameSessions.contains(entry.session())
                        && !ownIds.contains(entry.id())) {
                    return new Result(Verdict.CONFLICT,
                            List.copyOf(entries),
                            "foreign dynamics in game session "
                                    + entry.session());
                }
            }
            return new Result(Verdict.SAFE, List.copyOf(entries),
                    "game sessions have no foreign dynamics");
        } catch (RuntimeException e) {
            return unknown(entries, "invalid effect inventory");
        }
    }

    /**
     * Every UNVERIFIED result passes through here with whatever entries were collected before the
     * failure.
     */
    private static Result unknown(List<Entry> entries, String reason) {
        return new Result(Verdict.UNVERIFIED, List.copyOf(entries), reason);
    }

    /**
     * Text of one Effect ID section plus the chain it appeared under, or null if none.
     */
    private static final class Block {
        final int id;
        final Chain chain;
        final StringBuilder text = new StringBuilder();
        Block(int id, Chain chain) {
            this.id = id;
            this.chain = chain;
        }
    }

    /**
     * expected comes from the chain header; found counts the Effect ID headers seen while this
     * chain was current.
     */
    private static final class Chain {
        final int expected;
        final int session;
        int found;
        Chain(int expected, int session) {
            this.expected = expected;
            this.session = session;
        }
    }
}
