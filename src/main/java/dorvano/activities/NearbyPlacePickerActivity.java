/*
 * Lets the user pick a centre point on a full-screen map and returns it as the activity result,
 * drawing a circle of the requested radius that stays centred on the camera. The radius comes from
 * the launching intent and only drives the hint text, the circle and the initial zoom. The map
 * loads asynchronously, so onMapReady positions the camera before the circle is added at the
 * camera target. The camera position is saved across recreation and takes priority over the
 * incoming coordinates. The chosen centre is always the camera target at the moment Choose is
 * pressed.
 */
package dorvano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.mitavio.scid.R;

import ui.UIInsets;

/**
 * Полноэкранный выбор центра «Места рядом» с кругом-превью радиуса.
 * Если центр передан в extra, камера предзумится под радиус.
 */
public class NearbyPlacePickerActivity extends AppCompatActivity {

    /**
     * Input and output keys: the caller passes a start point and radius, and the result intent
     * reuses EXTRA_LAT and EXTRA_LNG for the chosen point.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_RADIUS_KM = "radius_km";

    private static final String STATE_LAT = "camera_lat";
    private static final String STATE_LNG = "camera_lng";
    private static final String STATE_ZOOM = "camera_zoom";

    /**
     * Fallback camera used only when there is neither a saved camera nor both input coordinates.
     */
    private static final LatLng DEFAULT_CENTER = new LatLng(54.0d, 30.0d);
    private static final float DEFAULT_ZOOM = 3f;

    /**
     * Stays null until the async map callback runs, so choose and onSaveInstanceState check it
     * before use.
     */
    private GoogleMap map;
    private Circle circle;
    private int radiusKm;
    private CameraPosition restoredCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_place_picker);
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));
        setTitle(R.string.nearby_picker_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to 50 km when the caller gives no radius; the same value feeds the hint text,
        // the circle and zoomForRadius.
        radiusKm = getIntent().getIntExtra(EXTRA_RADIUS_KM, 50);
        // onSaveInstanceState writes all three camera keys together, so checking STATE_ZOOM alone
        // is enough; nothing is saved if the map was never ready.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            // Сохранённая позиция камеры важнее входных extra.
            restoredCamera = CameraPosition.fromLatLngZoom(
                    new LatLng(savedInstanceState.getDouble(STATE_LAT),
                            savedInstanceState.getDouble(STATE_LNG)),
                    savedInstanceState.getFloat(STATE_ZOOM));
        }
        ((TextView) findViewById(R.id.picker_hint)).setText(getString(R.string.nearby_picker_hint, radiusKm));

        findViewById(R.id.picker_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.picker_choose).setOnClickListener(v -> choose());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.picker_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this::onMapReady);
        }
    }

    private void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        Intent intent = getIntent();
        // Three-way priority: restored camera, then the intent's start point zoomed to the radius,
        // then the fallback; both lat and lng extras must be present for the second branch.
        if (restoredCamera != null) {
            // Вращение/возврат: позиция важнее входных extra.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(restoredCamera));
        } else if (intent.hasExtra(EXTRA_LAT) && intent.hasExtra(EXTRA_LNG)) {
            LatLng start = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0d), intent.getDoubleExtra(EXTRA_LNG, 0d));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, zoomForRadius(start.latitude)));
        } else {
            // Фолбэк: дефолтный центр на дефолтном зуме.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_CENTER, DEFAULT_ZOOM));
        }

        int accent = ContextCompat.getColor(this, R.color.app_accent);
        float strokePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        // Added after moveCamera so the initial centre is the position just set, not the map's
        // default target.
        circle = map.addCircle(new CircleOptions()
                .center(map.getCameraPosition().target)
                .radius(radiusKm * 1000d)
                .strokeWidth(strokePx)
                .strokeColor(accent)
                .fillColor(ColorUtils.setAlphaComponent(accent, 0x22)));
        // Круг следует за центром экрана.
        map.setOnCameraMoveListener(() -> circle.setCenter(map.getCameraPosition().target));
    }

    /** Предзум, чтобы ширина видимой области ≈ 2.5× радиус (радиус заметен, но не весь экран). */
    private float zoomForRadius(double latitude) {
        // The result is log2 of the zoom-0 scale over the wanted scale, since each zoom step
        // halves metres per dp. Example: radius 50 km, screen 400 dp wide, latitude 0: target
        // width 125000 m, 312.5 m per dp, 156543.03 / 312.5 ≈ 501, log2 ≈ 8.97.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double widthDp = metrics.widthPixels / metrics.density;
        double targetMeters = radiusKm * 2.5d * 1000d;
        double metersPerDp = targetMeters / widthDp;
        double metersPerDpOnEquator = 156543.03d * Math.cos(Math.toRadians(latitude));
        double zoom = Math.log(metersPerDpOnEquator / metersPerDp) / Math.log(2d);
        // Clamped to [2, 15], so very large radii or narrow screens never zoom out past 2 and tiny
        // radii never zoom in past 15.
        return (float) Math.max(2d, Math.min(15d, zoom));
    }

    private void choose() {
        // Before the map is ready the Choose button does nothing and the activity stays open.
        if (map == null) {
            return;
        }
        LatLng c = map.getCameraPosition().target;
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_LAT, c.latitude)
                .putExtra(EXTRA_LNG, c.longitude));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (map != null) {
            CameraPosition c = map.getCameraPosition();
            outState.putDouble(STATE_LAT, c.target.latitude);
            outState.putDouble(STATE_LNG, c.target.longitude);
            outState.putFloat(STATE_ZOOM, c.zoom);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
