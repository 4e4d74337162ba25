package dorvano.v2;

import dorvano.v2.dto.MyTrack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Searches for tracks on the account so as not to upload the same track again. Four levels,
 * taken in order:
 *
 * <ol>
 *   <li>{@code client_map_id} equals this map and the content hash also matches: the same upload.</li>
 *   <li>The content matches, though the map id differs: the same recording on the cloud.</li>
 *   <li>The map id has already been uploaded, though the content no longer matches: the track was
 *       re-recorded.</li>
 *   <li>Rows without a client map id from the {@code legacy} source whose point count, start and
 *       end match the fingerprint, with times compared within {@link #LEGACY_TIME_TOLERANCE_MS}.</li>
 * </ol>
 *
 * <p>Matches of levels 1, 2 and 4 also carry the other matching rows in {@link Match#duplicates}.
 */
public final class TrackMatcher {

    /**
     * Tolerance for the start and end times of legacy rows, which may be stored rounded to the second.
     */
    private static final long LEGACY_TIME_TOLERANCE_MS = 1000L;

    /**
     * The longer pattern must come first. parse(String) accepts a match at the start of the text
     * and ignores the rest, so the short pattern alone would drop the milliseconds.
     */
    private static final String[] ISO_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"
    };

    public enum Kind { CLIENT_MAP_ID, CONTENT, LEGACY }

    public static class Match {
        /** Which level matched. */
        public final Kind kind;
        /** The most recent of the matching rows. */
        public final MyTrack track;
        /** True when a map id match has different content: the track was re-recorded. */
        public final boolean changed;
        /** All other matching rows of the account (maybe empty). */
        public final List<MyTrack> duplicates;
        /** The one track id matched by map id or content, or 0 when there is none or several. */
        public final long discussionTrackId;

        Match(Kind kind, MyTrack track, boolean changed, List<MyTrack> duplicates,
            long discussionTrackId) {
            this.kind = kind; this.track = track; this.changed = changed; this.duplicates = duplicates;
            // The -1 used for an ambiguous match is clamped here to 0.
            this.discussionTrackId = Math.max(0, discussionTrackId);
        }
    }

    private TrackMatcher() {}

    /**
     * @param mapId       local map id, compared with {@code clientMapId}
     * @param fingerprint the map's fingerprint; {@code null} disables the content and legacy checks
     * @param tracks      the account's tracks
     */
    public static Match match(long mapId, MapFingerprints.Fingerprint fingerprint, List<MyTrack> tracks) {
        String hash = fingerprint != null ? fingerprint.contentSha256 : null;
        List<MyTrack> duplicates = new ArrayList<>();
        List<MyTrack> sameContent = new ArrayList<>();
        List<MyTrack> sameMapId = new ArrayList<>();
        long discussionId = 0;
        for (MyTrack t : tracks) {
            // The null check avoids unboxing a null clientMapId.
            boolean byId = t.clientMapId != null && t.clientMapId == mapId;
            // The hash comparison ignores case; a row without a hash never matches by content.
            boolean byHash = hash != null && hash.equalsIgnoreCase(t.contentSha256);
            if (byId || byHash) {
                // Rows 5 and 5 keep 5. Rows 5 and 7 give -1, which later rows cannot reset, so the
                // result is 0.
                if (discussionId == 0) discussionId = t.id;
                else if (discussionId != t.id) discussionId = -1; // ambiguous owner
            }
            // Each row goes into exactly one list; a row matching both id and hash is only a
            // duplicate.
            if (byId && byHash) { duplicates.add(t); continue; }
            if (byId) { sameMapId.add(t); continue; }
            if (byHash) sameContent.add(t);
        }
        // Any row matching both id and hash wins. Rows matching only one are then not reported.
        if (!duplicates.isEmpty()) {
            // the newest row is shown, the rest are reported as duplicates
            return withDuplicates(Kind.CLIENT_MAP_ID, newest(duplicates), false, duplicates, discussionId);
        }
        if (!sameContent.isEmpty()) {
            return withDuplicates(Kind.CONTENT, newest(sameContent), false, sameContent, discussionId);
        }
        if (!sameMapId.isEmpty()) {
            MyTrack shown = newest(sameMapId);
            // re-recording: both hashes are known and differ
            boolean rerecorded = hash != null && shown.contentSha256 != null;
            return new Match(Kind.CLIENT_MAP_ID, shown, rerecorded, new ArrayList<>(), discussionId);
        }
        // Legacy matching runs only when no earlier level matched and the fingerprint has points.
        if (fingerprint != null && fingerprint.points > 0) {
            List<MyTrack> legacy = new ArrayList<>();
            for (MyTrack t : tracks) {
                if (t.clientMapId == null && "legacy".equals(t.source)
                    && t.points != null && t.points == fingerprint.points) {
                    Long started = parseIso(t.startedAt), ended = parseIso(t.endedAt);
                    if (started != null && ended != null
                        && Math.abs(started - fingerprint.startT) <= LEGACY_TIME_TOLERANCE_MS
                        && Math.abs(ended - fingerprint.endT) <= LEGACY_TIME_TOLERANCE_MS) {
                        legacy.add(t);
                    }
                }
            }
            if (!legacy.isEmpty()) {
                // Legacy rows never name a discussion track.
                return withDuplicates(Kind.LEGACY, newest(legacy), false, legacy, 0);
            }
        }
        return null;
    }

    /**
     * Newest means highest id; on a tie the earlier row stays. The list must not be empty.
     */
    private static MyTrack newest(List<MyTrack> rows) {
        MyTrack best = rows.get(0);
        for (MyTrack t : rows) if (t.id > best.id) best = t;
        return best;
    }

    private static Match withDuplicates(Kind kind, MyTrack main, boolean changed,
        List<MyTrack> all, long discussionId) {
        List<MyTrack> duplicates = new ArrayList<>();
        // Compared by identity, so only the chosen row object is left out.
        for (MyTrack t : all) if (t != main) duplicates.add(t);
        return new Match(kind, main, changed, duplicates, discussionId);
    }

    /** Parses an ISO-8601 UTC timestamp, with or without milliseconds, into epoch milliseconds; null if it cannot be parsed. */
    public static Long parseIso(String iso) {
        if (iso == null) return null;
        for (String pattern : ISO_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = format.parse(iso);
                if (date != null) return date.getTime();
            } catch (ParseException e) { /* try the next pattern */ }
        }
        return null;
    }
}
