/*
 * Keeps a local JSON copy of the signed-in user's server track list and refreshes it. sync creates
 * an instance that captures the scope, site, owner id and token together. loadSnapshot then reuses
 * the cache through a paged delta when the cache is the right format, belongs to the same owner
 * and site, and its last full read is under three days old; otherwise it reads the whole list.
 * Before every page request the session is re-checked, and every page's Authorization header must
 * match the captured token. The result is written only if the scope is still current. sync and
 * forget both lock on the class, so a cache delete never interleaves with a write.
 */
package dorvano.v2;

import android.content.Context;

import dorvano.v2.dto.MyTrack;
import dorvano.v2.dto.MyTracksPage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mitavio.scid.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

/** Authoritative server-owned track list. */
public final class MyTracksSync {

    /**
     * The form that is both cached and returned.
     */
    public static class Snapshot {
        @SerializedName("items") List<MyTrack> items;
        @SerializedName("format") int format;
        @SerializedName("serverTime") String serverTime;
        /**
         * Wall-clock time of the last full read. Deltas carry it forward, which forces a full read
         * once FULL_EVERY_MS has passed.
         */
        @SerializedName("fullAt") long fullAt;
        @SerializedName("userId") long userId;
        @SerializedName("siteUrl") String siteUrl;
        /**
         * Gson skips transient fields, so the scope is never written to the file; it is set on
         * every result that sync returns.
         */
        public transient CloudAccountScope scope;

        public List<MyTrack> tracks() {
            return items;
        }

        /**
         * Returns null when either the track id or the owner id is not positive.
         */
        public LocalTrackLink discussionLink(long trackId) {
            return trackId > 0 && userId > 0
                   ? new LocalTrackLink(trackId, userId, siteUrl)
                   : null;
        }

    }

    private static final String TAG = MyTracksSync.class.getSimpleName();
    private static final String FILE_NAME = "my_tracks_v2.json";
    private static final int FORMAT = 2;
    private static final int PAGE_SIZE = 500;
    /**
     * Together with PAGE_SIZE this caps one read at 100 × 500 = 50,000 tracks; a list longer than
     * that throws in validatePage.
     */
    private static final int MAX_PAGES = 100;
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    private static final long FULL_EVERY_MS = 3L * 24 * 60 * 60 * 1000;
    private static final Gson gson = new Gson();

    private final CloudSession session;
    private final CloudAccountScope scope;
    private final String siteUrl;
    private final long userId;
    private final String token;
    private final ServerApiV2 api;

    /**
     * All four values are read under the session lock so they describe the same session state. The
     * token may be null, in which case the first checkSession fails.
     */
    private MyTracksSync(Context context) {
        session = CloudSession.instance(context);
        synchronized (session) {
            scope = CloudAccountScope.capture(context);
            siteUrl = scope.siteUrl;
            userId = scope.accountId;
            token = session.tokenForSite(siteUrl);
        }
        api = ApiV2.getService(siteUrl + "api/v2/");
    }

    public static synchronized Snapshot sync(Context context) throws IOException, ApiException {
        return new MyTracksSync(context).loadSnapshot(context);
    }

    private Snapshot loadSnapshot(Context context) throws IOException, ApiException {
        Snapshot saved = read(context);
        // userId must be positive and must match the cached owner, so a cache from another account
        // or site always leads to a full read.
        boolean usable = saved != null && saved.format == FORMAT
            && saved.items != null && saved.serverTime != null
            && userId > 0 && saved.userId == userId
            && siteUrl.equals(saved.siteUrl)
            && System.currentTimeMillis() - saved.fullAt < FULL_EVERY_MS;
        // A null delta means the server refused it or left out tombstones or serverTime.
        Snapshot queried = usable ? changedSince(saved) : null;
        if (queried == null) {
            queried = full();
        }
        // Checks once more after the last page, because the session may have changed after the
        // final request.
        checkSession();
        if (!scope.isCurrent(context)) {
            // Never write a result reconciled against an abandoned credential.
            throw new IOException("AtomCloud session changed during sync");
        }
        queried.scope = scope;
        queried.format = FORMAT;
        queried.userId = userId;
        queried.siteUrl = siteUrl;
        // With no positive owner id, the result is returned but not cached.
        if (userId > 0) {
            // Never cache without an owner identity.
            write(context, queried);
        }
        return queried;
    }

    /** Throws when the site, token or owner changed since this sync started. */
    private void checkSession() throws IOException {
        synchronized (session) {
            // Any change in site, a missing or replaced token, or a different owner aborts the
            // sync with an IOException.
            if (!siteUrl.equals(ApiV2.getSiteUrl()) || token == null
                || !token.equals(session.getToken())
                || userId != LocalTrackLink.currentOwnerId(session)
            ) {
                throw new IOException("AtomCloud account or site changed during sync");
            }
        }
    }

    private Response<MyTracksPage> getPage(String since, Long cursor) throws IOException {
        // Checked before each request, so a session change in the middle of a read stops before
        // another page is fetched with the old token.
        checkSession();
        return api.getMyTracksPage(since, cursor, PAGE_SIZE, "Bearer " + token)
                  .execute();
    }

