/*
 * Caches, for each map file, a SHA-256 of its bytes together with the count and time range of its
 * usable markers, and reuses that entry until the file changes. get builds a key from the file's
 * name, size and modification time and looks for a stored JSON entry in SharedPreferences under
 * the map id. A stored entry is reused only when its key matches. Otherwise the fingerprint is
 * recomputed with sha256 and legacyFingerprint and written back. A missing file or a failed hash
 * yields null, and nothing is stored.
 */
package dorvano.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import map_tab.MapsModel;

import model.MMarker;

/** Cached content hash and point time range of a map file. */
public final class MapFingerprints {
    public static class Fingerprint {
        public String contentSha256;
        public long startT;
        public long endT;
        public int points;

        /**
         * Key of the file state this fingerprint was computed from. Gson stores it along with the
         * public fields so that get can compare it later.
         */
        String fileKey;
    }

    private static final String PREFS_NAME = "atomcloud_map_fingerprints";

    private static final Gson gson = new Gson();

    private MapFingerprints() {}

    /** Reuses the cached fingerprint while the map file is unchanged, otherwise recomputes it. */
    public static synchronized Fingerprint get(Context context, long mapId, String mapFileName
    ) {
        File file = new File(context.getFilesDir(), mapFileName);
        if (!file.isFile()) {
            return null;
        }
        // For example, a 2048-byte file "track.bin" with lastModified 5000 gives
        // "track.bin:2048:5000". Any change in size or timestamp makes the cached entry stale.
        String fileKey = mapFileName + ":" + file.length() + ":" + file.lastModified();
        SharedPreferences prefs = context.getApplicationContext()
                                         .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Entries are keyed by the decimal map id. If a different file name is used for the same
        // id, the keys no longer match and the entry is recomputed and overwritten.
        String cached = prefs.getString(Long.toString(mapId), null);
        if (cached != null) {
            try {
                Fingerprint fp = gson.fromJson(cached, Fingerprint.class);
                if (fp != null && fileKey.equals(fp.fileKey)) {
                    return fp;
                }
            } catch (RuntimeException ignored) {
            }
        }
        try {
            Fingerprint fp = new Fingerprint();
            fp.fileKey = fileKey;
            fp.contentSha256 = sha256(file);
            legacyFingerprint(MapsModel.queryAllMarkers(context, mapId), fp);
            // apply() writes asynchronously, so the fingerprint is returned without waiting for
            // the preference write to finish.
            prefs.edit()
                 .putString(Long.toString(mapId), gson.toJson(fp))
                 .apply();
            return fp;
        } catch (IOException | NoSuchAlgorithmException e) {
            // Nothing is cached on failure, so the next call tries again.
            return null;
        }
    }

    /**
     * Counts the markers with finite intensity and accuracy and coordinates inside ±90/±180, then
     * takes their earliest and latest timestamps. For example, timestamps 300, 100 and 200 plus
     * one marker at latitude 95 give points 3, startT 100 and endT 300. With no usable markers,
     * all three values are 0.
     */
    static void legacyFingerprint(List<MMarker> markers, Fingerprint fp) {
        long minT = Long.MAX_VALUE;
        long maxT = Long.MIN_VALUE;
        int count = 0;
        if (markers != null) {
            for (MMarker m : markers) {
                if (Float.isFinite(m.intensity) && Float.isFinite(m.accuracy)
                    && Math.abs(m.lat) <= 90
                    && Math.abs(m.lon) <= 180
                    && Double.isFinite(m.lat) && Double.isFinite(m.lon)
                ) {
                    minT = Math.min(minT, m.timestamp);
                    maxT = Math.max(maxT, m.timestamp);
                    count++;
                }
            }
        }
        fp.points = count;
        fp.startT = count > 0 ? minT : 0;
        fp.endT = count > 0 ? maxT : 0;
    }

    /**
     * Streams the file in 8 KiB chunks and returns the digest as 64 lowercase hex characters.
     */
    static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Formatter treats a negative byte as unsigned, so every byte prints as exactly two
            // digits; for example, -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

}
