/*
 * Holds the map screen's state, which survives configuration changes, and sits between the UI, a
 * maps model that loads and edits stored maps, and a heat-map tile provider. Opening a map fills
 * the tile provider with points and records the range of the metric chosen in preferences and of
 * metric 0 (intensity). Later updates append only points newer than the last timestamp and widen
 * those ranges. Results reach observers through two LiveData streams that carry shared mutable
 * objects. Sharing builds the export file on a single worker thread and posts the result back to
 * the main looper, while exporting is handed to a cancellable task.
 */
package map_tab;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import heatmap.HPoint;
import heatmap.HTileProviderSimple;
import heatmap.IHtileProvider;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.MMap;
import model.MapsCallback;
import model.MapsDatabase;

public class MapViewModel extends AndroidViewModel {

    private static final String TAG = MapViewModel.class.getSimpleName();

    /**
     * Bound to the main looper so share results built on the executor thread can call
     * LiveData.setValue and startActivity, both of which must run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so share export files are built one at a time in submission order;
     * onCleared shuts it down.
     */
    private final ExecutorService shareExecutor = Executors.newSingleThreadExecutor();

    /**
     * Preference keys read or written here are "lastusedMapid", "maps_markers_origin",
     * "max_accuracy_shown_on_map" and "heat_scale_type".
     */
    private final SharedPreferences sp;
    /**
     * One instance is mutated and republished after each change, so observers always receive this
     * same object and must read its fields when notified.
     */
    private final UIState uiState = new UIState();
    private final MutableLiveData<UIState> uiStateLiveData = new MutableLiveData<>();
    /**
     * The constructor seeds this with a separate clearMap=true instance; after that only
     * tileProviderUpdate is published.
     */
    private final MutableLiveData<TileProviderUpdate> tileProviderUpdates = new MutableLiveData<>();

    /**
     * clearMap tells the observer to wipe and redraw (true after a load or a deletion of the open
     * map) or only refresh (false after appends, point deletion or limit changes).
     */
    private final TileProviderUpdate tileProviderUpdate = new TileProviderUpdate(false);

    private final MapsModel mapsModel;

    private final IHtileProvider tileProvider;

    public String getFilename() {
        return filename;
    }

    /**
     * Resolved from the database by map id in loadMap and updateFilename; updateMap reads new
     * points from this file.
     */
    private String filename;

    public MMap getOpenedmap() {
        return openedmap;
    }

    public float getTopPosition() {
        return topPosition;
    }

    public float getBottomPosition() {
        return bottomPosition;
    }

    public void setTopPosition(float topPosition) {
        this.topPosition = topPosition;
    }

    public void setBottomPosition(float bottomPosition) {
        this.bottomPosition = bottomPosition;
    }

    private MMap openedmap = null;
    /**
     * Min starts at Float.MAX_VALUE and max at -Float.MAX_VALUE so the first Math.min/Math.max
     * against real data replaces them, e.g. a first range of [2, 7] yields min 2 and max 7.
     */
    private float heatMapMinMetric = Float.MAX_VALUE;
    private float heatMapMaxMetric = -Float.MAX_VALUE;
    private float heatMapMinIntens = Float.MAX_VALUE;
    private float heatMapMaxIntens = -Float.MAX_VALUE;
    /**
     * Set on a full load, raised by each appended batch and lowered by one per deleted point.
     */
    private int totalPoints;
    /**
     * Timestamp returned by the last load or update; updateMap passes it so only newer points are
     * fetched, and reloadOpenedMap resets it to 0.
     */
    private long lastTimestamp;
    /**
     * Taken from the first loaded point only, not averaged over the map.
     */
    private double centerLat, centerLon;

    private MapExportTask mapExportTask;

    /**
     * Slider limits, defaulting to 1 and 0; deleteMaps restores these defaults when the open map
     * is deleted.
     */
    private float topPosition = 1.0f;
    private float bottomPosition = 0.0f;

    /**
     * Tiles are scaled by the screen density, and the initial values are published with setValue,
     * which requires this constructor to run on the main thread.
     */
    public MapViewModel(@NonNull Application application) {
        super(application);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        mapsModel = new MapsModel();

        tileProvider = new HTileProviderSimple(getApplication().getApplicationContext().getResources().getDisplayMetrics().density);

        tileProviderUpdates.setValue(new TileProviderUpdate(true));
        uiStateLiveData.setValue(uiState);
    }

