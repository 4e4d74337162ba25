/*
 * Background loader for the maps list: it reads the maps stored on the device, syncs the user's
 * cloud tracks, matches each local map against them and returns both lists for display. Matching
 * marks local entries as uploaded or changed, updates the upload queue and links cloud tracks back
 * to the local maps they duplicate. If any step throws, the exception is kept for getException,
 * and the result carries whatever device entries were built, with a null cloud list.
 */
package dorvano.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import dorvano.MapEntry;
import dorvano.PlaceLabels;
import dorvano.v2.CloudSession;
import dorvano.v2.MapFingerprints;
import dorvano.v2.MyTracksSync;
import dorvano.v2.SessionSync;
import dorvano.v2.TrackMatcher;
import dorvano.v2.UploadQueue;
import dorvano.v2.dto.MyTrack;

import com.mitavio.scid.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import map_tab.MapsModel;

import model.MMap;
import model.MapsDatabase;

public class MapsListLoader extends AsyncTaskLoader<MapsListLoader.MapsLoaderResult> {

    public static final String LOG_TAG = MapsListLoader.class.getSimpleName();

    /**
     * Holds the two lists; a null cloud list means the sync failed.
     */
    public static class MapsLoaderResult {
        private List<MapEntry> mapsOnDevice;
        private List<MapEntry> mapsOnCloud;

        public MapsLoaderResult(List<MapEntry> mapsOnDevice, List<MapEntry> mapsOnCloud){
            this.mapsOnDevice = mapsOnDevice;
            this.mapsOnCloud = mapsOnCloud;
        }

        public List<MapEntry> getMapsOnDevice(){
            return mapsOnDevice;
        }

        public List<MapEntry> getMapsOnCloud(){
            return mapsOnCloud;
        }
    }

    /**
     * Written on the loader's background thread; it is null after a successful load and holds the
     * last failure otherwise.
     */
    private Exception exception;

    public MapsListLoader(Context context) {
        super(context);
    }

    public Exception getException(){
        return exception;
    }

    /**
     * Local maps are listed first, so they still reach the result when the sync fails.
     */
    @Override
    public MapsLoaderResult loadInBackground() {
        final long t0 = System.currentTimeMillis();
        List<MapEntry> mapsOnDevice = new ArrayList<>();
        try {

            List<MMap> maps = MapsModel.getMapsList(getContext());
            for (MMap map : maps){
                MapEntry mapEntry = new MapEntry(map.name);
                mapEntry.map_id_local = map._id;
                mapEntry.onDevice = true;
                mapsOnDevice.add(mapEntry);
            }

            // Fetch the user's tracks and reconcile them with the maps on device. Throws on failure.
            MyTracksSync.Snapshot snap = MyTracksSync.sync(getContext());
            List<MyTrack> tracks = snap.tracks();
            // Runs before the cloud entries are built because it produces the duplicate lookup
            // they use.
            Map<Long, String> byDuplicate = markUploaded(mapsOnDevice, snap);   // sets alreadyUploaded, updates the queue
            // The last sync time is recorded only after the fetch and the matching have succeeded.
            CloudSession.instance(getContext()).setLastSyncAt(System.currentTimeMillis());
            SessionSync.request(getContext());
            List<MapEntry> mapsOnCloud = new ArrayList<>();
            for (MyTrack t : tracks) {
                MapEntry entry = new MapEntry(t.title);
                entry.map_id_cloud = t.id;
                entry.cloudScope = snap.scope;
                Long up = TrackMatcher.parseIso(t.uploadedAt);
                // A missing or unparseable upload time becomes 0.
                entry.timestamp = up != null ? up : 0L;
                entry.visibility = t.visibility;
                // Any visibility other than exactly "public", including null, counts as hidden.
                entry.hidden = !"public".equals(t.visibility);
                entry.hash = t.linkToken;
                entry.url = t.url;
                entry.moderated = t.moderation != null;
                entry.moderationReason = t.moderation != null ? t.moderation.reason : null;
                // Null unless this track was listed as a duplicate of some local map; when several
                // maps list it, the last one matched wins.
                entry.duplicateOfMap = byDuplicate.get(t.id);
                entry.whereLabel = PlaceLabels.label(t.where);
                entry.whereSource = PlaceLabels.source(t.where);
                entry.inCloud = true;
                mapsOnCloud.add(entry);
            }
            exception = null;
            return new MapsLoaderResult(mapsOnDevice, mapsOnCloud);
        } catch (Exception exception) {
            this.exception = exception;
            Log.e(LOG_TAG, "loadInBackground failed after " + (System.currentTimeMillis() - t0) + " ms: "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());

        }
        return new MapsLoaderResult(mapsOnDevice, null);

    }

