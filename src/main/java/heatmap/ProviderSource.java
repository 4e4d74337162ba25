/*
 * Adapts LocationHub to the Maps LocationSource interface: activate stores the map's listener and
 * registers one internal callback with the hub, that callback forwards each Location to the
 * current listener, and deactivate unregisters it and drops the listener.
 */
package heatmap;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;

public class ProviderSource implements LocationSource {

    private boolean started =false;
    private final LocationHub locationHub;

    public ProviderSource(Context context) {
        locationHub = LocationHub.getInstance(context);
    }

    private OnLocationChangedListener listener;
    private final ILocationProviderCallback
        locationProviderCallback = new ILocationProviderCallback() {
            @Override
            public void onLocationChanged(Location location) {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        };

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        listener = onLocationChangedListener;
        // Repeated activate calls only swap the listener; the started flag keeps the callback from
        // being added to the hub twice.
        if (started) return;
        //connect to location hub, get location
        locationHub.addListener(locationProviderCallback);
        started = true;
    }

    @Override
    public void deactivate() {
        if (started) {
            //disconnect from location hub
            locationHub.removeListener(locationProviderCallback);
            started = false;
            listener = null;
        }
    }
}
