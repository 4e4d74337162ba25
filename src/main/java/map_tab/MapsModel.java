/*
 * Loads map records into heat-map points, reads only newly added records on later updates, and
 * deletes maps or bulk-deletes, moves and copies markers. All of this work runs on a cached thread
 * pool, and results come back to callbacks on the main thread. Each asynchronous entry point
 * raises its own generation counter and captures the new value. Its worker compares that value
 * before posting and again on the main thread, so a newer start or cancel_all_tasks silently drops
 * older results. Loads and updates share a per-file table of read offsets: a completed read stores
 * where it stopped, the next update resumes there, and tasks that rewrite or delete map files
 * clear the table. The bulk tasks report progress from 0 to 100 through local broadcasts named by
 * the nested task classes.
 */
package map_tab;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import heatmap.HPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import model.MMap;
import model.MMarker;
import model.MapsCallback;
import model.MapsDatabase;

public class MapsModel {
    public static final String TAG = MapsModel.class.getSimpleName();

    /**
     * Holds the heat-map points read by a load or update, plus the last position and the newest
     * timestamp seen. A null readOffsetFilename or a negative nextReadOffset tells
     * commitReadOffset there is nothing to store. exception is set when reading threw.
     */
    public static class LoadMapResult {
        public List<HPoint> circles;
        public MMap map;
        /**
         * These stay -1 only when reading fails. An empty load sets them to NaN, and an empty
         * update passes the caller's values back unchanged.
         */
        public double lastLat = -1, lastLng = -1;
        public long lastTimestamp;
        public Exception exception;
        public String readOffsetFilename;
        public long nextReadOffset = -1;

        public LoadMapResult(List<HPoint> circles) {
            this.circles = circles;
        }
    }

    public static final class DeleteMapTask {
        /**
         * Action of the local broadcast sent before each map deletion, carrying an int extra named
         * "progress".
         */
        public static final String ACTION_PROGRESS = DeleteMapTask.class.getSimpleName() + "_action_progress";

        /**
         * onStart runs on the calling thread before the work is submitted. onComplete runs on the
         * main thread, and only if neither a newer deletion nor cancel_all_tasks has happened
         * since.
         */
        public interface Callback {
            public void onStart();
            public void onComplete();
        }
    }

    public static final class BulkDeleteMarkersTask {
        public static final String ACTION_PROGRESS = BulkDeleteMarkersTask.class.getSimpleName() + "_action_progress";

        /**
         * performBulkDeleteMarkers fills this in. deletedCount counts the selected markers,
         * remainingCount counts those written back, and success is the result of that write.
         */
        public static class Result {
            public boolean success;
            public int deletedCount;
            public int remainingCount;
            public Exception exception;
        }

        public interface Callback {
            public void onStart();
            public void onComplete(Result result);
        }
    }

    public static final class BulkMoveMarkersTask {
        public static final String ACTION_PROGRESS = BulkMoveMarkersTask.class.getSimpleName() + "_action_progress";

        public static class Result {
            public boolean success;
            public int movedCount;
            /**
             * Stays -1 unless the target map was created, in which case it holds the creation time
             * in milliseconds that served as the new map's id.
             */
            public long targetMapId = -1;
            public String targetMapName;
            public Exception exception;
        }

        public interface Callback {
            public void onStart();
            public void onComplete(Result result);
        }
    }

    public static final class BulkCopyMarkersTask {
        public static final String ACTION_PROGRESS = BulkCopyMarkersTask.class.getSimpleName() + "_action_progress";

        public static class Result {
            public boolean success;
            public int copiedCount;
            /**
             * Like the move result, this is -1 until the target map exists, and it then holds the
             * millisecond timestamp used to create that map.
             */
            public long targetMapId = -1;
            public String targetMapName;
            public Exception exception;
        }

        public interface Callback {
            public void onStart();
            public void onComplete(Result result);
        }
    }

    /**
     * A cached pool starts a new thread whenever none is idle, so a load, an update, a map
     * deletion and each bulk task can run at the same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Workers post through this handler, so callbacks, offset commits and toasts run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a filename to the offset returned by the last completed read of that file. Only
     * main-thread commits write it, update workers read it, and both sides clear it, hence the
     * synchronized wrapper.
     */
    private final Map<String, Long> updateReadOffsets = Collections.synchronizedMap(new HashMap<String, Long>());

    // a task's result is dropped once its generation counter has moved on
    private int loadMapGeneration;
    /**
     * loadMap and forgetReadOffsetsOnMainThread also raise this counter, so a pending update never
     * delivers after a new load or after a file rewrite.
     */
    private int updateMapGeneration;
    private int deleteMapGeneration;
    private int bulkDeleteMarkersGeneration;
    private int bulkMoveMarkersGeneration;
    private int bulkCopyMarkersGeneration;