    // Match local maps against the fetched track list via TrackMatcher; sets the match state on each MapEntry,
    // syncs the upload queue and returns the local map name keyed by the id of each of its duplicate tracks.
    private Map<Long, String> markUploaded(List<MapEntry> maps, MyTracksSync.Snapshot snap) {
        List<MyTrack> tracks = snap.tracks();
        // map file name on device by map id, for the content fingerprint
        Map<Long, String> fileByMapId = new HashMap<>();
        // File names are split on underscores, and the second field is parsed as the map id; names
        // with fewer than three fields or a non-numeric second field are skipped. Example: a_17_b
        // maps id 17 to that file.
        for (String f : MapsDatabase.instance().getFilesList(getContext())) {
            String[] t = f.split("_");
            if (t.length < 3) continue;
            try { fileByMapId.put(Long.parseLong(t[1]), f); } catch (NumberFormatException ignored) { }
        }
        int byFlag = 0, byChanged = 0, byFp = 0, byLegacy = 0, none = 0;
        // ids of every track this map is a duplicate of → that map's name
        Map<Long, String> byDuplicate = new HashMap<>();
        for (MapEntry entry : maps) {
            String file = fileByMapId.get(entry.map_id_local);
            // A map with no file gets a null fingerprint for matching.
            MapFingerprints.Fingerprint fp = file != null ? MapFingerprints.get(getContext(), entry.map_id_local, file) : null;
            TrackMatcher.Match m = TrackMatcher.match(entry.map_id_local, fp, tracks);
            if (m != null) {
                entry.discussionLink = snap.discussionLink(m.discussionTrackId);
                for (MyTrack t : m.duplicates) byDuplicate.put(t.id, entry.title);
            }
            entry.serverChecked = true;
            entry.serverMatch = m;
            // A match that reports changed content does not count as uploaded, so applySync is
            // told false for that map.
            entry.alreadyUploaded = m != null && !m.changed;
            UploadQueue.applySync(getContext(), entry.map_id_local, entry.alreadyUploaded);
            // These counters feed only the log line below.
            if (m == null) none++;
            else if (m.kind == TrackMatcher.Kind.CLIENT_MAP_ID) { byFlag++; if (m.changed) byChanged++; }
            else if (m.kind == TrackMatcher.Kind.CONTENT) byFp++;
            else byLegacy++;
        }
        // drop queue rows whose map no longer exists on device
        UploadQueue.forgetDeletedMaps(getContext());
        // log a breakdown of the sync
        int nApp = 0, nLegacy = 0, nWeb = 0;
        for (MyTrack t : tracks) {
            // Any source other than app or legacy, including null, is counted as site.
            if ("app".equals(t.source)) nApp++;
            else if ("legacy".equals(t.source)) nLegacy++;
            else nWeb++;
        }
        Log.i(LOG_TAG, String.format(Locale.US, "Sync: %d tracks (app %d, site %d, legacy %d); %d maps: clientMapId %d (changed %d), contentSha256 %d, legacy %d, none %d",
                tracks.size(), nApp, nWeb, nLegacy, maps.size(), byFlag, byChanged, byFp, byLegacy, none));
        return byDuplicate;
    }

}
