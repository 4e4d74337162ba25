/*
 * Loads one map's measurement points, either from the cloud API or from the on-device maps store,
 * and draws them on a GoogleMap as a heatmap tile overlay plus optional pins. loadMap cancels any
 * earlier load, runs the fetch on a single background thread and posts the result back to the main
 * thread. There, applyLoadMapResult clears the map, feeds the points to the tile provider, sets
 * the heat scale's min and max and adds the overlay again. A request counter shared by these steps
 * drops results from superseded loads. The server id, link token and marker origin set beforehand
 * decide which source is read and which metric is coloured.
 */
package dorvano.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import dorvano.activities.MapViewerFragment;
import dorvano.v2.ApiError;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.dto.TrackPoints;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import custom_views.HeatScaleView;

import heatmap.ColorScale;
import heatmap.HPoint;
import heatmap.HTileProviderSimple;
import heatmap.IHtileProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import map_tab.MapsModel;
import map_tab.MarkerBaloonBuilder;
import map_tab.MarkerOrigin;

import model.MMarker;

import retrofit2.Response;

public class MapLoader {
    /**
     * Set from the first heat point after each load that has points; otherwise the previous values
     * are kept.
     */
    public double centerLat, centerLon;
    private MapViewerFragment heatMapFragment;
    private final CloudAccountScope scope;
    private GoogleMap map;
    private IHtileProvider tileProvider;
    private TileOverlay tileOverlay;
    private HeatScaleView heatScaleView;
    private long lastHeatmapTimestamp = 0;
    private long lastWarningTimestamp = 0;
    private double lastLat;
    private double lastLng;

    /**
     * These start at the lowest and highest finite floats, marking that no range is known yet;
     * clear_map restores them, and each load with points overwrites them from HPoint.metricRange.
     */
    private float heatMapMaxIntens = -3.4028235E38f;
    private float heatMapMinIntens = Float.MAX_VALUE;
    /**
     * One worker thread, so background loads never run at the same time; cancel_all_tasks shuts it
     * down for good.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Future<?> loadMapFuture;
    /**
     * Bumped on every cancel and every new load; a finished load is applied only if the id it
     * captured still equals this value.
     */
    private int loadMapRequestId = 0;
    /**
     * Switched to UTC in the constructor and used only inside applyLoadMapResult, which runs on
     * the main thread.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd.MMMM.yy HH:mm:ss");
    private boolean mapEmpty = true;

    /**
     * defaultMarker takes a hue in degrees: 60 is yellow, 30 orange and 0 red.
     */
    final BitmapDescriptor icon_yellow = BitmapDescriptorFactory.defaultMarker(60f);
    final BitmapDescriptor icon_orange = BitmapDescriptorFactory.defaultMarker(30f);
    final BitmapDescriptor icon_red = BitmapDescriptorFactory.defaultMarker(0f);

    public int totalPoints = 0;

    /**
     * Negative means unset; a non-negative server id makes every load read from the API instead of
     * the local store.
     */
    private long map_id_server = -1;
    private String linkToken;
    private long map_id_local = -1;

    /**
     * Selects which metric the tile provider colours; a load resets it to 0 when the loaded points
     * do not offer that metric.
     */
    private int markersOrigin = 0;
    private boolean[] availableOrigins;

    private double routeLength = 0;

    /**
     * Carries one load's outcome from the worker to the main thread: circles feed the heat
     * overlay, markers become map pins, and exception is non-null when the fetch failed, possibly
     * next to a partly filled circles list.
     */
    public static class LoadMapResult {
        public Exception exception;
        public List<HPoint> markers;
        public List<HPoint> circles;

        public LoadMapResult(List<HPoint> circles, List<HPoint> markers) {
            this.markers = markers;
            this.circles = circles;
        }

        public LoadMapResult(Exception exception) {
            this.exception = exception;
        }


    }

    /**
     * onStart runs on the caller's thread before the work is queued; onComplete runs on the main
     * thread after drawing, with null on success.
     */
    public static class Callback {
        public void onStart() { }
        public void onComplete(Exception e) { }
    }