    /**
     * Each field holds the latest task of its kind. The busy checks use isDone, and loadMap and
     * cancel_all_tasks interrupt these tasks through cancel(true).
     */
    private Future<?> loadMapFuture;
    private Future<?> updateMapFuture;
    private Future<?> deleteMapFuture;
    private Future<?> bulkDeleteMarkersFuture;
    private Future<?> bulkMoveMarkersFuture;
    private Future<?> bulkCopyMarkersFuture;

    /**
     * Stores where reading stopped, so the next updateMap can resume from there. It is called only
     * from main-thread posts that passed the generation check, so a dropped result never moves the
     * offset.
     */
    private void commitReadOffset(final LoadMapResult res) {
        if (res == null)
            return;

        if (res.readOffsetFilename == null || res.nextReadOffset < 0)
            return;

        updateReadOffsets.put(res.readOffsetFilename, res.nextReadOffset);
    }

    /**
     * For a worker that rewrote a map file: once on the main thread, the offsets are dropped again
     * and an update still on its way there is dropped, so it cannot commit an old offset afterwards.
     */
    private void forgetReadOffsetsOnMainThread() {
        mainHandler.post(() -> {
            updateReadOffsets.clear();
            updateMapGeneration++;
        });
    }

    /**
     * Seeds one map with id 0, but only when the database lists no maps at all.
     */
    static public void createExampleMap(final Context context) {
        if (MapsDatabase.instance().getMapsList(context).isEmpty()) {
            MapsDatabase.instance().createFile(context, 0, "Example map");
        }
    }

    /**
     * Starts a full read and supersedes any running load or update: both are interrupted, and
     * updateMapGeneration is raised so that an update result already queued on the main thread is
     * dropped too. A null map returns before onStart, so the callback hears nothing.
     */
    public void loadMap(final Context context, final MMap mapid, final MapsCallback mapsCallback) {
        if (mapid == null) {
            return;
        }

        mapsCallback.onStart();

        if (loadMapFuture != null) {
            loadMapFuture.cancel(true);
        }
        updateMapGeneration++;
        if (updateMapFuture != null) {
            updateMapFuture.cancel(true);
        }

        // The worker keeps only the application context and the map id, never the context that was
        // passed in.
        final int generation = ++loadMapGeneration;
        final Context appContext = context.getApplicationContext();
        loadMapFuture = executor.submit(() -> {
            LoadMapResult res = performLoadMap(appContext, mapid._id);
            // Checked here so a superseded or interrupted worker skips posting. The post checks
            // again, because loadMap or cancel_all_tasks may run between posting and execution.
            if (generation != loadMapGeneration || Thread.currentThread().isInterrupted())
                return;
            mainHandler.post(() -> {
                if (generation != loadMapGeneration)
                    return;
                commitReadOffset(res);
                mapsCallback.onComplete(res);
            });
        });
    }

    /**
     * Reads records added since the last read. The call is skipped entirely, without onStart,
     * while an update or a load is still running. Callers pass in the last timestamp and position
     * they already hold, which are returned unchanged when nothing is read.
     */
    public void updateMap(final Context context, final String filename, final MapsCallback mapsCallback, final long lastTimestamp, final double lastLat, final double lastLng) {
        if (updateMapFuture != null && !updateMapFuture.isDone()) {
            return;
        }
        if (loadMapFuture != null && !loadMapFuture.isDone()) {
            return;
        }

        mapsCallback.onStart();

        // This captured value is what loadMap, cancel_all_tasks and forgetReadOffsetsOnMainThread
        // invalidate when they raise updateMapGeneration.
        final int generation = ++updateMapGeneration;
        final Context appContext = context.getApplicationContext();
        updateMapFuture = executor.submit(() -> {
            LoadMapResult res = performUpdateMap(appContext, filename, lastTimestamp, lastLat, lastLng);
            if (generation != updateMapGeneration || Thread.currentThread().isInterrupted())
                return;
            mainHandler.post(() -> {
                if (generation != updateMapGeneration)
                    return;
                commitReadOffset(res);
                mapsCallback.onComplete(res);
            });
        });
    }

    /**
     * Sorts a copy so the database list keeps its order. Comparing rhs to lhs puts the largest id
     * first: ids 0, 1700 and 42 come back as 1700, 42, 0.
     */
    static public List<MMap> getMapsList(final Context context) {
        List<MMap> maps = new ArrayList<>(MapsDatabase.instance().getMapsList(context));
        Collections.sort(maps, new Comparator<MMap>() {
            @Override
            public int compare(MMap lhs, MMap rhs) {
                return rhs._id.compareTo(lhs._id);
            }
        });
        return maps;
    }

    public MMap getMapById(final Context context, final long id) {
        return MapsDatabase.instance().getMapById(context, id);
    }

