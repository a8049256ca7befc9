/*
 * Collects candidate playback sessions for a set of uids. Tracks from AudioDumpParser are merged
 * with registry players, keyed by session id, and eligible session ids are then picked. merge
 * reconciles a session that appears more than once, marking its channel count 0 when the sources
 * disagree.
 */
package cn.fenveria.gameaudio.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class PlaybackTargets {
    public static List<AudioDumpParser.Track> candidates(String dump, Set<Integer> uids,
                                                         List<PlaybackRegistryParser.Player> players) {
        // The TreeMap keeps sessions in ascending id order, so sessions() picks the lowest ids
        // first.
        Map<Integer, AudioDumpParser.Track> output = new TreeMap<>();
        Map<Integer, Integer> pidOwners = PlaybackRegistryParser.owners(players);
        for (int uid : uids)
            for (AudioDumpParser.Track track : AudioDumpParser.active(dump, uid, pidOwners))
                merge(output, track);
        // Registry players are merged after dump tracks, so on a repeated session their uid and
        // sample rate win.
        for (PlaybackRegistryParser.Player player : players)
            if (uids.contains(player.uid()) && player.session() > 0)
                merge(output, new AudioDumpParser.Track(
                        player.session(), player.uid(), player.channels(), player.sampleRate()));
        return new ArrayList<>(output.values());
    }

    private static void merge(Map<Integer, AudioDumpParser.Track> output,
                              AudioDumpParser.Track candidate) {
        AudioDumpParser.Track existing = output.get(candidate.session());
        int channels = candidate.channels();
        if (existing != null) {
            // A count of 0 means conflict and stays 0. Differing uids, or two different known
            // counts, also give 0. For example, existing 2 with candidate -1 keeps 2, and existing
            // 2 with candidate 6 gives 0.
            if (existing.uid() != candidate.uid() || existing.channels() == 0
                    || channels == 0 || existing.channels() > 0 && channels > 0
                    && existing.channels() != channels)
                channels = 0;
            else if (channels < 0)
                channels = existing.channels();
        }
        output.put(candidate.session(), new AudioDumpParser.Track(
                candidate.session(), candidate.uid(), channels, candidate.sampleRate()));
    }

    public static List<Integer> sessions(List<AudioDumpParser.Track> tracks) {
        List<Integer> values = new ArrayList<>();
        for (AudioDumpParser.Track track : tracks) {
            // Only stereo sessions or sessions with an unknown channel count qualify, and at most
            // the first 16 are taken, which is the same cap EffectLiveness enforces.
            if (track.session() > 0 && (track.channels() == 2 || track.channels() == -1)) {
                values.add(track.session());
                if (values.size() == 16)
                    break;
            }
        }
        return values;
    }
}
