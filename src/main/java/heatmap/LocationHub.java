package heatmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Coordinates a single active location provider while fanning location updates out to every
 * interested observer.
 *
 * <p>Observers register via {@link #addListener(ILocationProviderCallback)}. Registering the first
 * listener starts the provider; unregistering the last listener stops it immediately so the hub
 * does not keep acquiring location while nothing consumes it. When the provider cannot start, the
 * hub retries every two seconds for as long as at least one listener is still registered.
 */
public class LocationHub {

    /** Delay between provider start retries after a failed start. */
    private static final long RETRY_INTERVAL_MILLIS = 2000L;

    /**
     * Lazily created under INSTANCE_LOCK. It holds only the application context.
     */
    private static LocationHub instance;
    private static final Object INSTANCE_LOCK = new Object();

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<ILocationProviderCallback> listeners = new LinkedHashSet<>();
    private final SharedPreferences sharedPreferences;

    private ILocationProvider locationProvider;
    private Location lastKnownLocation;
    private boolean providerStarted = false;
    private boolean retryPending = false;
    /**
     * Incremented on every start attempt. lastKnownLocationGeneration ties the cached fix to the
     * run that produced it. -1 means no fix, since the first start already makes the generation 1.
     */
    private long providerGeneration = 0L;
    private long lastKnownLocationGeneration = -1L;

    private final Runnable retryStartRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (LocationHub.this) {
                retryPending = false;
                if (providerStarted || listeners.isEmpty()) {
                    return;
                }
                // Dropping the provider makes ensureProviderLocked reread the preference and build
                // a fresh instance.
                locationProvider = null;
                startProviderIfNeededLocked();
            }
        }
    };

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
        if (!"fused_location_provider".equals(key) && !"location_mode".equals(key)) {
            return;
        }
        synchronized (LocationHub.this) {
            restartProviderLocked();
        }
    };

    private final ILocationProviderCallback providerCallback = new ILocationProviderCallback() {
        @Override
        public void onLocationChanged(Location loc) {
            if (loc == null) {
                return;
            }

            // Copied outside the lock. The cached fix and the dispatched fix are separate objects,
            // so listeners cannot alter the cached one.
            Location locationCopy = new Location(loc);
            List<ILocationProviderCallback> listenersSnapshot;
            synchronized (LocationHub.this) {
                lastKnownLocation = new Location(loc);
                lastKnownLocationGeneration = providerGeneration;
                // Snapshot so that dispatching happens without holding the hub lock.
                listenersSnapshot = new ArrayList<>(listeners);
            }

            for (ILocationProviderCallback listener : listenersSnapshot) {
                dispatchLocation(listener, locationCopy);
            }
        }
    };

    public static LocationHub getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new LocationHub(context.getApplicationContext());
            }
            return instance;
        }
    }

    private LocationHub(Context appContext) {
        this.appContext = appContext;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Registers an observer and replays the last known location to it. Location updates are
     * delivered on the main thread. Passing {@code null} is a no-op.
     */
    public void addListener(ILocationProviderCallback listener) {
        addListener(listener, true);
    }

    /**
     * Registers an observer with explicit control over immediate replay of the last known location.
     *
     * @param replayLastKnownLocation {@code true} delivers the current hub location immediately;
     *     {@code false} waits for the next fresh update.
     */
    public void addListener(ILocationProviderCallback listener, boolean replayLastKnownLocation) {
        if (listener == null) {
            return;
        }

        Location replayLocation = null;
        synchronized (this) {
            listeners.add(listener);
            startProviderIfNeededLocked();
            // Replays only a fix from the current run. Any stop followed by a start bumps the
            // generation, so an older fix is never replayed.
            if (replayLastKnownLocation && lastKnownLocationGeneration == providerGeneration) {
                replayLocation = copyLocation(lastKnownLocation);
            }
        }

        if (replayLocation != null) {
            dispatchLocation(listener, replayLocation);
        }
    }

    /**
     * Unregisters an observer; {@code null} is a no-op. The provider is stopped when the last
     * observer goes away.
     */
    public void removeListener(ILocationProviderCallback listener) {
        if (listener == null) {
            return;
        }

        synchronized (this) {
            listeners.remove(listener);
            // Stops right away when the last listener leaves, so location is not acquired while
            // unused.
            if (listeners.isEmpty()) {
                stopProviderLocked();
            }
        }
    }

    /**
     * Returns a copy of the most recent location from the current provider run, or {@code null}
     * if there is none.
     */
    public Location getLastKnownLocation() {
        synchronized (this) {
            if (lastKnownLocationGeneration != providerGeneration) {
                return null;
            }
            return copyLocation(lastKnownLocation);
        }
    }

    private void startProviderIfNeededLocked() {
        if (listeners.isEmpty() || providerStarted) {
            return;
        }

        ensureProviderLocked();

        // Also incremented on failed starts, so each retry makes an earlier fix non-replayable.
        providerGeneration++;
        providerStarted = locationProvider.start(providerCallback);

        if (!providerStarted) {
            scheduleRetryLocked();
        }
    }

    private void ensureProviderLocked() {
        if (locationProvider != null) {
            return;
        }

        boolean fused = sharedPreferences.getBoolean("fused_location_provider", false);
        if (fused) {
            locationProvider = new FusedLocationProviderImpl(appContext);
        } else {
            locationProvider = new LocationProviderImpl(appContext);
        }
    }

    private void restartProviderLocked() {
        stopProviderLocked();
        // Drops the fix from the previous provider so it is not replayed to new listeners.
        invalidateLastKnownLocationLocked();
        if (!listeners.isEmpty()) {
            startProviderIfNeededLocked();
        }
    }

    private void stopProviderLocked() {
        cancelRetryLocked();
        // A provider whose start failed is never stopped.
        if (providerStarted && locationProvider != null) {
            locationProvider.stop();
        }
        providerStarted = false;
        locationProvider = null;
    }

    private void scheduleRetryLocked() {
        // At most one retry is queued, and none while there are no listeners.
        if (retryPending || listeners.isEmpty()) {
            return;
        }
        retryPending = true;
        mainHandler.postDelayed(retryStartRunnable, RETRY_INTERVAL_MILLIS);
    }

    private void cancelRetryLocked() {
        if (!retryPending) {
            return;
        }
        retryPending = false;
        mainHandler.removeCallbacks(retryStartRunnable);
    }

    private Location copyLocation(Location source) {
        return source == null ? null : new Location(source);
    }

    private void invalidateLastKnownLocationLocked() {
        lastKnownLocation = null;
        lastKnownLocationGeneration = -1L;
    }

    private void dispatchLocation(ILocationProviderCallback listener, Location location) {
        mainHandler.post(() -> {
            synchronized (LocationHub.this) {
                // A listener removed after this was posted gets nothing. The callback itself runs
                // outside the lock.
                if (!listeners.contains(listener)) {
                    return;
                }
            }

            // Each delivery gets its own copy, so one listener's changes cannot reach another.
            listener.onLocationChanged(new Location(location));
        });
    }
}
