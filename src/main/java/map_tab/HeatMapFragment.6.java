package map_tab;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.mitavio.scid.R;
import custom_views.HeatScaleView;

import heatmap.ColorScale;
import heatmap.ElasticTileProvider;
import heatmap.HPoint;
import heatmap.IHtileProvider;
import heatmap.ProviderSource;
import java.util.Locale;
import model.TileProviderEntity;
import model.TileProviderList;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.IDevice;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.ProviderSettingsDialogFragment;
import utils.MyUtils;

public class HeatMapFragment extends Fragment  implements AlertDialogFragmentWithAction.Listener,
        ProviderSettingsDialogFragment.Listener, IsolevelSettingsDialogFragment.Listener,
        BackupRestoreProgressDialogFragment.Listener,
        MarkerFavoritesDialogFragment.Listener {

    private int confidence;

    private HeatScaleView heatScaleView;
    private Animation blink_animation;
    private ImageView satIcon;
    private ImageView magIcon;

    private String magnetic_unitsStr;
    private String unitsStr;
    private String units;

    private TileOverlayOptions tileOverlayOptions;
    private TileOverlay tileOverlay;
    private TileOverlay xyztileOverlay;

    private GroundOverlay isolevelGroundOverlay;

    private TextView doserateLabel;
    private TextView routeLengthView;

    public SharedPreferences sp;
    private GoogleMap map;
    private TileProviderList tileProviderList;

    private TileProvider XYZTileProvider;
    private TileProviderEntity currentProvider;

    private Circle lastCircle;
    private HPoint marker_point;

    private MapView mapView;

    private boolean move_to_current_position;
    private MapViewModel mapViewModel;
    private int maps_markers_origin;
    private boolean logScale;
    private MarkerOrigin.Limits markerOriginLimits;
    private Marker pendingDeleteMarker;
    private Circle pendingDeleteCircle;
    private HPoint pendingDeleteMarkerPoint;
    /** Camera position restored the next time the map is cleared and reloaded. */
    private CameraPosition pendingRestoreCameraPosition;
    private long pendingDeleteMapId;
    private long pendingDeleteTileProviderId;

    private int xyzTileProviderNum;

    /**
     * Set true only at the end of onMapReady, after every listener and the observer are installed;
     * volatile so a read on any thread sees that write.
     */
    private volatile boolean canUpdateMap;
    private final ActivityResultLauncher<String[]> storagePermissionsLauncher;
    private boolean experimentalBaloon;
    private GoogleMap.OnMapClickListener mapOnClick;

    private void initMapAsync (final Bundle savedInstanceState) {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);

                setMapColor(sp.getString("map_color", "auto"));

                // setMyLocationEnabled throws a SecurityException without a location permission,
                // so it is called only when fine or coarse location is granted.
                if (    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                    map.setMyLocationEnabled(shouldEnableMyLocation());

                setMapType(sp.getString("map_tile_source", "map"));
                map.setOnMapClickListener(mapOnClick);

                move_to_current_position = true;

                map.setBuildingsEnabled(false);

                applyLocationSourcePreferenceIfReady();

                // Must run after map is assigned, because initXYZTileProvider adds its overlay to
                // map.
                setXYZTileProvider(xyzTileProviderNum);

                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    // Use default InfoWindow frame
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }
                    // Defines the contents of the InfoWindow
                    @Override
                    public View getInfoContents(Marker marker) {
                        LinearLayout info = new LinearLayout(getActivity());
                        info.setOrientation(LinearLayout.VERTICAL);

                        TextView title = new TextView(getActivity());
                        title.setTextColor(Color.BLACK);
                        title.setGravity(Gravity.CENTER);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setText(marker.getTitle());

                        TextView snippet = new TextView(getActivity());
                        snippet.setTextColor(Color.GRAY);
                        snippet.setText(marker.getSnippet());

                        info.addView(title);
                        info.addView(snippet);

                        return info;
                    }
                });

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Object tag = marker.getTag();
                        // Returning false keeps the default marker behaviour; returning true
                        // consumes the click, so the details panel replaces the default info
                        // window.
                        if (!(tag instanceof HPoint)) return false;

                        if(experimentalBaloon) {
                            showMarkerDetailsPanel((HPoint) tag);
                            return true;
                        }
                        return false;
                    }
                });

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Object tag = marker.getTag();
                        if (!(tag instanceof HPoint)) return;
                        // State for the delete dialog is captured now; the point and the map id
                        // are also written to the saved state, the marker and circle are not.
                        pendingDeleteMarkerPoint = (HPoint) tag;
                        pendingDeleteMarker = marker;
                        pendingDeleteCircle = lastCircle;
                        pendingDeleteMapId = sp.getLong("lastusedMapid", 0);
                        showActionDialog("delete_marker_dialog", "",
                                getString(R.string.dialog_delete_marker),
                                R.string.dialogs_ok, R.string.dialogs_cancel, true);

                    }
                });

                map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
                    @Override
                    public void onInfoWindowLongClick(Marker marker) {
                        Object tag = marker.getTag();
                        if (tag instanceof HPoint) {
                            copyMarkerDetailsToClipboard((HPoint) tag, false);
                        }
                    }
                });

                if (savedInstanceState != null) {
                    // The defaults apply only to keys that are missing; the camera keys are
                    // written only when the map existed at save time.
                    LatLng latlong = new LatLng(savedInstanceState.getDouble("map_lat", 55),
                            savedInstanceState.getDouble("map_lon", 37));
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latlong, savedInstanceState.getFloat("map_zoom", 12));
                    map.moveCamera(center);
                }

                String colorScheme = sp.getString("heat_scale_type", "g-y-r");
                // An unrecognised scheme string leaves the provider's current color scheme
                // unchanged.
                if("g-y-r".equals(colorScheme))
                    mapViewModel.getTileProvider().setColorScheme(0);
                else if ("b-g-r-16".equals(colorScheme))
                    mapViewModel.getTileProvider().setColorScheme(1);
                else if ("b-g-r-32".equals(colorScheme))
                    mapViewModel.getTileProvider().setColorScheme(2);

                boolean map_filter_logic = sp.getBoolean("map_filter_markers_logic", false);
                mapViewModel.getTileProvider().setMarkerFilterLogic(map_filter_logic);

                int max_markers_limit = 5000;
                // A non-numeric value makes parseInt throw; the stored value is then reset to
                // "5000" and the limit stays 5000.
                try {
                    max_markers_limit = Integer.parseInt(sp.getString("max_markers_on_tile", "5000"));
                } catch (Exception e) {
                    sp.edit().putString("max_markers_on_tile", "5000").apply();
                }
                mapViewModel.getTileProvider().setMaxMarkersLimit(max_markers_limit);

                String circleSize = sp.getString("maps_circle_size", "auto");
                int circleSizePx = -100;
                // "auto" is passed on as -100; any other stored value must be an integer string,
                // because parseInt here has no fallback.
                if ("auto".equals(circleSize)) {
                    circleSizePx = -100;
                } else {
                    circleSizePx = Integer.parseInt(circleSize);
                }
                mapViewModel.getTileProvider().setCircleSize(circleSizePx);

                // Bound to the view lifecycle, so updates stop once the fragment's view is
                // destroyed.
                mapViewModel.getTileProviderUpdates().observe(getViewLifecycleOwner(), params -> {
                    invalidateDetailsPointsCache();
                    if (params.clearMap) {
                        dismissMarkerBaloon();
                        // clear() also removes the tile overlays and the ground overlay, so the
                        // fields below still point at removed objects; they are dropped here and
                        // the XYZ overlay is added again by initXYZTileProvider.
                        map.clear();
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay = null;
                        }
                        if (isolevelGroundOverlay != null) {
                            isolevelGroundOverlay.remove();
                            mapViewModel.getTileProvider().setIsoMode(false);
                            isolevelGroundOverlay = null;
                        }
                        initXYZTileProvider(xyzTileProviderNum);
                        if (params.totalPoints > 0) {
                            LatLng latlong = new LatLng(mapViewModel.getCenterLat(), mapViewModel.getCenterLng());
                            map.moveCamera(CameraUpdateFactory.newLatLng(latlong));
                            // Zooms in to 12 only when the view is further out; a closer zoom is
                            // kept.
                            if (map.getCameraPosition().zoom < 12) {
                                map.animateCamera(CameraUpdateFactory.zoomTo(12));
                            }
                        }
                        // This runs after the centering on the data, so the stored camera position
                        // is the last one requested.
                        if (pendingRestoreCameraPosition != null) {
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(pendingRestoreCameraPosition));
                            pendingRestoreCameraPosition = null;
                        }
                        addMarkerButtonVisibility();
                        // Reset so the same params object, if delivered again to a new observer,
                        // does not clear the map a second time.
                        params.clearMap = false;
                    }

                    if (tileOverlay != null) tileOverlay.remove();
                    tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider((TileProvider) mapViewModel.getTileProvider()));
                    // Z-index 2 keeps the heat tiles above the XYZ overlay, which is added with
                    // the default z-index of 0.
                    tileOverlay.setZIndex(2);
                    // Cached tiles were drawn from the previous data, so they are dropped and
                    // requested again.
                    tileOverlay.clearTileCache();
                    heatScaleView.setMaxMin(mapViewModel.getHeatMapMaxMetric(), mapViewModel.getHeatMapMinMetric());

                    routeLengthView.setText(getString(R.string.points_text) + " " + params.totalPoints);
                    restoreMarkerDetailsPanelIfNeeded();
                });

                // Iso mode is held by the tile provider, so isolines are placed again once the map
                // is ready.
                if (mapViewModel.getTileProvider().getIsoMode())
                    placeIsolines();

                canUpdateMap = true;
            }
        });
    }

    void setupTileProviderList() {
        // The list is loaded again on every call.
        tileProviderList = TileProviderList.instance().loadFromFileOrLoadWithDefaults(getContext());
    }

    /**
     * An ElasticTileProvider is closed before the reference is dropped.
     */
    private void disposeXYZTileProvider() {
        if (XYZTileProvider instanceof ElasticTileProvider) {
            ((ElasticTileProvider) XYZTileProvider).close();
        }
        XYZTileProvider = null;
    }

    /**
     * provNum -1 means no XYZ provider. The previous provider is always disposed, and
     * initXYZTileProvider always runs, so the old overlay is removed even when the new provider
     * cannot be created.
     */
    void setXYZTileProvider(int provNum) {
        setupTileProviderList();
        currentProvider = tileProviderList.getTileProviderbyId(provNum);
        disposeXYZTileProvider();
        if (provNum != -1 && currentProvider != null) {
            XYZTileProvider = ElasticTileProvider.createOrNull(currentProvider, getContext(), getActivity());
            // On failure the error text depends on whether the provider URL is a GeoTIFF one.
            if (XYZTileProvider == null) {
                String errorText = currentProvider != null && ElasticTileProvider.isGeotiffUrl(currentProvider.ProviderURL)
                        ? getString(R.string.error_test_geotiff)
                        : getString(R.string.error_test_sqlitedb);
                MyUtils.showRedSnackbar(errorText, getParentFragment(), false);
            }
        }
        initXYZTileProvider(provNum);
    }

    /**
     * Requires map to be set. The overlay is added only when a provider exists and was created.
     */
    void initXYZTileProvider(int provNum) {
        if (xyztileOverlay != null)
            xyztileOverlay.remove();

        if(provNum != -1 && currentProvider != null && XYZTileProvider != null) {
            tileOverlayOptions = new TileOverlayOptions();
            tileOverlayOptions.transparency(currentProvider.Transparency);
            tileOverlayOptions.tileProvider(XYZTileProvider);
            xyztileOverlay = map.addTileOverlay(tileOverlayOptions);
            xyztileOverlay.clearTileCache();
        }
        else if (xyztileOverlay != null) {
            xyztileOverlay.remove();
            xyztileOverlay.clearTileCache();
        }
    }

    public void checkLocationPermission () {
        if (getActivity() == null) return;
        // Only background location is checked, and only an informational dialog is shown; nothing
        // is requested here.
        if (     ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            showActionDialog("location_permission_dialog",
                    getString(R.string.location_not_available), getString(R.string.location_background_unavaliable),
                    R.string.ok, 0, true);
    }

    /**
     * Returns true only when storage access is already granted; otherwise it starts the grant flow
     * and returns false.
     */
    private boolean checkStoragePermission () {
        if (getActivity() == null) return false;
        // From Android R on, access needs MANAGE_EXTERNAL_STORAGE, which is granted in system
        // settings, so a dialog is shown instead of a runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                // storage permission has been granted with MANAGE_EXTERNAL_STORAGE
                return true;
            } else {
                showActionDialog("storage_permission_dialog",
                        getString(R.string.grant_external_storage_permission),
                        getString(R.string.grant_external_storage_permission_desc),
                        R.string.grant, 0, false);
            }
        } else if  (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives later through storagePermissionsLauncher, so this call still
            // returns false.
            storagePermissionsLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        } else {
            return true;
        }
        return false;
    }

    private void update_ui() {
        // Nothing is updated while the device or the service is missing.
        IDevice device = getDevice();
        AtomSwiftService service = getService();
        if(device == null || service == null)
            return;

        updateSatIcon(device.isGpsReady());

        if(device.isGpsReady())
            updateMagIcon(service.getMapController().getMagnetAccuracy());
        else
            updateMagIcon(-1);

        // Only connection state 2 is shown as connected; every other value shows the disconnected
        // text.
        if (device.getConnectionState() != 2) {
            doserateLabel.setText(R.string.disconnected);
        } else {
            float search_error_multiplier = 1;
            String confidence_str = "";
            if (device.getSearchError() > 0) {
                // The search error is multiplied by confidence and rounded, for example 1.5 * 2
                // gives "± 3%".
                confidence_str = String.format(Locale.US, "\u00B1 %d%%", Math.round((device.getSearchError() * confidence)));
            }

            String currentFormat;
            // For "urh" the intensity is scaled by 100 with one decimal, for example 0.123 shows
            // as "12.3"; other units show "0.12".
            if ("urh".equals(units)) {
                search_error_multiplier = 100;
                currentFormat = "%.1f";
            } else {
                currentFormat = "%.2f";
            }

            // Locale.US keeps the decimal point a dot whatever the device locale.
            doserateLabel.setText(String.format(Locale.US,
                    currentFormat + " %s %s",
                    device.getIntensity() * search_error_multiplier,
                    unitsStr, confidence_str));
        }
    }

    /**
     * GPS off shows the disabled color; in maps mode "h" a ready fix shows the accent color and no
     * fix shows red and blinks; any other mode shows blue.
     */
    private void updateSatIcon(boolean isGpsReady) {
        if (sp.getBoolean("enable_gps", false)) {
            if ("h".equals(sp.getString("maps_mode", ""))) {
                if (isGpsReady) {
                    satIcon.setColorFilter(getColorCompat(R.color.app_accent));
                    // The animation is compared first, so the blink is not restarted on every
                    // update and other animations are not cleared.
                    if (satIcon.getAnimation() == blink_animation)
                        satIcon.clearAnimation();
                } else {
                    satIcon.setColorFilter(getColorCompat(R.color.red_500));
                    if (satIcon.getAnimation() != blink_animation)
                        satIcon.startAnimation(blink_animation);
                }
            } else {
                satIcon.setColorFilter(getColorCompat(R.color.blue_600));
                if (satIcon.getAnimation() == blink_animation)
                    satIcon.clearAnimation();
            }
        } else {
            satIcon.setColorFilter(getColorCompat(R.color.app_icon_disabled));
            if (satIcon.getAnimation() == blink_animation)
                satIcon.clearAnimation();
        }
    }

    private void applyLocationSourcePreferenceIfReady () {
        // Does nothing until both the map and the activity exist.
        if (map == null || getActivity() == null) return;
        map.setLocationSource(new ProviderSource(getActivity()));
    }

    /**
     * Accuracy 0 shows red and blinks, 1 red, 2 yellow, 3 the accent color; -1 and any other value
     * show the disabled color.
     */
    private void updateMagIcon(int magAccuracy) {
        switch (magAccuracy) {
            case 0:
                magIcon.setColorFilter(getColorCompat(R.color.red_500));
                if (magIcon.getAnimation() != blink_animation)
                    magIcon.startAnimation(blink_animation);
                break;
            case 1:
                magIcon.setColorFilter(getColorCompat(R.color.red_500));
                if (magIcon.getAnimation() == blink_animation)
                    magIcon.clearAnimation();
                break;
            case 2:
                magIcon.setColorFilter(getColorCompat(R.color.yellow_400));
                if (magIcon.getAnimation() == blink_animation)
                    magIcon.clearAnimation();
                break;
            case 3:
                magIcon.setColorFilter(getColorCompat(R.color.app_accent));
                if (magIcon.getAnimation() == blink_animation)
                    magIcon.clearAnimation();
                break;
            case -1:
            default:
                magIcon.setColorFilter(getColorCompat(R.color.app_icon_disabled));
                if (magIcon.getAnimation() == blink_animation)
                    magIcon.clearAnimation();
                break;
        }
    }

    //applies a change between linear and logarithmic scale
    private void syncScaleMode () {
        boolean useLog = ColorScale.isLog(requireContext());
        // Returns without change when the mode is unchanged or the scale view does not exist yet;
        // logScale is updated only after this check, so a skipped call is retried on the next one.
        if (useLog == logScale || heatScaleView == null) return;
        boolean fromLog = logScale;
        logScale = useLog;

        IHtileProvider tileProvider = mapViewModel.getTileProvider();
        //remember the current scale positions in their old space, then remap
        //all scale values to the new space
        markerOriginLimits.save(maps_markers_origin, heatScaleView.getUpperLimit(),
                heatScaleView.getBottomLimit(), mapViewModel.getTopPosition(), mapViewModel.getBottomPosition());
        markerOriginLimits.convertScale(fromLog, useLog, tileProvider.getPoints());
        tileProvider.setLogScale(useLog);
        heatScaleView.setLogScale(useLog);
        heatScaleView.setPositions(markerOriginLimits.scaleUp(maps_markers_origin),
                markerOriginLimits.scaleBottom(maps_markers_origin));
        mapViewModel.setLimits(markerOriginLimits.modelUp(maps_markers_origin),
                markerOriginLimits.modelBottom(maps_markers_origin));
        // Tiles already drawn use the old scale.
        if (tileOverlay != null) tileOverlay.clearTileCache();
        dismissSelectionIfHidden();
        // Isolines are redrawn only when iso mode is on and there are points of an opened map to
        // draw them from.
        if (tileProvider.getIsoMode() && map != null && mapViewModel.getTotalPoints() > 0
                && mapViewModel.getOpenedmap() != null) {
            placeIsolines();
        }
    }

    //switches the origin of the markers shown on the scale
    private void switchMarkersOrigin(int direction) {
        //remember the positions on the origin we are leaving
        markerOriginLimits.save(maps_markers_origin, heatScaleView.getUpperLimit(),
                heatScaleView.getBottomLimit(), mapViewModel.getTopPosition(), mapViewModel.getBottomPosition());

        maps_markers_origin = MarkerOrigin.step(maps_markers_origin, direction,
                MarkerOrigin.availableIn(mapViewModel.getTileProvider().getPoints()));
        // Persisted so the chosen origin is used again on the next start.
        sp.edit().putInt("maps_markers_origin", maps_markers_origin).apply();
        setSwitchMarkersButtonImage();
        String announcement = MarkerOrigin.announcement(requireContext(),
                maps_markers_origin, magnetic_unitsStr);
        // A null announcement means no snackbar is shown for this origin.
        if (announcement != null)
            MyUtils.showGreenSnackbar(announcement, getParentFragment(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null)
            mapView.onSaveInstanceState(outState);
        outState.putLong("pending_delete_tile_provider_id", pendingDeleteTileProviderId);
        outState.putParcelable("pending_delete_marker_point", pendingDeleteMarkerPoint);
        outState.putLong("pending_delete_map_id", pendingDeleteMapId);
        outState.putBoolean("marker_details_visible", isMarkerDetailsPanelVisible());
        outState.putInt("marker_details_index", getDetailsPointIndex());

        // 0 is stored when no marker point is selected.
        outState.putLong("marker_details_timestamp", (marker_point == null) ? 0 : marker_point.timestamp);
        // Camera keys are written only when the map exists; otherwise restore falls back to its
        // defaults.
        if (map != null) {
            outState.putDouble("map_lat", map.getCameraPosition().target.latitude);
            outState.putDouble("map_lon", map.getCameraPosition().target.longitude);
            outState.putFloat("map_zoom", map.getCameraPosition().zoom);
        }
    }

}