    public double getCenterLat() {
        return centerLat;
    }

    public double getCenterLng() {
        return centerLon;
    }

    public LiveData<TileProviderUpdate> getTileProviderUpdates() {
        return tileProviderUpdates;
    }

    public LiveData<UIState> getUiState() {
        return uiStateLiveData;
    }

    /**
     * Without an open map this does nothing; otherwise the filename is re-read from the database
     * by the open map's id, and n only becomes the displayed name, published with postValue so any
     * thread may call it.
     */
    public void updateFilename(String n) {
        if (openedmap == null)
            return;
        filename = MapsDatabase.instance().getFilenameById(
                getApplication().getApplicationContext(), openedmap._id);
        uiState.mapName = n;
        uiStateLiveData.postValue(uiState);
    }

    /**
     * Opening the map that is already open is a no-op, which is why reloadOpenedMap clears
     * openedmap first. The id is saved as last used so loadLastUsedMapOrUpdateCurrent can reopen
     * it, and openedmap is set before the asynchronous load finishes.
     */
    public void loadMap(MMap mMap) {

        if (openedmap != null && mMap._id.equals(openedmap._id))
            return;
        filename = MapsDatabase.instance().getFilenameById(
                getApplication().getApplicationContext(), mMap._id);

        uiState.isProgressDialogVisible = true;
        uiState.progressDialogTitle = getApplication().getApplicationContext().getString(R.string.loading_map_title);
        uiState.progressDialogMessage = getApplication().getApplicationContext().getString(R.string.loading_map_message);
        uiState.mapName = mMap.name;
        uiStateLiveData.setValue(uiState);

        sp.edit().putLong("lastusedMapid", mMap._id).apply();

        openedmap = mMap;
        mapsModel.loadMap(getApplication().getApplicationContext(), mMap, new MapsCallback() {
            @Override
            public void onComplete(@Nullable MapsModel.LoadMapResult res) {
                // A null result leaves the provider data and counters untouched, yet a clearMap
                // update is still published with the previous totalPoints.
                super.onComplete(res);
                uiState.isProgressDialogVisible = false;
                if (res != null) {
                    lastTimestamp = res.lastTimestamp;
                    totalPoints = res.circles.size();
                    // Old points are dropped before setPoints so the previous map's data does not
                    // mix with this one.
                    tileProvider.clearAlldata();
                    List<HPoint> points = res.circles;
                    if (res.circles.size() > 0) {

                        centerLat = res.circles.get(0).latLng.latitude;
                        centerLon = res.circles.get(0).latLng.longitude;

                        // metricOrigin picks which metric of each point drives the heat colours; 0
                        // selects metric 0, which is also the intensity metric, so both ranges
                        // then coincide.
                        int metricOrigin = sp.getInt("maps_markers_origin", 0);

                        float[] minMax = HPoint.metricRange(points, metricOrigin);
                        // The range is merged with the existing values, not replaced, so an
                        // earlier range survives unless it was reset first: an old [0, 10] with
                        // new data in [3, 5] stays [0, 10].
                        heatMapMinMetric = Math.min(heatMapMinMetric, minMax[0]);
                        heatMapMaxMetric = Math.max(heatMapMaxMetric, minMax[1]);
                        // For any other origin, the intensity range is scanned from metric 0 of
                        // every point, e.g. values 4, 9 and 1 give min 1 and max 9.
                        if (metricOrigin != 0) {
                            for (HPoint hPoint : points) {
                                float intens = hPoint.getMetric(0);
                                if (intens > heatMapMaxIntens) {
                                    heatMapMaxIntens = intens;
                                }
                                if (intens < heatMapMinIntens) {
                                    heatMapMinIntens = intens;
                                }
                            }
                        } else {
                            heatMapMaxIntens = heatMapMaxMetric;
                            heatMapMinIntens = heatMapMinMetric;
                        }

                        tileProvider.setPoints(points, heatMapMaxMetric, heatMapMinMetric);
                        // The accuracy limit is stored as a string defaulting to "60";
                        // Integer.parseInt throws NumberFormatException if it is not an integer.
                        tileProvider.setMaxAccuracyFilter(Integer.parseInt(sp.getString("max_accuracy_shown_on_map", "60")));

                    } else {
                        totalPoints = 0;
                    }
                }
                tileProviderUpdate.totalPoints = totalPoints;
                tileProviderUpdate.clearMap = true;
                uiState.isMapContainsMarkers = totalPoints > 0;
                tileProviderUpdates.setValue(tileProviderUpdate);
                uiStateLiveData.setValue(uiState);
            }
        });
    }

