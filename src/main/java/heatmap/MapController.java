/*
 * Keeps the most recent location fix from the shared LocationHub and the latest magnetometer
 * reading, and turns them into heat-map markers stored in MapsDatabase. In continuous mode,
 * addMarker builds a marker from the current fix after distance, speed and map-id filters, inserts
 * it and broadcasts a map update. In single-shot mode, addMarkerSingleLocationUpdate queues a
 * marker and subscribes. The next fix that reports accuracy fills the oldest queued marker, stores
 * it and unsubscribes. A preference listener, registered by start and removed by stop, keeps the
 * marker spacing and the zero-speed filter current and discards the cached fix when location
 * settings change.
 */
package heatmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.MMarker;
import model.MapsDatabase;

public class MapController implements SensorEventListener {

    /**
     * Default mode: markers come from addMarker using the live fix.
     */
    public static final int CONTINIOUS_MODE = 0;
    /**
     * Each queued marker waits for one fresh fix, after which location updates stop.
     */
    public static final int SINGLESHOT_MODE = 1;
    public static final String INTENT_ACTION_UPDATE_MAP = "MapController.update";
    public final static String LOG_TAG = MapController.class.getSimpleName();
    /**
     * Static, so database inserts and deletes are serialized across every MapController instance.
     */
    private static final Object lock = new Object();
    private final LocationHub locationHub;
    private final SensorManager sensorManager;
    private final Sensor magnetometerSensor;
    private int updateMode;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest fix from the hub. It is null until the first fix and after each invalidation, and
     * readers copy the reference into a local before using it.
     */
    private Location location = null;
    /**
     * Position of the last marker stored by addMarker, used for the minimum spacing check.
     */
    private Location last_location;
    private SharedPreferences sp;
    /**
     * Metres. getMinDistancePref clamps it to at least 1.
     */
    private int minDistanceBetweenMarkers = 2;
    private Context context;
    /**
     * Single-shot markers waiting for a fix, capped at 16 by dropping the oldest.
     */
    private List<MMarker> queue = Collections.synchronizedList(new ArrayList<>());
    private boolean registered = false;
    private boolean filterZeroSpeed;

    /**
     * Latest magnetometer axes as delivered by the platform, in microtesla.
     */
    private float Bx = 0, By = 0, Bz = 0;


    /**
     * Stays at NO_CONTACT until the sensor reports an accuracy.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_NO_CONTACT;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Both keys trigger the same recompute, though only dist_between_markers is read.
            if ("maps_accuracy".equals(key) || "dist_between_markers".equals(key)) {
                minDistanceBetweenMarkers = getMinDistancePref();
            } else if ("lastusedMapid".equals(key)) { // map change
            } else if ("filterzerospeed".equals(key)) {
                filterZeroSpeed = sp.getBoolean("filterzerospeed", true);
            } else if ("fused_location_provider".equals(key) || LocationMode.PREF_KEY.equals(key)) {
                // Discards the cached fix so that no marker is placed with a position from the
                // previous provider setting. The next fix from the hub refills it.
                invalidateCachedLocation();
            }
        }
    };

    /**
     * Prevents adding or removing the hub listener twice.
     */
    private boolean providerStarted = false;

    public MapController(Context context) {
        this.context = context;
        updateMode = CONTINIOUS_MODE;

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        filterZeroSpeed = sp.getBoolean("filterzerospeed", true);

        locationHub = LocationHub.getInstance(context);
        sensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a magnetometer.
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        /* read preferences */
        minDistanceBetweenMarkers = getMinDistancePref();
    }

    private void invalidateCachedLocation() {
        location = null;
    }

