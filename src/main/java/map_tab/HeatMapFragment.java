package map_tab;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import custom_views.BulkSelectionOverlayView;
import custom_views.HeatScaleView;
import custom_views.ProgressView;
import heatmap.HPoint;
import heatmap.ILocationProviderCallback;
import heatmap.LocationHub;
import java.util.List;
import model.TileProviderEntity;
import model.TileProviderList;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.ProviderSettingsDialogFragment;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.animation.AnimationUtils;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.mitavio.scid.R;
import heatmap.ColorScale;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import model.MMap;
import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.IDevice;
import ui.MainActivitySingle;
import ui.SelectExportTypeDialogFragment;
import utils.MyUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.mitavio.scid.Log;
import java.io.Serializable;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.lifecycle.Observer;
import dorvano.activities.MapsListActivity;
import com.google.maps.android.PolyUtil;
import com.mitavio.scid.MyApplication;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import org.fe57.atomtag.Constants;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.Gravity;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.OnMapReadyCallback;
import heatmap.ElasticTileProvider;
import heatmap.IHtileProvider;
import heatmap.ProviderSource;
import java.util.Locale;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import heatmap.MapController;
import org.fe57.atomtag.PressureSensor;
import android.graphics.Bitmap;
import android.util.TypedValue;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import heatmap.GeotiffTileSource;
import heatmap.IsoLevelGroundOverlay;
import java.io.File;
import model.IsoLevelsMapSettings;
import ui.AlertDialogFragment;
import utils.FileDialog;
import utils.SQLiteDB;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import model.MapsDatabase;


/**
 * Implements the listener interfaces of the child dialogs it opens, so those dialogs report
 * clicks, progress polling and saved favourites back to this fragment.
 */
