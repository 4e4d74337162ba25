// Stand-in for the Google Maps renderer, which needs the Play services app and can't run under
// Robolectric: MapView hands its OnMapReadyCallback a GoogleMap whose delegate draws nothing and
// answers every call, so the app's own code after onMapReady runs. It keeps the camera, a visible
// region on a screen of SCREEN_WIDTH x SCREEN_HEIGHT pixels (screen points and places convert
// linearly within it) and everything the app adds to the map. A test turns it on with
// @Config(instrumentedPackages = "com.google.android.gms.maps", shadows = MapStandIn.class), and
// a SupportMapFragment's map with MapStandIn.Fragment.class among the shadows. It also stands in
// for the Play services app itself: with MapStandIn.PlayServices.class among the shadows (and
// "com.google.android.gms.common" instrumented), Play services count as available.
package stub;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MapView.class)
public class MapStandIn extends ShadowViewGroup {
    public static final int SCREEN_WIDTH = 480, SCREEN_HEIGHT = 800;
    /** What the screen shows; moving the camera keeps its size around the new centre. */
    public static LatLngBounds visible = new LatLngBounds(new LatLng(55.70, 37.55), new LatLng(55.80, 37.67));
    public static float zoom = 14;
    /** The options of everything added to the map (tile overlays, markers, circles, ground overlays). */
    public static final List<Object> added = new ArrayList<>();
    /** The listeners the app set on the map, by the setter's name. */
    private static final Map<String, Object> listeners = new HashMap<>();

    /** A tap on the map at this place, as the renderer reports it to the app. */
    public static void click(LatLng place) {
        Object listener = listeners.get("setOnMapClickListener");
        // the map hands its click listener on through a wrapper whose one method takes the place
        for (Method m : listener.getClass().getMethods())
            if (Arrays.equals(m.getParameterTypes(), new Class<?>[] {LatLng.class})) {
                try {
                    m.setAccessible(true);
                    m.invoke(listener, place);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        ready(callback);
    }

    /** The same map in a SupportMapFragment. */
    @Implements(SupportMapFragment.class)
    public static class Fragment {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            ready(callback);
        }
    }

    /** The Play services app, installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private static void ready(OnMapReadyCallback callback) {
        added.clear();
        listeners.clear();
        answerFactory(CameraUpdateFactory.class);
        answerFactory(BitmapDescriptorFactory.class);
        GoogleMap map = new GoogleMap(answer(IGoogleMapDelegate.class));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Fills a factory's unset static delegate, which MapsInitializer sets when the renderer loads. */
    private static void answerFactory(Class<?> factory) {
        for (Field field : factory.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !field.getType().isInterface()) continue;
            try {
                field.setAccessible(true);
                if (field.get(null) == null) field.set(null, answer(field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T answer(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Answer());
    }

    /** The place at a screen point. */
    private static LatLng place(Point p) {
        return new LatLng(visible.northeast.latitude - (visible.northeast.latitude - visible.southwest.latitude) * p.y / SCREEN_HEIGHT,
                visible.southwest.longitude + (visible.northeast.longitude - visible.southwest.longitude) * p.x / SCREEN_WIDTH);
    }

    /** The screen point of a place. */
    private static Point point(LatLng l) {
        return new Point((int) Math.round((l.longitude - visible.southwest.longitude) / (visible.northeast.longitude - visible.southwest.longitude) * SCREEN_WIDTH),
                (int) Math.round((visible.northeast.latitude - l.latitude) / (visible.northeast.latitude - visible.southwest.latitude) * SCREEN_HEIGHT));
    }

    private static void moveTo(LatLng centre) {
        double halfLat = (visible.northeast.latitude - visible.southwest.latitude) / 2;
        double halfLng = (visible.northeast.longitude - visible.southwest.longitude) / 2;
        visible = new LatLngBounds(new LatLng(centre.latitude - halfLat, centre.longitude - halfLng),
                new LatLng(centre.latitude + halfLat, centre.longitude + halfLng));
    }

    /** One delegate object: calls that hand it something keep it, calls that ask get it back or a plain value. */
    private static final class Answer implements InvocationHandler {
        private final Map<Method, Object> made = new HashMap<>();
        private IObjectWrapper kept;

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return "map stand-in " + method.getDeclaringClass().getSimpleName();
                }
            }
            Object[] given = args == null ? new Object[0] : args;
            if (method.getName().startsWith("setOn") && given.length == 1) listeners.put(method.getName(), given[0]);
            for (Object arg : given) {
                if (arg == null) continue;
                String kind = arg.getClass().getSimpleName();
                if (kind.endsWith("Options")) added.add(arg);
                if (arg instanceof IObjectWrapper) {
                    kept = (IObjectWrapper) arg;
                    Object update = unwrap(kept);
                    // camera updates carry what the factory was given
                    if (update instanceof Object[])
                        for (Object part : (Object[]) update) {
                            if (part instanceof LatLng) moveTo((LatLng) part);
                            if (part instanceof CameraPosition) moveTo(((CameraPosition) part).target);
                            if (part instanceof Float) zoom = (Float) part;
                        }
                }
            }
            Class<?> type = method.getReturnType();
            if (type == void.class) return null;
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return method.getName().contains("MaxZoom") ? 21f : 0f;
            if (type == double.class) return 0d;
            if (type == String.class) return "";
            if (type == CameraPosition.class)
                return new CameraPosition(visible.getCenter(), zoom, 0, 0);
            if (type == VisibleRegion.class)
                return new VisibleRegion(new LatLng(visible.southwest.latitude, visible.southwest.longitude),
                        new LatLng(visible.southwest.latitude, visible.northeast.longitude),
                        new LatLng(visible.northeast.latitude, visible.southwest.longitude),
                        new LatLng(visible.northeast.latitude, visible.northeast.longitude), visible);
            if (type == LatLng.class) {
                for (Object arg : given)
                    if (arg instanceof IObjectWrapper && unwrap((IObjectWrapper) arg) instanceof Point)
                        return place((Point) unwrap((IObjectWrapper) arg));
                return visible.getCenter();
            }
            if (type == IObjectWrapper.class) {
                // the projection's screen point of a place
                if (method.getDeclaringClass().getSimpleName().equals("IProjectionDelegate"))
                    for (Object arg : given)
                        if (arg instanceof LatLng) return ObjectWrapper.wrap(point((LatLng) arg));
                // a factory's product: the update it stands for
                if (method.getDeclaringClass().getName().contains("Factory") || method.getDeclaringClass().getName().contains("internal.maps"))
                    if (given.length > 0 && !(given[0] instanceof IObjectWrapper)) return ObjectWrapper.wrap(given);
                return kept != null ? kept : ObjectWrapper.wrap(null);
            }
            if (type.isInterface()) {
                // each added object is its own; what a getter returns stays the same
                if (method.getName().startsWith("add")) return answer(type);
                return made.computeIfAbsent(method, m -> answer(type));
            }
            return null;
        }

        private static Object unwrap(IObjectWrapper wrapper) {
            try {
                return ObjectWrapper.unwrap(wrapper);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