    /**
     * Deletes the given maps one after another on a worker. A second call while one is still
     * running is ignored, without onStart. The offsets are cleared on the worker even when the
     * result is later dropped, because files may already be gone.
     */
    public void deleteMaps(final Context context, final List<MMap> ids, final DeleteMapTask.Callback callback) {
        if (deleteMapFuture != null && !deleteMapFuture.isDone()) {
            return;
        }
        callback.onStart();

        final int generation = ++deleteMapGeneration;
        final Context appContext = context.getApplicationContext();
        deleteMapFuture = executor.submit(() -> {
            performDeleteMaps(appContext, ids, generation);
            updateReadOffsets.clear();
            if (generation != deleteMapGeneration || Thread.currentThread().isInterrupted())
                return;
            mainHandler.post(() -> {
                if (generation != deleteMapGeneration)
                    return;
                callback.onComplete();
            });
        });
    }

    /**
     * Deletes the markers inside the polygon, or those outside it when invertedSelection is true.
     * The polygon is copied on the calling thread so the caller's later edits never reach the
     * worker. A null polygon becomes an empty list, which the worker rejects.
     */
    public void bulkDeleteMarkers(final Context context, final long mapId, final List<LatLng> selectionPolygon, final boolean invertedSelection, final BulkDeleteMarkersTask.Callback callback) {
        if (bulkDeleteMarkersFuture != null && !bulkDeleteMarkersFuture.isDone()) {
            return;
        }
        callback.onStart();

        final int generation = ++bulkDeleteMarkersGeneration;
        final Context appContext = context.getApplicationContext();
        final List<LatLng> polygonCopy = selectionPolygon == null ? new ArrayList<LatLng>() : new ArrayList<>(selectionPolygon);
        bulkDeleteMarkersFuture = executor.submit(() -> {
            BulkDeleteMarkersTask.Result result = performBulkDeleteMarkers(appContext, mapId, polygonCopy, invertedSelection, generation);
            updateReadOffsets.clear();
            // The table was just cleared on the worker. This post clears it once more on the main
            // thread and also drops an update result already queued with an offset into the old
            // file contents.
            forgetReadOffsetsOnMainThread();
            if (generation != bulkDeleteMarkersGeneration || Thread.currentThread().isInterrupted())
                return;
            mainHandler.post(() -> {
                if (generation != bulkDeleteMarkersGeneration)
                    return;
                callback.onComplete(result);
            });
        });
    }

    /**
     * Moves the selected markers into a new map named newMapName. It uses the same busy check,
     * polygon copy and two-sided offset reset as bulkDeleteMarkers.
     */
    public void bulkMoveMarkers(final Context context, final long sourceMapId, final String newMapName, final List<LatLng> selectionPolygon, final boolean invertedSelection, final BulkMoveMarkersTask.Callback callback) {
        if (bulkMoveMarkersFuture != null && !bulkMoveMarkersFuture.isDone()) {
            return;
        }
        callback.onStart();

        final int generation = ++bulkMoveMarkersGeneration;
        final Context appContext = context.getApplicationContext();
        final List<LatLng> polygonCopy = selectionPolygon == null ? new ArrayList<LatLng>() : new ArrayList<>(selectionPolygon);
        bulkMoveMarkersFuture = executor.submit(() -> {
            BulkMoveMarkersTask.Result result = performBulkMoveMarkers(appContext, sourceMapId, newMapName, polygonCopy, invertedSelection, generation);
            updateReadOffsets.clear();
            forgetReadOffsetsOnMainThread();
            if (generation != bulkMoveMarkersGeneration || Thread.currentThread().isInterrupted())
                return;
            mainHandler.post(() -> {
                if (generation != bulkMoveMarkersGeneration)
                    return;
                callback.onComplete(result);
            });
        });
    }

    /**
     * Copies the selected markers into a new map. The source file is only read, so offsets are
     * cleared on the worker alone and no queued update is dropped.
     */
    public void bulkCopyMarkers(final Context context, final long sourceMapId, final String newMapName, final List<LatLng> selectionPolygon, final boolean invertedSelection, final BulkCopyMarkersTask.Callback callback) {
        if (bulkCopyMarkersFuture != null && !bulkCopyMarkersFuture.isDone()) {
            return;
        }
        callback.onStart();

        final int generation = ++bulkCopyMarkersGeneration;
        final Context appContext = context.getApplicationContext();
        final List<LatLng> polygonCopy = selectionPolygon == null ? new ArrayList<LatLng>() : new ArrayList<>(selectionPolygon);
        bulkCopyMarkersFuture = executor.submit(() -> {
            BulkCopyMarkersTask.Result result = performBulkCopyMarkers(appContext, sourceMapId, newMapName, polygonCopy, invertedSelection, generation);
            updateReadOffsets.clear();
            if (generation != bulkCopyMarkersGeneration || Thread.currentThread().isInterrupted())
                return;
            mainHandler.post(() -> {
                if (generation != bulkCopyMarkersGeneration)
                    return;
                callback.onComplete(result);
            });
        });
    }