    public void setMap_id_server(long MapID) {
        this.map_id_server = MapID;
    }

    public void setLinkToken(String linkToken) {
        this.linkToken = linkToken;
    }

    public void setMap_id_local(long MapID) {
        this.map_id_local = MapID;
    }

    public IHtileProvider getTileProvider(){ return tileProvider;}

    public float getMaxIntensity(){ return heatMapMaxIntens;}

    public float getMinIntensity(){ return heatMapMinIntens;}

    /**
     * Empties the tile provider and removes the overlay but leaves pins and the heat scale as they
     * are; the next load rebuilds both.
     */
    public void clear_map(){
        if(tileProvider != null) tileProvider.clearAlldata();
        if(tileOverlay != null){
            tileOverlay.remove();
            tileOverlay = null;
        }
        heatMapMaxIntens = -3.4028235E38f;
        heatMapMinIntens = Float.MAX_VALUE;
        mapEmpty = true;
    }

    public MapLoader(MapViewerFragment heatMapFragment){
        this.heatMapFragment = heatMapFragment;
        this.scope = CloudAccountScope.from(heatMapFragment.getArguments());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.map = heatMapFragment.getGoogleMap();
        // The tile provider is sized by screen density, and its colour scheme, log scale and
        // circle size come from shared preferences below.
        tileProvider = new HTileProviderSimple(heatMapFragment.getActivity().getApplicationContext().getResources().getDisplayMetrics().density);
        String scheme = heatMapFragment.sp.getString("heat_scale_type", "g-y-r");
        // A scheme string that matches none of the three keeps the provider's default scheme.
        if("g-y-r".equals(scheme)){
            tileProvider.setColorScheme(0);
        }else if("b-g-r-16".equals(scheme)){
            tileProvider.setColorScheme(1);
        }else if("b-g-r-32".equals(scheme)){
            tileProvider.setColorScheme(2);
        }
        tileProvider.setLogScale(ColorScale.isLog(heatMapFragment.getActivity().getApplicationContext()));
        String map_circle_size = heatMapFragment.sp.getString("maps_circle_size","auto");
        int Csize ;
        // "auto" is passed on as -100; any other value must parse as an integer, or the
        // constructor throws NumberFormatException.
        if("auto".equals(map_circle_size)){
            Csize =  -100;
        }else  Csize = Integer.parseInt(map_circle_size);
        tileProvider.setCircleSize(Csize);
        heatScaleView = heatMapFragment.getHeatScaleView();
    }

    public boolean isMapEmpty(){ return mapEmpty; }

    public double getRouteLength(){
        return routeLength;
    }

    public int getMarkersOrigin() {
        return markersOrigin;
    }

    public boolean[] getAvailableOrigins() {
        return availableOrigins;
    }

    /**
     * The origin is stored even when nothing is loaded; with points present, the provider
     * recomputes its range for the new metric, the heat scale shows that range, and the tile cache
     * is dropped so tiles redraw in the new colours.
     */
    public void setMarkersOrigin(int markersOrigin) {
        this.markersOrigin = markersOrigin;
        tileProvider.setMapMarkersOrigin(markersOrigin);
        if(totalPoints == 0) return;
        tileProvider.UpdateMinMaxIntensity();
        heatMapMaxIntens =  tileProvider.getMaxIntensity();
        heatMapMinIntens = tileProvider.getMinIntensity();
        heatScaleView.setMaxMin(heatMapMaxIntens, heatMapMinIntens);
        heatScaleView.invalidate();
        if(tileOverlay != null) tileOverlay.clearTileCache();
    }

