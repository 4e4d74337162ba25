package heatmap;

import android.location.Location;

/**
 * A definition for objects that expect to receive updates from ILocationProviders.
 */

public interface ILocationProviderCallback {

    /**
     * A callback used to return a new location, after an ILocationProvider has been started.
     *
     * @param loc The location to be returned.
     */
    void onLocationChanged(Location loc);
}