    /**
     * Overwrites only the metric range, not intensity, and does not push it to the tile provider;
     * the new values take effect on the next setPoints or appendPoints.
     */
    public void UpdateMinMaxMetric(float min, float max) {
        heatMapMaxMetric = max;
        heatMapMinMetric = min;
    }

    /**
     * Restores the sentinels so the next load takes its range from its own points rather than
     * merging with older data.
     */
    public void ResetMinMaxMetric() {

        heatMapMinMetric = Float.MAX_VALUE;
        heatMapMaxMetric = -Float.MAX_VALUE;

        heatMapMinIntens = Float.MAX_VALUE;
        heatMapMaxIntens = -Float.MAX_VALUE;
    }


    /**
     * With no open map, the last-used id (default 0, or -1 after its map was deleted) is looked up
     * and loaded only if the model returns a map; with an open map, new points are fetched
     * instead.
     */
    public void loadLastUsedMapOrUpdateCurrent() {
        if (openedmap == null) {
            long mapId = sp.getLong("lastusedMapid", 0);
            MMap map = getLastUsedMap(mapId);
            if (map != null) {
                loadMap(map);
            }
        } else {
            updateMap();
        }
    }


    /**
     * The current time in milliseconds becomes the map id. On success the new, empty map is
     * opened; if creation fails, nothing changes. The count reset here is overwritten when the
     * load callback reports its result.
     */
    public void createNewMap(String mapName) {
        final long mapId = System.currentTimeMillis();
        if (mapsModel.createNewMap(getApplication().getApplicationContext(), mapId, mapName)) {
            sp.edit().putLong("lastusedMapid", mapId).apply();
            MMap map = new MMap();
            map._id = mapId;
            map.name = mapName;
            loadMap(map);
            totalPoints = 0;
            uiState.isMapContainsMarkers = false;
            uiStateLiveData.setValue(uiState);
        }
    }


    /**
     * Removes the point from the tile provider and keeps the count from going below 0, then asks
     * the observer for a refresh without clearing the map.
     */
    public void deletePoint(HPoint markerData) {
        tileProvider.deletePoint(markerData);
        if (totalPoints >= 1)
            totalPoints--;
        tileProviderUpdate.totalPoints = totalPoints;
        tileProviderUpdate.clearMap = false;
        tileProviderUpdates.setValue(tileProviderUpdate);
    }

    /**
     * Creates the target map under a new time-based id and asks the model to merge the given maps
     * into it. Returns the new id, or -1 if creation failed; the new map is not opened.
     */
    public long combineMaps(String newMapName, List<MMap> maps) {
        final long mapId = System.currentTimeMillis();
        if (mapsModel.createNewMap(getApplication().getApplicationContext(), mapId, newMapName)) {
            MMap map = new MMap();
            map._id = mapId;
            map.name = newMapName;
            mapsModel.combineMaps(getApplication().getApplicationContext(), mapId, maps);
            return mapId;
        }
        return -1;
    }

    /**
     * Without an open map, the callback runs at once on the caller's thread with an
     * IllegalStateException result and the model is not called; the move and copy variants below
     * follow the same guard.
     */
    public void bulkDeleteMarkers(List<LatLng> polygonPoints, boolean invertSelection, MapsModel.BulkDeleteMarkersTask.Callback callback) {
        if (openedmap == null) {
            MapsModel.BulkDeleteMarkersTask.Result res = new MapsModel.BulkDeleteMarkersTask.Result();
            res.exception = new IllegalStateException("Map is not opened");
            callback.onComplete(res);
            return;
        }
        mapsModel.bulkDeleteMarkers(getApplication().getApplicationContext(), openedmap._id, polygonPoints, invertSelection, callback);
    }

    public void bulkMoveMarkers(String dstMapName, List<LatLng> polygonPoints, boolean invertSelection, MapsModel.BulkMoveMarkersTask.Callback callback) {
        if (openedmap == null) {
            MapsModel.BulkMoveMarkersTask.Result res = new MapsModel.BulkMoveMarkersTask.Result();
            res.exception = new IllegalStateException("Map is not opened");
            callback.onComplete(res);
            return;
        }
        mapsModel.bulkMoveMarkers(getApplication().getApplicationContext(), openedmap._id, dstMapName, polygonPoints, invertSelection, callback);
    }