    /**
     * Reads every record of the map from offset 0 on the calling thread. An id with no filename
     * yields an empty list.
     */
    static public List<MMarker> queryAllMarkers(final Context context, final long map_id) {
        List<MMarker> markers = new ArrayList<>();
        String filename = MapsDatabase.instance().getFilenameById(context, map_id);
        if (filename != null) {
            markers.addAll(MapsDatabase.instance().getRecords(context, filename, 0));
        }
        return markers;
    }

    /**
     * Generations are raised before cancelling, so a task that already finished but still has a
     * post queued is dropped when that post runs. cancel(true) interrupts the workers, which poll
     * isInterrupted between markers and between maps.
     */
    public void cancel_all_tasks() {
        loadMapGeneration++;
        updateMapGeneration++;
        deleteMapGeneration++;
        bulkDeleteMarkersGeneration++;
        bulkMoveMarkersGeneration++;
        bulkCopyMarkersGeneration++;

        if (loadMapFuture != null) {
            loadMapFuture.cancel(true);
        }
        if (updateMapFuture != null) {
            updateMapFuture.cancel(true);
        }
        if (deleteMapFuture != null) {
            deleteMapFuture.cancel(true);
        }
        if (bulkDeleteMarkersFuture != null) {
            bulkDeleteMarkersFuture.cancel(true);
        }
        if (bulkMoveMarkersFuture != null) {
            bulkMoveMarkersFuture.cancel(true);
        }
        if (bulkCopyMarkersFuture != null) {
            bulkCopyMarkersFuture.cancel(true);
        }
    }

    /**
     * After shutdownNow the executor rejects new submissions, so this model cannot start tasks
     * again.
     */
    public void shutdown() {
        cancel_all_tasks();
        executor.shutdownNow();
    }

    /**
     * Checked exception thrown by tryToCreateNewMap when the name is already taken.
     */
    static public class MapAlreadyExists extends Exception {
    }

    /**
     * Creates the map only when no entry in the database's filename list equals name. Otherwise it
     * throws instead of returning false.
     */
    public boolean tryToCreateNewMap(final Context context, final long map_id, final String name) throws MapAlreadyExists {
        if (isMapExists(context, name)) {
            throw new MapAlreadyExists();
        } else {
            return MapsDatabase.instance().createFile(context, map_id, name);
        }
    }

    /**
     * Skips the name check; performBulkCopyMarkers and performBulkMoveMarkers both create their
     * targets without it.
     */
    public boolean createNewMap(final Context context, final long map_id, final String name) {
        return MapsDatabase.instance().createFile(context, map_id, name);
    }

    /**
     * Runs on the calling thread. Clearing the offsets makes the next update read from offset 0
     * with its timestamp rather than resume.
     */
    public void combineMaps(final Context context, final long parent_mapid, final List<MMap> child_maps) {
        MapsDatabase.instance().combineFiles(context, parent_mapid, child_maps);
        updateReadOffsets.clear();
    }