    /**
     * Removing the overlay, adding it again and then clearing its cache makes every visible tile
     * regenerate with the new limits.
     */
    public void setLimits(float up, float bottom){
        tileProvider.setLimits(up, bottom);
        if(tileOverlay == null){
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider((TileProvider) tileProvider));
        }else{
            tileOverlay.remove();
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider((TileProvider) tileProvider));
        }
        tileOverlay.clearTileCache();
    }

    /**
     * Final teardown: after shutdownNow the executor rejects any further submit, so no loadMap may
     * follow this call.
     */
    public void cancel_all_tasks(){
        cancelCurrentLoad();
        executor.shutdownNow();
    }

    /**
     * The id is bumped first, so a result already posted to the main handler is discarded even
     * when its task can no longer be interrupted.
     */
    private void cancelCurrentLoad() {
        loadMapRequestId++;

        if (loadMapFuture != null) {
            loadMapFuture.cancel(true);
            loadMapFuture = null;
        }
    }
    public void loadMap(Context appContext, long map_id){
        if(map == null) return;
        loadMap(appContext, map_id, null);
    }

    /**
     * Each call supersedes the one before. Example: calls A then B get ids 2 and 4, because each
     * cancel and each start adds one; if A's result reaches the main thread after B has started, 2
     * != 4 and it is dropped.
     */
    public void loadMap(Context appContext, long map_id, Callback callback){
        if(map == null) return;

        cancelCurrentLoad();
        int currentRequestId = ++loadMapRequestId;

        // The worker only sees the application context, which outlives any activity.
        Context context = appContext.getApplicationContext();

        if (callback != null) {
            callback.onStart();
        }

        this.loadMapFuture = executor.submit(() -> {
            final LoadMapResult res = loadMapInternal(context, map_id);

            // A cancelled task returns without posting; cancel(true) interrupts the worker, and
            // this check catches an interrupt that arrived during the fetch.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Drawing must happen on the main thread, and the id check there also covers cancels
            // that came after the post.
            mainHandler.post(() -> {
                if (currentRequestId != loadMapRequestId) {
                    return;
                }

                applyLoadMapResult(res, callback);
            });
        });
    }

    /**
     * The server id wins when both are set. If neither is set, nothing happens and no callback
     * fires.
     */
    public void loadMap(Context appContext, Callback callback){
        if(map_id_local < 0 && map_id_server < 0) return;
        loadMap(appContext, map_id_server >= 0 ? map_id_server : map_id_local, callback);
    }

    /**
     * Runs on the worker thread. The source is chosen by map_id_server, not by the map_id
     * argument.
     */
    private LoadMapResult loadMapInternal(final Context c, long map_id){
        totalPoints = 0;

        if(map_id_server >= 0){
            return loadMapFromServer(map_id);
        }else{
            return loadMapLocal(c, map_id);
        }
    }

    /**
     * Builds one HPoint per entry of the t array, reading lat, lng, dose and t at the same index.
     * An optional series that is null or too short yields a default plus a flag in missing. Any
     * exception, including a non-success HTTP response, is stored in the result instead of being
     * thrown.
     */
    private LoadMapResult loadMapFromServer(Long maps_id){
        LoadMapResult res = new LoadMapResult(new ArrayList<>(), null);

        try {
            if (scope == null) throw new IllegalStateException("Missing cloud map account");

            // When a link token is set it selects the shared-link endpoint, and maps_id is not
            // used.
            Response<TrackPoints> resp =
                    linkToken != null
                    ? ApiV2.getService().getLinkTrackPoints(linkToken, scope).execute()
                    : ApiV2.getService().getTrackPoints(maps_id, scope).execute();
            TrackPoints mredpc = resp.body();
            if (!resp.isSuccessful() || mredpc == null || mredpc.t == null) throw new ApiException(ApiError.from(resp));

            int n = mredpc.t.length;

            routeLength = 0;
            double prevLat = 0, prevLng = 0;
            for(int i = 0; i < n; i++){
                double lat = mredpc.lat[i], lng = mredpc.lng[i];
                Double err           = (mredpc.err  != null && i < mredpc.err.size())  ? mredpc.err.get(i) : null;
                Double acc           = at(mredpc.acc, i);
                int deviceType       = mredpc.dv != null ? mredpc.dv[i] : 0;
                // routeLength sums the great-circle distance of each consecutive pair, so a single
                // point gives 0.
                if (i > 0) routeLength += distanceMeters(prevLat, prevLng, lat, lng);
                prevLat = lat; prevLng = lng;

                // null = absent from response.
                Double sens          = at(mredpc.sens, i);
                Double alt           = at(mredpc.alt, i);
                Double speed         = at(mredpc.speed, i);
                Double cps           = at(mredpc.cps, i);
                Double mag           = at(mredpc.mag, i);
                Double magAcc        = at(mredpc.magAcc, i);
                Double temp          = at(mredpc.temp, i);
                Double pressure      = at(mredpc.pressure, i);

                // Absent optional values become defaults (NaN accuracy, -1 magnetic accuracy, 0
                // otherwise), and the flags below let later code tell a default from a real 0.
                // Example: if only alt and temp are absent, missing gets 1 | 32 = 33 ORed in.
                HPoint latlng = new HPoint(
                    new LatLng(lat, lng),
                    (float) mredpc.dose[i],
                    acc != null ? acc.floatValue() : Float.NaN,
                    mredpc.t[i],
                    2,
                    deviceType,
                    err == null ? 0f : err.floatValue(),
                    mredpc.sm != null ? mredpc.sm[i] : 0,
                    sens != null ? sens.intValue() : 0,
                    alt != null ? alt.floatValue() : 0f,
                    speed != null ? speed.floatValue() : 0f,
                    cps != null ? cps.floatValue() : 0f,
                    mag != null ? mag.floatValue() : 0f,
                    magAcc != null ? magAcc.intValue() : -1,
                    temp != null ? temp.floatValue() : 0f,
                    pressure != null ? pressure.floatValue() : 0f,
                    7);
                // bit flags of the fields missing from the response
                latlng.missing |= (err == null ? 256 : 0) | (sens == null ? 128 : 0)
                        | (alt == null ? 1 : 0) | (speed == null ? 2 : 0)
                        | (cps == null ? 4 : 0) | (mag == null ? 8 : 0)
                        | (magAcc == null ? 16 : 0) | (temp == null ? 32 : 0)
                        | (pressure == null ? 64 : 0);
                res.circles.add(latlng);
            }

        } catch (Exception e) {
            e.printStackTrace();
            res.exception = e;
        }

        return res;
    }

    // telemetry arrays may be absent or shorter - read null instead of throwing
    private static Double at(List<Double> series, int i) {
        // Example: a series of 3 values read at i = 5 returns null, and the caller substitutes its
        // default.
        return series != null && i < series.size() ? series.get(i) : null;
    }

    /**
     * Reads every stored marker of the map and returns them as heat points in the circles list,
     * with no pins. It also records the route length, the newest timestamp and the last marker's
     * position, which stays -1 when the map has no markers.
     */
    private LoadMapResult loadMapLocal(final Context c, Long map_id){
        final List<MMarker> M = MapsModel.queryAllMarkers(c, map_id);
        routeLength = 0;
        lastLat = -1; lastLng = -1;
        List<HPoint> markers = new ArrayList<>();

        int N = M.size();
        if(N > 0){
            markers = new ArrayList<>();
            lastHeatmapTimestamp = 0;
            for(int k = 0; k < N; k++){
                MMarker marker = M.get(k);
                // The last marker has no successor, so N markers add N-1 distances.
                if(k != N - 1){
                    MMarker nextMarker = M.get(k+1);
                    routeLength += distanceMeters(marker.lat, marker.lon, nextMarker.lat, nextMarker.lon);
                }

                markers.add(new HPoint(new LatLng(marker.lat, marker.lon), marker.intensity, marker.accuracy, marker.timestamp,
                        marker.type, marker.deviceType, marker.search_error, marker.searchMode, marker.sensitivity,
                        marker.wgs84_altitude, marker.speed, marker.cp_2s, marker.magnetic, marker.mag_accuracy,
                        marker.temperature, marker.pressure, marker.format));
                if(marker.timestamp > lastHeatmapTimestamp){
                    lastHeatmapTimestamp = marker.timestamp;
                }
            }
            lastLat = M.get(N-1).lat;
            lastLng = M.get(N-1).lon;
        }
        return new LoadMapResult(markers, new ArrayList<>());
    }

    /**
     * Runs on the main thread. map.clear removes every pin and overlay, so the heat overlay has to
     * be added again below.
     */
    private void applyLoadMapResult(final LoadMapResult res, Callback callback){
        if(res == null) return;
        if(heatMapFragment == null) return;

        map.clear();
        tileProvider.clearAlldata();
        final List<HPoint> hPoints = res.circles;
        final List<HPoint> hMarkers = res.markers;

        if(hPoints != null && hPoints.size() > 0){
            heatMapFragment.points.clear();
            heatMapFragment.points.addAll(hPoints);
            centerLat = hPoints.get(0).latLng.latitude;
            centerLon =  hPoints.get(0).latLng.longitude;
            totalPoints = hPoints.size();

            // Inside this branch the list is non-empty, so mapEmpty turns false and stays false
            // until clear_map.
            if(mapEmpty) mapEmpty = (hPoints.size() == 0);

            availableOrigins = MarkerOrigin.availableIn(hPoints);
            // Falls back to origin 0 when the chosen metric is not present in the loaded points.
            if (!MarkerOrigin.isAvailable(markersOrigin, availableOrigins)) {
                markersOrigin = 0;
            }
            tileProvider.setMapMarkersOrigin(markersOrigin);
            // metricRange returns {min, max} of the selected metric, which sets both the colour
            // range and the heat scale labels.
            float[] minMax = HPoint.metricRange(hPoints, markersOrigin);
            heatMapMinIntens = minMax[0];
            heatMapMaxIntens = minMax[1];

            tileProvider.setPoints(hPoints, heatMapMaxIntens, heatMapMinIntens);

            // The preference must be an integer string; the default is 60.
            tileProvider.setMaxAccuracyFilter( Integer.parseInt(heatMapFragment.sp.getString("max_accuracy_shown_on_map", "60")));
            heatScaleView.setMaxMin(heatMapMaxIntens, heatMapMinIntens);
            heatScaleView.invalidate();
            heatScaleView.setVisibility(View.VISIBLE);

            if (tileOverlay == null) {
                tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider((TileProvider) tileProvider));
            } else {
                tileOverlay.remove();
                tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider((TileProvider) tileProvider));
            }
            tileOverlay.clearTileCache();
        }else{
            heatScaleView.setVisibility(View.GONE);
        }

        if(hMarkers != null && hMarkers.size() > 0){
            if(mapEmpty) mapEmpty = (hMarkers.size() == 0);
            // Each pin is red, titled with the first line of the standard balloon text and dated
            // in UTC.
            for(HPoint hpt : hMarkers){
                MarkerOptions mark = new MarkerOptions();
                mark.icon(icon_red);
                mark.position(hpt.getLatLng());
                String marker_description = MarkerBaloonBuilder.standardText(heatMapFragment.requireContext(), hpt)[0];
                mark.title(marker_description);

                Date date = new Date(hpt.timestamp);
                mark.snippet(dateFormat.format(date) + " (UTC)");
                map.addMarker(mark);
            }
        }

        // Reports the fetch error, or null, once drawing is done; the early returns above skip
        // this call.
        if (callback != null) {
            callback.onComplete(res.exception);
        }
    }

    /**
     * Haversine distance on a sphere of radius 6378.137 km, converted to metres. Example: (0,0) to
     * (0,1) gives 2·asin(sin(0.008727)) ≈ 0.017453 rad, which times 6378.137 is about 111.32 km,
     * or about 111319 m.
     */
    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2){
        double EARTH_RADIUS = 6378.137;
        double radLat1 = lat1 * Math.PI / 180.0;
        double radLat2 = lat2* Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = lng1 * Math.PI / 180.0
                - lng2 * Math.PI / 180.0;
        double s =
                2
                        * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                        + Math.cos(radLat1) * Math.cos(radLat2)
                        * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = s * 1000;
        return s;
    }

    public TileOverlay getTileOverlay() {
        return tileOverlay;
    }
}