    public void bulkCopyMarkers(String dstMapName, List<LatLng> polygonPoints, boolean invertSelection, MapsModel.BulkCopyMarkersTask.Callback callback) {
        if (openedmap == null) {
            MapsModel.BulkCopyMarkersTask.Result res = new MapsModel.BulkCopyMarkersTask.Result();
            res.exception = new IllegalStateException("Map is not opened");
            callback.onComplete(res);
            return;
        }
        mapsModel.bulkCopyMarkers(getApplication().getApplicationContext(), openedmap._id, dstMapName, polygonPoints, invertSelection, callback);
    }


    /**
     * If the open map is among those deleted, the screen is reset first: the last-used id becomes
     * -1, provider data, count and name are cleared, and the limits return to their defaults. The
     * progress dialog stays until the model's onComplete hides it.
     */
    public void deleteMaps(List<MMap> maps) {
        if (openedmap != null) {
            for (MMap m : maps) {
                if (m._id.equals(openedmap._id)) {
                    sp.edit().putLong("lastusedMapid", -1).apply();
                    openedmap = null;
                    tileProvider.clearAlldata();
                    tileProviderUpdate.clearMap = true;
                    tileProviderUpdate.totalPoints = 0;
                    tileProviderUpdates.setValue(tileProviderUpdate);
                    uiState.mapName = "";
                    totalPoints = 0;
                    uiState.isMapContainsMarkers = false;
                    topPosition = 1.0f;
                    bottomPosition = 0.0f;
                    break;
                }
            }
        }
        uiState.isProgressDialogVisible = true;
        uiState.progressDialogTitle = getApplication().getApplicationContext().getString(R.string.deleting_maps);
        uiState.progressDialogMessage = getApplication().getApplicationContext().getString(R.string.wait_please);
        uiStateLiveData.setValue(uiState);
        mapsModel.deleteMaps(getApplication().getApplicationContext(), maps, new MapsModel.DeleteMapTask.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                uiState.isProgressDialogVisible = false;
                uiStateLiveData.setValue(uiState);
            }
        });
    }


    /**
     * Fetches points newer than lastTimestamp from the current filename and appends them through
     * updateTileProvider; the progress dialog is hidden even when the result is null.
     */
    public void updateMap() {
        uiState.isProgressDialogVisible = true;
        uiState.progressDialogTitle = getApplication().getApplicationContext().getString(R.string.loading_map_title);
        uiState.progressDialogMessage = getApplication().getApplicationContext().getString(R.string.loading_map_message);
        uiStateLiveData.setValue(uiState);
        if (mapsModel != null) {
            Log.d(TAG, "Update map from last timestamp: " + new Date(lastTimestamp));
            mapsModel.updateMap(getApplication().getApplicationContext(), filename, new MapsCallback() {
                @Override
                public void onComplete(@Nullable MapsModel.LoadMapResult res) {
                    uiState.isProgressDialogVisible = false;
                    updateTileProvider(res);
                    uiStateLiveData.setValue(uiState);
                }
            }, lastTimestamp, 0, 0);
        }
    }

    /**
     * Clearing openedmap gets past loadMap's same-id check, and resetting the timestamp and ranges
     * makes the reload a full recomputation instead of a merge.
     */
    public void reloadOpenedMap() {
        if (openedmap == null)
            return;
        MMap map = openedmap;
        lastTimestamp = 0;
        totalPoints = 0;
        heatMapMinMetric = Float.MAX_VALUE;
        heatMapMaxMetric = -Float.MAX_VALUE;
        heatMapMinIntens = Float.MAX_VALUE;
        heatMapMaxIntens = -Float.MAX_VALUE;
        openedmap = null;
        loadMap(map);
    }


    /**
     * A null result returns without changing anything; otherwise totalPoints grows by the batch
     * size and lastTimestamp moves forward.
     */
    private void updateTileProvider(MapsModel.LoadMapResult res) {
        if (res == null)
            return;
        Log.d(TAG, "Update recieved " + res.circles.size() + " points");
        lastTimestamp = res.lastTimestamp;
        totalPoints += res.circles.size();

        List<HPoint> points = res.circles;
        if (points.size() > 0) {
            int metricOrigin = sp.getInt("maps_markers_origin", 0);
            // A published count of 0 means nothing has been drawn yet, so the ranges are seeded
            // from this batch and the intensity range from the first point's metric 0 instead of
            // being merged.
            if (tileProviderUpdate.totalPoints == 0) {
                float[] minMax = HPoint.metricRange(points, metricOrigin);
                heatMapMinMetric = minMax[0];
                heatMapMaxMetric = minMax[1];
                heatMapMaxIntens = points.get(0).getMetric(0);
                heatMapMinIntens = points.get(0).getMetric(0);
            }
            // Points lacking the selected metric are skipped when widening the metric range.
            for (HPoint hPoint : points) {
                if (!hPoint.hasMetric(metricOrigin))
                    continue;
                float metric = hPoint.getMetric(metricOrigin);
                if (metric > heatMapMaxMetric) {
                    heatMapMaxMetric = metric;
                }
                if (metric < heatMapMinMetric) {
                    heatMapMinMetric = metric;
                }
            }

            if (metricOrigin != 0) {
                for (HPoint hPoint : points) {
                    float intens = hPoint.getMetric(0);
                    if (intens > heatMapMaxIntens) {
                        heatMapMaxIntens = intens;
                    }
                    if (intens < heatMapMinIntens) {
                        heatMapMinIntens = intens;
                    }
                }
            } else {
                heatMapMaxIntens = heatMapMaxMetric;
                heatMapMinIntens = heatMapMinMetric;
            }

            // Points are appended without clearing, so clearMap is false; an empty batch publishes
            // nothing from here.
            tileProvider.appendPoints(points, heatMapMaxMetric, heatMapMinMetric);
            tileProviderUpdate.clearMap = false;
            tileProviderUpdate.totalPoints = totalPoints;
            tileProviderUpdates.setValue(tileProviderUpdate);
            uiState.isMapContainsMarkers = totalPoints > 0;
            uiStateLiveData.setValue(uiState);
        }
    }

    /**
     * The file name comes from the "mapFileName" extra, and only the application context is
     * captured by the background job. If the file exists, a send intent is built with a content
     * URI from FileProvider, and besides the chooser flags, read permission is granted to each
     * package that can handle the send intent. FLAG_ACTIVITY_NEW_TASK is needed to start an
     * activity from the application context. If there is no file, an error alert is shown instead.
     */
    public void shareMap(Context context, Intent intent) {

        uiState.progressDialogTitle = getApplication().getApplicationContext().getString(R.string.export_in_progress);
        uiState.progressDialogMessage = getApplication().getApplicationContext().getString(R.string.wait_please);
        uiState.isProgressDialogVisible = true;
        uiStateLiveData.setValue(uiState);

        final String mapFileName = intent.getStringExtra("mapFileName");
        final Context appContext = context.getApplicationContext();

        shareExecutor.submit(() -> {
            File mapFile = MapsDatabase.instance().createExportFile(appContext, mapFileName);
            mainHandler.post(() -> {
                uiState.isProgressDialogVisible = false;
                if (mapFile != null && mapFile.exists()) {
                    uiStateLiveData.setValue(uiState);
                    Uri uri = FileProvider.getUriForFile(appContext, "com.mitavio.scid.provider", mapFile);
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    intentShareFile.setType("application/atom");
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
                    intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser = Intent.createChooser(intentShareFile, "Share AtomSwift map");
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    List<ResolveInfo> resInfoList = appContext.getPackageManager()
                            .queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo r : resInfoList) {
                        String packageName = r.activityInfo.packageName;
                        appContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    appContext.startActivity(chooser);
                } else {
                    uiState.alertDialogTitle = getApplication().getApplicationContext().getString(R.string.export_error);
                    uiState.alertDialogMessage = getApplication().getApplicationContext().getString(R.string.export_no_data);
                    uiState.isAlertDialogVisible = true;
                    uiStateLiveData.setValue(uiState);
                }
            });
        });


    }

    /**
     * Any export still running is cancelled first, so at most one task is kept. Extras "max" and
     * "min" default to -1, "single_file" to false, and the open map is exported. On failure the
     * exception message is preferred, falling back to the resource id in result.message.
     */
    public void exportMap(Intent intent) {

        uiState.progressDialogTitle = getApplication().getApplicationContext().getString(R.string.export_in_progress);
        uiState.progressDialogMessage = getApplication().getApplicationContext().getString(R.string.wait_please);
        uiState.isProgressDialogVisible = true;
        uiStateLiveData.setValue(uiState);

        if (mapExportTask != null) {
            mapExportTask.cancel();
        }


        mapExportTask = new MapExportTask(getApplication().getApplicationContext(), new MapExportTask.Callback() {
            @Override
            public void onComplete(MapExportTask.Result result, String mime) {
                mapExportTask = null;
                if (result.ok) {
                    uiState.alertDialogTitle = getApplication().getApplicationContext().getString(R.string.export_complete);
                    uiState.alertDialogMessage = getApplication().getApplicationContext().getString(R.string.export_path) + "\r\n\r\n" + result.export_path;
                    uiState.isAlertDialogVisible = true;
                } else {
                    String msg = result.exception_msg == null ? getApplication().getApplicationContext().getString(result.message) : result.exception_msg;
                    uiState.alertDialogTitle = getApplication().getApplicationContext().getString(R.string.export_error);
                    uiState.alertDialogMessage = msg;
                    uiState.isAlertDialogVisible = true;
                }
                uiState.isProgressDialogVisible = false;
                uiStateLiveData.setValue(uiState);
            }
        }, getColorScheme(), intent.getDoubleExtra("max", -1), intent.getDoubleExtra("min", -1), intent.getStringExtra("format"), openedmap, intent.getBooleanExtra("single_file", false));

        mapExportTask.start();
    }

    /**
     * Maps the preference to a scheme number: "b-g-r-16" gives 1, "b-g-r-32" gives 2, and anything
     * else, including the default "g-y-r", gives 0.
     */
    public int getColorScheme() {
        int scheme = 0;
        String sch = sp.getString("heat_scale_type", "g-y-r");
        if ("b-g-r-16".equals(sch)) {
            scheme = 1;
        } else if ("b-g-r-32".equals(sch)) {
            scheme = 2;
        }

        return scheme;
    }

    public MMap getLastUsedMap(Long lastUsedMapId) {
        return mapsModel.getMapById(getApplication().getApplicationContext(), lastUsedMapId);
    }

    public IHtileProvider getTileProvider() {
        return tileProvider;
    }

    /**
     * Cancels a running export, interrupts pending share work with shutdownNow and shuts the maps
     * model down when the ViewModel is destroyed.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        if (mapExportTask != null) {
            mapExportTask.cancel();
            mapExportTask = null;
        }
        shareExecutor.shutdownNow();
        mapsModel.shutdown();
    }

    /**
     * Pushes the limits to the tile provider and mirrors them in the position fields so the
     * getters agree, then requests a refresh without clearing.
     */
    public void setLimits(float upperLimit, float bottomLimit) {
        tileProvider.setLimits(upperLimit, bottomLimit);
        bottomPosition = bottomLimit;
        topPosition = upperLimit;
        tileProviderUpdate.clearMap = false;
        tileProviderUpdates.setValue(tileProviderUpdate);
    }

    public float getBottomLimit() {
        return bottomPosition;
    }

    public float getUpperLimit() {
        return topPosition;
    }

    public float getHeatMapMaxMetric() {
        return heatMapMaxMetric;
    }

    public float getHeatMapMinMetric() {
        return heatMapMinMetric;
    }

    public float getHeatMapMinIntens() {
        return heatMapMinIntens;
    }

    public float getHeatMapMaxIntens() {
        return heatMapMaxIntens;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    /**
     * Change notice sent to the map observer: whether to clear existing overlays and how many
     * points are now loaded.
     */
    public static class TileProviderUpdate {
        public TileProviderUpdate(boolean clearMap) {
            this.clearMap = clearMap;
        }

        public boolean clearMap = false;
        public int totalPoints;
    }

    /**
     * Snapshot of dialog and map-label state that observers render; one shared instance is mutated
     * and republished.
     */
    public static class UIState {
        public String alertDialogTitle;
        public String alertDialogMessage;
        public String progressDialogTitle;
        public String progressDialogMessage;
        public boolean isProgressDialogVisible;
        public boolean isAlertDialogVisible;
        public boolean isMapContainsMarkers;
        public String mapName;
    }

}
