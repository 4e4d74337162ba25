/*
 * Finds catalog tracks near a point. markers fetches every catalog marker as parallel id, latitude
 * and longitude arrays and caches them per site; within filters those markers by distance and
 * sorts them; cards fetches details for the chosen ids and builds display cards in the same order.
 * lastTrackCenter supplies a starting point from the signed-in user's own tracks. The network
 * calls execute synchronously, so callers must run them off the main thread.
 */
package dorvano.v2;

import android.content.Context;

import dorvano.PlaceLabels;
import dorvano.v2.dto.CatalogMarkers;
import dorvano.v2.dto.CatalogTracks;
import dorvano.v2.dto.MyTrack;
import dorvano.v2.dto.MyTracksPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

import utils.Haversine;

public final class NearbyService {

    public static final int DEFAULT_RADIUS_KM = 50;
    public static final int PAGE_SIZE = 24;

    public static final int[] RADII_KM = {5, 10, 25, 50, 100, 250};

    private static final int LAST_TRACKS = 5;

    /**
     * Cached markers are reused for up to 60,000 ms, one minute, after they are stored.
     */
    private static final long MARKERS_MAX_AGE_MS = 60_000;

    /**
     * Cache shared by all callers and guarded by the class lock; markersSite ties the cache to its
     * site, so a different account scope forces a refetch.
     */
    private static CatalogMarkers markers;
    private static String markersSite;
    private static long markersAt;

    private NearbyService() {}

    public static CatalogMarkers markers(boolean force, CloudAccountScope scope) throws java.io.IOException, ApiException {
        // The cache is served only when the call is not forced, the site matches and the entry is
        // younger than the max age. The lock is released before the request, so other threads do
        // not wait on network I/O.
        synchronized (NearbyService.class) {
            if (!force && markers != null
                    && scope.siteUrl.equals(markersSite)
                    && System.currentTimeMillis() - markersAt < MARKERS_MAX_AGE_MS) {
                return markers;
            }
        }

        Response<CatalogMarkers> response = ApiV2.getService().getCatalogMarkers(scope).execute();
        CatalogMarkers data = response.body();
        // A body missing any of the three arrays counts as a failure, so a stored cache always has
        // all of them.
        if (!response.isSuccessful() || data == null
                || data.id == null || data.lat == null || data.lng == null) {
            throw new ApiException(ApiError.from(response));
        }
        synchronized (NearbyService.class) {
            markers = data;
            markersSite = scope.siteUrl;
            markersAt = System.currentTimeMillis();
        }
        return data;
    }

    public static final class Near {
        public final long id;
        public final double km;

        Near(long id, double km) {
            this.id = id;
            this.km = km;
        }
    }

    public static List<Near> within(CatalogMarkers markers, double lat, double lng, double radiusKm) {
        // Takes the shortest array so that mismatched lengths never index out of bounds.
        int n = Math.min(markers.id.length, Math.min(markers.lat.length, markers.lng.length));

        // Latitude prefilter at about 111 km per degree: radius 50 gives 50/111 + 0.01 ≈ 0.46
        // degrees. A marker farther than that in latitude alone cannot be inside the radius, so it
        // skips the Haversine call.
        double latPad = radiusKm / 111.0 + 0.01;
        List<Near> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (Math.abs(markers.lat[i] - lat) > latPad) continue;
            double km = Haversine.distance(lat, lng, markers.lat[i], markers.lng[i]);
            if (km <= radiusKm) result.add(new Near(markers.id[i], km));
        }
        // Equal distances are ordered by id, so the result is deterministic.
        Collections.sort(result, (a, b) ->
                a.km != b.km ? Double.compare(a.km, b.km) : Long.compare(a.id, b.id));
        return result;
    }

    /**
     * Requests all ids in one call and builds cards in the order of near, nearest first. Ids the
     * server does not return are skipped, and an empty list returns without a request.
     */
    public static List<NearbyTrack> cards(List<Near> near, CloudAccountScope scope) throws java.io.IOException, ApiException {
        List<NearbyTrack> result = new ArrayList<>();
        if (near.isEmpty()) return result;

        // Joins the ids with commas; for example, ids 7 and 3 give "7,3".
        StringBuilder ids = new StringBuilder();
        for (Near n : near) {
            if (ids.length() > 0) ids.append(',');
            ids.append(n.id);
        }

        Response<CatalogTracks> response = ApiV2.getService().getCatalogTracks(ids.toString(), scope).execute();
        CatalogTracks data = response.body();
        if (!response.isSuccessful() || data == null) {
            throw new ApiException(ApiError.from(response));
        }

        Map<Long, CatalogTracks.Item> byId = new HashMap<>();
        if (data.items != null) {
            for (CatalogTracks.Item i : data.items) byId.put(i.id, i);
        }

        for (Near n : near) {
            CatalogTracks.Item item = byId.get(n.id);
            if (item == null) continue;

            NearbyTrack card = new NearbyTrack();
            card.id = item.id;
            card.title = item.title;
            card.author = authorOf(item.author);
            Long started = TrackMatcher.parseIso(item.startedAt);
            Long uploaded = TrackMatcher.parseIso(item.uploadedAt);
            // The date falls back from start time to upload time, then to 0 when neither parses.
            card.dateMs = started != null ? started : (uploaded != null ? uploaded : 0);
            card.tz = item.tz;
            card.km = n.km;
            card.maxUsvh = item.dose != null ? item.dose.max : null;
            card.flight = item.flight;
            card.modes = item.modes != null ? item.modes : new ArrayList<>();
            card.whereLabel = PlaceLabels.label(item.where);
            card.whereSource = PlaceLabels.source(item.where);
            result.add(card);
        }
        return result;
    }

    /**
     * Returns the center of the first of up to LAST_TRACKS own tracks, in server order, that has
     * both coordinates. Returns null when signed out, when the page has no items or when none has
     * a full center.
     */
    public static double[] lastTrackCenter(Context context) throws java.io.IOException, ApiException {
        if (!CloudSession.instance(context).hasToken()) return null;

        Response<MyTracksPage> response = ApiV2.getService().getMyTracks(null, LAST_TRACKS).execute();
        MyTracksPage data = response.body();
        if (!response.isSuccessful() || data == null) {
            throw new ApiException(ApiError.from(response));
        }
        if (data.items == null) return null;

        for (MyTrack t : data.items) {
            if (t.center != null && t.center.lat != null && t.center.lng != null) {
                return new double[]{t.center.lat, t.center.lng};
            }
        }
        return null;
    }

    private static String authorOf(CatalogTracks.Author a) {
        if (a == null) return "";
        String name = a.name != null ? a.name.trim() : "";
        if (!name.isEmpty()) return name;
        return a.username != null && !a.username.isEmpty() ? "@" + a.username : "";
    }
}