public class HeatMapFragment extends Fragment implements AlertDialogFragmentWithAction.Listener, ProviderSettingsDialogFragment.Listener, IsolevelSettingsDialogFragment.Listener,
        BackupRestoreProgressDialogFragment.Listener, MarkerFavoritesDialogFragment.Listener {
    /**
     * Used as the log tag and as the prefix of the two bulk broadcast actions, so those actions
     * differ from the ones MapListDialog defines.
     */
    public static final String TAG = HeatMapFragment.class.getSimpleName();
    /**
     * Each of these values equals the literal tag string that the calls below pass to
     * showActionDialog or findFragmentByTag and that onAlertDialogPositiveClick compares against.
     */
    private static final String LOCATION_PERMISSION_DIALOG_TAG = "location_permission_dialog";
    private static final String DELETE_TILE_PROVIDER_DIALOG_TAG = "delete_tile_provider_dialog";
    private static final String RESET_TILES_DIALOG_TAG = "reset_tiles_dialog";
    private static final String STORAGE_PERMISSION_DIALOG_TAG = "storage_permission_dialog";
    private static final String DELETE_MARKER_DIALOG_TAG = "delete_marker_dialog";
    private static final String DELETE_MARKERS_BULK_DIALOG_TAG = "delete_markers_bulk_dialog";
    private static final String SQLITE_DB_ERROR_DIALOG_TAG = "sqlite_db_error_dialog";
    private static final String VIEW_MODEL_ALERT_DIALOG_TAG = "view_model_alert_dialog";
    private static final String GEOTIFF_OVERVIEW_PROGRESS_DIALOG_TAG = "geotiff_overview_progress_dialog";
    // Saved-state keys for the marker details card.
    private static final String STATE_DETAILS_INDEX = "marker_details_index";
    private static final String STATE_DETAILS_TIMESTAMP = "marker_details_timestamp";
    private static final String STATE_DETAILS_VISIBLE = "marker_details_visible";
    // Saved-state keys for pending deletions.
    private static final String STATE_PENDING_DELETE_TILE_PROVIDER_ID = "pending_delete_tile_provider_id";
    private static final String STATE_PENDING_DELETE_MAP_ID = "pending_delete_map_id";
    private static final String STATE_PENDING_DELETE_MARKER_POINT = "pending_delete_marker_point";

    // States of the results-geotiff overview build.
    private static final int GEOTIFF_BUILD_IDLE = 0;
    private static final int GEOTIFF_BUILD_RUNNING = 1;
    private static final int GEOTIFF_BUILD_SUCCESS = 2;
    private static final int GEOTIFF_BUILD_FAILED = 3;
    /**
     * Static and volatile because a background thread writes it while the progress dialog's
     * listener calls read it on the main thread; being static, a fragment recreated during the
     * build still sees the build that the old instance started.
     */
    private static volatile int geotiffBuildState = 0;
    /**
     * Written by the build thread as completed rows times 100 divided by total rows, for example
     * 150 of 600 rows gives 25, and set to 100 when the build ends without error.
     */
    private static volatile int geotiffOverviewPercent = 0;
    /**
     * The new-map name dialog is given one of these actions; the broadcast receiver then reads its
     * "name" extra and runs the pending bulk move or copy into a map of that name.
     */
    private static final String ACTION_BULK_MOVE_TO_NEW_MAP = TAG + "_action_bulk_move_to_new_map";
    private static final String ACTION_BULK_COPY_TO_NEW_MAP = TAG + "_action_bulk_copy_to_new_map";
    /**
     * Incremented in onCreate and decremented in onDestroy, so it counts the fragment instances
     * created and not yet destroyed.
     */
    public static int instances = 0;
    private final String LOG_TAG = "MapViewerFragment";
    private MapView mapView;
    private GoogleMap map;
    private ImageButton mapList, myLoc, addMarkerButton, button_cloud, switchMarkersButton,
            enable_track_writing;
    private ImageButton menuButton;
    private PopupMenu popupMenu;
    private ImageButton lockCenterButton;
    /**
     * Saved just before a bulk delete or move starts and consumed by the tile-provider observer
     * after the reload clears the map, so the camera returns to where the user was instead of
     * jumping to the map's centre.
     */
    private CameraPosition pendingRestoreCameraPosition;
    private Marker pendingDeleteMarker;
    private Circle pendingDeleteCircle;
    /**
     * Point, balloon marker and circle captured when a single-marker delete is requested; they
     * wait here while the confirmation dialog is open and are cleared once the user confirms.
     */
    private HPoint pendingDeleteMarkerPoint;
    /**
     * -1 means no tile-provider deletion is pending; otherwise it holds the id of the provider the
     * user asked to delete, and it is written to the saved state so the confirmation still works
     * after recreation.
     */
    private long pendingDeleteTileProviderId = -1;
    /**
     * Map id read from "lastusedMapid" when a marker delete is requested;
     * isPendingDeletePointStillValid compares it with the current id so a confirmation that
     * arrives after the map changed deletes nothing.
     */
    private long pendingDeleteMapId = -1;
    /**
     * Volatile because the timed add-marker threads and the main thread both read and write these
     * flags; started blocks a second timed marker, cancelled makes every worker loop and posted
     * runnable stop.
     */
    private volatile boolean addmarker_process_started = false;
    private volatile boolean addmarker_cancelled = false;
    /**
     * True unless the "addmarker_sound" preference is "off"; when true a sound plays after a timed
     * marker is stored.
     */
    private boolean addmarker_sound = false;
    private TextView bottom_limit_text, up_limit_text, addmarker_timer_text;
    private HeatScaleView heatScaleView;
    private View heat_scale_block;
    private ProgressView progressView;
    private GroundOverlay isolevelGroundOverlay;
    private View mainView, mUpperLimit, mBottomLimit;
    private TextView doserateLabel, mapNameLabel, routeLengthView;
    private ViewSwitcher viewSwitcher;
    private TileProviderList tileProviderList;
    /**
     * Guards against registering the broadcast receiver twice, because onResume can run again
     * before onPause has unregistered it.
     */
    private boolean localbroadcastReceiverRegistered = false;

    /**
     * Registered in a field initializer because registerForActivityResult has to be called before
     * the fragment is created; when fine location is granted it re-checks background location and
     * restarts my-location tracking.
     */
    private final ActivityResultLauncher<String> fineLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    checkLocationPermission();
                    updateMyLocationTracking();
                }
            });

    // Details panel restore state
    private boolean pendingDetailsRestore = false;
    /**
     * Filled in onCreate from the saved state and consumed by restoreMarkerDetailsPanelIfNeeded
     * once the details card has points again; the timestamp confirms that the point at the saved
     * index is the same point.
     */
    private int pendingDetailsIndex = -1;
    private long pendingDetailsTimestamp = 0;
    /**
     * Index of the marker origin whose values the heat scale and overlay show; persisted under
     * "maps_markers_origin" and stepped by switchMarkersOrigin.
     */
    private int maps_markers_origin = 0;

    // Bulk selection mode: toolbar, overlay and the polygons awaiting confirmation.
    private View bulkSelectionToolbar;
    /**
     * The overlay draws the selection rectangle in screen pixels; getBulkSelectionPolygon turns
     * its corners into map coordinates.
     */
    private BulkSelectionOverlayView bulkSelectionOverlay;
    private ImageButton bulkSelectionCancelButton, bulkSelectionCopyButton, bulkSelectionDeleteButton,
            bulkSelectionInvertButton, bulkSelectionMoveButton;
    /**
     * Live inversion state of the selection toggle; a bulk delete reads it at execution time,
     * while move and copy copy it into their own pending flags when the name dialog opens.
     */
    private boolean bulkSelectionInverted = false;
    private boolean pendingBulkMoveInverted;
    private boolean pendingBulkCopyInverted;
    private List<LatLng> pendingBulkMovePolygon;
    private List<LatLng> pendingBulkCopyPolygon;
    /**
     * Polygon awaiting the delete confirmation; exitBulkSelectionMode sets it to null, after which
     * executeBulkDelete returns without doing anything.
     */
    private List<LatLng> pendingBulkDeletePolygon;

    private MapViewModel mapViewModel;
    /**
     * When true, markers may be added without a location fix, using ZeroLocation instead.
     */
    private boolean no_gps_marker = false;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Shared location source whose last known location feeds addMarker, showMyLocation and the
     * auto-centering callback; fetched lazily again if it is null.
     */
    private LocationHub locationHub;
    private boolean locationAvailable = false;
    /**
     * Prevents the same callback from being added to locationHub twice; reset by
     * stopMyLocationUpdates.
     */
    private boolean myLocationUpdatesStarted = false;
    /**
     * Mirrors the "map_autocenter" preference; while true each location update recentres the
     * camera.
     */
    private boolean autoCentering = false;

    private boolean disableAutoCenteringLocal = false;
    /**
     * Set when the map becomes ready so that the first location update after that recentres the
     * camera once, after which the callback clears it.
     */
    private boolean move_to_current_position = false;
    private String units, magnetic_units;
    private String unitsStr, magnetic_unitsStr;
    public SharedPreferences sp;

    /**
     * Reacts to each changed preference key by re-reading its value, pushing it into the tile
     * provider, scale or buttons, and clearing the heat overlay's tile cache where cached tiles
     * were drawn with the old setting; it is registered only while the fragment is resumed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("enable_gps".equals(key)) {
                    // The record button's look follows "enable_gps", so writes to that key from
                    // elsewhere, such as a map deletion or a bulk operation stopping recording,
                    // update the icon and blinking here as well.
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
                        confidence = Integer.parseInt(sp.getString("confidence_interval", "1"));
                    } else
                    if ("map_tile_source".equals(key)) {
                    // The map exists only after onMapReady, which applies the tile source and
                    // colour itself, so changes before that are skipped here.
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
                    addmarker_sound = !sp.getString("addmarker_sound", "off").equals("off");
                } else
                if ("maps_markers_origin".equals(key)) {
                    // Recomputes the intensity range for the new origin, then restores the slider
                    // positions markerOriginLimits saved for that origin, so each origin keeps its
                    // own scale limits; for example leaving an origin at 0.8/0.2 and returning
                    // later shows 0.8/0.2 again.
                    int origin = sp.getInt("maps_markers_origin", 0);
                    mapViewModel.getTileProvider().setMapMarkersOrigin(origin);
                    mapViewModel.getTileProvider().UpdateMinMaxIntensity();
                    mapViewModel.UpdateMinMaxMetric(mapViewModel.getTileProvider().getMinIntensity(), mapViewModel.getTileProvider().getMaxIntensity());
                    mapViewModel.setLimits(markerOriginLimits.modelUp(origin), markerOriginLimits.modelBottom(origin));
                    formatHeatScaleView();
                    heatScaleView.setMaxMin(mapViewModel.getTileProvider().getMaxIntensity(), mapViewModel.getTileProvider().getMinIntensity());
                    heatScaleView.setPositions(markerOriginLimits.scaleUp(origin), markerOriginLimits.scaleBottom(origin));
                    heatScaleView.invalidate();
                    // Cached heat tiles were drawn with the previous origin's values and must be
                    // redrawn.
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
                        setXYZTileProvider(xyzTileProviderNum);
                    } else if ("tile_cache_size".equals(key)){
                        setXYZTileProvider(xyzTileProviderNum);
                    } else if ("max_accuracy_shown_on_map".equals(key)){
                        // A stricter accuracy filter can hide points, so the details card's cached
                        // point list is dropped and a selection that is no longer visible is
                        // dismissed.
                        mapViewModel.getTileProvider().setMaxAccuracyFilter(Integer.parseInt(sp.getString("max_accuracy_shown_on_map", "60")));
                        invalidateDetailsPointsCache();
                        dismissSelectionIfHidden();
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    } else if ("max_markers_on_tile".equals(key)){
                        // Falls back to 5000 when the stored string is not a number and writes
                        // "5000" back, which fires this listener once more with a valid value.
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
                        // Switching between the info-window balloon and the details card hides the
                        // card and the open info window, then reselects the current point so it is
                        // shown in the newly chosen style.
                        experimentalBaloon = sharedPreferences.getBoolean("experimental_baloon", false);
                        hideMarkerDetailsPanel();
                        // Close any open InfoWindow and re-show marker to apply baloon mode change
                        if (lastMarker != null && lastMarker.isInfoWindowShown())
                            lastMarker.hideInfoWindow();
                        if (marker_point != null)
                            selectMarkerPoint(marker_point);
                    }
                    else if ("map_scale_log".equals(key)){
                        syncScaleMode();
                    }
                    else if ("heat_scale_type".equals(key)){
                        // getColorScheme supplies the scheme index for both the scale view and the
                        // tile provider so they stay in step.
                        int mode = mapViewModel.getColorScheme();
                        heatScaleView.setColorScheme(mode);
                        mapViewModel.getTileProvider().setColorScheme(mode);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    }
                    else if ("maps_circle_size".equals(key)) {
                        String value = sharedPreferences.getString(key, "auto");
                        // "auto" is passed to the tile provider as -100; any other value must be
                        // an integer string.
                        int size = "auto".equals(value) ? -100 : Integer.parseInt(value);
                        mapViewModel.getTileProvider().setCircleSize(size);
                        if (tileOverlay != null) tileOverlay.clearTileCache();
                    }
                    else if ("fused_location_provider".equals(key) || "location_mode".equals(key)) {
                        // Location settings need no handling here
                    }

                    else if ("units".equals(key)) {
                        // unitsStr is the label shown next to dose rates; any value other than
                        // "urh" uses the other unit label.
                        units = sp.getString("units", "urh");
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
    /**
     * Static so the validated provider settings outlive a fragment recreated while the GeoTIFF
     * overview builds; finishGeotiffOverviewBuild saves them once the build succeeds.
     */
    private static int pendingGeotiffMaxZoomLevel;
    private static int pendingGeotiffCachePeriod;
    private static String pendingGeotiffServiceUrl;
    private static String pendingGeotiffProviderName;
    /**
     * -1 means no extra tile overlay; otherwise the id of the selected TileProviderEntity,
     * persisted as "xyz_tile_provider_num".
     */
    private int xyzTileProviderNum = -1;
    private TileProviderEntity currentProvider;
    /**
     * The provider created for the selected entity; disposeXYZTileProvider closes it when it is an
     * ElasticTileProvider before a new one replaces it or the view is destroyed.
     */
    private TileProvider XYZTileProvider;
    /**
     * tileOverlay shows heat markers from the view model's tile provider; xyztileOverlay shows the
     * user-chosen map tiles underneath.
     */
    private TileOverlay tileOverlay, xyztileOverlay;
    private TileOverlayOptions tileOverlayOptions;
    /**
     * The scale mode last applied to the scale view and tile provider; syncScaleMode compares it
     * with ColorScale.isLog and acts only when they differ.
     */
    private boolean logScale;
    /**
     * Averaging window in seconds for addMarker; 0 stores a single immediate reading.
     */
    private int addmarker_window = 0;
    /**
     * Multiplier applied to the device's search error when update_ui builds the "±" text.
     */
    private int confidence = 1;
    private ImageView magIcon, satIcon;
    private Animation blink_animation;
    /**
     * Volatile because it is read on broadcast delivery; stays false until the map is ready and is
     * false while the fragment is hidden, so "MapController.update" broadcasts do not reload the
     * map then.
     */
    private volatile boolean canUpdateMap = false;

    /**
     * Main-thread handler used both for the delayed progress screen and for snackbars posted from
     * worker threads; hideProgressDialog removes every pending callback on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by hideProgressDialog so a delayed showProgressDialog runnable that is already queued
     * does nothing when it runs.
     */
    private boolean progressDialogCanceled = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered with LocalBroadcastManager in onResume for the actions listed there; it handles
     * device state changes, map list actions, bulk-operation results, task progress, export
     * requests and the volume-key bindings.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        // Broadcasts can still arrive after the fragment has been detached, when getString and the
        // views are not usable.
        if (getActivity() == null || !isAdded()) return;
            final String action = intent.getAction();
            // The first two checks stand alone; the else-if chain below starts at the
            // data-available check, so every other action is compared there.
            if ("service_binded".equals(action)) update_ui();
            if ("com.mitavio.scid.ACTION_DISCONNECTED".equals(action)) update_ui();
            if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(action))  update_ui();
            else if("MapController.update".equals(action)) {
                if (canUpdateMap){
                    // Only a broadcast carrying "updateTileProvider" set to true makes the view
                    // model reload the map.
                    if (intent.getBooleanExtra("updateTileProvider", false)) mapViewModel.updateMap();
                }
            }
            else if (MapListDialog.ACTION_OPEN_MAP.equals(action)){
                // Reopening the map that is already open is ignored; otherwise the per-origin
                // limits are discarded and the scale is reset to its full range, top 1.0 and
                // bottom 0.0, before the new map loads.
                MMap map = getSerializableExtraCompat(intent, "map", MMap.class);
                if (map == null) return;
                if (mapViewModel.getOpenedmap() != null && mapViewModel.getOpenedmap()._id.equals(map._id)) return;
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
                // Returns when the extra is missing or holds anything other than Long values; the
                // scale is reset either way.
                ArrayList<Long> map_id = getLongArrayListExtraCompat(intent, "map_id");
                if (map_id == null) return;
                List<MMap> maps = new ArrayList<>();
                // Recording is switched off when the open map is among those deleted, so new
                // points are not written to a map that is being removed.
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
                    // A returned id above 0 opens the combined map; a failure shows the exception
                    // message in a snackbar.
                    long newmap_id = mapViewModel.combineMaps(newName, maps);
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
                    // A failure to create the map is shown as a snackbar, and the add-marker
                    // button is re-evaluated afterwards in either case.
                    mapViewModel.createNewMap(name);
                } catch (Exception exc){
                    MyUtils.showGreenSnackbar(exc.getMessage(), getParentFragment(), true);
                }
                addMarkerButtonVisibility();
            }else if (ACTION_BULK_MOVE_TO_NEW_MAP.equals(action)) {
                // These names come from the new-map dialog opened by requestBulkMoveSelection or
                // requestBulkCopySelection; without a name nothing runs.
                String name = intent.getStringExtra("name");
                if (name != null) executeBulkMove(name);
            }else if (ACTION_BULK_COPY_TO_NEW_MAP.equals(action)) {
                String name = intent.getStringExtra("name");
                if (name != null) executeBulkCopy(name);
            }else if (MapsModel.DeleteMapTask.ACTION_PROGRESS.equals(action)){
                // Each long-running task reports a whole percentage, shown as text such as "42%"
                // on the progress view.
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
                MMap renamed = getSerializableExtraCompat(intent, "map", MMap.class);
                MMap opened = mapViewModel.getOpenedmap();
                // Only a successful rename of the map that is currently open updates the stored
                // name and file name; renames of other maps change nothing here.
                if (success && renamed != null && opened != null && renamed._id.equals(opened._id)) {
                    String name = intent.getStringExtra("name");
                    ((MapViewModel.UIState) mapViewModel.getUiState().getValue()).mapName = name;
                    mapViewModel.updateFilename(name);
                }
            }else if (SelectExportTypeDialogFragment.ACTION_SHARE.equals(action)){
                mapViewModel.shareMap(context, intent);
            }else if (SelectExportTypeDialogFragment.ACTION_SAVE_ISOLINES_MAP.equals(action)){
                saveIsolinesToFile();
            }else if (MainActivitySingle.ACTION_VOLUME_DOWN.equals(action)){
                // The volume-down binding is read on each key press, so a changed setting takes
                // effect without re-registering anything.
                String volume_binding = sp.getString("volume_binding","off");
                switch (volume_binding) {
                    case "putmarker":
                        addMarker();
                        break;
                    case "switchmarkersource": {
                        // The origin button is visible only when the open map has points, so the
                        // key does nothing when there is nothing to switch.
                        if (switchMarkersButton.getVisibility() == View.VISIBLE)
                            switchMarkersOrigin(1);
                        break;
                    }
                    case "switchmarkerdecim": {
                        // Volume down cycles max to avg to min and back to max; an unknown value
                        // resets to max, and the snackbar reports the new value.
                        String marker_downsampling_strategy = sp.getString("marker_downsampling_strategy", "max");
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
                // Volume up uses its own binding key and cycles the downsampling the other way,
                // max to min to avg to max.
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
    /**
     * Each location update reveals the my-location button, marks location as available for adding
     * markers and may move the camera.
     */
    private final ILocationProviderCallback myLocationProviderCallback = new ILocationProviderCallback() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null || map == null) return;
            myLoc.setVisibility(View.VISIBLE);
            locationAvailable = true;
            addMarkerButtonVisibility();
            // The camera follows when auto-centering is on or the first post-ready fix is pending,
            // but not while animateCameraToLocation is running, so a user-started animation is not
            // cut off.
            if (!disableAutoCenteringLocal) {
                if ((autoCentering || move_to_current_position) && cameraAnimationFinished){
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    move_to_current_position = false;
                }
            }
        }
    };
    private HPoint marker_point = null;
    private Marker lastMarker = null;
    private MaterialShowcaseView showcaseView;
    private Circle lastCircle = null;
    /**
     * A blinking satellite icon means updateSatIcon found no fix, so a tap explains that; with
     * recording on and a fix present, a tap shows twice the map controller's accuracy, for example
     * 7.5 becomes 15.0.
     */
    private View.OnClickListener satIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.satIcon && satIcon.getAnimation() == blink_animation) {
                MyUtils.showRedSnackbar(getString(R.string.no_gps_signal), getParentFragment(), true);
            } else
            if (view.getId() == R.id.satIcon && sp.getBoolean("enable_gps", false)) {
                IDevice device = getDevice();
                AtomSwiftService service = getService();
                if (device == null || service == null) return;
                if (device.isGpsReady()) {
                    float max_diff = service.getMapController().getAccuracy() * 2;
                    MyUtils.showGreenSnackbar(getString(R.string.maps_min_accuracy) + " " + max_diff, getParentFragment(), true);
                }
            }
        }
    };
    private View.OnClickListener magIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // A blinking magnet icon means accuracy level 0; otherwise a tap shows the map
        // controller's accuracy text when the magnet sensor exists.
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

    /**
     * One listener serves all buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.enable_track_writing) {
                // Turning recording off only updates the preference and icon; turning it on with
                // no open map first opens the new-map dialog, while "enable_gps" is set right away
                // without waiting for that dialog.
                boolean value = sp.getBoolean("enable_gps", false);
                if (value) {
                    sp.edit().putBoolean("enable_gps", false).apply();
                    enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_fiber_manual_record_white_24));
                    enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
                    enable_track_writing.clearAnimation();
                    MyUtils.showGreenSnackbar(getString(R.string.track_writing_disabled), getParentFragment(), true);
                } else {
                    MMap openedMap = mapViewModel.getOpenedmap();
                    if (openedMap == null) {
                        String date = (new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss")).format(new Date());
                        MapListDialog.NewMapDialog.newInstance(MapListDialog.ACTION_CREATE_MAP, getResources().getString(R.string.dialogs_new_map), date, null, null).show(getActivity().getSupportFragmentManager(), MapListDialog.NewMapDialog.TAG);
                    }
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
            // The item listener is set again each time the menu button is pressed and then handles
            // every menu entry.
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.menu_item_share) {
                    MMap openedMap = mapViewModel.getOpenedmap();
                    if (openedMap != null) {
                        // The flag is set before the check because checkStoragePermission may
                        // start a request; its result handler or onResume then runs the export,
                        // and the flag is cleared here when permission is already held.
                        exportAfterStoragePermission = true;
                        if (checkStoragePermission()) {
                            exportAfterStoragePermission = false;
                            tryToExportMap();
                        }
                    } else {
                        MyUtils.showGreenSnackbar(getString(R.string.map_not_select), getParentFragment(), false);
                    }
                } else if (menuItem.getItemId() == R.id.menu_item_overlayTile) {
                    MenuItem dynmenuItem;
                    MenuItem resmenuItem;
                    MenuItem npmenuItem;
                    // The tile submenu is rebuilt on each click: "new provider", "settings", one
                    // checkable entry per provider and "reset"; startpos counts the items so
                    // getItem returns the one just added, for example with two providers the
                    // indexes are 0, 1, 2, 3 and 4.
                    SubMenu subMenu = popupMenu.getMenu().findItem(R.id.menu_item_overlayTile).getSubMenu();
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
                            // New providers get a random id in the range 0 up to Integer.MAX_VALUE
                            // minus one; the remaining arguments are the defaults the settings
                            // dialog starts from.
                            TileProviderEntity entity = new TileProviderEntity(r.nextInt(Integer.MAX_VALUE), "", "", 0.2f, 17, 14, 256, 0);
                            provider_settings(entity, "create");
                            return true;
                        }
                    });

                    subMenu.add(getString(R.string.tile_provider_settings));
                    dynmenuItem = subMenu.getItem(startpos);
                    startpos++;
                    dynmenuItem.setIcon(R.drawable.ic_settings);
                    // Settings can only be edited while a provider is selected, since they apply
                    // to currentProvider.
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
                                        // Tapping the checked provider clears the selection to -1,
                                        // and tapping another selects it; writing the preference
                                        // makes the listener rebuild the tile overlay from
                                        // xyzTileProviderNum.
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
                            // The reset itself happens in onAlertDialogPositiveClick after the
                            // user confirms.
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
                    // Flips the stored scale mode; syncScaleMode then applies it once it sees
                    // ColorScale.isLog differ from logScale.
                    ColorScale.setLog(requireContext(), !logScale);
                }
                return true;
            });
                // The checkbox shows the mode currently applied, not the stored one.
                popupMenu.getMenu().findItem(R.id.menu_item_scale_log).setChecked(logScale);
            MyUtils.tintMenuIcons(getContext(), popupMenu.getMenu(), R.color.app_icon_tint);
            popupMenu.show();
        } else if (id == R.id.lockCenter) {
                // Only the preference is written here; the preference listener updates
                // autoCentering and the lock icon.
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
    /**
     * Looks up the marker nearest the tap for the current zoom; when none is found the null
     * selection clears the circle, balloon and card.
     */
    private GoogleMap.OnMapClickListener mapOnClick = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            selectMarkerPoint(mapViewModel.getTileProvider().getMarkerAt(point, map.getCameraPosition().zoom));
        }
    };
    /**
     * False while animateCameraToLocation runs; the location callback waits for it before
     * recentring.
     */
    private volatile boolean cameraAnimationFinished = true;

    private boolean experimentalBaloon = false;
    private boolean bulkDeleteInProgress = false;
    /**
     * Set when the user is sent to the all-files-access settings screen; onResume uses it to
     * finish a pending export on return.
     */
    private boolean waitingForManageStoragePermission = false;
    private boolean exportAfterStoragePermission = false;

    /**
     * Background location is requested only after the explanation dialog; on a grant the check
     * runs again.
     */
    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    checkLocationPermission();
                }
            });

    /**
     * Used below Android R; the export continues when either read or write access is granted and
     * the export flag was set.
     */
    private final ActivityResultLauncher<String[]> storagePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean readGranted = result.get(Manifest.permission.READ_EXTERNAL_STORAGE);
                Boolean writeGranted = result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean exportRequested = exportAfterStoragePermission;
                exportAfterStoragePermission = false;
                if (exportRequested && (Boolean.TRUE.equals(readGranted) || Boolean.TRUE.equals(writeGranted))) {
                    tryToExportMap();
                }
            });

    // Offset for consistent min/max values across different ways of calculating marker intensity for heatmap overlay
    private MarkerOrigin.Limits markerOriginLimits = new MarkerOrigin.Limits();
    private MarkerDetailsCard markerDetailsCard;

    /**
     * Gives the details card access to the visible points, the map and the delete and navigate
     * actions without the card holding fragment state.
     */
    private final MarkerDetailsCard.Host markerDetailsHost = new MarkerDetailsCard.Host() {
        @Override
        public List<HPoint> getVisiblePoints() { return mapViewModel.getTileProvider().getVisiblePoints(); }

        @Override
        public void onNavigate(HPoint point) {
            if (map == null) return;
            selectMarkerPoint(point, true);
            autoCentering = false;
            map.animateCamera(CameraUpdateFactory.newLatLng(point.getLatLng()));
        }

        @Override
        public boolean canDelete() { return true; }

        @Override
        public void onDeleteRequested(HPoint point) {
            // Deletion always targets the currently selected point, not the argument, and the map
            // id is captured so a later map change cancels the delete.
            if (marker_point == null) return;
            pendingDeleteMarkerPoint = marker_point;
            pendingDeleteMarker = lastMarker;
            pendingDeleteCircle = lastCircle;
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
    public HeatMapFragment() {
        // Required empty public constructor
    }

    public static HeatMapFragment newInstance() {
        return new HeatMapFragment();
    }

    /**
     * Dismisses a list dialog that is already showing before opening a new one, so only one exists
     * under the tag; a non-null URI opens it in import mode.
     */
    public void openMapListDialog(@Nullable Uri importUri) {
        if (!isAdded()) return;
        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment existing = fragmentManager.findFragmentByTag(MapListDialog.TAG);
        if (existing instanceof MapListDialog) {
            ((MapListDialog) existing).dismissAllowingStateLoss();
        }

        MapListDialog dialog;
        if (importUri != null) {
            dialog = MapListDialog.newImportInstance(importUri);
        } else {
            dialog = MapListDialog.instance();
        }
        dialog.show(fragmentManager, MapListDialog.TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the increment in onCreate.
        instances--;
    }

    /**
     * Stores both ids in the arguments bundle under "map_id_server" and "map_id_local".
     */
    public static HeatMapFragment newInstance(long map_id_local, long map_id_server) {
        Bundle args = new Bundle();
        args.putLong("map_id_server", map_id_server);
        args.putLong("map_id_local", map_id_local);
        HeatMapFragment fragment = new HeatMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null unless the host is MainActivitySingle or while detached, so every caller must
     * handle null.
     */
    @Nullable
    private IDevice getDevice() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivitySingle)) return null;
        return ((MainActivitySingle) activity).getDevice();
    }

    /**
     * API 33 added the typed getParcelable; older versions use the deprecated untyped call in the
     * helper below.
     */
    @Nullable
    private HPoint readPendingDeleteMarkerPoint(@NonNull Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 33) {
            return savedInstanceState.getParcelable("pending_delete_marker_point", HPoint.class);
        }
        return readPendingDeleteMarkerPointLegacy(savedInstanceState);
    }

    @Nullable
    @SuppressWarnings("deprecation")
    private HPoint readPendingDeleteMarkerPointLegacy(@NonNull Bundle savedInstanceState) {
        return savedInstanceState.getParcelable("pending_delete_marker_point");
    }

    @Nullable
    private Drawable getDrawableCompat(@DrawableRes int resId) {
        return AppCompatResources.getDrawable(requireContext(), resId);
    }

    @ColorInt
    private int getColorCompat(@ColorRes int resId) {
        return ContextCompat.getColor(requireContext(), resId);
    }

    /**
     * Below API 33 the value is read untyped and checked with isInstance, so a value of another
     * type gives null rather than a ClassCastException.
     */
    @Nullable
    private <T extends Serializable> T getSerializableExtraCompat(
            @NonNull Intent intent,
            @NonNull String key,
            @NonNull Class<T> clazz
    ) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getSerializableExtra(key, clazz);
        }
        //noinspection deprecation
        Object value = intent.getSerializableExtra(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    @Nullable
    private ArrayList<Long> getLongArrayListExtraCompat(@NonNull Intent intent, @NonNull String key) {
        //noinspection deprecation
        Object value = intent.getSerializableExtra(key);
        if (!(value instanceof ArrayList<?>)) return null;

        ArrayList<?> raw = (ArrayList<?>) value;
        ArrayList<Long> out = new ArrayList<>(raw.size());
        for (Object item : raw) {
            if (!(item instanceof Long)) return null;
            out.add((Long) item);
        }
        return out;
    }

    /**
     * Discards all per-origin slider positions saved by save(), which is why every map open,
     * delete, combine and create starts from a fresh scale.
     */
    private void initLimits() {
        markerOriginLimits = new MarkerOrigin.Limits();
    }

    /**
     * Restores pending deletions and details state, creates the view model and location clients,
     * asks for permissions and loads the preference-backed settings used before any view exists;
     * checkLocationPermission and checkStoragePermission run before sp is assigned and use no
     * preference.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instances++;

        // Only present after recreation; the values let a confirmation dialog that survived
        // recreation still act on the right provider, point and map.
        if (savedInstanceState != null) {
            pendingDeleteTileProviderId =
                    savedInstanceState.getLong("pending_delete_tile_provider_id", -1L);
            pendingDeleteMarkerPoint = readPendingDeleteMarkerPoint(savedInstanceState);
            pendingDeleteMapId =
                    savedInstanceState.getLong("pending_delete_map_id", -1L);

            pendingDetailsRestore = savedInstanceState.getBoolean("marker_details_visible", false);
            pendingDetailsIndex = savedInstanceState.getInt("marker_details_index", -1);
            pendingDetailsTimestamp = savedInstanceState.getLong("marker_details_timestamp", 0L);
        }

        // Scoped to this fragment, so map state survives configuration changes.
        mapViewModel = new ViewModelProvider(this).get(MapViewModel.class);

        // Create FusedLocationProviderClient, and ask if it's permitted.
        fusedLocationProviderClient = LocationServices
                .getFusedLocationProviderClient(requireContext());
        locationHub = LocationHub.getInstance(requireContext());

        checkLocationPermission();

        checkStoragePermission();

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

        // Asks for the latest renderer before the MapView is created in onCreateView; the callback
        // only logs which renderer was chosen.
        MapsInitializer.initialize(getActivity().getApplicationContext(), MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
                Log.d("MapViewerFragment", "Google Maps renderer: " +
                                (renderer != null ? renderer.name() : "null"));
            }
        });

        // parseInt throws NumberFormatException when the stored strings are not numbers.
        confidence = Integer.parseInt(sp.getString("confidence_interval", "1"));
        units = sp.getString("units", "urh");
        if ("urh".equals(units))
            unitsStr = getString(R.string.units_urh);
        else
            unitsStr = getString(R.string.units_usvh);

        magnetic_units = sp.getString("magnetic_units", "nt");
        if ("nt".equals(magnetic_units))
            magnetic_unitsStr = getString(R.string.magnetic_units_nt);
        else
            magnetic_unitsStr = getString(R.string.magnetic_units_ut);

        autoCentering = sp.getBoolean("map_autocenter", false);
        no_gps_marker = sp.getBoolean("no_gps_marker", false);
        // -1 when no provider was chosen before.
        xyzTileProviderNum = sp.getInt("xyz_tile_provider_num", -1);

        addmarker_window = Integer.parseInt(sp.getString("addmarker_window", "0"));

        addmarker_sound = !sp.getString("addmarker_sound", "off").equals("off");
    }

  /**
   * Looks up the views, wires listeners, sets the scale from the view model, forces icons on the
   * popup menu, sets up observers and then starts loading the map; the map-related calls run later
   * in initMapAsync's callback.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.heat_map_3, container, false);

    // heat scale view
    heat_scale_block = root.findViewById(R.id.heat_scale_block);
    mUpperLimit = root.findViewById(R.id.upper_limit);
    mBottomLimit = root.findViewById(R.id.bottom_limit);

    // ui
    addmarker_timer_text = (TextView) root.findViewById(R.id.addmarker_timer_text);
    // Shown only during a timed add-marker countdown.
    addmarker_timer_text.setVisibility(View.INVISIBLE);
    enable_track_writing = (ImageButton) root.findViewById(R.id.enable_track_writing);
    mainView = root.findViewById(R.id.main_view);
    viewSwitcher = (ViewSwitcher) root.findViewById(R.id.viewswitcher);
    button_cloud = (ImageButton) root.findViewById(R.id.button_cloud);
    progressView = (ProgressView) root.findViewById(R.id.progress_view);
    bulkSelectionOverlay = (BulkSelectionOverlayView) root.findViewById(R.id.bulk_selection_overlay);
    bulkSelectionToolbar = root.findViewById(R.id.bulk_selection_toolbar);
    bulkSelectionDeleteButton = (ImageButton) root.findViewById(R.id.bulk_selection_delete);
    bulkSelectionInvertButton = (ImageButton) root.findViewById(R.id.bulk_selection_invert);
    bulkSelectionMoveButton = (ImageButton) root.findViewById(R.id.bulk_selection_move);
    bulkSelectionCopyButton = (ImageButton) root.findViewById(R.id.bulk_selection_copy);
    bulkSelectionCancelButton = (ImageButton) root.findViewById(R.id.bulk_selection_cancel);

    menuButton = (ImageButton) root.findViewById(R.id.menu_button);
    menuButton.setOnClickListener(buttonClick);
    switchMarkersButton = (ImageButton) root.findViewById(R.id.switch_markers);
    switchMarkersButton.setOnClickListener(buttonClick);
    lockCenterButton = (ImageButton) root.findViewById(R.id.lockCenter);
    lockCenterButton.setOnClickListener(buttonClick);
    addMarkerButton = (ImageButton) root.findViewById(R.id.addMarker);
    addMarkerButton.setOnClickListener(buttonClick);
    // Stays hidden until addMarkerButtonVisibility finds an open map and a location or the no-GPS
    // option.
    addMarkerButton.setVisibility(View.INVISIBLE);

    experimentalBaloon = sp.getBoolean("experimental_baloon", false);
    blink_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);
    if (!autoCentering) {
      lockCenterButton.setImageDrawable(getDrawableCompat(
          R.drawable.ic_lock_open_white_24dp));
    } else {
      lockCenterButton.setImageDrawable(getDrawableCompat(
          R.drawable.ic_lock_outline_white_24dp));
    }

    // In demo mode the cloud button is removed; otherwise it opens the maps list activity.
    if (Constants.demo_mode) {
      button_cloud.setVisibility(View.GONE);
    } else
      button_cloud.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), MapsListActivity.class);
          startActivity(intent);
        }
      });
    // ui
    mapView = (MapView) root.findViewById(R.id.map);
    // A MapView requires its host to forward lifecycle calls; this is the first, and onStart,
    // onResume, onPause, onStop, onLowMemory, onDestroyView and onSaveInstanceState forward the
    // rest.
    mapView.onCreate(savedInstanceState);
    // The card is released and set to null in onDestroyView, so the helpers below check it for
    // null.
    markerDetailsCard = new MarkerDetailsCard(this, root, mapView, markerDetailsHost);
    myLoc = (ImageButton) root.findViewById(R.id.button_myloc);
    mapList = (ImageButton) root.findViewById(R.id.button_maplist);
    myLoc.setVisibility(View.INVISIBLE);
    myLoc.setOnClickListener(buttonClick);
    mapList.setOnClickListener(buttonClick);
    enable_track_writing.setOnClickListener(buttonClick);
    bulkSelectionDeleteButton.setOnClickListener(buttonClick);
    bulkSelectionInvertButton.setOnClickListener(buttonClick);
    bulkSelectionMoveButton.setOnClickListener(buttonClick);
    bulkSelectionCopyButton.setOnClickListener(buttonClick);
    bulkSelectionCancelButton.setOnClickListener(buttonClick);
    enable_track_writing.setColorFilter(getColorCompat(R.color.red_400));
    routeLengthView = (TextView) root.findViewById(R.id.route_length);
    routeLengthView.setText("");
    up_limit_text = (TextView) root.findViewById(R.id.up_limit_text);
    up_limit_text.setText("");
    up_limit_text.setVisibility(View.GONE);
    bottom_limit_text = (TextView) root.findViewById(R.id.bottom_limit_text);
    bottom_limit_text.setText("");
    bottom_limit_text.setVisibility(View.GONE);

    satIcon = (ImageView) root.findViewById(R.id.satIcon);
    satIcon.setOnClickListener(satIconListener);
    magIcon = (ImageView) root.findViewById(R.id.magIcon);
    magIcon.setOnClickListener(magIconListener);
    // Offline mode hides the sensor status icons and the record button.
    if (MyApplication.offline_mode) {
      satIcon.setVisibility(View.INVISIBLE);
      magIcon.setVisibility(View.INVISIBLE);
      enable_track_writing.setVisibility(View.GONE);
    }

    mapNameLabel = (TextView) root.findViewById(R.id.mapNameLabel);
    doserateLabel = (TextView) root.findViewById(R.id.doserateLabel);
    doserateLabel.setText("");

    heatScaleView = (HeatScaleView) root.findViewById(R.id.heat_scale);

    // The scale block is shown by the UI-state observer only when the map contains markers.
    heat_scale_block.setVisibility(View.GONE);

    // Starts with empty per-origin limits and shows the range and slider positions the view model
    // already holds, which survive recreation.
    initLimits();
    heatScaleView.setMaxMin(mapViewModel.getHeatMapMaxMetric(), mapViewModel.getHeatMapMinMetric());
    heatScaleView.setPositions(mapViewModel.getTopPosition(),
        mapViewModel.getBottomPosition());

    // The tile provider must know the origin and downsampling before it draws any tile.
    maps_markers_origin = sp.getInt("maps_markers_origin", 0);
    mapViewModel.getTileProvider().setMapMarkersOrigin(maps_markers_origin);
    mapViewModel.getTileProvider().setMarkerDownsamplingStrategy(
        sp.getString("marker_downsampling_strategy", "max"));

    // ui text
    if (viewSwitcher.getCurrentView() != mainView) {
        viewSwitcher.showNext();
    }

    formatHeatScaleView();
    heatScaleView.invalidate();
    heatScaleView.setColorScheme(mapViewModel.getColorScheme());
    // Records the applied mode so syncScaleMode in onResume only reacts to later changes.
    logScale = ColorScale.isLog(requireContext());
    heatScaleView.setLogScale(logScale);
    mapViewModel.getTileProvider().setLogScale(logScale);

    // ui
    popupMenu = new PopupMenu(getActivity(), menuButton);
    // force show PopupMenu icons
    try {
      // PopupMenu hides icons by default; this reaches its private "mPopup" helper and calls
      // setForceShowIcon(true), and any failure is ignored so the menu shows without icons.
      Field[] fields = popupMenu.getClass().getDeclaredFields();
      for (Field field : fields) {
        if ("mPopup".equals(field.getName())) {
          field.setAccessible(true);
          Object menuPopupHelper = field.get(popupMenu);
          Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
          Method setForceIcons =
              classPopupHelper.getMethod("setForceShowIcon", boolean.class);
          setForceIcons.invoke(menuPopupHelper, true);
          break;
        }
      }
    } catch (Exception ignored) {
    }

    // Icons are tinted here and again each time the menu opens.
    popupMenu.getMenuInflater().inflate(R.menu.heatmap_menu, popupMenu.getMenu());
    MyUtils.tintMenuIcons(getContext(), popupMenu.getMenu(), R.color.app_icon_tint);

    // The tutorial highlights the two scale limits; it starts from the UI-state observer once the
    // map has markers.
    ShowcaseConfig config = new ShowcaseConfig();
    config.setDelay(500L); // half second between each showcase view

    MaterialShowcaseSequence sequence =
        new MaterialShowcaseSequence(getActivity(), "ShowCaseId");
    sequence.setConfig(config);
    sequence.addSequenceItem(mUpperLimit, getString(R.string.scale_upper_limit),
        getString(R.string.got_it));
    sequence.addSequenceItem(mBottomLimit, getString(R.string.scale_bottom_limit),
        getString(R.string.got_it));
    sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
      @Override
      public void onShow(MaterialShowcaseView itemView, int position) {
        // cache the currently shown showcase view
        showcaseView = itemView;
      }
    });

    // observe live data
    mapViewModel.getUiState().
        observe(getViewLifecycleOwner(), new Observer<MapViewModel.UIState>() {
          @Override
          public void onChanged(MapViewModel.UIState uiState) {
            // Progress and alert dialogs follow the flags in every emitted state, so a state with
            // a flag cleared closes the matching dialog.
            if (uiState.isProgressDialogVisible) {
              showProgressDialog(uiState.progressDialogTitle, uiState.progressDialogMessage,
                  false);
            } else {
              hideProgressDialog();
            }
            if (uiState.isAlertDialogVisible) {
              showAlertDialog(uiState.alertDialogTitle, uiState.alertDialogMessage);
            } else {
              dismissAlertDialog();
            }
            // The scale and point counter only make sense for a map with markers.
            if (uiState.isMapContainsMarkers) {
              heat_scale_block.setVisibility(View.VISIBLE);
              sequence.start();
              routeLengthView.setVisibility(View.VISIBLE);
            } else {
              heat_scale_block.setVisibility(View.GONE);
              routeLengthView.setVisibility(View.GONE);
            }
            mapNameLabel.setText(uiState.mapName);
            addMarkerButtonVisibility();
          }
        });

    // ui
    heatScaleView.setOnLimitsChangedListener(new HeatScaleView.OnLimitsChangedListener() {
      @Override
      public void onLimitsChange(float up, float bottom) {
        // Moving a slider changes the view model's limits; the selection is dropped when it falls
        // outside them, and isolines are redrawn when isoline mode is on and the map has points.
        mapViewModel.setLimits(up, bottom);
        dismissSelectionIfHidden();
        if (mapViewModel.getTileProvider().getIsoMode()) {
          // place isolines if map exists and has points
          if (map != null && mapViewModel.getTotalPoints() > 0 &&
              mapViewModel.getOpenedmap() != null) {
            placeIsolines();
          }
        }
      }
    });
    // While the slider is being dragged the limit labels are hidden; after release the moved limit
    // is shown as a value.
    heatScaleView.setOnTouchListener(new HeatScaleView.OnTouchListener() {
      @Override
      public void onTouch(float up, float bottom, boolean isUp, boolean isTouch) {
        if (isTouch) {
          up_limit_text.setVisibility(View.GONE);
          bottom_limit_text.setVisibility(View.GONE);

          up_limit_text.setText("");
          bottom_limit_text.setText("");
        } else {
          /*
           * Convert slider positions to metric values
           * */
          float bottom_limit = mapViewModel.getHeatMapMinMetric() + (mapViewModel.getHeatMapMaxMetric() - mapViewModel.getHeatMapMinMetric()) * bottom;
          // Maps slider positions 0..1 linearly onto the metric range, for example min 10, max 50
          // and bottom 0.25 give 10 + 40 × 0.25 = 20, and up 0.9 gives 50 − 40 × 0.1 = 46; in log
          // mode ColorScale.value replaces both results.
          float up_limit =
              mapViewModel.getHeatMapMaxMetric() - (mapViewModel.getHeatMapMaxMetric() - mapViewModel.getHeatMapMinMetric()) * (1 - up);

          if (logScale){
            bottom_limit = ColorScale
              .value(true, mapViewModel.getHeatMapMinMetric(), mapViewModel.getHeatMapMaxMetric(), bottom);
            up_limit = ColorScale
              .value(true, mapViewModel.getHeatMapMinMetric(), mapViewModel.getHeatMapMaxMetric(), up);
          }

          // isUp tells which slider moved, so only that slider's label is shown.
          if (isUp) {
            up_limit_text.setVisibility(View.VISIBLE);
            up_limit_text
                .setText(MarkerOrigin.formatLimit(up_limit, maps_markers_origin, units, magnetic_units));
          } else {
            bottom_limit_text.setVisibility(View.VISIBLE);
            bottom_limit_text
                .setText(MarkerOrigin.formatLimit(bottom_limit, maps_markers_origin, units, magnetic_units));
          }

        }
      }
    });

    // Sets the record button to the stored recording state at view creation; later changes arrive
    // through the preference listener.
    boolean enableGps = sp.getBoolean("enable_gps", false);
    if (enableGps) {
      enable_track_writing.setImageDrawable(getDrawableCompat(
          R.drawable.baseline_stop_white_24));
      enable_track_writing.setColorFilter(getColorCompat(R.color.red_400));
      enable_track_writing.startAnimation(
          AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation));
    } else {
      enable_track_writing.setImageDrawable(getDrawableCompat(
          R.drawable.baseline_fiber_manual_record_white_24));
      enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
      enable_track_writing.clearAnimation();
    }

    // Runs last, because the map-ready callback uses views and listeners set up above.
    initMapAsync(savedInstanceState);

    return root;
  }

  /**
   * MarkerOrigin.formatScale sets the scale's labels for the current origin and units.
   */
  void formatHeatScaleView() {
    MarkerOrigin.formatScale(heatScaleView, maps_markers_origin, units, magnetic_units);
  }

  /**
   * The add button needs an open map, a location or the no-GPS option, online mode and no timed
   * marker in progress; the menu items and origin button additionally need an open map with at
   * least one point.
   */
  private void addMarkerButtonVisibility() {
    if (mapViewModel.getOpenedmap() != null && (locationAvailable || no_gps_marker)) {
      if (!MyApplication.offline_mode) {
        if (!addmarker_process_started) {
          addMarkerButton.setVisibility(View.VISIBLE);
        } else {
          addMarkerButton.setVisibility(View.INVISIBLE);
        }
      } else {
        addMarkerButton.setVisibility(View.INVISIBLE);
      }
    } else {
      addMarkerButton.setVisibility(View.INVISIBLE);
    }

    if (mapViewModel.getOpenedmap() != null
        && mapViewModel.getTotalPoints() > 0) {
      popupMenu.getMenu()
          .findItem(R.id.menu_item_share)
          .setVisible(true);

      setSwitchMarkersButtonImage();
      switchMarkersButton.setVisibility(View.VISIBLE);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels)
          .setVisible(true);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_clear)
          .setVisible(true);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_settings)
          .setVisible(true);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_bulk_select)
          .setVisible(true);
    } else {
      popupMenu.getMenu()
          .findItem(R.id.menu_item_share)
          .setVisible(false);

      switchMarkersButton.setVisibility(View.INVISIBLE);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels)
          .setVisible(false);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_clear)
          .setVisible(false);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_settings)
          .setVisible(false);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_bulk_select)
          .setVisible(false);
    }
  }

  /**
   * Blocked while a bulk operation runs and when there is no map, no open map or no points;
   * entering always starts uninverted.
   */
  private void enterBulkSelectionMode() {
    if (bulkDeleteInProgress) {
      return;
    }
    if (map == null || mapViewModel.getOpenedmap() == null || mapViewModel.getTotalPoints() == 0) {
      MyUtils.showGreenSnackbar(getString(R.string.map_not_select), getParentFragment(), false);
      return;
    }
    // Drops the single-marker selection so its balloon or card does not cover the selection.
    dismissMarkerBaloon();
    bulkSelectionInverted = false;
    bulkSelectionOverlay.activate();
    bulkSelectionOverlay.setInverted(false);
    bulkSelectionToolbar.setVisibility(View.VISIBLE);
    updateBulkSelectionInvertButtonUi();
    if (routeLengthView != null) {
      routeLengthView.setVisibility(View.GONE);
    }
  }

  /**
   * Also runs from onPause and before each bulk operation, so every pending polygon is dropped and
   * a later confirmation finds nothing to act on.
   */
  private void exitBulkSelectionMode() {
    if (bulkSelectionOverlay != null) {
      bulkSelectionOverlay.deactivate();
    }
    if (bulkSelectionToolbar != null) {
      bulkSelectionToolbar.setVisibility(View.GONE);
    }
    bulkSelectionInverted = false;
    pendingBulkDeletePolygon = null;
    pendingBulkMovePolygon = null;
    pendingBulkMoveInverted = false;
    pendingBulkCopyPolygon = null;
    pendingBulkCopyInverted = false;
    // The point counter returns only when the map still has points.
    if (routeLengthView != null && mapViewModel.getTotalPoints() > 0) {
      routeLengthView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Converts the overlay's screen corners to map coordinates with the current projection, so the
   * polygon matches what is on screen at the moment the button is pressed; returns an empty list
   * when selection is inactive or the map is missing.
   */
  private List<LatLng> getBulkSelectionPolygon() {
    if (map == null || bulkSelectionOverlay == null || !bulkSelectionOverlay.isSelectionActive()) {
      return Collections.emptyList();
    }
    List<Point> corners = bulkSelectionOverlay.getSelectionCorners();
    List<LatLng> polygon = new ArrayList<>(corners.size());
    for (Point corner : corners) {
      polygon.add(map.getProjection().fromScreenLocation(corner));
    }
    return polygon;
  }

  /**
   * Counts provider points inside the polygon, or outside it when inverted; for example 30 of 100
   * points inside gives 30, or 70 when inverted; fewer than four vertices or no points gives 0.
   */
  private int getBulkSelectionCount(List<LatLng> polygon) {
    if (polygon == null || polygon.size() < 4) {
      return 0;
    }
    List<HPoint> rawPoints = mapViewModel.getTileProvider().getPoints();
    if (rawPoints == null || rawPoints.isEmpty()) {
      return 0;
    }
    // Iterates a copy so the loop walks a fixed snapshot of the provider's list.
    List<HPoint> points = new ArrayList<>(rawPoints);
    int count = 0;
    for (HPoint point : points) {
      LatLng latLng = point.getLatLng();
      boolean matchesSelection =
          PolyUtil.containsLocation(latLng, polygon, true);
      // PolyUtil.containsLocation with geodesic set treats the polygon edges as great-circle
      // segments.
      if (bulkSelectionInverted) {
        matchesSelection = !matchesSelection;
      }
      if (matchesSelection) {
        count++;
      }
    }
    return count;
  }

  /**
   * Refuses an empty selection; otherwise keeps the polygon and asks for confirmation with the
   * count, and executeBulkDelete runs from the positive click.
   */
  private void confirmBulkDeleteSelection() {
    List<LatLng> polygon = getBulkSelectionPolygon();
    int selectedCount = getBulkSelectionCount(polygon);
    if (selectedCount <= 0) {
      MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_nothing_selected),
          getParentFragment(), true);
      return;
    }
    pendingBulkDeletePolygon = polygon;
    showActionDialog("delete_markers_bulk_dialog",
        getString(R.string.bulk_selection_delete_markers),
        getString(R.string.bulk_selection_delete_confirmation, selectedCount),
        R.string.dialogs_ok, R.string.dialogs_cancel, true);
  }

    /**
     * Captures the polygon and current inversion, then asks for a target map name; the dialog's
     * broadcast with that name calls executeBulkMove.
     */
    private void requestBulkMoveSelection() {
        List<LatLng> selectionPolygon = getBulkSelectionPolygon();
        int selectedCount = getBulkSelectionCount(selectionPolygon);
        if (selectedCount <= 0) {
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_nothing_selected), getParentFragment(), true);
            return;
        }

        pendingBulkMovePolygon = selectionPolygon;
        pendingBulkMoveInverted = bulkSelectionInverted;
        String defaultMapName = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());
        if (getActivity() == null)
            return;
        MapListDialog.NewMapDialog.newInstance(ACTION_BULK_MOVE_TO_NEW_MAP, getString(R.string.bulk_selection_new_map_title), defaultMapName, null, null)
                .show(getActivity().getSupportFragmentManager(), MapListDialog.NewMapDialog.TAG);
    }

    /**
     * Same flow as the move, but the opened map keeps its markers and executeBulkCopy runs on the
     * named broadcast.
     */
    private void requestBulkCopySelection() {
        List<LatLng> selectionPolygon = getBulkSelectionPolygon();
        int selectedCount = getBulkSelectionCount(selectionPolygon);
        if (selectedCount <= 0) {
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_nothing_selected), getParentFragment(), true);
            return;
        }

        pendingBulkCopyPolygon = selectionPolygon;
        pendingBulkCopyInverted = bulkSelectionInverted;
        String defaultMapName = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());
        if (getActivity() == null)
            return;
        MapListDialog.NewMapDialog.newInstance(ACTION_BULK_COPY_TO_NEW_MAP, getString(R.string.bulk_selection_new_map_title), defaultMapName, null, null)
                .show(getActivity().getSupportFragmentManager(), MapListDialog.NewMapDialog.TAG);
    }

    /**
     * Refuses to run without a complete polygon or while another bulk operation is running; the
     * polygon is copied so exitBulkSelectionMode can clear the field.
     */
    private void executeBulkDelete() {
        if (pendingBulkDeletePolygon == null || pendingBulkDeletePolygon.size() < 4 || bulkDeleteInProgress)
            return;

        List<LatLng> selectionPolygon = new ArrayList<>(pendingBulkDeletePolygon);
        // Uses the live inversion flag, read before exitBulkSelectionMode resets it to false.
        boolean invert = bulkSelectionInverted;

        // The reload after deleting clears and recentres the map; this position is restored
        // afterwards by the tile-provider observer.
        if (map != null)
            pendingRestoreCameraPosition = map.getCameraPosition();

        // Recording is stopped so new points are not written to the map while its markers are
        // being removed.
        if (stopTrackWritingIfNeededForBulkDelete())
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_recording_stopped), getParentFragment(), true);

        // Set before the task starts and cleared in onComplete; it blocks entering selection mode
        // and running another bulk operation in the meantime.
        bulkDeleteInProgress = true;
        exitBulkSelectionMode();
        showProgressDialog(
                getString(R.string.bulk_selection_delete_markers),
                getString(R.string.bulk_selection_delete_progress),
                true);
        mapViewModel.bulkDeleteMarkers(selectionPolygon, invert, new MapsModel.BulkDeleteMarkersTask.Callback() {
            @Override
            public void onStart() {
                // Progress dialog is already visible.
            }

            @Override
            public void onComplete(MapsModel.BulkDeleteMarkersTask.Result result) {
                // Cleared before the isAdded check so the flag resets even if the fragment was
                // detached during the task.
                bulkDeleteInProgress = false;
                hideProgressDialog();
                if (!isAdded())
                    return;
                if (result != null && result.success) {
                    // The markers in the opened map changed, so it is reloaded, which also
                    // consumes pendingRestoreCameraPosition.
                    mapViewModel.reloadOpenedMap();
                    MyUtils.showGreenSnackbar(
                            getString(R.string.bulk_selection_delete_complete, result.deletedCount),
                            getParentFragment(),
                            true);
                } else {
                    // No reload follows a failure, so the saved camera would otherwise be applied
                    // at some unrelated later reload.
                    pendingRestoreCameraPosition = null;
                    // Shows the exception message when there is one and it is not blank, otherwise
                    // the generic error text.
                    String msg = result != null && result.exception != null
                            ? result.exception.getMessage()
                            : getString(R.string.bulk_selection_delete_error);
                    if (msg == null || msg.trim().isEmpty())
                        msg = getString(R.string.bulk_selection_delete_error);
                    MyUtils.showRedSnackbar(msg, getParentFragment(), true);
                }
            }
        });
    }

    /**
     * Returns true only when it actually switched recording off, so callers show the "recording
     * stopped" message only then; used by delete, move and copy.
     */
    private boolean stopTrackWritingIfNeededForBulkDelete() {
        if (!sp.getBoolean("enable_gps", false))
            return false;

        sp.edit().putBoolean("enable_gps", false).apply();
        enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_fiber_manual_record_white_24));
        enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
        enable_track_writing.clearAnimation();
        return true;
    }

    /**
     * Same flow as executeBulkDelete, but it uses the inversion captured when the name dialog
     * opened, since selection mode may have changed since then.
     */
    private void executeBulkMove(String targetMapName) {
        if (pendingBulkMovePolygon == null || pendingBulkMovePolygon.size() < 4 || bulkDeleteInProgress)
            return;

        List<LatLng> selectionPolygon = new ArrayList<>(pendingBulkMovePolygon);
        boolean invert = pendingBulkMoveInverted;

        if (map != null)
            pendingRestoreCameraPosition = map.getCameraPosition();

        if (stopTrackWritingIfNeededForBulkDelete())
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_recording_stopped), getParentFragment(), true);

        bulkDeleteInProgress = true;
        exitBulkSelectionMode();
        showProgressDialog(
                getString(R.string.bulk_selection_move_markers),
                getString(R.string.bulk_selection_move_progress),
                true);
        mapViewModel.bulkMoveMarkers(targetMapName, selectionPolygon, invert, new MapsModel.BulkMoveMarkersTask.Callback() {
            @Override
            public void onStart() {
                // Progress dialog is already visible.
            }

            @Override
            public void onComplete(MapsModel.BulkMoveMarkersTask.Result result) {
                bulkDeleteInProgress = false;
                hideProgressDialog();
                if (!isAdded())
                    return;
                if (result != null && result.success) {
                    mapViewModel.reloadOpenedMap();
                    MyUtils.showGreenSnackbar(
                            getString(R.string.bulk_selection_move_complete, result.movedCount),
                            getParentFragment(),
                            true);
                } else {
                    pendingRestoreCameraPosition = null;
                    String msg = result != null && result.exception != null
                            ? result.exception.getMessage()
                            : getString(R.string.bulk_selection_move_error);
                    if (msg == null || msg.trim().isEmpty())
                        msg = getString(R.string.bulk_selection_move_error);
                    MyUtils.showRedSnackbar(msg, getParentFragment(), true);
                }
            }
        });
    }

    /**
     * Copying leaves the opened map unchanged, so no camera position is saved and no reload
     * happens on success.
     */
    private void executeBulkCopy(String targetMapName) {
        if (pendingBulkCopyPolygon == null || pendingBulkCopyPolygon.size() < 4 || bulkDeleteInProgress)
            return;

        List<LatLng> selectionPolygon = new ArrayList<>(pendingBulkCopyPolygon);
        boolean invert = pendingBulkCopyInverted;

        if (stopTrackWritingIfNeededForBulkDelete())
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_recording_stopped), getParentFragment(), true);

        bulkDeleteInProgress = true;
        exitBulkSelectionMode();
        showProgressDialog(
                getString(R.string.bulk_selection_copy_markers),
                getString(R.string.bulk_selection_copy_progress),
                true);
        mapViewModel.bulkCopyMarkers(targetMapName, selectionPolygon, invert, new MapsModel.BulkCopyMarkersTask.Callback() {
            @Override
            public void onStart() {
                // Progress dialog is already visible.
            }

            @Override
            public void onComplete(MapsModel.BulkCopyMarkersTask.Result result) {
                bulkDeleteInProgress = false;
                hideProgressDialog();
                if (!isAdded())
                    return;
                if (result != null && result.success) {
                    MyUtils.showGreenSnackbar(
                            getString(R.string.bulk_selection_copy_complete, result.copiedCount),
                            getParentFragment(),
                            true);
                } else {
                    String msg = result != null && result.exception != null
                            ? result.exception.getMessage()
                            : getString(R.string.bulk_selection_copy_error);
                    if (msg == null || msg.trim().isEmpty())
                        msg = getString(R.string.bulk_selection_copy_error);
                    MyUtils.showRedSnackbar(msg, getParentFragment(), true);
                }
            }
        });
    }

    /**
     * Flips which side of the rectangle counts as selected and updates the overlay and button
     * tint.
     */
    private void toggleBulkSelectionInversion() {
        bulkSelectionInverted = !bulkSelectionInverted;
        if (bulkSelectionOverlay != null)
            bulkSelectionOverlay.setInverted(bulkSelectionInverted);
        updateBulkSelectionInvertButtonUi();
    }

    /**
     * Accent tint means inverted; the normal overlay tint means not inverted.
     */
    private void updateBulkSelectionInvertButtonUi() {
        if (bulkSelectionInvertButton == null) return;
        if (bulkSelectionInverted) {
            bulkSelectionInvertButton.setColorFilter(getColorCompat(R.color.app_accent));
        } else {
            bulkSelectionInvertButton.setColorFilter(getColorCompat(R.color.map_overlay_text));
        }
    }

    /**
     * MarkerOrigin.iconRes chooses the icon for the current origin.
     */
    private void setSwitchMarkersButtonImage() {
        switchMarkersButton.setImageDrawable(getDrawableCompat(MarkerOrigin.iconRes(maps_markers_origin)));
    }

    /**
     * Runs once the map is ready: sets UI and map options, installs marker and info-window
     * handlers, restores the camera, pushes drawing settings into the tile provider and starts
     * observing tile-provider updates; canUpdateMap is set last so reload broadcasts wait for all
     * of this.
     */
    private void initMapAsync (final Bundle savedInstanceState) {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // Compass, map toolbar and built-in location button are off; the fragment's own
                // button calls showMyLocation instead.
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);

                setMapColor(sp.getString("map_color", "auto"));

                // The my-location layer is enabled only when a location permission is held, and
                // only while resumed and visible.
                if (    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                    map.setMyLocationEnabled(shouldEnableMyLocation());

                // The tile source and colour preferences are applied here because the listener
                // skips them while map is null.
                setMapType(sp.getString("map_tile_source", "map"));
                map.setOnMapClickListener(mapOnClick);

                // Lets the next location update centre the camera once.
                move_to_current_position = true;

                map.setBuildingsEnabled(false);

                // Makes the my-location layer take positions from a ProviderSource instead of the
                // map's default source.
                applyLocationSourcePreferenceIfReady();

                // A provider chosen before the map existed was created without an overlay; this
                // call adds it now.
                setXYZTileProvider(xyzTileProviderNum);

                // Returning null from getInfoWindow keeps the default frame; the contents are the
                // title in bold black above the grey snippet.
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

                // Only markers tagged with an HPoint are handled; in details-card mode the click
                // is consumed and the card opens, otherwise false lets the map show the info
                // window.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Object tag = marker.getTag();
                        if (!(tag instanceof HPoint)) return false;

                        if(experimentalBaloon) {
                            showMarkerDetailsPanel((HPoint) tag);
                            return true;
                        }
                        return false;
                    }
                });

                // Tapping a marker's info window asks to delete that marker, capturing the point,
                // marker, current circle and map id for the confirmation.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Object tag = marker.getTag();
                        if (!(tag instanceof HPoint)) return;
                        pendingDeleteMarkerPoint = (HPoint) tag;
                        pendingDeleteMarker = marker;
                        pendingDeleteCircle = lastCircle;
                        pendingDeleteMapId = sp.getLong("lastusedMapid", 0);
                        showActionDialog("delete_marker_dialog", "",
                                getString(R.string.dialog_delete_marker),
                                R.string.dialogs_ok, R.string.dialogs_cancel, true);

                    }
                });

                // A long press copies the marker's details to the clipboard without a toast.
                map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
                    @Override
                    public void onInfoWindowLongClick(Marker marker) {
                        Object tag = marker.getTag();
                        if (tag instanceof HPoint) {
                            copyMarkerDetailsToClipboard((HPoint) tag, false);
                        }
                    }
                });

                // After recreation the camera returns to the saved target and zoom; the literal
                // defaults apply only when a key is missing.
                if (savedInstanceState != null) {
                    LatLng latlong = new LatLng(savedInstanceState.getDouble("map_lat", 55),
                            savedInstanceState.getDouble("map_lon", 37));
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latlong, savedInstanceState.getFloat("map_zoom", 12));
                    map.moveCamera(center);
                }

                // Maps the scheme name to the tile provider's index 0, 1 or 2; any other name
                // leaves the provider's scheme unchanged.
                String colorScheme = sp.getString("heat_scale_type", "g-y-r");
                if("g-y-r".equals(colorScheme))
                    mapViewModel.getTileProvider().setColorScheme(0);
                else if ("b-g-r-16".equals(colorScheme))
                    mapViewModel.getTileProvider().setColorScheme(1);
                else if ("b-g-r-32".equals(colorScheme))
                    mapViewModel.getTileProvider().setColorScheme(2);

                boolean map_filter_logic = sp.getBoolean("map_filter_markers_logic", false);
                mapViewModel.getTileProvider().setMarkerFilterLogic(map_filter_logic);

                // Same fallback as the preference listener: an invalid stored value becomes 5000
                // and is written back.
                int max_markers_limit = 5000;
                try {
                    max_markers_limit = Integer.parseInt(sp.getString("max_markers_on_tile", "5000"));
                } catch (Exception e) {
                    sp.edit().putString("max_markers_on_tile", "5000").apply();
                }
                mapViewModel.getTileProvider().setMaxMarkersLimit(max_markers_limit);

                // "auto" becomes -100; other values are parsed as integers.
                String circleSize = sp.getString("maps_circle_size", "auto");
                int circleSizePx = -100;
                if ("auto".equals(circleSize)) {
                    circleSizePx = -100;
                } else {
                    circleSizePx = Integer.parseInt(circleSize);
                }
                mapViewModel.getTileProvider().setCircleSize(circleSizePx);

                // Each emission drops the details card's point cache; a clearMap emission also
                // rebuilds the whole map before the heat overlay is replaced.
                mapViewModel.getTileProviderUpdates().observe(getViewLifecycleOwner(), params -> {
                    invalidateDetailsPointsCache();
                    if (params.clearMap) {
                        dismissMarkerBaloon();
                        // GoogleMap.clear removes every marker, circle, tile and ground overlay,
                        // which is why the references below are nulled and the XYZ overlay is
                        // added back.
                        map.clear();
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay = null;
                        }
                        // The isoline image was removed with everything else, so isoline mode is
                        // switched off to match.
                        if (isolevelGroundOverlay != null) {
                            isolevelGroundOverlay.remove();
                            mapViewModel.getTileProvider().setIsoMode(false);
                            isolevelGroundOverlay = null;
                        }
                        initXYZTileProvider(xyzTileProviderNum);
                        // A map with points is centred on its centre and zoomed in to at least 12,
                        // for example zoom 8 animates to 12 while zoom 14 stays.
                        if (params.totalPoints > 0) {
                            LatLng latlong = new LatLng(mapViewModel.getCenterLat(), mapViewModel.getCenterLng());
                            map.moveCamera(CameraUpdateFactory.newLatLng(latlong));
                            if (map.getCameraPosition().zoom < 12) {
                                map.animateCamera(CameraUpdateFactory.zoomTo(12));
                            }
                        }
                        // Applied after the centring above so a bulk operation's saved view takes
                        // precedence.
                        if (pendingRestoreCameraPosition != null) {
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(pendingRestoreCameraPosition));
                            pendingRestoreCameraPosition = null;
                        }
                        addMarkerButtonVisibility();
                        // Marks this update as handled so the same object delivered again does not
                        // clear the map a second time.
                        params.clearMap = false;
                    }

                    // The heat overlay is replaced on every update so it reflects the provider's
                    // current data, not only after a clear.
                    if (tileOverlay != null) tileOverlay.remove();
                    tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider((TileProvider) mapViewModel.getTileProvider()));
                    // Z-index 2 keeps heat tiles above the isoline ground overlay at 1; the
                    // selection circle at 100 stays above both.
                    tileOverlay.setZIndex(2);
                    tileOverlay.clearTileCache();
                    heatScaleView.setMaxMin(mapViewModel.getHeatMapMaxMetric(), mapViewModel.getHeatMapMinMetric());

                    routeLengthView.setText(getString(R.string.points_text) + " " + params.totalPoints);
                    // Runs after each update because the details card may only have points once
                    // this data is present.
                    restoreMarkerDetailsPanelIfNeeded();
                });

                // Isoline mode still on in the provider, for example after recreation, means the
                // image must be drawn again for the new map instance.
                if (mapViewModel.getTileProvider().getIsoMode())
                    placeIsolines();

                canUpdateMap = true;
            }
        });
    }

    /**
     * Reloads the provider list on each call, so edits written by saveTileProvider or the reset
     * are picked up.
     */
    void setupTileProviderList() {
        tileProviderList = TileProviderList.instance().loadFromFileOrLoadWithDefaults(getContext());
    }

    /**
     * Closes an ElasticTileProvider before its reference is dropped; other provider types are only
     * dereferenced.
     */
    private void disposeXYZTileProvider() {
        if (XYZTileProvider instanceof ElasticTileProvider) {
            ((ElasticTileProvider) XYZTileProvider).close();
        }
        XYZTileProvider = null;
    }

    /**
     * Reloads the list, looks up the entity for provNum, closes the old provider and creates the
     * new one; when creation fails a snackbar shows the GeoTIFF or SQLite error depending on the
     * URL, and initXYZTileProvider then adds or removes the overlay.
     */
    void setXYZTileProvider(int provNum) {
        setupTileProviderList();
        currentProvider = tileProviderList.getTileProviderbyId(provNum);
        disposeXYZTileProvider();
        if (provNum != -1 && currentProvider != null) {
            XYZTileProvider = ElasticTileProvider.createOrNull(currentProvider, getContext(), getActivity());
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
     * The overlay is added only when a provider exists and was created. Before the map is ready
     * there is nothing to add it to; onMapReady sets the provider again.
     */
    void initXYZTileProvider(int provNum) {
        if (map == null)
            return;
        // Any previous XYZ overlay is removed before a new one is added, so at most one exists.
        if (xyztileOverlay != null)
            xyztileOverlay.remove();

        // Transparency is taken from the entity, the value saveTileProvider stores as slider
        // progress divided by 10.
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

    /**
     * Shows an explanation dialog when background location is not granted; its positive click
     * launches the background location request.
     */
    public void checkLocationPermission () {
        if (getActivity() == null) return;
        if (     ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            showActionDialog("location_permission_dialog",
                    getString(R.string.location_not_available), getString(R.string.location_background_unavaliable),
                    R.string.ok, 0, true);
    }

    /**
     * Returns true only when storage access is already held; otherwise it starts a request and
     * returns false, with the caller's export resumed from onResume on Android R and later or from
     * the permission callback below R.
     */
    private boolean checkStoragePermission () {
        if (getActivity() == null) return false;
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
            // Below Android R the runtime read and write permissions are requested together.
            storagePermissionsLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the status icons and the dose-rate label from the device and service; does nothing
     * when either is unavailable.
     */
    private void update_ui() {
        IDevice device = getDevice();
        AtomSwiftService service = getService();
        if(device == null || service == null)
            return;

        updateSatIcon(device.isGpsReady());

        // Without a GPS fix the magnet icon is shown as disabled through level -1.
        if(device.isGpsReady())
            updateMagIcon(service.getMapController().getMagnetAccuracy());
        else
            updateMagIcon(-1);

        // Any connection state other than 2 shows "disconnected".
        if (device.getConnectionState() != 2) {
            doserateLabel.setText(R.string.disconnected);
        } else {
            float search_error_multiplier = 1;
            String confidence_str = "";
            // Search error times the confidence multiplier, rounded, for example 7.4 with
            // multiplier 2 gives "± 15%"; a zero error shows no "±" part.
            if (device.getSearchError() > 0) {
                confidence_str = String.format(Locale.US, "\u00B1 %d%%", Math.round((device.getSearchError() * confidence)));
            }

            String currentFormat;
            // With "urh" the intensity is multiplied by 100 and shown with one decimal, for
            // example 0.153 becomes 15.3; other units show the raw value with two decimals, such
            // as 0.15.
            if ("urh".equals(units)) {
                search_error_multiplier = 100;
                currentFormat = "%.1f";
            } else {
                currentFormat = "%.2f";
            }

            doserateLabel.setText(String.format(Locale.US,
                    currentFormat + " %s %s",
                    device.getIntensity() * search_error_multiplier,
                    unitsStr, confidence_str));
        }
    }

    /**
     * Recording off gives the disabled tint; recording on with "maps_mode" equal to "h" gives the
     * accent tint with a fix or a blinking red icon without one; recording on with any other mode
     * gives blue.
     */
    private void updateSatIcon(boolean isGpsReady) {
        if (sp.getBoolean("enable_gps", false)) {
            if ("h".equals(sp.getString("maps_mode", ""))) {
                if (isGpsReady) {
                    satIcon.setColorFilter(getColorCompat(R.color.app_accent));
                    // Comparing with the shared blink_animation instance starts or clears blinking
                    // only when needed, and the click listeners use the same comparison to tell
                    // whether a warning is active.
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

    /**
     * Needs both the map and an activity; it runs from onMapReady.
     */
    private void applyLocationSourcePreferenceIfReady () {
        if (map == null || getActivity() == null) return;
        map.setLocationSource(new ProviderSource(getActivity()));
    }

    /**
     * Level 0 blinks red, 1 is steady red, 2 is yellow, 3 is the accent colour, and -1 or any
     * other value shows the disabled tint.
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
        // Returns when the mode is unchanged or there is no view; otherwise saves the slider
        // positions in the old space, converts every origin's stored limits to the new space using
        // the map's points, and applies the converted values to the provider, scale and view
        // model.
        boolean useLog = ColorScale.isLog(requireContext());
        if (useLog == logScale || heatScaleView == null) return;
        boolean fromLog = logScale;
        logScale = useLog;

        IHtileProvider tileProvider = mapViewModel.getTileProvider();
        //remember the current scale positions in their old space, then remap
        //all scale values to the new space
        markerOriginLimits.save(maps_markers_origin, heatScaleView.getUpperLimit(),
                heatScaleView.getBottomLimit(), mapViewModel.getTopPosition(), mapViewModel.getBottomPosition());
        markerOriginLimits.convertScale(fromLog, useLog, tileProvider.getPoints());
        // Tile provider and scale switch together so tiles and the legend use the same mapping.
        tileProvider.setLogScale(useLog);
        heatScaleView.setLogScale(useLog);
        heatScaleView.setPositions(markerOriginLimits.scaleUp(maps_markers_origin),
                markerOriginLimits.scaleBottom(maps_markers_origin));
        mapViewModel.setLimits(markerOriginLimits.modelUp(maps_markers_origin),
                markerOriginLimits.modelBottom(maps_markers_origin));
        // Cached tiles and a selection now outside the limits belong to the old mapping.
        if (tileOverlay != null) tileOverlay.clearTileCache();
        dismissSelectionIfHidden();
        // Isolines are recomputed from the converted limits when they are on and the map has
        // points.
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

        // MarkerOrigin.step chooses the next origin in the given direction among those present in
        // the map's points.
        maps_markers_origin = MarkerOrigin.step(maps_markers_origin, direction,
                MarkerOrigin.availableIn(mapViewModel.getTileProvider().getPoints()));
        // Writing the preference fires the listener's "maps_markers_origin" branch, which
        // recomputes the intensity range and restores the new origin's saved slider positions.
        sp.edit().putInt("maps_markers_origin", maps_markers_origin).apply();
        setSwitchMarkersButtonImage();
        String announcement = MarkerOrigin.announcement(requireContext(),
                maps_markers_origin, magnetic_unitsStr);
        // Some origins have no announcement, in which case no snackbar is shown.
        if (announcement != null)
            MyUtils.showGreenSnackbar(announcement, getParentFragment(), false);
    }

    /**
     * Saves the pending deletions, whether the details card is open with its index and point
     * timestamp, and the camera target and zoom; initMapAsync and onCreate read the same keys
     * back.
     */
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

        // The timestamp lets restoreMarkerDetailsPanelIfNeeded confirm that the point found at the
        // saved index is the same point.
        outState.putLong("marker_details_timestamp", (marker_point == null) ? 0 : marker_point.timestamp);
        if (map != null) {
            outState.putDouble("map_lat", map.getCameraPosition().target.latitude);
            outState.putDouble("map_lon", map.getCameraPosition().target.longitude);
            outState.putFloat("map_zoom", map.getCameraPosition().zoom);
        }
    }

    // region Fragment lifecycle methods
    @Override
    public void onStart() {
        super.onStart();
        // mapView is null if the view was never created.
        if (mapView != null)
            mapView.onStart();
    }

    /**
     * Registers the preference listener and broadcast receiver, catches up on changes made while
     * paused, restarts location tracking and reloads the last used map.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // The preference listener was not registered while paused, so a scale-mode change made
        // then is applied here.
        syncScaleMode();
        update_ui();
        if (!localbroadcastReceiverRegistered) {
            IntentFilter filter = AtomSwiftService.makeGattUpdateIntentFilter();
            filter.addAction(SelectExportTypeDialogFragment.ACTION_DONE);
            filter.addAction(SelectExportTypeDialogFragment.ACTION_SHARE);
            filter.addAction(SelectExportTypeDialogFragment.ACTION_SAVE_ISOLINES_MAP);
            filter.addAction("MapController.update");
            filter.addAction(MapListDialog.ACTION_DELETE_MAP);
            filter.addAction(MapListDialog.ACTION_OPEN_MAP);
            filter.addAction(MapListDialog.ACTION_CREATE_MAP);
            filter.addAction(MapListDialog.ACTION_EDIT_MAP_NAME);
            filter.addAction(MapListDialog.ACTION_COMBINE_MAP);
            filter.addAction(ACTION_BULK_MOVE_TO_NEW_MAP);
            filter.addAction(ACTION_BULK_COPY_TO_NEW_MAP);
            filter.addAction("service_binded");
            filter.addAction(MainActivitySingle.ACTION_VOLUME_UP);
            filter.addAction(MainActivitySingle.ACTION_VOLUME_DOWN);
            filter.addAction(MapsModel.BulkDeleteMarkersTask.ACTION_PROGRESS);
            filter.addAction(MapsModel.BulkMoveMarkersTask.ACTION_PROGRESS);
            filter.addAction(MapsModel.BulkCopyMarkersTask.ACTION_PROGRESS);
            filter.addAction(MapsModel.DeleteMapTask.ACTION_PROGRESS);
            filter.addAction(MapExportTask.ACTION_PROGRESS);
            localBroadcastManager.registerReceiver(mGattUpdateReceiver, filter);
            localbroadcastReceiverRegistered = true;
        }
        // Runs after the listeners are in place; shouldEnableMyLocation is true here because the
        // fragment is resumed.
        updateMyLocationTracking();
        mapViewModel.loadLastUsedMapOrUpdateCurrent();
        // The user is returning from the all-files-access screen; an export waiting on that
        // permission runs only if access was granted there.
        if (Build.VERSION.SDK_INT >= 30 && waitingForManageStoragePermission) {
            waitingForManageStoragePermission = false;
            boolean exportRequested = exportAfterStoragePermission;
            exportAfterStoragePermission = false;
            if (exportRequested && Environment.isExternalStorageManager())
                tryToExportMap();
        }
    }

    /**
     * Showing or hiding the fragment does not pause or resume it, so location tracking, map
     * reloading and the reload gate follow the hidden state here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mapViewModel != null)
            mapViewModel.loadLastUsedMapOrUpdateCurrent();
        updateMyLocationTracking();
        // Reload broadcasts are ignored while the fragment is hidden.
        canUpdateMap = !hidden;
    }

    /**
     * Forwards the stop to the MapView before the fragment itself stops.
     */
    @Override
    public void onStop() {
        if (mapView != null)
            mapView.onStop();
        super.onStop();
    }

    /**
     * Leaves bulk selection, stops location use and removes the preference listener and broadcast
     * receiver, so nothing reaches this fragment until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        exitBulkSelectionMode();
        stopMyLocationUpdates();
        setMyLocationEnabled(false);
        mapView.onPause();
        sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        if (localbroadcastReceiverRegistered) {
            localBroadcastManager.unregisterReceiver(mGattUpdateReceiver);
            localbroadcastReceiverRegistered = false;
        }
    }

    /**
     * Either fine or coarse location counts as foreground permission.
     */
    private boolean hasForegroundLocationPermission() {
        return getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * My-location is used only while the fragment is resumed and not hidden.
     */
    private boolean shouldEnableMyLocation() {
        return isResumed() && !isHidden();
    }

    /**
     * Keeps the my-location layer and the location-hub listener in step with visibility.
     */
    private void updateMyLocationTracking() {
        setMyLocationEnabled(shouldEnableMyLocation());
        if (shouldEnableMyLocation())
            startMyLocationUpdates();
        else
            stopMyLocationUpdates();
    }

    /**
     * Without permission, turning my-location on launches the fine-location request, whose grant
     * callback calls updateMyLocationTracking again.
     */
    private void setMyLocationEnabled(boolean value) {
        if (getActivity() == null || map == null)
            return;
        if (hasForegroundLocationPermission()) {
            try {
                map.setMyLocationEnabled(value);
                if (value)
                    myLoc.setVisibility(View.VISIBLE);
            } catch (SecurityException e) {
                Log.e("MapViewerFragment", Log.getStackTraceString(e));
            }
        } else if (value) {
            fineLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void startMyLocationUpdates() {
        // Skipped when already started or without foreground permission.
        if (getActivity() == null || myLocationUpdatesStarted || !hasForegroundLocationPermission())
            return;
        if (locationHub == null)
            locationHub = LocationHub.getInstance(getActivity());
        locationHub.addListener(myLocationProviderCallback);
        myLocationUpdatesStarted = true;
    }

    /**
     * Safe to call repeatedly; the flag allows the next start to add the listener again.
     */
    private void stopMyLocationUpdates() {
        if (locationHub != null)
            locationHub.removeListener(myLocationProviderCallback);
        myLocationUpdatesStarted = false;
    }

    /**
     * Forwards the low-memory signal to the MapView.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Frees view-bound resources and stops timed work: closes the XYZ provider, releases the
     * details card, drops queued runnables, cancels timed markers and dialogs, clears the map and
     * destroys the MapView.
     */
    @Override
    public void onDestroyView() {
        disposeXYZTileProvider();
        super.onDestroyView();
        if (markerDetailsCard != null) {
            markerDetailsCard.release();
            markerDetailsCard = null;
        }
        // Removes queued progress-screen runnables and snackbar posts so none touch views that are
        // being destroyed.
        handler.removeCallbacksAndMessages(null);
        progressDialogCanceled = true;
        // Makes the add-marker threads stop at their next check and their queued runnables return
        // without touching views.
        addmarker_cancelled = true;
        addmarker_process_started = false;
        dismissAlertDialog();
        if (map != null) {
            try {
                // setMyLocationEnabled can throw SecurityException when permission was revoked,
                // which is ignored here.
                map.setMyLocationEnabled(false);
                map.clear();
            } catch (SecurityException ignored) {
            }
        }
        mapView.onDestroy();
        Log.d("MapViewerFragment", "OnDestroyView");
        // The tutorial item may already be gone; any error while hiding it is ignored.
        try {
            if (showcaseView != null)
                showcaseView.hide();
        } catch (Exception ignored) {
        }
    }
    // endregion

    // region Methods for map settings
    private void setMapType(String value) {
        // A NullPointerException from a missing map is ignored; unknown values leave the map type
        // unchanged.
        try {
            if ("map".equals(value))
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if ("sat".equals(value))
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            if ("hybrid".equals(value))
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if ("terrain".equals(value))
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            if ("none".equals(value))
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * "white" maps to colour scheme 0, "black" to 1, and any other value, including "auto", to 2.
     */
    private void setMapColor(String value) {
        try {
            switch (value) {
                case "white":
                    map.setMapColorScheme(0);
                    break;
                case "black":
                    map.setMapColorScheme(1);
                    break;
                default:
                    map.setMapColorScheme(2);
            }
        } catch (NullPointerException ignored) {
        }
    }
    // endregion

    // region Other methods
    private void tryToExportMap() {
        // With no points there is nothing to export, so no dialog opens.
        if (mapViewModel.getTotalPoints() == 0) {
            MyUtils.showRedSnackbar(getString(R.string.export_no_data), getParentFragment(), false);
            return;
        }
        // The export dialog gets a factor of 100 for "urh" and 1 otherwise, the same scaling
        // update_ui uses for display.
        SelectExportTypeDialogFragment
                .newInstance(mapViewModel.getHeatMapMaxIntens(), mapViewModel.getHeatMapMinIntens(), "urh".equals(getUnits()) ? 100.0 : 1.0, unitsStr, mapViewModel.getFilename())
                .show(getChildFragmentManager(), SelectExportTypeDialogFragment.TAG);
    }

    /**
     * Uses the location hub's last location when it has one; otherwise asks the fused provider for
     * its last location and animates there if the fragment is still attached.
     */
    private void showMyLocation() {
        if (map == null || getActivity() == null || !hasForegroundLocationPermission())
            return;
        Location location = getLastKnownLocationCopy();
        if (location != null) {
            animateCameraToLocation(location);
            return;
        }
        // The fused client is created in onCreate, so this only guards against calls made before
        // that.
        if (fusedLocationProviderClient == null)
            return;
        try {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(lastKnownLocation -> {
                if (lastKnownLocation != null && map != null && isAdded())
                    animateCameraToLocation(lastKnownLocation);
            });
        } catch (SecurityException ex) {
            Log.e("MapViewerFragment", Log.getStackTraceString(ex));
        }
    }

    /**
     * Returns 0 when the device or its pressure sensor is missing.
     */
    private static float getDevicePressure(IDevice device) {
        if (device == null)
            return 0;
        PressureSensor ps = device.getPressureSensor();
        return ps != null ? ps.getPressure() : 0;
    }

    /**
     * With no averaging window it stores one marker from the current readings; otherwise it starts
     * a countdown thread and a sampling thread that store one marker of median values when the
     * window ends.
     */
    void addMarker() {
        // Ignored while a timed marker is still being collected.
        if (addmarker_process_started)
            return;
        final AtomSwiftService service = getService();
        final IDevice device = getDevice();
        // connection state 2 means the device is connected
        if (service == null || device == null || device.getConnectionState() != 2) {
            MyUtils.showRedSnackbar(getString(R.string.swift_disconnected), getParentFragment(), false);
            return;
        }
        // A missing fix is allowed only when the no-GPS option is on.
        Location currentLocation = getLastKnownLocationCopy();
        if (currentLocation == null && !no_gps_marker) {
            MyUtils.showRedSnackbar(getString(R.string.location_not_available), getParentFragment(), false);
            return;
        }
        // The location or ZeroLocation, the device readings, the map controller's magnetic values
        // and the map id from "lastusedMapid" go into one marker.
        if (addmarker_window == 0) {
            if (currentLocation != null)
                service.getMapController().addMarkerToDb(
                        MapController.createMarker(currentLocation,
                                device.getIntensity(),
                                2,
                                (int) device.getSensitivity(),
                                device.getSearchSpeed(),
                                device.getSearchError(),
                                device.getDeviceType(),
                                sp.getLong("lastusedMapid", 0),
                                device.getCPSPer2Sec(),
                                service.getMapController().get_magnetic(),
                                service.getMapController().getMagnetAccuracy(), device.getTemperature(), getDevicePressure(device)));
            else if (no_gps_marker)
                service.getMapController().addMarkerToDb(
                        MapController.createMarker(ZeroLocation(),
                                device.getIntensity(),
                                2,
                                (int) device.getSensitivity(),
                                device.getSearchSpeed(),
                                device.getSearchError(),
                                device.getDeviceType(),
                                sp.getLong("lastusedMapid", 0),
                                device.getCPSPer2Sec(),
                                service.getMapController().get_magnetic(),
                                service.getMapController().getMagnetAccuracy(),
                                device.getTemperature(), getDevicePressure(device)));
            else
                MyUtils.showRedSnackbar(getString(R.string.location_not_available), getParentFragment(), false);
        } else {
            // Set before the threads start so a second tap cannot start another timed marker.
            addmarker_process_started = true;
            addmarker_cancelled = false;
            // Drives the visible countdown: starts blinking, shows the timer, updates it once a
            // second, then hides it and stops blinking.
            Thread uiTimerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (addmarker_cancelled)
                        return;
                    // Views are read into locals before posting because onDestroyView can leave
                    // the fields unusable; each posted runnable checks the cancelled flag again
                    // when it runs.
                    final ImageButton _addMarkerButton = addMarkerButton;
                    final TextView _addmarker_timer_text = addmarker_timer_text;
                    if (_addMarkerButton == null || _addmarker_timer_text == null)
                        return;
                    _addMarkerButton.post(new Runnable() {
                        @Override
                        public void run() {
                            if (addmarker_cancelled || addMarkerButton == null)
                                return;
                            addMarkerButton.setAnimation(blink_animation);
                        }
                    });
                    _addmarker_timer_text.post(new Runnable() {
                        @Override
                        public void run() {
                            if (addmarker_cancelled || addmarker_timer_text == null)
                                return;
                            addmarker_timer_text.setVisibility(View.VISIBLE);
                        }
                    });
                    // Each thread computes its own end time, so the countdown and the sampling
                    // window can end a few milliseconds apart.
                    final long timer_window = System.currentTimeMillis() + addmarker_window * 1000L;
                    // Also stops early when the sampling thread clears addmarker_process_started
                    // after a failure.
                    while (timer_window > System.currentTimeMillis() && addmarker_process_started && !addmarker_cancelled) {
                        final TextView timerText = addmarker_timer_text;
                        if (timerText == null)
                            break;
                        timerText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (addmarker_cancelled || addmarker_timer_text == null)
                                    return;
                                // Remaining whole seconds, truncated, for example 9.4 s left shows
                                // 9.
                                addmarker_timer_text.setText(String.valueOf((int) ((timer_window - System.currentTimeMillis()) / 1000L)));
                            }
                        });
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    final TextView timerText = addmarker_timer_text;
                    if (timerText != null)
                        timerText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (addmarker_timer_text == null)
                                    return;
                                addmarker_timer_text.setVisibility(View.INVISIBLE);
                            }
                        });
                    final ImageButton markerButton = addMarkerButton;
                    if (markerButton != null)
                        markerButton.post(new Runnable() {
                            @Override
                            public void run() {
                                if (addMarkerButton == null)
                                    return;
                                addMarkerButton.clearAnimation();
                            }
                        });
                    // Either thread may reset the flag; the add button becomes usable again after
                    // that.
                    addmarker_process_started = false;
                }
            });
            // The strings are read on the main thread before the worker starts, because getString
            // needs an attached fragment.
            final String msgNoLocation = getString(R.string.location_not_available),
                    msgDisconnected = getString(R.string.swift_disconnected);
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Collects a sample every two seconds until the window ends; for example a
                    // five-second window gives samples at about 0, 2 and 4 seconds.
                    final long timer_window = System.currentTimeMillis() + addmarker_window * 1000L;
                    final List<Double> latList = new ArrayList<>(),
                            longList = new ArrayList<>(),
                            altList = new ArrayList<>();
                    final List<Float> speedList = new ArrayList<>(),
                            accuracyList = new ArrayList<>(),
                            intensityList = new ArrayList<>(),
                            cpsper2secList = new ArrayList<>(),
                            magneticList = new ArrayList<>(),
                            temperatureList = new ArrayList<>(),
                            pressureList = new ArrayList<>();
                    // collect samples every 2 seconds during the window, then store the medians
                    while (timer_window > System.currentTimeMillis() && !addmarker_cancelled) {
                        final Location currentLocation = getLastKnownLocationCopy();
                        final Location currLocation;
                        // Losing the fix without the no-GPS option, or losing the device, abandons
                        // the whole marker with a snackbar.
                        if (currentLocation != null)
                            currLocation = currentLocation;
                        else if (no_gps_marker)
                            currLocation = ZeroLocation();
                        else {
                            addmarker_process_started = false;
                            postRedSnackbar(msgNoLocation);
                            return;
                        }
                        final IDevice device = getDevice();
                        final AtomSwiftService service = getService();
                        if (device == null || service == null || device.getConnectionState() != 2) {
                            addmarker_process_started = false;
                            postRedSnackbar(msgDisconnected);
                            return;
                        }
                        latList.add(currLocation.getLatitude());
                        longList.add(currLocation.getLongitude());
                        altList.add(currLocation.getAltitude());
                        speedList.add(currLocation.getSpeed());
                        accuracyList.add(currLocation.getAccuracy());
                        intensityList.add(device.getIntensity());
                        cpsper2secList.add(device.getCPSPer2Sec());
                        magneticList.add(service.getMapController().get_magnetic());
                        temperatureList.add((float) device.getTemperature());
                        pressureList.add(getDevicePressure(device));
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // A cancelled collection stores nothing.
                    if (addmarker_cancelled) {
                        addmarker_process_started = false;
                        return;
                    }
                    // Each field is the median of its samples, for example latitudes 1, 3 and 2
                    // give 2, so a single jumpy reading does not move the marker.
                    final Location averagedLocation = new Location("averaged");
                    averagedLocation.setLatitude(calcMedDouble(latList));
                    averagedLocation.setLongitude(calcMedDouble(longList));
                    averagedLocation.setSpeed(calcMedFloat(speedList));
                    averagedLocation.setAltitude(calcMedDouble(altList));
                    averagedLocation.setAccuracy(calcMedFloat(accuracyList));
                    final float medIntensity = calcMedFloat(intensityList),
                            medcpsper2sec = calcMedFloat(cpsper2secList),
                            magnetic = calcMedFloat(magneticList),
                            medTemperature = calcMedFloat(temperatureList),
                            medPressure = calcMedFloat(pressureList);
                    // The device is checked again because it may have disconnected during the last
                    // sleep.
                    final IDevice device = getDevice();
                    final AtomSwiftService service = getService();
                    if (device == null || service == null || device.getConnectionState() != 2) {
                        addmarker_process_started = false;
                        return;
                    }
                    service.getMapController().addMarkerToDb(MapController.createMarker(averagedLocation,
                            medIntensity,
                            2,
                            (int) device.getSensitivity(),
                            device.getSearchSpeed(),
                            device.getSearchError(),
                            device.getDeviceType(),
                            sp.getLong("lastusedMapid", 0),
                            medcpsper2sec,
                            magnetic,
                            service.getMapController().getMagnetAccuracy(),
                    medTemperature, medPressure));
                    // Cleared before the optional sound so a new timed marker can start right
                    // away.
                    addmarker_process_started = false;
                    if (addmarker_sound) try {
                        Context context = getContext();
                        if (context == null || addmarker_cancelled)
                            return;
                        // The player releases itself when playback completes; any failure while
                        // creating or starting it is ignored.
                        MediaPlayer music = MediaPlayer.create(context, R.raw.alextishina);
                        music.setOnCompletionListener(MediaPlayer::release);
                        music.start();
                    } catch (Exception ignored) {
                    }
                }
            });
            // Both threads start together; only the sampling thread stores the marker.
            uiTimerThread.start();
            thr.start();
        }
    }

    /**
     * A location at latitude 0 and longitude 0 with zero accuracy, altitude and speed, used when
     * markers may be added without a fix.
     */
    Location ZeroLocation() {
        final Location fakelocation = new Location("fake");
        fakelocation.setLatitude(0);
        fakelocation.setLongitude(0);
        fakelocation.setAccuracy(0);
        fakelocation.setAltitude(0);
        fakelocation.setSpeed(0);
        return fakelocation;
    }

    /**
     * Sorts the given list in place; an empty list gives 0, an odd count gives the middle value,
     * and an even count gives the mean of the two middle values, for example 1, 2, 4, 9 gives 3.
     */
    double calcMedDouble(List<Double> list) {
        Collections.sort(list);
        if (list.size() == 0)
            return 0;
        double median;
        if (list.size() % 2 == 0) {
            median = (list.get(list.size() / 2) + list.get(list.size() / 2 - 1)) / 2;
        } else {
            median = list.get(list.size() / 2);
        }
        return median;
    }

    /**
     * Same median rule for floats, for example 5, 1, 3 gives 3; the input list is sorted in place.
     */
    float calcMedFloat(List<Float> input) {
        Collections.sort(input);

        if (input.size() == 0) {
            return 0.0f;
        }

        float median;

        if (input.size() % 2 == 0)
            median = (input.get(input.size() / 2) + input.get(input.size() / 2 - 1)) / 2;
        else {
            // if input.size() is odd
            median = input.get(input.size() / 2);
        }

        return median;
    }

    /**
     * Draws isolines for the currently visible area and places them as one image over it; the map
     * must be ready when this is called.
     */
    void placeIsolines() {
        // get bounds
        LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
        // The image covers exactly the visible region, so panning away leaves it where it was
        // drawn until isolines are placed again.
        LatLngBounds isolevelBounds = new LatLngBounds(visibleBounds.southwest, visibleBounds.northeast);
        // The bitmap is created at the MapView's pixel size so one image pixel matches one screen
        // pixel.
        int map_width = mapView.getWidth();
        int map_height = mapView.getHeight();

        // Grid size, smoothing and marker style come from the stored isoline settings.
        IsoLevelsMapSettings settings = new IsoLevelsMapSettings(getActivity());

        // Generate isolines
        IsoLevelGroundOverlay isoLevelTileProvider = new IsoLevelGroundOverlay(getActivity(), isolevelBounds, map_width, map_height,
                mapViewModel.getBottomLimit(), mapViewModel.getUpperLimit(), settings);
        // Uses the view model's current limits, so a slider change followed by placeIsolines
        // redraws with the new range.
        Bitmap isoMap = isoLevelTileProvider.createBitmap(mapViewModel.getTileProvider().getPoints());
        // The heat tiles draw markers in the chosen isoline style once iso mode is on.
        mapViewModel.getTileProvider().setIsoMarkerType(settings.marker_style);
        isoLevelTileProvider.clearPoints();

        // Delete old isolines
        if (isolevelGroundOverlay != null) {
            // The old image is removed before a new one is added; when createBitmap returns null,
            // nothing replaces it.
            isolevelGroundOverlay.remove();
        }

        // Places isoline on map
        if (isoMap != null) {
            GroundOverlayOptions isolineMap = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(isoMap))
                    .positionFromBounds(isolevelBounds);

            // Iso mode changes how the tile provider draws markers.
            mapViewModel.getTileProvider().setIsoMode(true);

            // we have to clear TileProvider cache, because set/unset isoMode function
            if (tileOverlay != null ) tileOverlay.clearTileCache();

            isolevelGroundOverlay = map.addGroundOverlay(isolineMap);
            // Z-index 1 keeps the isoline image below the heat overlay at 2.
            isolevelGroundOverlay.setZIndex(1F);
        }
    }

    /**
     * Only acts when an isoline image exists; iso mode is switched off and heat tiles redraw in
     * normal style.
     */
    void deleteIsolines() {
        if (isolevelGroundOverlay != null) {
            isolevelGroundOverlay.remove();

            mapViewModel.getTileProvider().setIsoMode(false);

            // we have to clear TileProvider cache, because set/unset isoMode function
            if (tileOverlay != null ) tileOverlay.clearTileCache();
        }
    }

    // Function to save isoline Map as image file to /AtomSwift/ folder
    void saveIsolinesToFile() {
        // With the sensitive-info option the image is titled "img" instead of the map name and the
        // flag is passed to the saver.
        boolean isSensitive = sp.getBoolean("isolines_image_sensitive_info", false);

        // get bounds
        LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds isolevelBounds = new LatLngBounds(visibleBounds.southwest, visibleBounds.northeast);
        int map_width = mapView.getWidth();
        int map_height = mapView.getHeight();

        IsoLevelsMapSettings settings = new IsoLevelsMapSettings(getActivity());

        // Generate isolines
        IsoLevelGroundOverlay isoLevelTileProvider = new IsoLevelGroundOverlay(getActivity(), isolevelBounds, map_width, map_height,
                mapViewModel.getBottomLimit(), mapViewModel.getUpperLimit(), settings);
        if (!isSensitive) isoLevelTileProvider.setMapTitle(mapViewModel.getUiState().getValue().mapName); else isoLevelTileProvider.setMapTitle("img");

        // Returns the saved file's name, or null on failure, and each case opens its own dialog.
        String resultFile = isoLevelTileProvider.createBitmapAndSave(mapViewModel.getTileProvider().getPoints(), isSensitive);

        isoLevelTileProvider.clearPoints();

        if (resultFile != null) {
            // The message shows the file's expected location under "AtomSwift" on external
            // storage.
            String alertText = getString(R.string.save_isolines_map_success) + " " + Environment.getExternalStorageDirectory() + File.separator + "AtomSwift" + File.separator + resultFile ;
            AlertDialogFragment.newInstance(getString(R.string.save_isolines_map), alertText).show(getChildFragmentManager(), AlertDialogFragment.TAG);
        } else {
            AlertDialogFragment.newInstance(getString(R.string.save_isolines_map), getString(R.string.save_isolines_map_error)).show(getChildFragmentManager(), AlertDialogFragment.TAG);
        }
    }

    // Red snackbar ---------------------------------------------------------------------------------------------------------
    void showErrorSnackBar(String text) {
        // Shows the error at the parent fragment with the snackbar's boolean option set to true.
        MyUtils.showRedSnackbar(text, getParentFragment(), true);
    }

    // Isolines settings ---------------------------------------------------------------------------------------------------
    private void isolevel_settings() {
        // Replaces a settings dialog that is already open with a new one filled from the stored
        // settings.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(IsolevelSettingsDialogFragment.TAG);
        if (existingFragment instanceof IsolevelSettingsDialogFragment) {
            ((IsolevelSettingsDialogFragment) existingFragment).dismissAllowingStateLoss();
        }

        IsolevelSettingsDialogFragment
                .newInstance(new IsoLevelsMapSettings(getActivity()))
                .show(fragmentManager, IsolevelSettingsDialogFragment.TAG);
    }

    /**
     * Parses the three integers and clamps them: grid 5 to 50, cycles 0 to 10 and radius 1 to half
     * the grid, for example grid 80 becomes 50 and radius 40 then becomes 25; a value that is not
     * a number leaves the dialog open with an error.
     */
    @Override
    public void onIsolevelSettingsPositiveClick(IsolevelSettingsDialogFragment dialogFragment) {
        if (getActivity() == null) return;

        String gridNumString = dialogFragment.getGridNumValue().trim();
        String restorationCyclesString = dialogFragment.getRestorationCyclesValue().trim();
        String neighRadiusString = dialogFragment.getNeighbourRadiusValue().trim();
        try {
            int GRID_NUM = Integer.parseInt(gridNumString);
            int restorationCycles = Integer.parseInt(restorationCyclesString);
            int neighRadius = Integer.parseInt(neighRadiusString);

            IsoLevelsMapSettings settings = new IsoLevelsMapSettings(getActivity());
            settings.GRID_NUM = Math.min(Math.max(GRID_NUM, 5), 50);
            settings.restoration_cycles = Math.min(Math.max(restorationCycles, 0), 10);
            settings.neighbour_radius = Math.min(Math.max(neighRadius, 1), settings.GRID_NUM / 2);
            settings.marker_style = dialogFragment.getMarkerStyle();
            settings.transparency = dialogFragment.getTransparencyProgress();
            // The tile provider's marker style is updated at once, even before isolines are placed
            // again.
            mapViewModel.getTileProvider().setIsoMarkerType(settings.marker_style);
            settings.SaveSettings(getActivity());
            // Dismissed only after the settings were saved.
            dialogFragment.dismiss();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            showErrorSnackBar("Grid size, restoration cycles and neighbour radius should be integer numbers");
        }
    }

    @Override
    public void onIsolevelSettingsCancelClick(IsolevelSettingsDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void onIsolevelSettingsHelpClick(IsolevelSettingsDialogFragment dialogFragment) {
        // The string resource holds literal backslash-n pairs, which are turned into real line
        // breaks.
        String helpText = getString(R.string.isolevels_help_text).replace("\\n", "\n");
        AlertDialogFragment.newInstance(getString(R.string.isolevels_map_settings_title), helpText)
                .show(getChildFragmentManager(), AlertDialogFragment.TAG);
    }
    // --------------------------------------------------------------------------------------------------------------------------------

    private void provider_settings(TileProviderEntity programmaticTileProvider, String action) {
        // Replaces any open settings dialog; action is "create" or "edit" and decides in
        // saveTileProvider whether the entity is added or looked up.
        if (!isAdded() || programmaticTileProvider == null) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(ProviderSettingsDialogFragment.TAG);
        if (existingFragment instanceof ProviderSettingsDialogFragment) {
            ((ProviderSettingsDialogFragment) existingFragment).dismissAllowingStateLoss();
        }

        ProviderSettingsDialogFragment
                .newInstance(programmaticTileProvider, action)
                .show(fragmentManager, ProviderSettingsDialogFragment.TAG);
    }

    /**
     * Validates all four fields and shows an error for each one that fails; only when every field
     * passes is the provider saved, with GeoTIFF files first getting an overview built.
     */
    @Override
    public void onProviderSettingsPositiveClick(ProviderSettingsDialogFragment dialogFragment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String providerName = dialogFragment.getProviderNameValue().trim();
        boolean providerNameAvailable = providerName.length() > 0;
        if (!providerNameAvailable) showErrorSnackBar(getString(R.string.tile_settings_provider_name_error));

        String serviceUrl = dialogFragment.getServiceUrlValue().trim();
        boolean serviceUrlAvailable;

        if (serviceUrl.startsWith("file:///")) {
            serviceUrlAvailable = serviceUrl.endsWith(".mbtiles") || ElasticTileProvider.isGeotiffUrl(serviceUrl);
        } else {
            serviceUrlAvailable = serviceUrl.length() > 0 &&
                    serviceUrl.indexOf("{x}") > 0 &&
                    serviceUrl.indexOf("{y}") > 0 &&
                    serviceUrl.indexOf("{z}") > 0 &&
                    (serviceUrl.startsWith("http://") || serviceUrl.startsWith("https://"));
        }

        if (!serviceUrlAvailable) showErrorSnackBar(getString(R.string.tile_settings_service_url_error));

        int maxZoomLevel = 0;
        boolean maxZoomLevelAvailable;
        try {
            maxZoomLevel = Integer.parseInt(dialogFragment.getMaxZoomLevelValue().trim());
            // Zoom must be 5 to 21; an out-of-range value is corrected in the dialog but still
            // counts as invalid, so the user must confirm again, for example 25 is shown as 21 and
            // the save is refused.
            maxZoomLevelAvailable = maxZoomLevel >= 5 && maxZoomLevel <= 21;
            if (!maxZoomLevelAvailable) {
                int correctedMaxZoomLevel = Math.min(Math.max(maxZoomLevel, 5), 21);
                dialogFragment.setMaxZoomLevelValue(String.valueOf(correctedMaxZoomLevel));
            }
        } catch (Exception e) {
            maxZoomLevelAvailable = false;
        }
        if (!maxZoomLevelAvailable) showErrorSnackBar("Max zoom level should be integer number between [5;21]");

        int cachePeriod = 0;
        boolean cachePeriodAvailable;
        try {
            cachePeriod = Integer.parseInt(dialogFragment.getCachePeriodValue().trim());
            // Cache period in days, 0 to 1460, with the same correct-and-refuse handling as the
            // zoom.
            cachePeriodAvailable = cachePeriod >= 0 && cachePeriod <= 1460;
            if (!cachePeriodAvailable) {
                int correctedCachePeriod = Math.min(Math.max(cachePeriod, 0), 1460);
                dialogFragment.setCachePeriodValue(String.valueOf(correctedCachePeriod));
            }
        } catch (Exception e) {
            cachePeriodAvailable = false;
        }
        if (!cachePeriodAvailable) showErrorSnackBar("Cache period should be integer number between [0;1460]");

        if (providerNameAvailable && serviceUrlAvailable && maxZoomLevelAvailable && cachePeriodAvailable) {
            // GeoTIFF providers need an overview file before they are saved.
            if (ElasticTileProvider.isGeotiffUrl(serviceUrl)) {
                prepareGeotiffOverviewAndSave(dialogFragment, providerName, serviceUrl,
                        maxZoomLevel, cachePeriod);
            } else {
                saveTileProvider(dialogFragment, providerName, serviceUrl, maxZoomLevel, cachePeriod);
            }
        }
    }

    /**
     * Stores the validated values in the static pending fields, marks the build as running, opens
     * the progress dialog and builds the overview on a background thread; the dialog's listener
     * calls later read the state and finish the save.
     */
    private void prepareGeotiffOverviewAndSave(ProviderSettingsDialogFragment dialogFragment,
                                               String providerName, String serviceUrl,
                                               int maxZoomLevel, int cachePeriod) {
        Context context = getContext();
        // Ignored while a build is running, which the value 1 in geotiffBuildState means.
        if (context == null || geotiffBuildState == 1) {
            return;
        }

        Context appContext = context.getApplicationContext();
        String filePath = serviceUrl.replace("file://", "");
        pendingGeotiffProviderName = providerName;
        pendingGeotiffServiceUrl = serviceUrl;
        pendingGeotiffMaxZoomLevel = maxZoomLevel;
        pendingGeotiffCachePeriod = cachePeriod;
        geotiffOverviewPercent = 0;
        geotiffBuildState = 1;
        showGeotiffOverviewProgressDialog();

        new Thread(() -> {
            try {
                GeotiffTileSource.buildOverviewIfNeeded(appContext, filePath,
                        (completedRows, totalRows) -> {
                            if (totalRows > 0) {
                                // The 100L factor makes the multiplication use long arithmetic so
                                // large row counts do not overflow an int.
                                geotiffOverviewPercent = (int) (completedRows * 100L / totalRows);
                            }
                        });

                geotiffOverviewPercent = 100;
                geotiffBuildState = 2;
            } catch (Exception e) {
                Log.e(TAG, "GeoTIFF overview build failed: " + e);
                // On failure the state changes to failed, and isProgressDialogActive reports it to
                // finishGeotiffOverviewBuild.
                geotiffBuildState = 3;
            }
        }).start();
    }

    /**
     * Only one progress dialog is shown under its tag, even if this is called twice.
     */
    private void showGeotiffOverviewProgressDialog() {
        if (getChildFragmentManager().findFragmentByTag("geotiff_overview_progress_dialog") != null) {
            return;
        }

        BackupRestoreProgressDialogFragment.newInstance()
                .show(getChildFragmentManager(), "geotiff_overview_progress_dialog");
    }

    /**
     * On success the provider is saved through the settings dialog that is still open; if that
     * dialog is gone nothing is saved, and a failed build shows the GeoTIFF error instead.
     */
    private void finishGeotiffOverviewBuild(boolean success) {
        if (!isAdded()) {
            return;
        }

        if (success) {
            ProviderSettingsDialogFragment currentDialog = findProviderSettingsDialogFragment();
            if (currentDialog != null) {
                saveTileProvider(currentDialog, pendingGeotiffProviderName, pendingGeotiffServiceUrl,
                        pendingGeotiffMaxZoomLevel, pendingGeotiffCachePeriod);
            }
        } else {
            showErrorSnackBar(getString(R.string.error_test_geotiff));
        }

        // The name and URL are cleared after each finished build; the zoom and cache period stay
        // until the next build overwrites them.
        pendingGeotiffProviderName = null;
        pendingGeotiffServiceUrl = null;
    }

    /**
     * Called through the BackupRestoreProgressDialogFragment listener; true keeps the dialog open
     * while the build runs, and a finished build is reset to idle and handed to
     * finishGeotiffOverviewBuild exactly once before false is returned.
     */
    @Override
    public boolean isProgressDialogActive(String tag) {
        if ("geotiff_overview_progress_dialog".equals(tag)) {
            int state = geotiffBuildState;
            if (state == 1) {
                return true;
            }
            if (state == 2 || state == 3) {
                boolean success = state == 2;
                geotiffBuildState = 0;
                finishGeotiffOverviewBuild(success);
            }
        }
        return false;
    }

    @Override
    public int getProgressDialogPercent(String tag) {
        if ("geotiff_overview_progress_dialog".equals(tag)) {
            return geotiffOverviewPercent;
        }

        return 0;
    }

    /**
     * Every tag gets the overview title.
     */
    @Override
    public int getProgressDialogTitleResId(String tag) {
        return R.string.geotiff_overview_build_title;
    }

    /**
     * Adds the dialog's entity for "create" or updates the stored entity with the same id for
     * "edit", fills in the validated values, writes the list to file and, for edits, rebuilds the
     * current overlay.
     */
    private void saveTileProvider(ProviderSettingsDialogFragment dialogFragment,
                                  String providerName, String serviceUrl, int maxZoomLevel, int cachePeriod) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        TileProviderEntity dialogTileProvider = dialogFragment.getEntity();
        // The list is loaded by setXYZTileProvider, so a save before any load does nothing.
        if (dialogTileProvider == null || tileProviderList == null) {
            return;
        }

        boolean isCreateAction = "create".equals(dialogFragment.getAction());
        TileProviderEntity currentTileProvider;
        if (isCreateAction) {
            currentTileProvider = dialogTileProvider;
            tileProviderList.list.add(currentTileProvider);
        } else {
            // An edit whose id is no longer in the list, for example after a reset, is dropped.
            currentTileProvider = tileProviderList.getTileProviderbyId(dialogTileProvider.id);
            if (currentTileProvider == null) {
                return;
            }
        }

        // When a GeoTIFF URL changes, the overview built for the old file is deleted.
        String oldServiceUrl = currentTileProvider.ProviderURL;
        if (oldServiceUrl != null && !oldServiceUrl.equals(serviceUrl) && ElasticTileProvider.isGeotiffUrl(oldServiceUrl)) {
            GeotiffTileSource.deleteOverview(context, oldServiceUrl.replace("file://", ""));
        }

        currentTileProvider.ProviderName = providerName;
        currentTileProvider.ProviderURL = serviceUrl;
        currentTileProvider.MaxZoomLevel = maxZoomLevel;
        // Days are converted to milliseconds with long arithmetic, for example 30 days gives
        // 2,592,000,000 ms, which would overflow an int.
        currentTileProvider.CacheValidityPeriod = 1000L * 60L * 60L * 24L * cachePeriod;
        // The dialog's progress is in tenths, for example 3 gives a transparency of 0.3.
        currentTileProvider.Transparency = (float) dialogFragment.getTransparencyProgress() / 10.0f;
        currentTileProvider.TileSize = dialogFragment.getTileSize();
        currentTileProvider.MercatorType = dialogFragment.getMercatorType();

        // store updated tile provider list
        tileProviderList.writeSettingsToFile(context);

        // Newly created providers are not selected, so only edits rebuild the overlay; the rebuild
        // uses the selected id, whichever provider was edited.
        if (!"create".equals(dialogFragment.getAction())) {
            setXYZTileProvider(xyzTileProviderNum);
        }

        dialogFragment.dismiss();
    }

    /**
     * Remembers which provider to delete and asks for confirmation; the removal happens in
     * onAlertDialogPositiveClick.
     */
    @Override
    public void onProviderSettingsDeleteClick(ProviderSettingsDialogFragment dialogFragment) {
        TileProviderEntity deletedDialogTileProvider = dialogFragment.getEntity();
        if (deletedDialogTileProvider == null) {
            return;
        }

        pendingDeleteTileProviderId = deletedDialogTileProvider.id;
        showActionDialog(
                "delete_tile_provider_dialog",
                getString(R.string.delete_tile_provider),
                getString(R.string.delete_tile_provider_dialog),
                R.string.ok,
                R.string.cancel,
                true
        );
    }

    /**
     * Opens a file picker over the device's drives limited to MBTiles and GeoTIFF extensions, then
     * checks the chosen file and fills the settings dialog with its URL and a maximum zoom.
     */
    @Override
    public void onProviderSettingsFromFileClick(ProviderSettingsDialogFragment dialogFragment) {
        Context currentContext = getContext();
        if (currentContext == null || getActivity() == null) {
            return;
        }

        ArrayList<String> extensions = new ArrayList<String>() {{
            add(".mbtiles");
            add(".tif");
            add(".tiff");
            add(".geotiff");
            add(".gtiff");
        }};

        // Acquiring list of drives on user device
        FileDialog dialog = new FileDialog(getActivity(), MyUtils.getDrives(currentContext), extensions);
        dialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                String tileFilePath = "file://" + file.getAbsolutePath();
                if (ElasticTileProvider.isGeotiffUrl(tileFilePath)) {
                    int maxZoomLevel = GeotiffTileSource.checkGeotiffAndGetMaxZoom(file.getAbsolutePath());
                    if (maxZoomLevel >= 0) {
                        ProviderSettingsDialogFragment currentDialog = findProviderSettingsDialogFragment();
                        if (currentDialog != null) {
                            // A GeoTIFF's reported zoom is clamped to 6 through 21, for example 3
                            // becomes 6 and 23 becomes 21; a negative result means the file was
                            // rejected.
                            int selectedMaxZoomLevel = Math.max(6, Math.min(maxZoomLevel, 21));
                            currentDialog.applySelectedFile(tileFilePath, selectedMaxZoomLevel, 0);
                        }
                    } else {
                        showInfoDialog("sqlite_db_error_dialog", getString(R.string.error_text),
                                getString(R.string.error_test_geotiff));
                    }
                } else {
                    int maxZoomLevel = SQLiteDB.CheckTileDBAndGetMaxZoom(file.getAbsolutePath());
                    // An MBTiles file is accepted only when its maximum zoom is above 5.
                    if (maxZoomLevel > 5) {
                        ProviderSettingsDialogFragment currentDialog = findProviderSettingsDialogFragment();
                        if (currentDialog != null) currentDialog.applySelectedFile(tileFilePath, maxZoomLevel);
                    } else
                        showInfoDialog("sqlite_db_error_dialog", getString(R.string.error_text), getString(R.string.error_test_sqlitedb));
                }
            }
        });

        dialog.showDialog();
    }

    /**
     * Returns null when no provider settings dialog is open under its tag.
     */
    private ProviderSettingsDialogFragment findProviderSettingsDialogFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(ProviderSettingsDialogFragment.TAG);
        return fragment instanceof ProviderSettingsDialogFragment
                ? (ProviderSettingsDialogFragment) fragment
                : null;
    }

    /**
     * Returns null unless the host is MainActivitySingle, so every caller must handle null.
     */
    private AtomSwiftService getService() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivitySingle)) {
            return null;
        }
        return ((MainActivitySingle) activity).getService();
    }

    /**
     * Used from the add-marker worker thread to show a snackbar on the main thread, skipped when
     * the marker was cancelled or the fragment detached.
     */
    private void postRedSnackbar(String text) {
        handler.post(() -> {
            if (!addmarker_cancelled && isAdded() && getParentFragment() != null) {
                MyUtils.showRedSnackbar(text, getParentFragment(), false);
            }
        });
    }

    /**
     * Fetches the location hub lazily when it is null and a context exists; returns null when
     * there is neither a hub nor a known location.
     */
    private Location getLastKnownLocationCopy() {
        if (locationHub == null && getContext() != null) {
            locationHub = LocationHub.getInstance(getContext());
        }
        return locationHub == null ? null : locationHub.getLastKnownLocation();
    }

    /**
     * Animates to zoom 15, facing north and flat, and blocks auto-centering until the animation
     * finishes or is cancelled.
     */
    private void animateCameraToLocation(Location location) {
        if (map == null) {
            return;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(15)
                .bearing(0)
                .tilt(0)
                .build();

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        cameraAnimationFinished = false;
        map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                cameraAnimationFinished = true;
            }

            @Override
            public void onCancel() {
                cameraAnimationFinished = true;
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels, for example 2 dp at a density of 3 gives 6
     * px.
     */
    private int topx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Other variables and functions ------------------------------------------------------------------------------------------------------
    public String getUnits() {
        return units;
    }

    /**
     * Dismisses a dialog already open under the same tag before showing the new one, so each tag
     * has at most one dialog; positive clicks come back through onAlertDialogPositiveClick with
     * that tag.
     */
    private void showActionDialog(String tag, String title, String message,
                                  int positiveButtonResId, int negativeButtonResId, boolean cancelable) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
        if (existingDialog instanceof AlertDialogFragmentWithAction) {
            ((AlertDialogFragmentWithAction) existingDialog).dismissAllowingStateLoss();
        }
        AlertDialogFragmentWithAction
                .newInstance(title, message, positiveButtonResId, negativeButtonResId, cancelable)
                .show(fragmentManager, tag);
    }

    /**
     * View-model alerts always use one tag and cannot be cancelled; the UI-state observer opens
     * and closes them.
     */
    private void showAlertDialog(String title, String message) {
        showActionDialog("view_model_alert_dialog",
                title,
                message,
                R.string.ok,
                0,
                false);
    }

    /**
     * Closes the view-model alert when it is open; otherwise nothing happens.
     */
    private void dismissAlertDialog() {
        Fragment dialog = getChildFragmentManager().findFragmentByTag("view_model_alert_dialog");
        if (dialog instanceof AlertDialogFragmentWithAction) {
            ((AlertDialogFragmentWithAction) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Same replace-by-tag rule as showActionDialog, but for plain dialogs that report no click
     * back.
     */
    private void showInfoDialog(String tag, String title, String message) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
        if (existingDialog instanceof AlertDialogFragment) {
            ((AlertDialogFragment) existingDialog).dismissAllowingStateLoss();
        }
        AlertDialogFragment.newInstance(title, message).show(fragmentManager, tag);
    }

    /**
     * Routes the positive click by dialog tag to the action the dialog confirmed; tags without an
     * action here, such as the view-model alert, only update state.
     */
    @Override
    public void onAlertDialogPositiveClick(String tag) {
        if ("location_permission_dialog".equals(tag)) {
            backgroundLocationPermissionLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION");
        } else if ("storage_permission_dialog".equals(tag)) {
            // The flag lets onResume continue a waiting export after the user comes back from
            // settings; the app-specific settings screen is tried first and the general all-files
            // screen is used when starting it throws.
            waitingForManageStoragePermission = true;
            try {
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:" + requireActivity().getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                startActivity(intent);
            }
        } else if ("reset_tiles_dialog".equals(tag)) {
            // Deletes every GeoTIFF overview, replaces the list with the defaults, writes it to
            // file and clears the selection, whose preference write removes the XYZ overlay
            // through the preference listener.
            Context context = getContext();
            if (context == null) {
                return;
            }
            if (tileProviderList != null) {
                for (TileProviderEntity prov : tileProviderList.list) {
                    if (ElasticTileProvider.isGeotiffUrl(prov.ProviderURL)) {
                        GeotiffTileSource.deleteOverview(context,
                                prov.ProviderURL.replace("file://", ""));
                    }
                }
            }
            tileProviderList = TileProviderList.InitWithDefaults();
            tileProviderList.writeSettingsToFile(context);
            xyzTileProviderNum = -1;
            sp.edit().putInt("xyz_tile_provider_num", xyzTileProviderNum).apply();

        } else if ("delete_tile_provider_dialog".equals(tag)) {
            // The settings dialog for the deleted provider is closed first; removal then deselects
            // it when selected, deletes its GeoTIFF overview and writes the list.
            ProviderSettingsDialogFragment settingsFragment = findProviderSettingsDialogFragment();
            if (settingsFragment != null) {
                settingsFragment.dismissAllowingStateLoss();
            }
            if (tileProviderList == null) {
                return;
            }
            Context context = getContext();
            for (int i = 0; i < tileProviderList.list.size(); i++) {
                TileProviderEntity prov = tileProviderList.list.get(i);
                // Only the first entry with the pending id is removed.
                if (prov.id == pendingDeleteTileProviderId) {
                    if (prov.id == xyzTileProviderNum) {
                        xyzTileProviderNum = -1;
                        sp.edit().putInt("xyz_tile_provider_num", xyzTileProviderNum).apply();
                    }
                    if (context != null && ElasticTileProvider.isGeotiffUrl(prov.ProviderURL)) {
                        GeotiffTileSource.deleteOverview(context,
                                prov.ProviderURL.replace("file://", ""));
                    }
                    tileProviderList.list.remove(i);
                    break;
                }
            }
            // Reset even when no entry matched, so a stale id cannot be reused later.
            pendingDeleteTileProviderId = -1;
            if (context != null) {
                tileProviderList.writeSettingsToFile(context);
            }
        } else if ("delete_marker_dialog".equals(tag)) {
            // The marker is deleted only when the point survived recreation, the map is still the
            // same and the point is still present; the pending fields are cleared in every case.
            if (pendingDeleteMarkerPoint == null) {
                Log.w("MapViewerFragment", "Delete marker confirmed, but pendingDeleteMarkerPoint was lost.");
            } else if (!isPendingDeletePointStillValid()) {
                Log.w("MapViewerFragment", "Delete marker confirmed, but the map has been reloaded/changed. Skipped.");
                MyUtils.showRedSnackbar(getString(R.string.marker_delete_map_changed), getParentFragment(), false);
            } else {
                deleteSelectedMarker(pendingDeleteMarkerPoint, pendingDeleteMarker, pendingDeleteCircle);
            }
            pendingDeleteMarkerPoint = null;
            pendingDeleteMarker = null;
            pendingDeleteCircle = null;
            pendingDeleteMapId = -1;
        } else if ("delete_markers_bulk_dialog".equals(tag)) {
            // The polygon waiting from confirmBulkDeleteSelection is deleted.
            executeBulkDelete();
        } else if ("view_model_alert_dialog".equals(tag)
                && mapViewModel.getUiState().getValue() != null) {
            ((MapViewModel.UIState) mapViewModel.getUiState().getValue()).isAlertDialogVisible = false;
        }
    }

    /**
     * Shows the progress screen after 300 ms, or 1 ms when isFast, so short operations that finish
     * before then never show it.
     */
    public void showProgressDialog(final String title, final String message, boolean isFast) {
        progressDialogCanceled = false; // Сбрасываем флаг отмены
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialogCanceled) return; // Если во время ожидания решили скрыть

                if (progressView != null && viewSwitcher != null) {
                    progressView.setTitleMessage(title, message);
                    if (viewSwitcher.getCurrentView() != progressView) {
                        viewSwitcher.showNext();
                    }
                }
            }
        }, isFast ? 1 : 300);
    }

    /**
     * Also removes every other runnable queued on handler, including snackbars posted by
     * postRedSnackbar.
     */
    public void hideProgressDialog() {
        progressDialogCanceled = true; // Говорим отложенной команде "не включайся"
        handler.removeCallbacksAndMessages(null); // Удаляем все невыполненные команды

        if (viewSwitcher != null && mainView != null) {
            if (viewSwitcher.getCurrentView() != mainView) {
                viewSwitcher.showNext(); // возвращаем главный экран (viewSwitcher) на экран
            }
        }
    }

    /**
     * Lets the details card refresh after the favourites dialog saves.
     */
    @Override
    public void onMarkerFavoritesSaved() {
        if (markerDetailsCard != null) {
            markerDetailsCard.onFavoritesSaved();
        }
    }

    /**
     * Empty when the card does not exist.
     */
    private List<HPoint> getDetailsPoints() {
        return markerDetailsCard == null ? Collections.emptyList() : markerDetailsCard.getPoints();
    }

    /**
     * Any exception or a null list gives an empty list, so callers can iterate without checks.
     */
    private List<HPoint> getAllPoints() {
        try {
            List<HPoint> points = mapViewModel.getTileProvider().getPoints();
            return points == null ? Collections.emptyList() : points;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * -1 when the card does not exist.
     */
    private int getDetailsPointIndex() {
        return markerDetailsCard == null ? -1 : markerDetailsCard.getPointIndex();
    }

    /**
     * The card rebuilds its point list the next time it needs it.
     */
    private void invalidateDetailsPointsCache() {
        if (markerDetailsCard != null) {
            markerDetailsCard.invalidatePoints();
        }
    }

    /**
     * Opens the card without keeping the previous scroll position.
     */
    private void showMarkerDetailsPanel(HPoint point) {
        showMarkerDetailsPanel(point, false);
    }

    private void showMarkerDetailsPanel(HPoint point, boolean keepScrollPosition) {
        if (markerDetailsCard != null) {
            markerDetailsCard.show(point, keepScrollPosition);
        }
    }

    /**
     * False when the card does not exist; otherwise the card's own result.
     */
    private boolean copyMarkerDetailsToClipboard(HPoint point, boolean showToast) {
        return markerDetailsCard != null && markerDetailsCard.copyToClipboard(point, showToast);
    }

    /**
     * Does nothing when the card does not exist.
     */
    private void hideMarkerDetailsPanel() {
        if (markerDetailsCard != null) {
            markerDetailsCard.hide();
        }
    }

    /**
     * Removes the whole single-marker selection: card, info window, marker and circle, and clears
     * marker_point.
     */
    private void dismissMarkerBaloon() {
        hideMarkerDetailsPanel();
        if (lastMarker != null) {
            if (lastMarker.isInfoWindowShown()) {
                lastMarker.hideInfoWindow();
            }
            lastMarker.remove();
            lastMarker = null;
        }
        if (lastCircle != null) {
            lastCircle.remove();
            lastCircle = null;
        }
        marker_point = null;
    }

    /**
     * With the alternative filter logic on the selection is kept; otherwise a selected point that
     * the provider no longer shows is dismissed.
     */
    private void dismissSelectionIfHidden() {
        if (sp.getBoolean("map_filter_markers_logic", false)) return;
        if (marker_point != null
                && !mapViewModel.getTileProvider().isVisible(marker_point)) {
            dismissMarkerBaloon();
        }
    }

    /**
     * False when the card does not exist.
     */
    private boolean isMarkerDetailsPanelVisible() {
        return markerDetailsCard != null && markerDetailsCard.isVisible();
    }

    /**
     * Only in details-card mode: tries the saved index first and accepts it when the timestamp
     * matches, otherwise searches all points for the timestamp, for example index 4 holding
     * another point falls back to the search; a zero timestamp skips the search.
     */
    private void restoreMarkerDetailsPanelIfNeeded() {
        if (!pendingDetailsRestore || !experimentalBaloon) {
            pendingDetailsRestore = false;
            return;
        }
        List<HPoint> pts = getDetailsPoints();
        if (pts.isEmpty()) return; // список ещё не пришёл — подождём
        pendingDetailsRestore = false;
        HPoint target = null;
        if (pendingDetailsIndex >= 0 && pendingDetailsIndex < pts.size()) {
            HPoint candidate = pts.get(pendingDetailsIndex);
            // проверяем что это та же точка, а не сдвинутая на её место
            if (candidate != null && candidate.timestamp == pendingDetailsTimestamp) {
                target = candidate;
            }
        }
        if (target == null && pendingDetailsTimestamp != 0) {
            for (HPoint p : pts) {
                if (p != null && p.timestamp == pendingDetailsTimestamp) {
                    target = p;
                    break;
                }
            }
        }
        // The saved values are cleared after one attempt whether or not a point was found.
        pendingDetailsIndex = -1;
        pendingDetailsTimestamp = 0;
        if (target != null) {
            selectMarkerPoint(target);
        }
    }

    /**
     * Selects without keeping the card's scroll position.
     */
    private void selectMarkerPoint(HPoint point) {
        selectMarkerPoint(point, false);
    }

    /**
     * Replaces the previous selection with a circle sized for the point at the floored zoom, for
     * example 13.7 uses 13, and an invisible marker anchored at the point's bottom centre that
     * carries the point as its tag; a null point just clears the selection.
     */
    private void selectMarkerPoint(HPoint point, boolean keepScrollPosition) {
        if (map == null) return;

        // Set before the null check, so a null point also clears marker_point.
        marker_point = point;
        if (lastCircle != null) {
            lastCircle.remove();
        }
        if (lastMarker != null) {
            if (lastMarker.isInfoWindowShown()) {
                lastMarker.hideInfoWindow();
            }
            lastMarker.remove();
        }
        lastCircle = null;
        lastMarker = null;

        if (point == null) {
            hideMarkerDetailsPanel();
            return;
        }

        // The radius matches what the tile provider draws at the whole-number zoom level.
        float radius = mapViewModel.getTileProvider().calculateRadius(
                point,
                (float) Math.floor(map.getCameraPosition().zoom));
        lastCircle = map.addCircle(
                new CircleOptions()
                        .radius(radius)
                        .center(point.getLatLng())
                        .fillColor(Color.argb(128, 128, 128, 128))
                        .strokeWidth(topx(2))
                        .strokeColor(Color.BLUE)
                        .zIndex(100));

        MarkerOptions markerOptions = new MarkerOptions();
        // The marker is fully transparent; it exists only to carry the info window and the HPoint
        // tag.
        markerOptions.alpha(0);
        markerOptions.anchor(0.5f, 1.0f);
        markerOptions.position(point.getLatLng());

        if (!experimentalBaloon) {
            Context context = getContext();
            // Without a context the title and snippet stay null.
            String[] titles = context != null
                    ? MarkerBaloonBuilder.standardText(context, point)
                    : new String[3];
            markerOptions.title(titles[0]);
            markerOptions.snippet(titles[1]);
        }

        lastMarker = map.addMarker(markerOptions);
        lastMarker.setTag(point);

        // Details-card mode opens the card; otherwise the info window shows the title and snippet.
        if (experimentalBaloon) {
            showMarkerDetailsPanel(point, keepScrollPosition);
        } else {
            lastMarker.showInfoWindow();
        }
    }

    /**
     * The map id must match the one saved when the delete was requested, and the same point object
     * must still be in the provider's list; the comparison is by reference, so an equal point in a
     * rebuilt list does not count.
     */
    private boolean isPendingDeletePointStillValid() {
        if (pendingDeleteMarkerPoint == null) {
            return false;
        }
        long currentMapId = sp.getLong("lastusedMapid", 0L);
        if (pendingDeleteMapId != currentMapId) {
            return false;
        }
        List<HPoint> visiblePoints = getAllPoints();
        for (int i = 0; i < visiblePoints.size(); i++) {
            if (visiblePoints.get(i) == pendingDeleteMarkerPoint) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the point from storage through the service's map controller, or in demo mode
     * straight from MapsDatabase when there is no service, then from the view model and the map;
     * if the card is open it moves to the point now at the same index, or to the last one, for
     * example index 5 with 5 points left shows index 4.
     */
    private void deleteSelectedMarker(HPoint pointToDelete, Marker markerToDelete, Circle circleToDelete) {
        if (pointToDelete == null) {
            return;
        }
        AtomSwiftService mService = getService();
        long map_id = sp.getLong("lastusedMapid", 0);
        if (mService != null) {
            AtomSwiftService service = mService;
            service.getMapController().deleteMarkerfromDB(pointToDelete, map_id);
        } else if (map_id > 0 && Constants.demo_mode == true) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            String currentMapName = MapsDatabase.instance().getFilenameById(context, map_id);
            MapsDatabase.instance().delete(context, currentMapName, pointToDelete);
        }

        mapViewModel.deletePoint(pointToDelete);

        if (circleToDelete != null) {
            circleToDelete.remove();
        }
        if (markerToDelete != null) {
            if (markerToDelete.isInfoWindowShown()) {
                markerToDelete.hideInfoWindow();
            }
            markerToDelete.remove();
        }

        // Selection fields are cleared only when the deleted point was the selected one, so
        // deleting another point keeps the current selection.
        if (pointToDelete == marker_point) {
            marker_point = null;
            if (circleToDelete == lastCircle) {
                lastCircle = null;
            }
            if (markerToDelete == lastMarker) {
                lastMarker = null;
            }
        }
        if (isMarkerDetailsPanelVisible()) {
            List<HPoint> points = getDetailsPoints();
            if (points.isEmpty()) {
                hideMarkerDetailsPanel();
            } else {
                int idx = getDetailsPointIndex();
                if (idx < 0 || idx >= points.size()) idx = points.size() - 1;
                selectMarkerPoint(points.get(idx));
            }
        }
    }
}