    public void start() {
        Log.d(LOG_TAG, "locations updates start");

        // The flag keeps repeated start calls from registering the preference listener more than
        // once.
        if (registered == false) {
            sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            registered = true;
        }

        startLocationUpdates();
        sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    public void stop() {
        Log.d(LOG_TAG, "locations updates stop");
        if (registered == true) {
            sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            registered = false;
        }

        stopLocationUpdates();
        sensorManager.unregisterListener(this);
        // After stop, isReady stays false until a fresh fix arrives following the next start.
        invalidateCachedLocation();
    }

    public float getAccuracy() {
        if (location == null)
            return 0.0f;
        else
            return location.getAccuracy();
    }

    /**
     * Ready only when a fix exists and that fix carries an accuracy value.
     */
    public boolean isReady() {
        if (location == null)
            return false;

        return location.hasAccuracy();
    }

    public Location getLastLocation() {
        Location loc = location;
        if (loc == null)
            return null;
        // Returns a copy, so callers cannot change the cached fix.
        return new Location(loc);
    }

    public void locationDisabled() {
        invalidateCachedLocation();
    }

    /**
     * Switching to continuous mode resubscribes. Switching to single-shot does not unsubscribe
     * here, because the callback unsubscribes after the next ready fix.
     */
    public void setUpdateMode(int mode) {
        updateMode = mode;
        if (updateMode == CONTINIOUS_MODE)
            startLocationUpdates();
    }

    public void addMarkerSingleLocationUpdate(float intensity, int markerType
            , int sensitivity, int searchmode, float search_error, int devicetype
            , float cp_2s, float magnetic, int mag_accuracy, float temperature, float pressure) {

        // The current fix may be null or stale here. Its position fields are overwritten when the
        // next ready fix arrives. The map id is captured now, defaulting to 0.
        queue.add(createMarker(location, intensity, markerType, sensitivity, searchmode, search_error, devicetype, sp.getLong("lastusedMapid", 0),
                cp_2s, magnetic, mag_accuracy, temperature, pressure));
        // With 16 markers queued, adding a 17th drops the oldest.
        if (queue.size() > 16) {
            queue.remove(0);
        }
        // Ensures a fix will arrive to complete the queued marker.
        startLocationUpdates();
    }

    /**
     * Position fields keep their MMarker defaults when the location is null. The timestamp is the
     * creation time, not the fix time.
     */
    public static MMarker createMarker(Location location, float intensity, int markerType
            , int sensitivity, int searchmode, float search_error, int devicetype, long currentMapId
            , float cp_2s, float magnetic, int mag_accuracy, float temperature, float pressure) {

        MMarker marker = new MMarker();
        marker.timestamp = System.currentTimeMillis();
        if (location != null) {
            marker.accuracy = location.getAccuracy();
            marker.lat = location.getLatitude();
            marker.lon = location.getLongitude();
            marker.wgs84_altitude = (float) location.getAltitude();
            marker.speed = location.getSpeed();
        }
        marker.type = markerType;
        marker.intensity = intensity;
        marker.mapId = currentMapId;
        marker.search_error = search_error;
        marker.sensitivity = sensitivity;
        marker.searchMode = searchmode;
        marker.deviceType = devicetype;
        marker.cp_2s = cp_2s;
        marker.magnetic = magnetic;
        marker.mag_accuracy = mag_accuracy;
        marker.temperature = temperature;
        marker.pressure = pressure;
        return marker;
    }

    /**
     * A negative map id returns from the whole method, so no broadcast is sent. Otherwise the
     * broadcast is sent after the insert, outside the lock, asking the map to refresh its tile
     * provider.
     */
    public void addMarkerToDb(MMarker marker) {
        synchronized (lock) {
            if (marker.mapId < 0)
                return;
            long start = System.currentTimeMillis();
            String currentMapName = MapsDatabase.instance().getFilenameById(context, marker.mapId);
            MapsDatabase.instance().insert(context, currentMapName, marker);
            long end = System.currentTimeMillis() - start;
            Log.d(LOG_TAG, "Insertion time: " + end + " ms");
        }

        Intent intent = new Intent(INTENT_ACTION_UPDATE_MAP);
        intent.putExtra("updateTileProvider", true);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Rejects, in order: no fix, a fix closer to the last stored marker than the minimum distance,
     * speed below 0.1 m/s while the zero-speed filter is on, and a negative map id. For example,
     * with a spacing of 2 m, a fix 1.5 m from the last marker returns false.
     */
    public boolean addMarker(float intensity, int markerType, int sensivity, int searchmode,
                             float search_error, int devicetype, float cp_2s, float magnetic, int mag_accuracy,
                             float temperature, float pressure) {
        Location markerLocation = location;
        if (markerLocation == null)
            return false;

        if (last_location != null) {
            if (markerLocation.distanceTo(last_location) < minDistanceBetweenMarkers) {
                return false;
            }
        }

        if (markerLocation.getSpeed() < 0.1 && filterZeroSpeed) {
            return false;
        }

        long currentMapId = sp.getLong("lastusedMapid", 0);
        if (currentMapId < 0) {
            return false;
        }

        addMarkerToDb(createMarker(markerLocation, intensity, markerType, sensivity, searchmode, search_error,
                devicetype, currentMapId, cp_2s, magnetic, mag_accuracy, temperature, pressure));
        // Updated only after a successful insert, and copied so that spacing is measured from the
        // stored marker's position.
        last_location = new Location(markerLocation);

        return true;
    }

    /**
     * Shares the static lock with inserts. A negative map id is ignored, and no map-update
     * broadcast is sent.
     */
    public void deleteMarkerfromDB(HPoint point, long map_id) {
        synchronized (lock) {
            if (map_id < 0)
                return;

            long start = System.currentTimeMillis();
            String currentMapName = MapsDatabase.instance().getFilenameById(context, map_id);
            MapsDatabase.instance().delete(context, currentMapName, point);
            long end = System.currentTimeMillis() - start;
            Log.d(LOG_TAG, "Delete time: " + end + " ms");
        }
    }

    /**
     * Falls back to 2 when the value is empty and clamps smaller values to 1, so "0" gives 1.
     */
    private int getMinDistancePref() {
        String minDistanceS = sp.getString("dist_between_markers", Integer.toString(2));

        if (minDistanceS.length() == 0) {
            return 2;
        }
        int minDistance = Integer.parseInt(minDistanceS);
        if (minDistance < 1)
            minDistance = 1;

        return minDistance;
    }

    private void startLocationUpdates() {
        if (providerStarted)
            return;
        locationHub.addListener(iLocationProviderCallback, false);
        providerStarted = true;
    }

    private void stopLocationUpdates() {
        if (!providerStarted)
            return;
        // Clearing the cached fix means a later restart waits for a fresh fix.
        locationHub.removeListener(iLocationProviderCallback);
        invalidateCachedLocation();
        providerStarted = false;
    }

    private void updateEffectiveLocation(Location candidate) {
        if (candidate == null) {
            return;
        }

        // Keeps a copy so that the hub's object is not shared.
        location = new Location(candidate);
    }

    private ILocationProviderCallback iLocationProviderCallback = new ILocationProviderCallback() {
        @Override
        public void onLocationChanged(Location loc) {
            updateEffectiveLocation(loc);
            // In single-shot mode, the first fix with accuracy completes at most the oldest queued
            // marker and then unsubscribes, even when the queue is empty. Other queued markers
            // wait for the next subscription.
            if (updateMode == SINGLESHOT_MODE && isReady()) {
                if (queue.size() > 0) {
                    MMarker marker = queue.get(0);
                    Location markerLocation = location;

                    if (markerLocation != null) {
                        marker.accuracy = markerLocation.getAccuracy();
                        marker.lat = markerLocation.getLatitude();
                        marker.lon = markerLocation.getLongitude();
                        marker.wgs84_altitude = (float) markerLocation.getAltitude();
                        marker.speed = markerLocation.getSpeed();
                    }

                    addMarkerToDb(marker);
                    queue.remove(0);
                }
                stopLocationUpdates();
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Ignores other sensor types and any event without exactly three axes.
        if (sensorEvent.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
            return;
        if (sensorEvent.values.length != 3)
            return;

        Bx = sensorEvent.values[0];
        By = sensorEvent.values[1];
        Bz = sensorEvent.values[2];

        accuracy = sensorEvent.accuracy;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        this.accuracy = i;
    }

    /**
     * Maps the platform accuracy code to a localized label. Unknown codes give not_available.
     */
    public String getMagnetAccuracyToStr() {
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                return context.getString(R.string.SENSOR_STATUS_NO_CONTACT);

            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                return context.getString(R.string.SENSOR_STATUS_UNRELIABLE);

            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return context.getString(R.string.SENSOR_STATUS_ACCURACY_LOW);

            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return context.getString(R.string.SENSOR_STATUS_ACCURACY_MEDIUM);

            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return context.getString(R.string.SENSOR_STATUS_ACCURACY_HIGH);
            default:
                return context.getString(R.string.not_available);
        }
    }

    public int getMagnetAccuracy() {
        return accuracy;
    }

    public Sensor getMagnetSensor() {
        return magnetometerSensor;
    }

    public float get_magnetic() {
        // Field magnitude multiplied by 1000, turning microtesla into nanotesla. For example, axes
        // of 30, 40 and 0 give 50, returned as 50000.
        return (float) (Math.sqrt(Bx * Bx + By * By + Bz * Bz) * 1000.0f);
    }
}
