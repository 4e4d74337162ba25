/*
 * Subscribes to the platform LocationManager and delivers at most one fix per time window to a
 * single callback. start picks the GPS or network provider from the granted permissions, clears
 * old window state and requests updates at a short sampling interval on the main looper. Each
 * incoming fix goes to offerLocation, which keeps the preferred candidate under aggregationLock.
 * The first fix of a window posts a delayed flush that hands a copy of the kept fix to the
 * callback. stop removes the listener, cancels any pending flush and drops the callback, so start
 * must run again before anything is delivered.
 */
package heatmap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.Log;

import utils.MyUtils;

public class LocationProviderImpl implements ILocationProvider {
    public static final String LOG_TAG = LocationProviderImpl.class.getSimpleName();

    /**
     * Window length: the first fix of a window schedules the flush this many milliseconds later.
     */
    private static final int DEFAULT_LOCATION_INTERVAL_MILLIS = 2000;
    /**
     * Passed as the minimum time between updates, so a 2000 ms window can collect about eight
     * candidate fixes when the provider delivers at this rate.
     */
    private static final int DEFAULT_SAMPLING_INTERVAL_MILLIS = 250;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards bestLocationInWindow and flushScheduled, and the flush reads the callback under it.
     */
    private final Object aggregationLock = new Object();
    private ILocationProviderCallback callback;
    /**
     * Preferred fix since the last flush, or null when nothing is pending.
     */
    private Location bestLocationInWindow;
    /**
     * True while a flush is posted, so offerLocation posts only one flush per window.
     */
    private boolean flushScheduled = false;
    /**
     * Read once in start, so a preference change only takes effect on the next start.
     */
    private String locationMode = LocationMode.BEST_ACCURACY;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            offerLocation(loc);
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    private final Runnable flushBestLocationRunnable = new Runnable() {
        @Override
        public void run() {
            Location locationToDeliver;
            ILocationProviderCallback callbackToDeliver;

            // The kept fix is copied and cleared under the lock and delivered outside it, so the
            // callback never runs while holding the lock. Resetting flushScheduled here lets a fix
            // that arrives afterwards open a new window.
            synchronized (aggregationLock) {
                flushScheduled = false;
                locationToDeliver = bestLocationInWindow == null
                        ? null
                        : new Location(bestLocationInWindow);
                bestLocationInWindow = null;
                callbackToDeliver = callback;
            }

            // Nothing was collected in this window, or stop has already cleared the callback.
            if (locationToDeliver == null || callbackToDeliver == null) {
                return;
            }

            callbackToDeliver.onLocationChanged(locationToDeliver);
        }
    };

    public LocationProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean start(ILocationProviderCallback callback) {
        // The callback is stored before updates are requested so that the first flush finds it.
        this.callback = callback;

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.w(LOG_TAG, "Cannot start location updates: LocationManager is unavailable.");
            return false;
        }

        try {
            locationMode = LocationMode.read(context);
            boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;

            boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;

            String locationProvider = resolveLocationProvider(
                    locationManager,
                    hasFineLocationPermission,
                    hasCoarseLocationPermission
            );
            // resolveLocationProvider has already logged why no provider could be used.
            if (locationProvider == null) {
                return false;
            }

            // Drops any fix or flush left over from an earlier run so that it is not delivered to
            // the new callback.
            clearAggregationState();
            requestLocationUpdates(locationManager, locationProvider, DEFAULT_SAMPLING_INTERVAL_MILLIS);
            return true;
        } catch (SecurityException exception) {
            Log.w(LOG_TAG, "Cannot start location updates: permission was revoked before requestLocationUpdates completed.");
            Log.e(LOG_TAG, Log.getStackTraceString(exception));
        } catch (Exception exception) {
            Log.e(LOG_TAG, Log.getStackTraceString(exception));
        }
        return false;
    }

    @Override
    public void stop() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Removing the listener first stops new fixes before the pending flush is cancelled.
            locationManager.removeUpdates(locationListener);
        }
        clearAggregationState();
        // With the callback null, any flush that still runs delivers nothing.
        callback = null;
    }

    /**
     * Providers are tried in priority order: GPS needs fine permission, and network accepts fine
     * or coarse. For example, with only coarse permission and the network provider enabled, the
     * result is NETWORK_PROVIDER. If neither provider qualifies, the method logs the reason that
     * matches the permission state and returns null.
     */
    private String resolveLocationProvider(
            LocationManager locationManager,
            boolean hasFineLocationPermission,
            boolean hasCoarseLocationPermission
    ) {
        if (hasFineLocationPermission && isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }

        if ((hasFineLocationPermission || hasCoarseLocationPermission)
                && isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER)) {
            if (!hasFineLocationPermission) {
                Log.d(LOG_TAG, "Using NETWORK_PROVIDER because only coarse location permission is granted.");
            } else {
                Log.d(LOG_TAG, "Using NETWORK_PROVIDER because GPS_PROVIDER is unavailable or disabled.");
            }
            return LocationManager.NETWORK_PROVIDER;
        }

        if (!hasFineLocationPermission && !hasCoarseLocationPermission) {
            Log.w(LOG_TAG, "Cannot start location updates: no location permission is granted.");
        } else if (!hasFineLocationPermission && hasCoarseLocationPermission) {
            Log.w(LOG_TAG, "Cannot start location updates: coarse permission is granted, but NETWORK_PROVIDER is unavailable or disabled.");
        } else {
            Log.w(LOG_TAG, "Cannot start location updates: fine permission is granted, but neither GPS_PROVIDER nor NETWORK_PROVIDER is available and enabled.");
        }
        return null;
    }

    private boolean isProviderEnabled(LocationManager locationManager, String providerName) {
        // Checking membership first avoids asking about a provider the device does not have. Any
        // exception from the enabled check counts as disabled.
        if (!locationManager.getAllProviders().contains(providerName)) {
            return false;
        }

        try {
            return locationManager.isProviderEnabled(providerName);
        } catch (Exception exception) {
            return false;
        }
    }

    private void requestLocationUpdates(
            LocationManager locationManager,
            String locationProvider,
            int samplingIntervalMillis
    ) {
        // A minimum distance of 0 means updates are limited only by time. Passing the main looper
        // runs the listener on the main thread, the same thread the flush is posted to.
        locationManager.requestLocationUpdates(
                locationProvider,
                samplingIntervalMillis,
                0,
                locationListener,
                context.getMainLooper()
        );
    }

    /**
     * Stores a copy, so later changes to the passed object do not alter the kept fix. For example,
     * with fixes arriving at 0, 250 and 500 ms, only the first posts a flush, which delivers the
     * preferred of the three at about 2000 ms.
     */
    private void offerLocation(Location candidate) {
        if (candidate == null) {
            return;
        }

        synchronized (aggregationLock) {
            if (shouldReplaceLocation(candidate, bestLocationInWindow)) {
                bestLocationInWindow = new Location(candidate);
            }

            if (!flushScheduled) {
                flushScheduled = true;
                mainHandler.postDelayed(flushBestLocationRunnable, DEFAULT_LOCATION_INTERVAL_MILLIS);
            }
        }
    }

    /**
     * In last_updated mode the newer fix wins. Otherwise MyUtils.isBetterLocation decides, which
     * is also used when there is no current fix yet in the window.
     */
    private boolean shouldReplaceLocation(Location candidate, Location currentSelectedLocation) {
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
        // Runs outside the lock and cancels a posted flush, so an old window cannot fire after a
        // restart.
        mainHandler.removeCallbacks(flushBestLocationRunnable);
    }
}