    /**
     * Linear scan with exact, case-sensitive equality. Because equals is called on the list
     * entries, a null name never matches.
     */
    static public boolean isMapExists(final Context context, final String name) {
        List<String> filenames = MapsDatabase.instance().getFilenamesList(context);

        for (String f : filenames) {
            if (f.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to resume first: with a stored offset it reads from there, passing Long.MIN_VALUE
     * instead of lastTimestamp. A negative return, or no stored offset, falls back to reading from
     * 0 with lastTimestamp. Only a non-negative final offset is reported with the filename, so
     * commitReadOffset can store it. Otherwise the caller's position and timestamp are returned
     * and no offset is stored.
     */
    private LoadMapResult performUpdateMap(final Context context, final String filename, final long lastTimestamp, final double lastLat, final double lastLng) {
        List<HPoint> hmarkers = new ArrayList<>();
        LoadMapResult result = new LoadMapResult(hmarkers);
        try {

            // Starts from the caller's values. lastTimestamp only grows, while the position
            // follows the last marker delivered: markers at t=5 then t=3 leave timestamp 5 but the
            // coordinates of the second marker.
            class Acc implements MapsDatabase.MarkerConsumer {
                double lastLat;
                double lastLng;
                long lastTimestamp;

                public Acc(double lastLat, double lastLng, long lastTimestamp) {
                    this.lastLat = lastLat;
                    this.lastLng = lastLng;
                    this.lastTimestamp = lastTimestamp;
                }

                @Override
                public void accept(MMarker m) {
                    hmarkers.add(new HPoint(new LatLng(m.lat, m.lon), m.intensity, m.accuracy, m.timestamp, m.type, m.deviceType, m.search_error, m.searchMode, m.sensitivity, m.wgs84_altitude, m.speed, m.cp_2s, m.magnetic, m.mag_accuracy, m.temperature, m.pressure, m.format));
                    if (m.timestamp > lastTimestamp) {
                        lastTimestamp = m.timestamp;
                    }
                    lastLat = m.lat;
                    lastLng = m.lon;
                }
            }

            Acc acc = new Acc(lastLat, lastLng, lastTimestamp);
            long nextOffset = -1;
            Long startOffset = updateReadOffsets.get(filename);
            if (startOffset != null) {
                nextOffset = MapsDatabase.instance().readRecordsFrom(context, filename, startOffset, Long.MIN_VALUE, acc);
            }
            if (nextOffset < 0) {
                nextOffset = MapsDatabase.instance().readRecordsFrom(context, filename, 0, lastTimestamp, acc);
            }

            if (nextOffset >= 0) {
                result.lastLat = acc.lastLat;
                result.lastLng = acc.lastLng;
                result.lastTimestamp = acc.lastTimestamp;
                result.readOffsetFilename = filename;
                result.nextReadOffset = nextOffset;
                return result;
            } else {
                result.lastLat = lastLat;
                result.lastLng = lastLng;
                result.lastTimestamp = lastTimestamp;
            }
        } catch (Exception exc) {
            result.exception = exc;
            Log.e(TAG, Log.getStackTraceString(exc));
        } catch (OutOfMemoryError e) {
            System.gc();
            showOutOfMemoryToast(context);
        }
        return result;
    }

    /**
     * Deletes only when some entry of the files list contains the decimal id as a substring; for
     * id 42, any name with 42 anywhere in it qualifies. It runs on the caller's thread, and
     * performDeleteMaps calls it once per map.
     */
    public static void deleteMap(final Context context, final MMap map) {
        boolean deleteFromFilesDb = false;
        String idstr = Long.toString(map._id);
        List<String> filesdbNames = MapsDatabase.instance().getFilesList(context);
        for (String name : filesdbNames) {
            if (name.contains(idstr)) {
                deleteFromFilesDb = true;
                break;
            }
        }
        if (deleteFromFilesDb) {
            MapsDatabase.instance().deleteFile(context, map._id);
        }
    }

    /**
     * Sends progress before each deletion, computed from how many maps were already handled: for 4
     * maps it sends 0, 25, 50 and 75, so 100 never goes out here. The loop stops between maps once
     * superseded or interrupted. An exception ends the loop and is only logged, and deleteMaps
     * still delivers onComplete.
     */
    private void performDeleteMaps(Context context, List<MMap> ids, int generation) {
        try {
            int value = 0;
            for (MMap map : ids) {
                if (generation != deleteMapGeneration || Thread.currentThread().isInterrupted())
                    return;
                Intent intent = new Intent(DeleteMapTask.ACTION_PROGRESS);
                float b = (value / (float) ids.size()) * 100F;
                if (b > 100) {
                    b = 100;
                }
                intent.putExtra("progress", (int) b);
                value++;
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                deleteMap(context, map);
            }
        } catch (Exception exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
        }
    }

    /**
     * Reads the whole file from offset 0 with timestamp 0 and records the offset where reading
     * ended, so a following updateMap can resume there. An id with no filename leaves the filename
     * null and the offset -1, giving an empty result with nothing to commit.
     */
    private LoadMapResult performLoadMap(final Context context, final long mapid) {
        List<HPoint> hmarkers = new ArrayList<>();
        LoadMapResult result = new LoadMapResult(hmarkers);

        try {

            // Unlike the update accumulator it starts at NaN and 0, so an empty map reports NaN
            // coordinates and timestamp 0.
            class Acc implements MapsDatabase.MarkerConsumer {
                double lastLat = Double.NaN;
                double lastLng = Double.NaN;
                long lastTimestamp = 0;

                @Override
                public void accept(MMarker m) {
                    hmarkers.add(new HPoint(new LatLng(m.lat, m.lon), m.intensity, m.accuracy, m.timestamp,
                            m.type, m.deviceType, m.search_error, m.searchMode, m.sensitivity, m.wgs84_altitude, m.speed, m.cp_2s, m.magnetic, m.mag_accuracy, m.temperature, m.pressure, m.format));
                    if (m.timestamp > lastTimestamp) {
                        lastTimestamp = m.timestamp;
                    }
                    lastLat = m.lat;
                    lastLng = m.lon;
                }
            }

            Acc acc = new Acc();
            long nextOffset = -1;
            String filename = MapsDatabase.instance().getFilenameById(context, mapid);
            if (filename != null) {
                nextOffset = MapsDatabase.instance().readRecordsFrom(context, filename, 0, 0, acc);
            }

            result.lastLat = acc.lastLat;
            result.lastLng = acc.lastLng;
            result.lastTimestamp = acc.lastTimestamp;
            result.readOffsetFilename = filename;
            result.nextReadOffset = nextOffset;
            return result;
        } catch (Exception exc) {
            result.exception = exc;
            Log.e(TAG, Log.getStackTraceString(exc));
        } catch (OutOfMemoryError e) {
            System.gc();
            showOutOfMemoryToast(context);
        }
        return result;
    }

    /**
     * Reads all markers, filters them, and writes the kept ones back to the same file through
     * bulkInsert, holding the database instance's monitor for the whole read-filter-write.
     * Progress runs from 0 to 50 while filtering and from 50 to 100 while writing.
     */
    private BulkDeleteMarkersTask.Result performBulkDeleteMarkers(final Context context, final long mapId, final List<LatLng> selectionPolygon, final boolean invertedSelection, final int generation) {
        BulkDeleteMarkersTask.Result result = new BulkDeleteMarkersTask.Result();
        try {
            // Polygons with fewer than 4 points are rejected before the file is touched, and so is
            // a negative map id.
            if (selectionPolygon == null || selectionPolygon.size() < 4) {
                result.exception = new IllegalArgumentException("Selection polygon is invalid");
                return result;
            }
            if (mapId < 0) {
                result.exception = new IllegalArgumentException("Map id is invalid");
                return result;
            }
            MapsDatabase mapsDatabase = MapsDatabase.instance();
            synchronized (mapsDatabase) {
                String filename = mapsDatabase.getFilenameById(context, mapId);
                if (filename == null) {
                    result.exception = new IllegalStateException("Map file not found");
                    return result;
                }

                List<MMarker> allMarkers = mapsDatabase.getRecords(context, filename, 0);
                if (allMarkers == null) {
                    allMarkers = new ArrayList<>();
                }

                int total = allMarkers.size();
                List<MMarker> markersToKeep = new ArrayList<>(total);
                int lastProgress = -1;

                for (int i = 0; i < total; i++) {
                    // Returning here leaves the file unchanged, since nothing has been written
                    // yet. success stays false.
                    if (generation != bulkDeleteMarkersGeneration || Thread.currentThread().isInterrupted())
                        return result;

                    MMarker marker = allMarkers.get(i);
                    // With geodesic set to true, PolyUtil treats the polygon's edges as
                    // great-circle segments rather than rhumb lines.
                    boolean insideSelection = PolyUtil.containsLocation(new LatLng(marker.lat, marker.lon), selectionPolygon, true);
                    boolean delete = invertedSelection ? !insideSelection : insideSelection;

                    if (delete) {
                        result.deletedCount++;
                    } else {
                        markersToKeep.add(marker);
                    }

                    // The product is widened to long so (i + 1) * 50 cannot overflow int. With 200
                    // markers, i = 99 gives 100 * 50 / 200 = 25. A broadcast goes out only when
                    // the integer value changes.
                    int progress = total == 0 ? 50 : (int) ((long) (i + 1) * 50L / (long) total);
                    if (progress != lastProgress) {
                        sendBulkDeleteProgress(context, progress);
                        lastProgress = progress;
                    }
                }

                boolean ok = mapsDatabase.bulkInsert(context, filename, markersToKeep, (current, count) -> {
                    // Once superseded, the callback only stops sending progress; the write itself
                    // carries on to the end.
                    if (generation != bulkDeleteMarkersGeneration || Thread.currentThread().isInterrupted())
                        return;
                    // Maps write progress into 50..100: 30 of 60 markers written gives 30 * 50 /
                    // 60 + 50 = 75.
                    int progress = count == 0 ? 100 : (int) ((long) current * 50L / (long) count) + 50;
                    sendBulkDeleteProgress(context, progress);
                });

                result.success = ok;
                result.remainingCount = markersToKeep.size();
                if (!ok && result.exception == null) {
                    result.exception = new IllegalStateException("bulkInsert failed");
                }

                // Sent after the write whether it succeeded or failed, but not after an early
                // return or an exception.
                sendBulkDeleteProgress(context, 100);
            }
        } catch (Exception exc) {
            result.exception = exc;
            Log.e(TAG, Log.getStackTraceString(exc));
        }
        return result;
    }

    /**
     * Each call sends one local broadcast; listeners read the value from the int extra "progress".
     */
    private void sendBulkDeleteProgress(Context context, int progress) {
        Intent intent = new Intent(BulkDeleteMarkersTask.ACTION_PROGRESS);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Splits the markers into moved and kept, creates a map whose id is the current time in
     * milliseconds, and writes the moved markers there. It then rewrites the source with the kept
     * ones, all under the database monitor. Writing the target first means a failed target write
     * leaves the source unchanged. Each failure after creation deletes the new map. Progress runs
     * 0–35 while filtering, 35–70 while writing the target and 70–100 while rewriting the source.
     */
    private BulkMoveMarkersTask.Result performBulkMoveMarkers(final Context context, final long sourceMapId, final String newMapName, final List<LatLng> selectionPolygon, final boolean invertedSelection, final int generation) {
        BulkMoveMarkersTask.Result result = new BulkMoveMarkersTask.Result();
        result.targetMapName = newMapName;
        try {
            if (selectionPolygon == null || selectionPolygon.size() < 4) {
                result.exception = new IllegalArgumentException("Selection polygon is invalid");
                return result;
            }
            if (sourceMapId < 0) {
                result.exception = new IllegalArgumentException("Map id is invalid");
                return result;
            }
            // A blank name such as "  " is rejected here, before the source is read.
            if (newMapName == null || newMapName.trim().isEmpty()) {
                result.exception = new IllegalArgumentException("Target map name is empty");
                return result;
            }

            MapsDatabase mapsDatabase = MapsDatabase.instance();
            synchronized (mapsDatabase) {
                String sourceFilename = mapsDatabase.getFilenameById(context, sourceMapId);
                if (sourceFilename == null) {
                    result.exception = new IllegalStateException("Source map file not found");
                    return result;
                }

                List<MMarker> allMarkers = mapsDatabase.getRecords(context, sourceFilename, 0);
                if (allMarkers == null) {
                    allMarkers = new ArrayList<>();
                }

                int total = allMarkers.size();
                List<MMarker> markersToMove = new ArrayList<>();
                List<MMarker> markersToKeep = new ArrayList<>(total);
                int lastProgress = -1;

                for (int i = 0; i < total; i++) {
                    if (generation != bulkMoveMarkersGeneration || Thread.currentThread().isInterrupted())
                        return result;

                    MMarker marker = allMarkers.get(i);
                    boolean insideSelection = PolyUtil.containsLocation(new LatLng(marker.lat, marker.lon), selectionPolygon, true);
                    boolean move = invertedSelection ? !insideSelection : insideSelection;
                    if (move) {
                        markersToMove.add(marker);
                    } else {
                        markersToKeep.add(marker);
                    }

                    // Example: with 70 markers, i = 9 gives 10 * 35 / 70 = 5.
                    int progress = total == 0 ? 35 : (int) ((long) (i + 1) * 35L / (long) total);
                    if (progress != lastProgress) {
                        sendBulkMoveProgress(context, progress);
                        lastProgress = progress;
                    }
                }

                result.movedCount = markersToMove.size();
                // An empty selection stops here, before any map is created, with movedCount set to
                // 0.
                if (markersToMove.isEmpty()) {
                    result.exception = new IllegalStateException("No markers selected for move");
                    return result;
                }

                long targetMapId = System.currentTimeMillis();
                if (!mapsDatabase.createFile(context, targetMapId, newMapName)) {
                    result.exception = new IllegalStateException("Failed to create target map");
                    return result;
                }
                result.targetMapId = targetMapId;

                String targetFilename = mapsDatabase.getFilenameById(context, targetMapId);
                if (targetFilename == null) {
                    // The freshly created map is removed again, so a failed lookup leaves no empty
                    // map behind; targetMapId still reports the id that was tried.
                    mapsDatabase.deleteFile(context, targetMapId);
                    result.exception = new IllegalStateException("Target map file not found");
                    return result;
                }

                boolean targetInsertOk = mapsDatabase.bulkInsert(context, targetFilename, markersToMove, (current, count) -> {
                    if (generation != bulkMoveMarkersGeneration || Thread.currentThread().isInterrupted())
                        return;
                    // Target progress spans 35..70: 20 of 40 moved markers gives 20 * 35 / 40 + 35
                    // = 52.
                    int progress = count == 0 ? 70 : (int) ((long) current * 35L / (long) count) + 35;
                    sendBulkMoveProgress(context, progress);
                });
                if (!targetInsertOk) {
                    mapsDatabase.deleteFile(context, targetMapId);
                    result.exception = new IllegalStateException("Failed to write target map");
                    return result;
                }

                boolean sourceRewriteOk = mapsDatabase.bulkInsert(context, sourceFilename, markersToKeep, (current, count) -> {
                    if (generation != bulkMoveMarkersGeneration || Thread.currentThread().isInterrupted())
                        return;
                    // Rewrite progress spans 70..100: 5 of 10 kept markers gives 5 * 30 / 10 + 70
                    // = 85.
                    int progress = count == 0 ? 100 : (int) ((long) current * 30L / (long) count) + 70;
                    sendBulkMoveProgress(context, progress);
                });
                if (!sourceRewriteOk) {
                    // On this path the new map is deleted after its markers were already written.
                    mapsDatabase.deleteFile(context, targetMapId);
                    result.exception = new IllegalStateException("Failed to rewrite source map");
                    return result;
                }

                result.success = true;
                sendBulkMoveProgress(context, 100);
            }
        } catch (Exception exc) {
            result.exception = exc;
            Log.e(TAG, Log.getStackTraceString(exc));
        }
        return result;
    }

    private void sendBulkMoveProgress(Context context, int progress) {
        Intent intent = new Intent(BulkMoveMarkersTask.ACTION_PROGRESS);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the same checks, selection and target creation as the move, but only reads the source,
     * and it runs without the database monitor. Progress runs from 0 to 50 while filtering and
     * from 50 to 100 while writing the target.
     */
    private BulkCopyMarkersTask.Result performBulkCopyMarkers(final Context context, final long sourceMapId, final String newMapName, final List<LatLng> selectionPolygon, final boolean invertedSelection, final int generation) {
        BulkCopyMarkersTask.Result result = new BulkCopyMarkersTask.Result();
        result.targetMapName = newMapName;
        try {
            if (selectionPolygon == null || selectionPolygon.size() < 4) {
                result.exception = new IllegalArgumentException("Selection polygon is invalid");
                return result;
            }
            if (sourceMapId < 0) {
                result.exception = new IllegalArgumentException("Map id is invalid");
                return result;
            }
            if (newMapName == null || newMapName.trim().isEmpty()) {
                result.exception = new IllegalArgumentException("Target map name is empty");
                return result;
            }

            MapsDatabase mapsDatabase = MapsDatabase.instance();
            String sourceFilename = mapsDatabase.getFilenameById(context, sourceMapId);
            if (sourceFilename == null) {
                result.exception = new IllegalStateException("Source map file not found");
                return result;
            }

            List<MMarker> allMarkers = mapsDatabase.getRecords(context, sourceFilename, 0);
            if (allMarkers == null) {
                allMarkers = new ArrayList<>();
            }

            int total = allMarkers.size();
            List<MMarker> markersToCopy = new ArrayList<>();
            int lastProgress = -1;

            for (int i = 0; i < total; i++) {
                if (generation != bulkCopyMarkersGeneration || Thread.currentThread().isInterrupted())
                    return result;

                MMarker marker = allMarkers.get(i);
                boolean insideSelection = PolyUtil.containsLocation(new LatLng(marker.lat, marker.lon), selectionPolygon, true);
                boolean copy = invertedSelection ? !insideSelection : insideSelection;
                if (copy) {
                    markersToCopy.add(marker);
                }

                // Example: with 8 markers, i = 3 gives 4 * 50 / 8 = 25.
                int progress = total == 0 ? 50 : (int) ((long) (i + 1) * 50L / (long) total);
                if (progress != lastProgress) {
                    sendBulkCopyProgress(context, progress);
                    lastProgress = progress;
                }
            }

            result.copiedCount = markersToCopy.size();
            if (markersToCopy.isEmpty()) {
                result.exception = new IllegalStateException("No markers selected for copy");
                return result;
            }

            long targetMapId = System.currentTimeMillis();
            // createNewMap calls createFile directly, so a name that is already taken is not
            // checked here.
            if (!createNewMap(context, targetMapId, newMapName)) {
                result.exception = new IllegalStateException("Failed to create target map");
                return result;
            }
            result.targetMapId = targetMapId;

            String targetFilename = mapsDatabase.getFilenameById(context, targetMapId);
            if (targetFilename == null) {
                mapsDatabase.deleteFile(context, targetMapId);
                result.exception = new IllegalStateException("Target map file not found");
                return result;
            }

            boolean ok = mapsDatabase.bulkInsert(context, targetFilename, markersToCopy, (current, count) -> {
                if (generation != bulkCopyMarkersGeneration || Thread.currentThread().isInterrupted())
                    return;
                // 3 of 12 copied markers gives 3 * 50 / 12 + 50 = 62.
                int progress = count == 0 ? 100 : (int) ((long) current * 50L / (long) count) + 50;
                sendBulkCopyProgress(context, progress);
            });
            if (!ok) {
                mapsDatabase.deleteFile(context, targetMapId);
                result.exception = new IllegalStateException("Failed to write target map");
                return result;
            }

            result.success = true;
            sendBulkCopyProgress(context, 100);
        } catch (Exception exc) {
            result.exception = exc;
            Log.e(TAG, Log.getStackTraceString(exc));
        }
        return result;
    }

    private void sendBulkCopyProgress(Context context, int progress) {
        Intent intent = new Intent(BulkCopyMarkersTask.ACTION_PROGRESS);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Load and update workers call this with the application context. Their pool threads have no
     * looper, so the toast is shown from a post to the main thread.
     */
    private void showOutOfMemoryToast(final Context context) {
        if (context == null)
            return;
        mainHandler.post(() -> Toast.makeText(context, context.getString(R.string.outofmemoryerror), Toast.LENGTH_LONG).show());
    }

    /**
     * Haversine great-circle distance on a sphere of radius R kilometres, returned in metres. One
     * degree of latitude at the same longitude gives c = π/180 ≈ 0.017453 and d ≈ 6378.137 ×
     * 0.017453 ≈ 111.32 km, which is about 111319 m.
     */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6378.137; // Radius of earth in KM
        double dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180;
        double dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of √a and √(1 − a) yields the central angle in radians; d below is that angle
        // times R.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d * 1000; // meters
    }
}
