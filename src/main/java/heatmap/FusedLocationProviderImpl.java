/*
 * Turns fused location updates into a throttled stream: it asks the provider for a fix every 250
 * ms, keeps one selected location for each 2000 ms window and hands a copy of it to the caller's
 * callback when the window closes. Candidates enter through locationCallback and go to
 * offerLocation. The first candidate in a window posts flushBestLocationRunnable on the main
 * handler, and that runnable empties the window and delivers the result. bestLocationInWindow,
 * flushScheduled and the callback read in the flush are shared under aggregationLock. start must
 * run before any delivery; stop removes the updates, cancels a pending flush and drops the
 * callback.
 */
package heatmap;

import static com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY;
import static com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.mitavio.scid.Log;

import utils.MyUtils;

public class FusedLocationProviderImpl implements ILocationProvider {

    public static final String LOG_TAG = FusedLocationProviderImpl.class.getSimpleName();
    /**
     * Length of the aggregation window. A flush runs this long after the first candidate of a
     * window, so the callback receives at most one location about every two seconds.
     */
    private static final int DEFAULT_LOCATION_INTERVAL_MILLIS = 2000;
    /**
     * Requested update interval and minimum interval. Against a 2000 ms window this gives roughly
     * eight candidates competing for each delivery.
     */
    private static final int DEFAULT_SAMPLING_INTERVAL_MILLIS = 250;

    private final Context context;
    /**
     * Flushes are posted to the main looper, the same looper that requestLocationUpdates uses for
     * locationCallback, so offers and flushes run on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards bestLocationInWindow, flushScheduled and the snapshot of callback taken in the flush.
     */
    private final Object aggregationLock = new Object();

    private ILocationProviderCallback callback;
    private boolean isLocationListenerStarted = false;
    /**
     * True while a flush is posted and has not run yet. Later candidates therefore do not push the
     * window back, and the window stays anchored to its first candidate.
     */
    private boolean flushScheduled = false;
    /**
     * Starting value only; start replaces it with LocationMode.read, and shouldReplaceLocation
     * checks it for every candidate.
     */
    private String locationMode = "best_accuracy";
    /**
     * Copy of the selected candidate for the open window, or null when no candidate has arrived
     * since the last flush or clear.
     */
    private Location bestLocationInWindow;

    public FusedLocationProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean start(ILocationProviderCallback callback) {
        // The callback is stored before the permission check, so it stays set even when start
        // returns false.
        this.callback = callback;
        // The mode is read again on every start, so a changed setting takes effect at the next
        // start.
        locationMode = LocationMode.read(context);
        final boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        final boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Either permission is enough. Only when both are missing does start return false without
        // requesting updates.
        if (!hasFineLocationPermission && !hasCoarseLocationPermission) {
            Log.w(LOG_TAG, "Cannot start fused location updates: no location permission is granted.");
            return false;
        }

        LocationRequest mLocationRequest;
        // With fine permission the request uses high accuracy and waits for an accurate fix. With
        // coarse permission only, it uses balanced power and does not wait. Both use the same 250
        // ms interval and minimum.
        if (hasFineLocationPermission) {
            mLocationRequest = new LocationRequest.Builder(PRIORITY_HIGH_ACCURACY, (long) DEFAULT_SAMPLING_INTERVAL_MILLIS).setMinUpdateIntervalMillis((long) DEFAULT_SAMPLING_INTERVAL_MILLIS).setWaitForAccurateLocation(true).build();
        } else {
            mLocationRequest = new LocationRequest.Builder(PRIORITY_BALANCED_POWER_ACCURACY, (long) DEFAULT_SAMPLING_INTERVAL_MILLIS).setMinUpdateIntervalMillis((long) DEFAULT_SAMPLING_INTERVAL_MILLIS).setWaitForAccurateLocation(false).build();
        }

        try {
            // Clearing before the request keeps a leftover window or pending flush from an earlier
            // session from being delivered after this start.
            clearAggregationState();
            requestLocationUpdates(mLocationRequest);
            // Set only after the request returned without throwing; stop uses it to decide whether
            // removeLocationUpdates is needed.
            isLocationListenerStarted = true;
            return true;
        } catch (SecurityException securityException) {
            Log.w(LOG_TAG, "Cannot start fused location updates: permission was revoked before requestLocationUpdates completed.");
            Log.e(LOG_TAG, Log.getStackTraceString(securityException));
            return false;
        } catch (Exception exception) {
            Log.e(LOG_TAG, Log.getStackTraceString(exception));
            return false;
        }
    }