    /** Deletes the cached track list. */
    public static synchronized void forget(Context context) {
        File file = file(context);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "My tracks cache not deleted");
        }
    }

    /** Applies upserts and deletes; null means the delta was not usable and a full read is needed. */
    private Snapshot changedSince(Snapshot saved) throws IOException, ApiException {
        List<MyTrack> changed = new ArrayList<>();
        Set<Long> deleted = new HashSet<>();
        String serverTime = null;
        Long cursor = null;
        for (int pageIndex = 0; pageIndex < MAX_PAGES; pageIndex++) {
            Response<MyTracksPage> response = getPage(saved.serverTime, cursor);
            MyTracksPage page = response.body();
            // These two statuses are checked before validatePage, which would otherwise throw
            // ApiException for them. Any other failure status still throws.
            if (response.code() == 503 || response.code() == 400) {
                // The server refused the delta; a full re-read restores consistency.
                ApiError error = ApiError.from(response);
                Log.w(TAG, "changedSince not accepted: HTTP " + response.code()
                    + " " + error.error + ", full list");
                return null;
            }
            validatePage(response, pageIndex);
            if (page.deleted == null) {
                return null; // delete tombstones are required for correctness
            }
            if (pageIndex == 0) {
                // Only the first page's serverTime is kept; it becomes the since value for the
                // next delta.
                serverTime = page.serverTime;
            }
            changed.addAll(page.items);
            deleted.addAll(page.deleted);
            if (page.nextCursor == null) {
                break;
            }
            cursor = page.nextCursor;
        }
        if (serverTime == null) {
            Log.w(TAG, "changedSince answered without serverTime, full list");
            return null;
        }
        Snapshot result = new Snapshot();
        result.serverTime = serverTime;
        // A delta keeps the earlier full-read time, so deltas alone never postpone the next full
        // read.
        result.fullAt = saved.fullAt;
        result.items = merge(saved.items, changed, deleted);
        Log.i(TAG, "changedSince " + saved.serverTime + ": " + changed.size()
            + " changed, " + deleted.size() + " deleted, "
            + result.items.size() + " tracks");
        return result;
    }

    /** Reads the complete list page by page. */
    private Snapshot full() throws IOException, ApiException {
        List<MyTrack> all = new ArrayList<>();
        String serverTime = null;
        Long cursor = null;
        for (int pageIndex = 0; pageIndex < MAX_PAGES; pageIndex++) {
            Response<MyTracksPage> response = getPage(null, cursor);
            MyTracksPage page = response.body();
            validatePage(response, pageIndex);
            if (pageIndex == 0) {
                // The first page's server time, so changes during the scan
                // belong to the next delta instead of being lost.
                serverTime = page.serverTime;
            }
            all.addAll(page.items);
            if (page.nextCursor == null) {
                break;
            }
            cursor = page.nextCursor;
        }
        Snapshot result = new Snapshot();
        // If the first page carried no serverTime, it stays null here. The next sync then treats
        // the cache as unusable and reads the full list again.
        result.serverTime = serverTime;
        result.fullAt = System.currentTimeMillis();
        // Merging into an empty base removes duplicate ids and applies the newest-first order.
        result.items = merge(new ArrayList<>(), all, Collections.emptySet());
        Log.i(TAG, "Full list: " + result.items.size() + " tracks");
        return result;
    }

    /** Applies the delta with the server id as the only key. */
    static List<MyTrack> merge(List<MyTrack> base, List<MyTrack> changed,
        Collection<Long> deleted) {
        // Deletes are applied before changes, so an id found in both ends up present. For example,
        // base ids 1, 2, 3 with deleted {2} and changed [2, 4] gives 4, 3, 2, 1, where 2 is the
        // changed version.
        Map<Long, MyTrack> byId = new LinkedHashMap<>();
        for (MyTrack track : base) {
            byId.put(track.id, track);
        }
        for (Long id : deleted) {
            byId.remove(id);
        }
        for (MyTrack track : changed) {
            byId.put(track.id, track);
        }
        List<MyTrack> result = new ArrayList<>(byId.values());
        // newest server id first
        Collections.sort(result, (a, b) -> Long.compare(b.id, a.id));
        return result;
    }

    private void validatePage(Response<MyTracksPage> response, int pageIndex)
            throws ApiException, IOException {
        if (!response.isSuccessful()) {
            throw new ApiException(ApiError.from(response));
        }
        MyTracksPage page = response.body();
        // On the last allowed page (index 99), a non-null nextCursor means the list was cut short,
        // so the read fails rather than storing a partial list.
        if (page == null || page.items == null
            || pageIndex + 1 == MAX_PAGES && page.nextCursor != null
        ) {
            // no body, or more pages than MAX_PAGES
            throw new IOException("Incomplete AtomCloud track list");
        }
        // never merge a page sent with another account's credential
        if (!("Bearer " + token).equals(response.raw().request().header("Authorization"))) {
            throw new IOException("AtomCloud account changed during sync");
        }
    }

    private static File file(Context context) {
        // Stored in the no-backup directory.
        return new File(context.getNoBackupFilesDir(), FILE_NAME);
    }

    private static Snapshot read(Context context) {
        File file = file(context);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(
            new FileInputStream(file), StandardCharsets.UTF_8)
        ) {
            return gson.fromJson(reader, Snapshot.class);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "My tracks cache unreadable: " + e.getClass().getSimpleName());
            return null; // a corrupted cache degrades to a full sync
        }
    }

    private static void write(Context context, Snapshot snapshot) {
        File file = file(context);
        // The JSON is written to a .tmp sibling and moved over the cache only after it is
        // complete, so a failed write leaves the previous cache file in place. If the rename
        // fails, the temporary file is deleted.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(
            new FileOutputStream(tmp), StandardCharsets.UTF_8)
        ) {
            gson.toJson(snapshot, writer);
        } catch (IOException e) {
            Log.w(TAG, "My tracks cache not written: " + e.getMessage());
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.w(TAG, "My tracks cache not renamed");
            tmp.delete();
        }
    }

}
