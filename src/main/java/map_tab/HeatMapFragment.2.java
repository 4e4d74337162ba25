package map_tab;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.mitavio.scid.R;
import custom_views.HeatScaleView;
import custom_views.ProgressView;

import heatmap.ColorScale;
import heatmap.HPoint;
import heatmap.ILocationProviderCallback;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import model.MMap;
import model.TileProviderEntity;
import model.TileProviderList;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.IDevice;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.MainActivitySingle;
import ui.ProviderSettingsDialogFragment;
import ui.SelectExportTypeDialogFragment;
import utils.MyUtils;

/**
 * Map screen showing a heat-map tile overlay over the opened map. It reacts to app broadcasts,
 * preference changes and dialog results through the listeners it implements.
 */
public class HeatMapFragment extends Fragment implements AlertDialogFragmentWithAction.Listener, ProviderSettingsDialogFragment.Listener, IsolevelSettingsDialogFragment.Listener, BackupRestoreProgressDialogFragment.Listener, MarkerFavoritesDialogFragment.Listener {
    public static final String TAG = HeatMapFragment.class.getSimpleName();
    /**
     * Prefixed with TAG so these actions do not collide with other senders; mGattUpdateReceiver
     * consumes them.
     */
    private static final String ACTION_BULK_MOVE_TO_NEW_MAP = TAG + "_action_bulk_move_to_new_map";
    private static final String ACTION_BULK_COPY_TO_NEW_MAP = TAG + "_action_bulk_copy_to_new_map";
    private final String LOG_TAG = "MapViewerFragment";
    private TileOverlay tileOverlay;
    private TileProviderList tileProviderList;
    private TileProviderEntity currentProvider;
    private GoogleMap map;
    private Animation blink_animation;
    private  ImageButton myLoc;
    private  ImageButton lockCenterButton;
    private  ImageButton switchMarkersButton;
    private  ImageButton enable_track_writing;
    private  ProgressView progressView;
    private  ImageView satIcon;
    private ImageView magIcon;
    public SharedPreferences sp;
    /**
     * -1 means no tile provider deletion is pending.
     */
    private long pendingDeleteTileProviderId = -1;
    private Marker pendingDeleteMarker;
    private Circle pendingDeleteCircle;
    private HPoint pendingDeleteMarkerPoint;
    /**
     * -1 means no map deletion is pending.
     */
    private long pendingDeleteMapId = -1;


    private PopupMenu popupMenu;
    private boolean autoCentering = false;
    private boolean localbroadcastReceiverRegistered = false;
    /**
     * -1 means no XYZ tile provider is selected.
     */
    private int xyzTileProviderNum = -1;

