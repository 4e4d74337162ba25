// Stand-in for Google Play services' fused location provider, which needs the Play services app
// and can't run under Robolectric: LocationServices hands the app a client that answers from
// Android's own LocationManager, where a test sets the device's position (Robolectric's
// ShadowLocationManager). A test class turns it on with
// @Config(instrumentedPackages = "com.google.android.gms.location", shadows = LocationStandIn.class).
package stub;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(LocationServices.class)
public class LocationStandIn {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    /** A client whose current and last location are the newest fix of the enabled providers; other calls do nothing. */
    private static FusedLocationProviderClient client(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (self, method, args) -> {
                    if (method.getName().equals("getCurrentLocation") || method.getName().equals("getLastLocation")) {
                        Location newest = null;
                        for (String provider : manager.getProviders(true)) {
                            Location fix = manager.getLastKnownLocation(provider);
                            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
                        }
                        return Tasks.forResult(newest);
                    }
                    if (method.getReturnType() == Task.class) return Tasks.forResult(null);
                    if (method.getName().equals("hashCode")) return System.identityHashCode(self);
                    if (method.getName().equals("equals")) return self == args[0];
                    return null;
                });
    }
}
