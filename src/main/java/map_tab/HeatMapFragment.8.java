package map_tab;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;
import heatmap.ElasticTileProvider;
import heatmap.GeotiffTileSource;
import heatmap.IsoLevelGroundOverlay;
import heatmap.LocationHub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.IsoLevelsMapSettings;
import model.TileProviderEntity;
import model.TileProviderList;

import org.fe57.atomtag.AtomSwiftService;

import ui.AlertDialogFragment;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.MainActivitySingle;
import ui.ProviderSettingsDialogFragment;

import utils.FileDialog;
import utils.MyUtils;
import utils.SQLiteDB;

public class HeatMapFragment extends Fragment implements AlertDialogFragmentWithAction.Listener,
        ProviderSettingsDialogFragment.Listener, IsolevelSettingsDialogFragment.Listener,
        BackupRestoreProgressDialogFragment.Listener,  MarkerFavoritesDialogFragment.Listener {
    public static final String TAG = HeatMapFragment.class.getSimpleName();

    // Google Maps
    private MapView mapView;
    private GoogleMap map;

    private MapViewModel mapViewModel;

    // isoline data and ground overlay
    private GroundOverlay isolevelGroundOverlay;

    private TileProviderList tileProviderList;

    private int xyzTileProviderNum;

    // Tile Overlay cache
    private TileOverlay tileOverlay;

    private long pendingDeleteTileProviderId;

    // other variables
    private LocationHub locationHub;

    private volatile boolean addmarker_cancelled;
    private Handler handler;
    private volatile boolean cameraAnimationFinished;

    public SharedPreferences sp;

    private String units;

    /**
     * Shared across fragment instances and written by the builder thread: 0 idle, 1 running, 2
     * success, 3 fail. Only isProgressDialogActive moves it from 2 or 3 back to 0.
     */
    private static volatile int geotiffBuildState = 0; // 0 - idle, 1 - running, 2 - success, 3 - fail
    private static volatile int geotiffOverviewPercent = 0;
    /**
     * Provider values held while the GeoTIFF overview builds. They are static so they outlive the
     * fragment, and they are used only once the build reports success.
     */
    private static String pendingGeotiffProviderName;
    private static String pendingGeotiffServiceUrl;
    private static int pendingGeotiffMaxZoomLevel;
    private static int pendingGeotiffCachePeriod;

    /**
     * Sorts the caller's list in place. An empty list gives 0. For example, [3,1,2,4] becomes
     * [1,2,3,4] and the median is (2+3)/2 = 2.5.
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
     * Renders isolines for the currently visible region at the map view's pixel size and lays them
     * over the map as a ground overlay.
     */
    void placeIsolines() {
        // get bounds
        LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds isolevelBounds = new LatLngBounds(visibleBounds.southwest, visibleBounds.northeast);
        int map_width = mapView.getWidth();
        int map_height = mapView.getHeight();

        IsoLevelsMapSettings settings = new IsoLevelsMapSettings(getActivity());

        // Generate isolines
        IsoLevelGroundOverlay isoLevelTileProvider = new IsoLevelGroundOverlay(getActivity(), isolevelBounds, map_width, map_height,
                mapViewModel.getBottomLimit(), mapViewModel.getUpperLimit(), settings);
        Bitmap isoMap = isoLevelTileProvider.createBitmap(mapViewModel.getTileProvider().getPoints());
        mapViewModel.getTileProvider().setIsoMarkerType(settings.marker_style);
        // The generator's points are cleared once the bitmap exists.
        isoLevelTileProvider.clearPoints();

        // Delete old isolines
        if (isolevelGroundOverlay != null) {
            // The previous overlay is removed even when no new bitmap is produced.
            isolevelGroundOverlay.remove();
        }

        // Places isoline on map
        if (isoMap != null) {
            GroundOverlayOptions isolineMap = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(isoMap))
                    .positionFromBounds(isolevelBounds);

            // Iso mode changes how tiles are drawn, so cached tiles must be cleared for the change
            // to appear.
            mapViewModel.getTileProvider().setIsoMode(true);

            // we have to clear TileProvider cache, because set/unset isoMode function
            if (tileOverlay != null ) tileOverlay.clearTileCache();

            isolevelGroundOverlay = map.addGroundOverlay(isolineMap);
            // A z-index of 1 keeps the isolines above the tile overlay.
            isolevelGroundOverlay.setZIndex(1F);
        }
    }

    /**
     * Does nothing when no isoline overlay was ever placed. Otherwise it also switches the tile
     * provider out of iso mode.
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
        // When sensitive info is hidden, the neutral title "img" replaces the map name.
        if (!isSensitive) isoLevelTileProvider.setMapTitle(mapViewModel.getUiState().getValue().mapName); else isoLevelTileProvider.setMapTitle("img");

        String resultFile = isoLevelTileProvider.createBitmapAndSave(mapViewModel.getTileProvider().getPoints(), isSensitive);

        isoLevelTileProvider.clearPoints();

        if (resultFile != null) {
            // The path shown to the user is the external storage root, then the AtomSwift folder,
            // then the file name returned by the generator.
            String alertText = getString(R.string.save_isolines_map_success) + " " + Environment.getExternalStorageDirectory() + File.separator + "AtomSwift" + File.separator + resultFile ;
            AlertDialogFragment.newInstance(getString(R.string.save_isolines_map), alertText).show(getChildFragmentManager(), AlertDialogFragment.TAG);
        } else {
            AlertDialogFragment.newInstance(getString(R.string.save_isolines_map), getString(R.string.save_isolines_map_error)).show(getChildFragmentManager(), AlertDialogFragment.TAG);
        }
    }

    // Red snackbar ---------------------------------------------------------------------------------------------------------
    void showErrorSnackBar(String text) {
        MyUtils.showRedSnackbar(text, getParentFragment(), true);
    }

    // Isolines settings ---------------------------------------------------------------------------------------------------
    private void isolevel_settings() {
        if (!isAdded() || getActivity() == null) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(IsolevelSettingsDialogFragment.TAG);
        // Any open instance is dismissed first, so only one settings dialog exists under this tag.
        if (existingFragment instanceof IsolevelSettingsDialogFragment) {
            ((IsolevelSettingsDialogFragment) existingFragment).dismissAllowingStateLoss();
        }

        IsolevelSettingsDialogFragment
                .newInstance(new IsoLevelsMapSettings(getActivity()))
                .show(fragmentManager, IsolevelSettingsDialogFragment.TAG);
    }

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
            // Grid size is clamped first because the neighbour radius limit depends on it.
            settings.GRID_NUM = Math.min(Math.max(GRID_NUM, 5), 50);
            settings.restoration_cycles = Math.min(Math.max(restorationCycles, 0), 10);
            // The radius is kept within 1..GRID_NUM/2. For example, GRID_NUM 20 allows at most 10,
            // and GRID_NUM 5 allows at most 2.
            settings.neighbour_radius = Math.min(Math.max(neighRadius, 1), settings.GRID_NUM / 2);
            settings.marker_style = dialogFragment.getMarkerStyle();
            settings.transparency = dialogFragment.getTransparencyProgress();
            mapViewModel.getTileProvider().setIsoMarkerType(settings.marker_style);
            settings.SaveSettings(getActivity());
            dialogFragment.dismiss();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onIsolevelSettingsCancelClick(IsolevelSettingsDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void onIsolevelSettingsHelpClick(IsolevelSettingsDialogFragment dialogFragment) {
        // The string resource holds a literal backslash-n, which is turned into a real line break.
        String helpText = getString(R.string.isolevels_help_text).replace("\\n", "\n");
        AlertDialogFragment.newInstance(getString(R.string.isolevels_map_settings_title), helpText)
                .show(getChildFragmentManager(), AlertDialogFragment.TAG);
    }
    // --------------------------------------------------------------------------------------------------------------------------------

    private void provider_settings(TileProviderEntity programmaticTileProvider, String action) {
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

    @Override
    public void onProviderSettingsPositiveClick(ProviderSettingsDialogFragment dialogFragment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String providerName = dialogFragment.getProviderNameValue().trim();
        // Every field is checked, so each invalid one shows its own snackbar in one pass.
        boolean providerNameAvailable = providerName.length() > 0;
        if (!providerNameAvailable) showErrorSnackBar(getString(R.string.tile_settings_provider_name_error));

        String serviceUrl = dialogFragment.getServiceUrlValue().trim();
        boolean serviceUrlAvailable;

        // Local files are accepted only as MBTiles or GeoTIFF. Remote templates need {x}, {y} and
        // {z} after the first character and an http or https scheme.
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
            maxZoomLevelAvailable = maxZoomLevel >= 5 && maxZoomLevel <= 21;
            // An out-of-range value is corrected in the dialog but still fails this click. For
            // example, 25 becomes 21 and the user must confirm again.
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
            // The period is in days, from 0 up to 1460.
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
            // GeoTIFF providers are saved only after their overview has been built.
            if (ElasticTileProvider.isGeotiffUrl(serviceUrl)) {
                prepareGeotiffOverviewAndSave(dialogFragment, providerName, serviceUrl,
                        maxZoomLevel, cachePeriod);
            } else {
                saveTileProvider(dialogFragment, providerName, serviceUrl, maxZoomLevel, cachePeriod);
            }
        }
    }

    private void prepareGeotiffOverviewAndSave(ProviderSettingsDialogFragment dialogFragment,
                                               String providerName, String serviceUrl,
                                               int maxZoomLevel, int cachePeriod) {
        Context context = getContext();
        // Only one overview build may run at a time. A second request while the state is 1 is
        // dropped.
        if (context == null || geotiffBuildState == 1) {
            return;
        }

        // The worker keeps only the application context, so the thread does not hold on to this
        // fragment.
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
                            // A zero total would divide by zero, so the last percentage is kept
                            // instead.
                            if (totalRows > 0) {
                                // Multiplying as long prevents int overflow for large row counts.
                                // For example, 30 of 120 rows gives 25.
                                geotiffOverviewPercent = (int) (completedRows * 100L / totalRows);
                            }
                        });

                // Set to 100 before the success state, so the final poll shows a complete bar.
                geotiffOverviewPercent = 100;
                geotiffBuildState = 2;
            } catch (Exception e) {
                Log.e(TAG, "GeoTIFF overview build failed: " + e);
                geotiffBuildState = 3;
            }
        }).start();
    }

    private void showGeotiffOverviewProgressDialog() {
        if (getChildFragmentManager().findFragmentByTag("geotiff_overview_progress_dialog") != null) {
            return;
        }

        BackupRestoreProgressDialogFragment.newInstance()
                .show(getChildFragmentManager(), "geotiff_overview_progress_dialog");
    }

    /**
     * On success the provider is saved through whichever settings dialog is now attached under its
     * tag. If none is found, nothing is saved. Name and URL are cleared either way.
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

        pendingGeotiffProviderName = null;
        pendingGeotiffServiceUrl = null;
    }

    @Override
    public boolean isProgressDialogActive(String tag) {
        // The progress dialog polls here. Reading the state once into a local keeps the checks
        // below consistent while the builder thread may still write it.
        if ("geotiff_overview_progress_dialog".equals(tag)) {
            int state = geotiffBuildState;
            if (state == 1) {
                return true;
            }
            if (state == 2 || state == 3) {
                boolean success = state == 2;
                // The state is reset before the result is handled, so a later poll cannot run
                // finishGeotiffOverviewBuild a second time for the same build.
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

    @Override
    public int getProgressDialogTitleResId(String tag) {
        return R.string.geotiff_overview_build_title;
    }

    private void saveTileProvider(ProviderSettingsDialogFragment dialogFragment,
                                  String providerName, String serviceUrl, int maxZoomLevel, int cachePeriod) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        TileProviderEntity dialogTileProvider = dialogFragment.getEntity();
        if (dialogTileProvider == null || tileProviderList == null) {
            return;
        }

        // Create adds the dialog's entity to the list. Edit changes the stored entity with the
        // same id and stops if that id is gone.
        boolean isCreateAction = "create".equals(dialogFragment.getAction());
        TileProviderEntity currentTileProvider;
        if (isCreateAction) {
            currentTileProvider = dialogTileProvider;
            tileProviderList.list.add(currentTileProvider);
        } else {
            currentTileProvider = tileProviderList.getTileProviderbyId(dialogTileProvider.id);
            if (currentTileProvider == null) {
                return;
            }
        }

        String oldServiceUrl = currentTileProvider.ProviderURL;
        // The overview of a previous GeoTIFF source is deleted once the provider points elsewhere.
        if (oldServiceUrl != null && !oldServiceUrl.equals(serviceUrl) && ElasticTileProvider.isGeotiffUrl(oldServiceUrl)) {
            GeotiffTileSource.deleteOverview(context, oldServiceUrl.replace("file://", ""));
        }

        currentTileProvider.ProviderName = providerName;
        currentTileProvider.ProviderURL = serviceUrl;
        currentTileProvider.MaxZoomLevel = maxZoomLevel;
        // Days are converted to milliseconds in long arithmetic. For example, 30 days is
        // 2,592,000,000 ms, which is beyond int range.
        currentTileProvider.CacheValidityPeriod = 1000L * 60L * 60L * 24L * cachePeriod;
        // Progress 0..10 maps to opacity 0.0..1.0. For example, 7 gives 0.7.
        currentTileProvider.Transparency = (float) dialogFragment.getTransparencyProgress() / 10.0f;
        currentTileProvider.TileSize = dialogFragment.getTileSize();
        currentTileProvider.MercatorType = dialogFragment.getMercatorType();

        // store updated tile provider list
        tileProviderList.writeSettingsToFile(context);

        // An edited provider may be the one on screen, so the current XYZ provider is reapplied. A
        // new provider is not shown automatically.
        if (!"create".equals(dialogFragment.getAction())) {
            setXYZTileProvider(xyzTileProviderNum);
        }

        dialogFragment.dismiss();
    }

    @Override
    public void onProviderSettingsDeleteClick(ProviderSettingsDialogFragment dialogFragment) {
        TileProviderEntity deletedDialogTileProvider = dialogFragment.getEntity();
        if (deletedDialogTileProvider == null) {
            return;
        }

        // The id is held until the confirmation dialog returns its answer.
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
                    // A negative result means the GeoTIFF failed the check.
                    if (maxZoomLevel >= 0) {
                        ProviderSettingsDialogFragment currentDialog = findProviderSettingsDialogFragment();
                        if (currentDialog != null) {
                            // The detected GeoTIFF zoom is clamped to 6..21. For example, 3
                            // becomes 6.
                            int selectedMaxZoomLevel = Math.max(6, Math.min(maxZoomLevel, 21));
                            currentDialog.applySelectedFile(tileFilePath, selectedMaxZoomLevel, 0);
                        }
                    } else {
                        showInfoDialog("sqlite_db_error_dialog", getString(R.string.error_text),
                                getString(R.string.error_test_geotiff));
                    }
                } else {
                    int maxZoomLevel = SQLiteDB.CheckTileDBAndGetMaxZoom(file.getAbsolutePath());
                    // MBTiles files with a max zoom of 5 or less are rejected.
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

    private ProviderSettingsDialogFragment findProviderSettingsDialogFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(ProviderSettingsDialogFragment.TAG);
        return fragment instanceof ProviderSettingsDialogFragment
                ? (ProviderSettingsDialogFragment) fragment
                : null;
    }

    private AtomSwiftService getService() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is not hosted by MainActivitySingle.
        if (!(activity instanceof MainActivitySingle)) {
            return null;
        }
        return ((MainActivitySingle) activity).getService();
    }

    private void postRedSnackbar(String text) {
        // Runs later on the handler, so cancellation and attachment are checked when it executes,
        // not when it is posted.
        handler.post(() -> {
            if (!addmarker_cancelled && isAdded() && getParentFragment() != null) {
                MyUtils.showRedSnackbar(text, getParentFragment(), false);
            }
        });
    }

    private Location getLastKnownLocationCopy() {
        // The location hub is fetched on first use and only while a context is available.
        if (locationHub == null && getContext() != null) {
            locationHub = LocationHub.getInstance(getContext());
        }
        return locationHub == null ? null : locationHub.getLastKnownLocation();
    }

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
        // The flag is cleared before starting, and either finishing or cancelling sets it again,
        // so waiters never stall on an interrupted animation.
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
     * Converts dp to pixels for the current display density.
     */
    private int topx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Other variables and functions ------------------------------------------------------------------------------------------------------
    public String getUnits() {
        return units;
    }
    // ------------------------------------------------------------------------------------------------------------------------------------
}
