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

/**
 * Results from these dialogs come back to this fragment through the listener interfaces it
 * implements.
 */
public class HeatMapFragment extends Fragment implements AlertDialogFragmentWithAction.Listener, ProviderSettingsDialogFragment.Listener, IsolevelSettingsDialogFragment.Listener,
        BackupRestoreProgressDialogFragment.Listener, MarkerFavoritesDialogFragment.Listener {

    public static final String TAG = HeatMapFragment.class.getSimpleName();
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
     * Static, so one build state is shared by every instance of this fragment and outlives any
     * single instance; volatile so a write from another thread is seen at once. It holds one of
     * the GEOTIFF_BUILD_* values, and its initial 0 is GEOTIFF_BUILD_IDLE.
     */
    private static volatile int geotiffBuildState = 0;
    /**
     * Static and volatile like geotiffBuildState, so every instance reads the same build progress.
     */
    private static volatile int geotiffOverviewPercent = 0;

    /**
     * Built from TAG, so the value is "HeatMapFragment_action_bulk_move_to_new_map"; the copy
     * action follows the same pattern.
     */
    private static final String ACTION_BULK_MOVE_TO_NEW_MAP = TAG + "_action_bulk_move_to_new_map";
    private static final String ACTION_BULK_COPY_TO_NEW_MAP = TAG + "_action_bulk_copy_to_new_map";
    public static int instances = 0;
    /**
     * Final without an initializer, so every constructor must assign it.
     */
    private final String LOG_TAG;
    private MapView mapView;
    private GoogleMap map;
    private ImageButton mapList, myLoc, addMarkerButton, button_cloud, switchMarkersButton,
            enable_track_writing;
    private ImageButton menuButton;
    private PopupMenu popupMenu;
    private ImageButton lockCenterButton;
    private CameraPosition pendingRestoreCameraPosition;
    private Marker pendingDeleteMarker;
    private Circle pendingDeleteCircle;
    private HPoint pendingDeleteMarkerPoint;
    private long pendingDeleteTileProviderId;
    private long pendingDeleteMapId;
    /**
     * Volatile because this flag and addmarker_cancelled may be written on one thread and read on
     * another.
     */
    private volatile boolean addmarker_process_started;
    private volatile boolean addmarker_cancelled;
    private boolean addmarker_sound;
    private TextView bottom_limit_text, up_limit_text, addmarker_timer_text;
    private HeatScaleView heatScaleView;
    private View heat_scale_block;
    private ProgressView progressView;
    private GroundOverlay isolevelGroundOverlay;
    private View mainView, mUpperLimit, mBottomLimit;
    private TextView doserateLabel, mapNameLabel, routeLengthView;
    private ViewSwitcher viewSwitcher;
    private TileProviderList tileProviderList;
    private boolean localbroadcastReceiverRegistered;
    /**
     * Final without an initializer, so it must be assigned during construction. AndroidX requires
     * result launchers to be registered before the fragment is created, which construction
     * satisfies.
     */
    private final ActivityResultLauncher<String> fineLocationPermissionLauncher;
    private boolean pendingDetailsRestore;
    private int pendingDetailsIndex;
    private long pendingDetailsTimestamp;
    private int maps_markers_origin;

    // Bulk selection mode: toolbar, overlay and the polygons awaiting confirmation.
    private View bulkSelectionToolbar;
    private BulkSelectionOverlayView bulkSelectionOverlay;
    private ImageButton bulkSelectionCancelButton, bulkSelectionCopyButton, bulkSelectionDeleteButton,
            bulkSelectionInvertButton, bulkSelectionMoveButton;
    private boolean bulkSelectionInverted;
    /**
     * The inverted flag is stored beside each pending polygon, so a confirmed move or copy uses
     * the mode in effect when it was requested, even if bulkSelectionInverted changes later.
     */
    private boolean pendingBulkMoveInverted;
    private boolean pendingBulkCopyInverted;
    private List<LatLng> pendingBulkMovePolygon;
    private List<LatLng> pendingBulkCopyPolygon;
    private List<LatLng> pendingBulkDeletePolygon;

    private MapViewModel mapViewModel;
	private boolean no_gps_marker;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationHub locationHub;
    private boolean locationAvailable;
    private boolean myLocationUpdatesStarted;
    private boolean autoCentering;
    private boolean disableAutoCenteringLocal;
    private boolean move_to_current_position;
    private String units, magnetic_units;
    private String unitsStr, magnetic_unitsStr;
    public SharedPreferences sp;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    /**
     * These pending geotiff settings are static, so they are shared by all instances rather than
     * kept per fragment.
     */
    private static int pendingGeotiffMaxZoomLevel;
    private static int pendingGeotiffCachePeriod;
    private static String pendingGeotiffServiceUrl;
    private static String pendingGeotiffProviderName;
    private int xyzTileProviderNum;
    private TileProviderEntity currentProvider;
    private TileProvider XYZTileProvider;
    private TileOverlay tileOverlay, xyztileOverlay;
    private TileOverlayOptions tileOverlayOptions;
    private boolean logScale;
    private int addmarker_window;
    private int confidence;
    private ImageView magIcon, satIcon;
    private Animation blink_animation;
    /**
     * Volatile so a change made off the main thread is seen by the next reader.
     */
    private volatile boolean canUpdateMap;

    private Handler handler;
    private boolean progressDialogCanceled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Final, so the receiver object is fixed at construction; it can still be registered and
     * unregistered many times, which localbroadcastReceiverRegistered records.
     */
    private final BroadcastReceiver mGattUpdateReceiver;
    private final ILocationProviderCallback myLocationProviderCallback;

    private HPoint marker_point;
    private Marker lastMarker;
    private MaterialShowcaseView showcaseView;
    private Circle lastCircle;
    private View.OnClickListener satIconListener;
    private View.OnClickListener magIconListener;
    private View.OnClickListener buttonClick;
    private GoogleMap.OnMapClickListener mapOnClick;
    /**
     * Volatile for the same reason as canUpdateMap.
     */
    private volatile boolean cameraAnimationFinished;
    private boolean experimentalBaloon;

    private boolean bulkDeleteInProgress;
    private boolean waitingForManageStoragePermission;
    /**
     * Final, so like the other launchers it must be registered during construction.
     */
    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher;
    private final ActivityResultLauncher<String[]> storagePermissionsLauncher;

    private MarkerOrigin.Limits markerOriginLimits;
    private MarkerDetailsCard markerDetailsCard;
    /**
     * Final, so the host given to the details card is fixed at construction.
     */
    private final MarkerDetailsCard.Host markerDetailsHost;
}