    private boolean logScale;
    /**
     * Gates tile provider updates requested by MapController.update broadcasts; volatile makes
     * writes from other threads visible.
     */
    private volatile boolean canUpdateMap = false;
    private boolean no_gps_marker = false;
    private boolean myLocationUpdatesStarted = false;
    private boolean locationAvailable = false;
    private boolean move_to_current_position = false;
    private int addmarker_window = 0;
    private volatile boolean addmarker_process_started = false;
    private volatile boolean addmarker_cancelled = false;
    private boolean addmarker_sound = false;
    private boolean bulkDeleteInProgress = false;
    private boolean bulkSelectionInverted = false;
    private int confidence = 1;
    private boolean waitingForManageStoragePermission = false;

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the fragment is created.
     */
    private final ActivityResultLauncher<String> fineLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    checkLocationPermission();
                    updateMyLocationTracking();
                }
            });

    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    checkLocationPermission();
                }
            });

    private final ActivityResultLauncher<String[]> storagePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Export proceeds if either permission is granted. A missing key yields null,
                // which Boolean.TRUE.equals treats as not granted.
                Boolean readGranted = result.get(Manifest.permission.READ_EXTERNAL_STORAGE);
                Boolean writeGranted = result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (Boolean.TRUE.equals(readGranted) || Boolean.TRUE.equals(writeGranted)) {
                    tryToExportMap();
                }
            });

    private HeatScaleView heatScaleView;
    private Circle lastCircle = null;
    private Marker lastMarker = null;
    private HPoint marker_point = null;
    private String units;
    private String unitsStr;

    private String magnetic_units;
    private String magnetic_unitsStr;

    private boolean experimentalBaloon = false;

    // Details panel restore state
    private boolean pendingDetailsRestore = false;
    private int pendingDetailsIndex = -1;
    private long pendingDetailsTimestamp = 0;

    // Offset for consistent min/max values across different ways of calculating marker intensity for heatmap overlay
    private MarkerOrigin.Limits markerOriginLimits = new MarkerOrigin.Limits();
    private int maps_markers_origin = 0;

    private MapViewModel mapViewModel;
    public HeatMapFragment() {
        // Required empty public constructor
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        // Every branch uses getString, getParentFragment or views, which need an attached
        // fragment, so broadcasts arriving after detach are dropped.
        if (getActivity() == null || !isAdded()) return;
            final String action = intent.getAction();
            // The first two checks are separate statements; the else-if chain hangs off the third.
            // An action matching one of the first two therefore also runs through the chain, where
            // it matches nothing.
            if ("service_binded".equals(action)) update_ui();
            if ("com.mitavio.scid.ACTION_DISCONNECTED".equals(action)) update_ui();
            if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(action))  update_ui();
            else if("MapController.update".equals(action)) {
                if (canUpdateMap){
                    if (intent.getBooleanExtra("updateTileProvider", false)) mapViewModel.updateMap();
                }
            }
            else if (MapListDialog.ACTION_OPEN_MAP.equals(action)){
                MMap map = getSerializableExtraCompat(intent, "map", MMap.class);
                if (map == null) return;
                // Reopening the map that is already open is ignored, so its current scale limits
                // survive.
                if (mapViewModel.getOpenedmap() != null && mapViewModel.getOpenedmap()._id.equals(map._id)) return;
                // Limits are reset to the full range (top 1.0, bottom 0.0) before any map change,
                // so the next map does not inherit the previous map's scale positions. This reset
                // runs even if the extras turn out to be null below.
                initLimits();
                mapViewModel.setLimits(1.0f, 0.0f);
                mapViewModel.ResetMinMaxMetric();
                heatScaleView.setPositions(1.0f, 0.0f);
                heatScaleView.invalidate();
                mapViewModel.loadMap(map);
            }else if (MapListDialog.ACTION_DELETE_MAP.equals(action)){
                initLimits();
                mapViewModel.setLimits(1.0f, 0.0f);
                mapViewModel.ResetMinMaxMetric();
                heatScaleView.setPositions(1.0f, 0.0f);
                heatScaleView.invalidate();
                ArrayList<Long> map_id = getLongArrayListExtraCompat(intent, "map_id");
                if (map_id == null) return;
                List<MMap> maps = new ArrayList<>();
                boolean gps_enabled = sp.getBoolean("enable_gps", false);
                MMap openedMap = mapViewModel.getOpenedmap();
                for (long m_id : map_id) {
                    MMap map = new MMap();
                    map._id = m_id;
                    maps.add(map);
                    // Disable GPS writing if the map being deleted is the currently opened map
                    if (gps_enabled && openedMap != null && openedMap._id == m_id) {
                        sp.edit().putBoolean("enable_gps", false).apply();
                    }
                }
                mapViewModel.deleteMaps(maps);
            }else if (MapListDialog.ACTION_COMBINE_MAP.equals(action)){
                initLimits();
                mapViewModel.setLimits(1.0f, 0.0f);
                mapViewModel.ResetMinMaxMetric();
                heatScaleView.setPositions(1.0f, 0.0f);
                heatScaleView.invalidate();
                ArrayList<Long> map_id = getLongArrayListExtraCompat(intent, "map_id");
                if (map_id == null) return;
                String newName = intent.getStringExtra("name");
                List<MMap> maps = new ArrayList<>();
                for (long m_id : map_id) {
                    MMap map = new MMap();
                    map._id = m_id;
                    maps.add(map);
                }
                try {
                    long newmap_id = mapViewModel.combineMaps(newName, maps);
                    // Only a positive id is treated as a combined map to open; otherwise the
                    // current map stays loaded. A thrown exception is shown by its message.
                    if (newmap_id > 0){
                        MMap map = new MMap();
                        map.name = newName;
                        map._id = newmap_id;
                        mapViewModel.loadMap(map);
                    }
                } catch (Exception exc){
                    MyUtils.showGreenSnackbar(exc.getMessage(), getParentFragment(), true);
                }
            }else if (MapListDialog.ACTION_CREATE_MAP.equals(action)){
                initLimits();
                mapViewModel.setLimits(1.0f, 0.0f);
                mapViewModel.ResetMinMaxMetric();
                heatScaleView.setPositions(1.0f, 0.0f);
                heatScaleView.invalidate();
                String name = intent.getStringExtra("name");
                try {
                    mapViewModel.createNewMap(name);
                } catch (Exception exc){
                    MyUtils.showGreenSnackbar(exc.getMessage(), getParentFragment(), true);
                }
                // Runs whether or not createNewMap threw, so the button always reflects the
                // resulting state.
                addMarkerButtonVisibility();
            }else if (ACTION_BULK_MOVE_TO_NEW_MAP.equals(action)) {
                String name = intent.getStringExtra("name");
                if (name != null) executeBulkMove(name);
            }else if (ACTION_BULK_COPY_TO_NEW_MAP.equals(action)) {
                String name = intent.getStringExtra("name");
                if (name != null) executeBulkCopy(name);
            }else if (MapsModel.DeleteMapTask.ACTION_PROGRESS.equals(action)){
                // All long-running tasks report into the same progress view, as a plain percentage
                // such as "42%"; a missing extra shows "0%".
                int progress = intent.getIntExtra("progress", 0);
                progressView.setMessage(progress + "%");
            }else if (MapsModel.BulkDeleteMarkersTask.ACTION_PROGRESS.equals(action)) {
                int progress = intent.getIntExtra("progress", 0);
                progressView.setMessage(progress + "%");
            }else if (MapsModel.BulkMoveMarkersTask.ACTION_PROGRESS.equals(action)) {
                int progress = intent.getIntExtra("progress", 0);
                progressView.setMessage(progress + "%");
            }else if (MapsModel.BulkCopyMarkersTask.ACTION_PROGRESS.equals(action)) {
                int progress = intent.getIntExtra("progress", 0);
                progressView.setMessage(progress + "%");
            }else if (MapExportTask.ACTION_PROGRESS.equals(action)){
                int progress = intent.getIntExtra("progress", 0);
                progressView.setMessage(progress + "%");
            }else if (SelectExportTypeDialogFragment.ACTION_DONE.equals(action)){
                mapViewModel.exportMap(intent);
            }else if (MapListDialog.ACTION_EDIT_MAP_NAME.equals(action)){
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    String name = intent.getStringExtra("name");
                    ((MapViewModel.UIState) mapViewModel.getUiState().getValue()).mapName = name;
                    mapViewModel.updateFilename(name);
                }
            }else if (SelectExportTypeDialogFragment.ACTION_SHARE.equals(action)){
                mapViewModel.shareMap(context, intent);
            }else if (SelectExportTypeDialogFragment.ACTION_SAVE_ISOLINES_MAP.equals(action)){
                saveIsolinesToFile();
            }else if (MainActivitySingle.ACTION_VOLUME_DOWN.equals(action)){
                String volume_binding = sp.getString("volume_binding","off");
                // The default "off" matches no case, so the key then does nothing.
                switch (volume_binding) {
                    case "putmarker":
                        addMarker();
                        break;
                    case "switchmarkersource": {
                        if (switchMarkersButton.getVisibility() == View.VISIBLE)
                            switchMarkersOrigin(1);
                        break;
                    }
                    case "switchmarkerdecim": {
                        String marker_downsampling_strategy = sp.getString("marker_downsampling_strategy", "max");
                        // Volume down cycles max → avg → min → max; an unknown stored value
                        // restarts at max. Saving the key also fires the preference listener,
                        // which pushes the strategy to the tile provider.
                        switch (marker_downsampling_strategy) {
                            case "max":
                                marker_downsampling_strategy = "avg";
                                break;
                            case "avg":
                                marker_downsampling_strategy = "min";
                                break;
                            case "min":
                                marker_downsampling_strategy = "max";
                                break;
                            default:
                                marker_downsampling_strategy = "max";
                                break;
                        }
                        sp.edit().putString("marker_downsampling_strategy", marker_downsampling_strategy).apply();
                        switch (marker_downsampling_strategy) {
                            case "max":
                                MyUtils.showGreenSnackbar(getString(R.string.marker_downsampling_set_to) + " " + getString(R.string.max), getParentFragment(), false);
                                break;
                            case "avg":
                                MyUtils.showGreenSnackbar(getString(R.string.marker_downsampling_set_to) + " " + getString(R.string.avg), getParentFragment(), false);
                                break;
                            case "min":
                                MyUtils.showGreenSnackbar(getString(R.string.marker_downsampling_set_to) + " " + getString(R.string.min), getParentFragment(), false);
                                break;
                        }
                        break;
                    }
                    case "placeisolines":
                        placeIsolines();
                        break;
                    case "clearisolines":
                        deleteIsolines();
                        break;
                }
            }else if (MainActivitySingle.ACTION_VOLUME_UP.equals(action)){
                String volume_binding = sp.getString("volume_binding1","off");
                switch (volume_binding) {
                    case "putmarker":
                        addMarker();
                        break;
                    case "placeisolines":
                        placeIsolines();
                        break;
                    case "clearisolines":
                        deleteIsolines();
                        break;
                    case "switchmarkersource": {
                        if (switchMarkersButton.getVisibility() == View.VISIBLE)
                            switchMarkersOrigin(-1);
                        break;
                    }
                    case "switchmarkerdecim": {
                        String marker_downsampling_strategy = sp.getString("marker_downsampling_strategy", "max");
                        // Volume up cycles the other way: max → min → avg → max, again restarting
                        // at max on an unknown value.
                        switch (marker_downsampling_strategy) {
                            case "max":
                                marker_downsampling_strategy = "min";
                                break;
                            case "avg":
                                marker_downsampling_strategy = "max";
                                break;
                            case "min":
                                marker_downsampling_strategy = "avg";
                                break;
                            default:
                                marker_downsampling_strategy = "max";
                                break;
                        }
                        sp.edit().putString("marker_downsampling_strategy", marker_downsampling_strategy).apply();
                        switch (marker_downsampling_strategy) {
                            case "max":
                                MyUtils.showGreenSnackbar(getString(R.string.marker_downsampling_set_to) + " " + getString(R.string.max), getParentFragment(), false);
                                break;
                            case "avg":
                                MyUtils.showGreenSnackbar(getString(R.string.marker_downsampling_set_to) + " " + getString(R.string.avg), getParentFragment(), false);
                                break;
                            case "min":
                                MyUtils.showGreenSnackbar(getString(R.string.marker_downsampling_set_to) + " " + getString(R.string.min), getParentFragment(), false);
                                break;
                        }
                        break;
                    }
                }
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("enable_gps".equals(key)) {
                    // The click listener is detached while the button is restyled and reattached
                    // at the end of this branch.
                    enable_track_writing.setOnClickListener(null);
                    boolean value = sharedPreferences.getBoolean(key, false);
                    if (value){
                        enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_stop_white_24));
                        enable_track_writing.setColorFilter(getColorCompat(R.color.red_400));
                        enable_track_writing.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation));
                    } else {
                        enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_fiber_manual_record_white_24));
                        enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
                        enable_track_writing.clearAnimation();
                    }
                    enable_track_writing.setOnClickListener(buttonClick);
                } else
                    if ("confidence_interval".equals(key)) {
                        // The stored string must parse as an int; no fallback value is applied for
                        // this key.
                        confidence = Integer.parseInt(sp.getString("confidence_interval", "1"));
                    } else
                    if ("map_tile_source".equals(key)) {
                    // Before the map is ready, a tile source or color change is not applied from
                    // here.
                    if (map == null) return;
                    String value = sharedPreferences.getString(key, "map");
                    setMapType(value);
                } else
                if ("map_color".equals(key)) {
                    if (map == null) return;
                    setMapColor(sp.getString("map_color", "auto"));
                } else
                if ("no_gps_marker".equals(key)) {
                    no_gps_marker = sp.getBoolean("no_gps_marker", false);
                } else
                if ("addmarker_window".equals(key)) {
                    addmarker_window = Integer.parseInt(sp.getString("addmarker_window", "0"));
                } else
                if ("addmarker_sound".equals(key)) {
                    // Any value other than "off" turns the sound on.
                    addmarker_sound = !sp.getString("addmarker_sound", "off").equals("off");
                } else
                if ("maps_markers_origin".equals(key)) {
                    // The order matters. The provider gets the new origin before its intensity
                    // range is recomputed, and the metric and heat scale are fed from that
                    // recomputed range. Model and scale positions are then restored from the
                    // origin's own saved limits.
                    int origin = sp.getInt("maps_markers_origin", 0);
                    mapViewModel.getTileProvider().setMapMarkersOrigin(origin);
                    mapViewModel.getTileProvider().UpdateMinMaxIntensity();
                    mapViewModel.UpdateMinMaxMetric(mapViewModel.getTileProvider().getMinIntensity(), mapViewModel.getTileProvider().getMaxIntensity());
                    mapViewModel.setLimits(markerOriginLimits.modelUp(origin), markerOriginLimits.modelBottom(origin));
                    formatHeatScaleView();
                    heatScaleView.setMaxMin(mapViewModel.getTileProvider().getMaxIntensity(), mapViewModel.getTileProvider().getMinIntensity());
                    heatScaleView.setPositions(markerOriginLimits.scaleUp(origin), markerOriginLimits.scaleBottom(origin));
                    heatScaleView.invalidate();
                    // Clearing the tile cache makes the overlay request and redraw every tile, so
                    // the new origin shows at once.
                    if (tileOverlay != null) tileOverlay.clearTileCache();
                    dismissSelectionIfHidden();
                    } else
                    if ("marker_downsampling_strategy".equals(key)) {
                        String value = sp.getString("marker_downsampling_strategy", "max");
                        mapViewModel.getTileProvider().setMarkerDownsamplingStrategy(value);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    } else
                    if ("map_autocenter".equals(key)) {
                        autoCentering = sp.getBoolean("map_autocenter", false);
                        if (!autoCentering)
                            lockCenterButton.setImageDrawable(getDrawableCompat(R.drawable.ic_lock_open_white_24dp));
                        else
                            lockCenterButton.setImageDrawable(getDrawableCompat(R.drawable.ic_lock_outline_white_24dp));
                    } else if ("map_filter_markers_logic".equals(key)) {
                        boolean value = sp.getBoolean("map_filter_markers_logic", false);
                        mapViewModel.getTileProvider().setMarkerFilterLogic(value);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    } else if ("xyz_tile_provider_num".equals(key)){
                        // The listener reads the field, not the stored preference. The menu
                        // handler assigns xyzTileProviderNum before writing the key, so this
                        // branch sees the new value; reversing those two steps would rebuild the
                        // overlay with the old provider.
                        setXYZTileProvider(xyzTileProviderNum);
                    } else if ("tile_cache_size".equals(key)){
                        setXYZTileProvider(xyzTileProviderNum);
                    } else if ("max_accuracy_shown_on_map".equals(key)){
                        mapViewModel.getTileProvider().setMaxAccuracyFilter(Integer.parseInt(sp.getString("max_accuracy_shown_on_map", "60")));
                        // The accuracy filter changes which points exist, so cached detail points
                        // are dropped and a selection that is now filtered out is dismissed.
                        invalidateDetailsPointsCache();
                        dismissSelectionIfHidden();
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    } else if ("max_markers_on_tile".equals(key)){
                        // 5000 is used when parsing fails. The stored value is then overwritten
                        // with "5000", and that write re-enters this listener with a parsable
                        // value.
                        int max_markers = 5000;
                        try {
                            max_markers = Integer.parseInt(sp.getString("max_markers_on_tile", "5000"));
                        } catch (Exception nfe){
                            sp.edit().putString("max_markers_on_tile", "5000").apply();
                        }
                        mapViewModel.getTileProvider().setMaxMarkersLimit(max_markers);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    }
                    else if ("experimental_baloon".equals(key)){
                        experimentalBaloon = sharedPreferences.getBoolean("experimental_baloon", false);
                        hideMarkerDetailsPanel();
                        // Close any open InfoWindow and re-show marker to apply baloon mode change
                        if (lastMarker != null && lastMarker.isInfoWindowShown())
                            lastMarker.hideInfoWindow();
                        // Reselecting the current point redraws its details in the newly chosen
                        // mode.
                        if (marker_point != null)
                            selectMarkerPoint(marker_point);
                    }
                    else if ("map_scale_log".equals(key)){
                        syncScaleMode();
                    }
                    else if ("heat_scale_type".equals(key)){
                        int mode = mapViewModel.getColorScheme();
                        heatScaleView.setColorScheme(mode);
                        mapViewModel.getTileProvider().setColorScheme(mode);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    }
                    else if ("maps_circle_size".equals(key)) {
                        String value = sharedPreferences.getString(key, "auto");
                        // "auto" is passed on as -100; any other value must be numeric.
                        int size = "auto".equals(value) ? -100 : Integer.parseInt(value);
                        mapViewModel.getTileProvider().setCircleSize(size);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    }
                    else if ("fused_location_provider".equals(key) || "location_mode".equals(key)) {
                        // Location settings need no handling here
                    }

                    else if ("units".equals(key)) {
                        units = sp.getString("units", "urh");
                        // Any value other than "urh" is labelled as the other dose-rate unit.
                        // Magnetic units below follow the same pattern with "nt".
                        if ("urh".equals(units))
                            unitsStr = getString(R.string.units_urh);
                        else
                            unitsStr = getString(R.string.units_usvh);
                        formatHeatScaleView();
                        heatScaleView.invalidate();
                        update_ui();
                    }

                    else if ("magnetic_units".equals(key)) {
                        magnetic_units = sp.getString("magnetic_units", "nt");
                        if ("nt".equals(magnetic_units))
                            magnetic_unitsStr = getString(R.string.magnetic_units_nt);
                        else
                            magnetic_unitsStr = getString(R.string.magnetic_units_ut);
                        formatHeatScaleView();
                        heatScaleView.invalidate();
                        update_ui();
                    }
                }
            };
    private volatile boolean cameraAnimationFinished = true;
    private View.OnClickListener satIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The no-signal hint is detected by identity: only the shared blink_animation instance
            // counts, not another blinking animation.
            if (view.getId() == R.id.satIcon && satIcon.getAnimation() == blink_animation) {
                MyUtils.showRedSnackbar(getString(R.string.no_gps_signal), getParentFragment(), true);
            } else
            if (view.getId() == R.id.satIcon && sp.getBoolean("enable_gps", false)) {
                IDevice device = getDevice();
                AtomSwiftService service = getService();
                if (device == null || service == null) return;
                if (device.isGpsReady()) {
                    // The reported figure is twice the controller's accuracy, so an accuracy of 15
                    // is shown as 30.
                    float max_diff = service.getMapController().getAccuracy() * 2;
                    MyUtils.showGreenSnackbar(getString(R.string.maps_min_accuracy) + " " + max_diff, getParentFragment(), true);
                }
            }
        }
    };
    private View.OnClickListener magIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        AtomSwiftService service = getService();
        if (view.getId() == R.id.magIcon && magIcon.getAnimation() == blink_animation) {
            MyUtils.showRedSnackbar(getString(R.string.no_mag_accuracy), getParentFragment(), true);
        } else
            if (view.getId() == R.id.magIcon && service != null
                    && service.getMapController() != null
                    && service.getMapController().getMagnetSensor() != null) {
                String accuracy = service.getMapController().getMagnetAccuracyToStr();
                MyUtils.showGreenSnackbar(getString(R.string.mag_accuracy) + ": " + accuracy, getParentFragment(), true);
            }
        }
    };

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.enable_track_writing) {
                boolean value = sp.getBoolean("enable_gps", false);
                if (value) {
                    sp.edit().putBoolean("enable_gps", false).apply();
                    enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_fiber_manual_record_white_24));
                    enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
                    enable_track_writing.clearAnimation();
                    MyUtils.showGreenSnackbar(getString(R.string.track_writing_disabled), getParentFragment(), true);
                } else {
                    // With no open map, a new-map dialog is offered, named by the current
                    // day_month_year_hour_minute_second. Track writing is enabled whether or not
                    // the dialog is confirmed.
                    MMap openedMap = mapViewModel.getOpenedmap();
                    if (openedMap == null) {
                        String date = (new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss")).format(new Date());
                        MapListDialog.NewMapDialog.newInstance(MapListDialog.ACTION_CREATE_MAP, getResources().getString(R.string.dialogs_new_map), date, null, null).show(getActivity().getSupportFragmentManager(), MapListDialog.NewMapDialog.TAG);
                    }
                    // The preference write also fires the listener, which applies the same button
                    // styling.
                    sp.edit().putBoolean("enable_gps", true).apply();
                    enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_stop_white_24));
                    enable_track_writing.setColorFilter(getColorCompat(R.color.red_400));
                    enable_track_writing.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation));
                    MyUtils.showGreenSnackbar(getString(R.string.track_writing_enabled), getParentFragment(), true);
                }
            } else if (id == R.id.button_myloc) {
                showMyLocation();
            } else if (id == R.id.button_maplist) {
                openMapListDialog(null);
            } else if (id == R.id.menu_button) {
            // The item listener is set again each time the menu is opened.
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.menu_item_share) {
                    MMap openedMap = mapViewModel.getOpenedmap();
                    if (openedMap != null) {
                        if (checkStoragePermission()) {
                            tryToExportMap();
                        }
                    } else {
                        MyUtils.showGreenSnackbar(getString(R.string.map_not_select), getParentFragment(), false);
                    }
                } else if (menuItem.getItemId() == R.id.menu_item_overlayTile) {
                    MenuItem dynmenuItem;
                    MenuItem resmenuItem;
                    MenuItem npmenuItem;
                    SubMenu subMenu = popupMenu.getMenu().findItem(R.id.menu_item_overlayTile).getSubMenu();
                    // The submenu is rebuilt on every open. Items are fetched back by index, so
                    // startpos must advance in the same order as the add calls: new provider,
                    // settings, one entry per provider, then reset.
                    if (subMenu.size() > 0) subMenu.clear();
                    int startpos = subMenu.size();
                    subMenu.add(getString(R.string.new_tile_provider));
                    npmenuItem = subMenu.getItem(startpos);
                    startpos++;
                    npmenuItem.setIcon(R.drawable.ic_menu_add_tile_overlay);
                    npmenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (!checkStoragePermission()) return false;
                            Random r = new Random();
                            // The new provider gets a random non-negative id below
                            // Integer.MAX_VALUE.
                            TileProviderEntity entity = new TileProviderEntity(r.nextInt(Integer.MAX_VALUE), "", "", 0.2f, 17, 14, 256, 0);
                            provider_settings(entity, "create");
                            return true;
                        }
                    });

                    subMenu.add(getString(R.string.tile_provider_settings));
                    dynmenuItem = subMenu.getItem(startpos);
                    startpos++;
                    dynmenuItem.setIcon(R.drawable.ic_settings);
                    // Settings edit currentProvider, so the item is disabled while no provider is
                    // selected (-1).
                    dynmenuItem.setEnabled(xyzTileProviderNum != -1);
                    dynmenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (!checkStoragePermission()) return false;
                            provider_settings(currentProvider, "edit");
                            return true;
                        }
                    });
                    if (tileProviderList != null && tileProviderList.list != null)
                        for (int i = 0; i < tileProviderList.list.size(); i++) {
                            TileProviderEntity entity = tileProviderList.get(i);
                            if (entity != null) {
                                subMenu.add(entity.ProviderName);
                                dynmenuItem = subMenu.getItem(startpos);
                                startpos++;
                                dynmenuItem.setCheckable(true);
                                dynmenuItem.setIcon(R.drawable.ic_menu_tile_overlay);
                                dynmenuItem.setChecked(xyzTileProviderNum == entity.id);
                                dynmenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        // Tapping the provider that is already checked deselects
                                        // it, and -1 means no overlay. The field must be assigned
                                        // before the preference write below, because that write
                                        // triggers the listener, which reads the field.
                                        if (menuItem.isChecked()) {
                                            xyzTileProviderNum = -1;
                                        } else {
                                            xyzTileProviderNum = entity.id;
                                        }
                                        sp.edit().putInt("xyz_tile_provider_num", xyzTileProviderNum).apply();
                                        return true;
                                    }
                                });
                            }
                        }
                    subMenu.add(getString(R.string.reset_tiles_title));
                    resmenuItem = subMenu.getItem(startpos);
                    resmenuItem.setIcon(R.drawable.ic_thresh_white);
                    resmenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (!checkStoragePermission()) return false;
                            Context context = getContext();
                            if (context == null) return false;
                            showActionDialog("reset_tiles_dialog", getString(R.string.reset_tiles_title), getString(R.string.reset_tiles_message), R.string.ok, R.string.cancel, true);
                            return true;
                        }
                    });
                } else if (menuItem.getItemId() == R.id.menu_item_isolevels){
                    placeIsolines();
                } else if (menuItem.getItemId() == R.id.menu_item_isolevels_clear){
                    deleteIsolines();
                } else if (menuItem.getItemId() == R.id.menu_item_isolevels_settings){
                    isolevel_settings();
                } else if (menuItem.getItemId() == R.id.menu_item_bulk_select){
                    enterBulkSelectionMode();
                } else if (menuItem.getItemId() == R.id.menu_item_scale_log){
                    // This flips the scale relative to the logScale value currently held.
                    ColorScale.setLog(requireContext(), !logScale);
                }
                return true;
            });
                // The check mark is synced from logScale just before the menu is shown.
                popupMenu.getMenu().findItem(R.id.menu_item_scale_log).setChecked(logScale);
            MyUtils.tintMenuIcons(getContext(), popupMenu.getMenu(), R.color.app_icon_tint);
            popupMenu.show();
        } else if (id == R.id.lockCenter) {
                // Only the preference is written here; the listener updates autoCentering and the
                // lock icon.
                if (autoCentering) {
                    sp.edit().putBoolean("map_autocenter", false).apply();
                    MyUtils.showGreenSnackbar(getString(R.string.autocenter_off_explanation), getParentFragment(), true);
                } else {
                    sp.edit().putBoolean("map_autocenter", true).apply();
                    MyUtils.showGreenSnackbar(getString(R.string.autocenter_on_explanation), getParentFragment(), true);
                }
            } else if (id == R.id.addMarker) {
                addMarker();
            } else if (id == R.id.bulk_selection_delete) {
                confirmBulkDeleteSelection();
            } else if (id == R.id.bulk_selection_invert) {
                toggleBulkSelectionInversion();
            } else if (id == R.id.bulk_selection_move) {
                requestBulkMoveSelection();
            } else if (id == R.id.bulk_selection_copy) {
                requestBulkCopySelection();
            } else if (id == R.id.bulk_selection_cancel) {
                exitBulkSelectionMode();
            } else if (id == R.id.switch_markers) {
                switchMarkersOrigin(1);
            }
        }
    };
    private GoogleMap.OnMapClickListener mapOnClick = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            // The hit test takes the current zoom, since marker hit areas depend on scale.
            selectMarkerPoint(mapViewModel.getTileProvider().getMarkerAt(point, map.getCameraPosition().zoom));
        }
    };

    private boolean disableAutoCenteringLocal = false;
    private final ILocationProviderCallback myLocationProviderCallback = new ILocationProviderCallback() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null || map == null) return;
            // The first fix reveals the my-location button and lets the add-marker button be
            // re-evaluated.
            myLoc.setVisibility(View.VISIBLE);
            locationAvailable = true;
            addMarkerButtonVisibility();
            // disableAutoCenteringLocal overrides both the auto-centering mode and the one-shot
            // move request.
            if (!disableAutoCenteringLocal) {
                // Camera moves are skipped while an animation is running, so a fix never cuts an
                // animation short. move_to_current_position is a one-shot request; it is cleared
                // only after a move really happens, so a request made during an animation waits
                // for the next fix.
                if ((autoCentering || move_to_current_position) && cameraAnimationFinished){
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    move_to_current_position = false;
                }
            }
        }
    };

    /**
     * Bound to the main looper so posted work may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean progressDialogCanceled = false;

    private final MarkerDetailsCard.Host markerDetailsHost = new MarkerDetailsCard.Host() {
        @Override
        public List<HPoint> getVisiblePoints() { return mapViewModel.getTileProvider().getVisiblePoints(); }

        @Override
        public void onNavigate(HPoint point) {
            if (map == null) return;
            selectMarkerPoint(point, true);
            // This switches off centering only in memory; the map_autocenter preference and the
            // lock icon keep their old state until that preference changes again.
            autoCentering = false;
            map.animateCamera(CameraUpdateFactory.newLatLng(point.getLatLng()));
        }

        @Override
        public boolean canDelete() { return true; }

        @Override
        public void onDeleteRequested(HPoint point) {
            // The deletion target is the currently selected marker_point, not the point argument.
            // With nothing selected, the request is ignored. The marker, circle and map id are
            // captured now so the dialog callback acts on this selection even if it changes
            // meanwhile.
            if (marker_point == null) return;
            pendingDeleteMarkerPoint = marker_point;
            pendingDeleteMarker = lastMarker;
            pendingDeleteCircle = lastCircle;
            // The map id comes from the lastusedMapid preference; 0 is the fallback when it is
            // absent.
            pendingDeleteMapId = sp.getLong("lastusedMapid", 0);
            showActionDialog("delete_marker_dialog", "", getString(R.string.dialog_delete_marker), R.string.dialogs_ok, R.string.dialogs_cancel, true);
        }

        @Override
        public void showMessage(String text) {
            MyUtils.showGreenSnackbar(text, getParentFragment(), false);
        }

        @Override
        public GoogleMap getMap() { return map; }
    };


}