    @Override
    public void stop() {
        // Updates are removed only if start succeeded, but the window and callback are cleared in
        // every case, so stop can follow a failed start or be called twice.
        if (isLocationListenerStarted) {
            final FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.removeLocationUpdates(locationCallback);
            isLocationListenerStarted = false;
        }
        // Cancels a pending flush so nothing is delivered after stop; the flush also returns early
        // when it sees a null callback.
        clearAggregationState();
        this.callback = null;
    }

    private void requestLocationUpdates(LocationRequest locationRequest) {
        final FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, context.getMainLooper());
    }

    /**
     * This one instance is passed to both requestLocationUpdates and removeLocationUpdates, and
     * removal is matched against it, so it must remain the same object.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // Every non-null location in the batch is offered in order. getLastLocation is used
            // only when the batch had no non-null entry, and offerLocation drops it if that is
            // null too.
            boolean hasAnyLocation = false;
            for (Location candidate : locationResult.getLocations()) {
                if (candidate == null) {
                    continue;
                }
                hasAnyLocation = true;
                offerLocation(candidate);
            }

            if (!hasAnyLocation) {
                offerLocation(locationResult.getLastLocation());
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
    };

    // Delivers the best location collected during the current aggregation window.
    private final Runnable flushBestLocationRunnable = new Runnable() {
        @Override
        public void run() {
            Location locationToDeliver;
            ILocationProviderCallback callbackToDeliver;
            // The snapshot is taken and the window is emptied under the lock, but the callback is
            // called outside it. A candidate that arrives during delivery sees flushScheduled
            // false and opens a new window.
            synchronized (aggregationLock) {
                flushScheduled = false;
                // Another copy, so the receiver gets its own Location instead of the stored one.
                locationToDeliver = bestLocationInWindow == null ? null : new Location(bestLocationInWindow);
                bestLocationInWindow = null;
                callbackToDeliver = callback;
            }

            // An empty window, or a stop that already cleared the callback, ends the flush with
            // nothing delivered.
            if (locationToDeliver == null || callbackToDeliver == null) {
                return;
            }

            callbackToDeliver.onLocationChanged(locationToDeliver);
            Log.d(LOG_TAG, "Fused location provider: " + locationToDeliver.getLatitude() + " " + locationToDeliver.getLongitude() + " " + locationToDeliver.getAccuracy());
        }
    };

    private void offerLocation(Location candidate) {
        if (candidate == null) {
            return;
        }

        synchronized (aggregationLock) {
            final Location currentSelectedLocation = bestLocationInWindow;
            // The first candidate of a window is compared against null. Whether it replaces
            // anything is decided by the MyUtils method that shouldReplaceLocation picks.
            if (shouldReplaceLocation(candidate, currentSelectedLocation)) {
                bestLocationInWindow = new Location(candidate);
            }

            // Example: a candidate at t=0 posts a flush for t=2000. Candidates at 250 through 1750
            // ms only compete for the slot. The flush at 2000 delivers the winner, and the next
            // candidate posts a new flush.
            if (!flushScheduled) {
                flushScheduled = true;
                mainHandler.postDelayed(flushBestLocationRunnable, DEFAULT_LOCATION_INTERVAL_MILLIS);
            }
        }
    }

    private boolean shouldReplaceLocation(Location candidate, Location currentSelectedLocation) {
        // In last-updated mode MyUtils.isNewerLocation decides; otherwise MyUtils.isBetterLocation
        // does. Either may receive a null current selection.
        if (LocationMode.isLastUpdated(locationMode)) {
            return MyUtils.isNewerLocation(candidate, currentSelectedLocation);
        }
        return MyUtils.isBetterLocation(candidate, currentSelectedLocation);
    }

    private void clearAggregationState() {
        synchronized (aggregationLock) {
            bestLocationInWindow = null;
            flushScheduled = false;
        }
        // Runs outside the lock and removes every pending post of the flush runnable from
        // mainHandler.
        mainHandler.removeCallbacks(flushBestLocationRunnable);
    }
}
