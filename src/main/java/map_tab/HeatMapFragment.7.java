package map_tab;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;
import heatmap.ILocationProviderCallback;
import heatmap.LocationHub;
import heatmap.MapController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.IDevice;
import org.fe57.atomtag.PressureSensor;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.MainActivitySingle;
import ui.ProviderSettingsDialogFragment;
import ui.SelectExportTypeDialogFragment;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import utils.MyUtils;

public class HeatMapFragment extends Fragment
        implements AlertDialogFragmentWithAction.Listener, ProviderSettingsDialogFragment.Listener, IsolevelSettingsDialogFragment.Listener, BackupRestoreProgressDialogFragment.Listener, MarkerFavoritesDialogFragment.Listener{
    private static final String ACTION_BULK_MOVE_TO_NEW_MAP = TAG + "_action_bulk_move_to_new_map";
    private static final String ACTION_BULK_COPY_TO_NEW_MAP = TAG + "_action_bulk_copy_to_new_map";

    private MapView mapView;
    private GoogleMap map;
    public SharedPreferences sp;
    private LocalBroadcastManager localBroadcastManager;
    private boolean localbroadcastReceiverRegistered;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private volatile boolean canUpdateMap;
    private boolean no_gps_marker;
    private String unitsStr;
    private LocationHub locationHub;
    private boolean myLocationUpdatesStarted;
    private MapViewModel mapViewModel;
    private ImageButton myLoc;
    private int addmarker_window;
    private ImageButton addMarkerButton;
    private volatile boolean addmarker_process_started;
    private TextView addmarker_timer_text;
    private Animation blink_animation;
    private volatile boolean addmarker_cancelled;
    private boolean addmarker_sound;

    private MaterialShowcaseView showcaseView;
    private boolean waitingForManageStoragePermission;

    private MarkerDetailsCard markerDetailsCard;
    private final ActivityResultLauncher<String> fineLocationPermissionLauncher;
    private final BroadcastReceiver mGattUpdateReceiver;

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    private final ILocationProviderCallback myLocationProviderCallback;
    private Handler handler;
    private boolean progressDialogCanceled;

    // region Fragment lifecycle methods
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        syncScaleMode();
        update_ui();
        // The flag keeps the receiver from being registered twice. onPause unregisters it and
        // resets the flag.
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
            localBroadcastManager.registerReceiver(mGattUpdateReceiver, filter);
            localbroadcastReceiverRegistered = true;
        }
        updateMyLocationTracking();
        mapViewModel.loadLastUsedMapOrUpdateCurrent();
        // After returning from the all-files-access settings screen on API 30+, the pending export
        // resumes only if access was granted.
        if (Build.VERSION.SDK_INT >= 30 && waitingForManageStoragePermission) {
            waitingForManageStoragePermission = false;
            if (Environment.isExternalStorageManager())
                tryToExportMap();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mapViewModel != null)
            mapViewModel.loadLastUsedMapOrUpdateCurrent();
        updateMyLocationTracking();
        // canUpdateMap is volatile because threads other than the UI thread read it. A hidden
        // fragment must not redraw the map.
        canUpdateMap = !hidden;
    }

    @Override
    public void onStop() {
        // mapView stops before super.onStop, mirroring onStart, where super runs first.
        if (mapView != null)
            mapView.onStop();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        exitBulkSelectionMode();
        // Location updates stop before mapView.onPause, and the preference listener and receiver
        // are released here so that no callbacks arrive while paused.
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
     * Either fine or coarse location permission is enough.
     */
    private boolean hasForegroundLocationPermission() {
        return getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean shouldEnableMyLocation() {
        return isResumed() && !isHidden();
    }

    private void updateMyLocationTracking() {
        // Map location display and listener updates follow the same rule: active only while
        // resumed and visible.
        setMyLocationEnabled(shouldEnableMyLocation());
        if (shouldEnableMyLocation())
            startMyLocationUpdates();
        else
            stopMyLocationUpdates();
    }

    /**
     * A permission prompt is shown only when enabling. Disabling without permission does nothing.
     * The my-location button is shown here but never hidden.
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
        // The flag keeps the callback from being added to LocationHub twice. The hub is obtained
        // lazily on first use.
        if (getActivity() == null || myLocationUpdatesStarted || !hasForegroundLocationPermission())
            return;
        if (locationHub == null)
            locationHub = LocationHub.getInstance(getActivity());
        locationHub.addListener(myLocationProviderCallback);
        myLocationUpdatesStarted = true;
    }

    /**
     * This may run when updates were never started. The flag is reset either way.
     */
    private void stopMyLocationUpdates() {
        if (locationHub != null)
            locationHub.removeListener(myLocationProviderCallback);
        myLocationUpdatesStarted = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        disposeXYZTileProvider();
        super.onDestroyView();
        if (markerDetailsCard != null) {
            markerDetailsCard.release();
            markerDetailsCard = null;
        }
        // Drops pending posts, so nothing queued runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        // Setting these flags makes the running capture and countdown threads stop and skip any
        // further view updates once the view is gone.
        progressDialogCanceled = true;
        addmarker_cancelled = true;
        addmarker_process_started = false;
        dismissAlertDialog();
        if (map != null) {
            try {
                map.setMyLocationEnabled(false);
                map.clear();
            } catch (SecurityException ignored) {
            }
        }
        mapView.onDestroy();
        Log.d("MapViewerFragment", "OnDestroyView");
        try {
            if (showcaseView != null)
                showcaseView.hide();
        } catch (Exception ignored) {
        }
    }
    // endregion

    // region Methods for map settings
    private void setMapType(String value) {
        // Unknown values leave the map type unchanged. A null map ends in the NullPointerException
        // catch.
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

    private void setMapColor(String value) {
        // "white" maps to scheme 0, "black" to 1 and anything else to 2. A null value or null map
        // ends in the catch and leaves the scheme unchanged.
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
        // Export is refused when the current map has no points.
        if (mapViewModel.getTotalPoints() == 0) {
            MyUtils.showRedSnackbar(getString(R.string.export_no_data), getParentFragment(), false);
            return;
        }
        // The scale passed to the export dialog is 100.0 when getUnits() returns "urh" and 1.0
        // otherwise.
        SelectExportTypeDialogFragment
                .newInstance(mapViewModel.getHeatMapMaxIntens(), mapViewModel.getHeatMapMinIntens(), "urh".equals(getUnits()) ? 100.0 : 1.0, unitsStr, mapViewModel.getFilename())
                .show(getChildFragmentManager(), SelectExportTypeDialogFragment.TAG);
    }

    private void showMyLocation() {
        if (map == null || getActivity() == null || !hasForegroundLocationPermission())
            return;
        // A cached fix moves the camera at once. Otherwise the fused provider is asked
        // asynchronously, and its callback re-checks map and isAdded because the fragment may have
        // gone by then.
        Location location = getLastKnownLocationCopy();
        if (location != null) {
            animateCameraToLocation(location);
            return;
        }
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
     * A missing device or pressure sensor is stored as pressure 0.
     */
    private static float getDevicePressure(IDevice device) {
        if (device == null)
            return 0;
        PressureSensor ps = device.getPressureSensor();
        return ps != null ? ps.getPressure() : 0;
    }

    void addMarker() {
        // Only one timed capture may run at a time. The flag is set below before the threads start
        // and cleared on every path that ends them.
        if (addmarker_process_started)
            return;
        final AtomSwiftService service = getService();
        final IDevice device = getDevice();
        // connection state 2 means the device is connected
        if (service == null || device == null || device.getConnectionState() != 2) {
            MyUtils.showRedSnackbar(getString(R.string.swift_disconnected), getParentFragment(), false);
            return;
        }
        Location currentLocation = getLastKnownLocationCopy();
        if (currentLocation == null && !no_gps_marker) {
            MyUtils.showRedSnackbar(getString(R.string.location_not_available), getParentFragment(), false);
            return;
        }
        // A window of 0 stores one immediate reading on the calling thread, with no threads and no
        // countdown.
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
            addmarker_process_started = true;
            addmarker_cancelled = false;
            Thread uiTimerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (addmarker_cancelled)
                        return;
                    // Copies the view fields into locals so that a field going null between the
                    // check and post() cannot throw. The posted runnables check the fields and the
                    // cancel flag again before touching a view.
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
                    final long timer_window = System.currentTimeMillis() + addmarker_window * 1000L;
                    // The countdown also stops when the worker clears addmarker_process_started,
                    // for example after a lost fix or a disconnect.
                    while (timer_window > System.currentTimeMillis() && addmarker_process_started && !addmarker_cancelled) {
                        final TextView timerText = addmarker_timer_text;
                        if (timerText == null)
                            break;
                        timerText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (addmarker_cancelled || addmarker_timer_text == null)
                                    return;
                                // Shows whole seconds left, truncated. With a 10 s window and 3.4
                                // s elapsed, 6600 ms left is shown as 6.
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
                    addmarker_process_started = false;
                }
            });
            // The strings are resolved here on the UI thread because the worker thread may still
            // be running after the fragment is detached, when getString would no longer work.
            final String msgNoLocation = getString(R.string.location_not_available),
                    msgDisconnected = getString(R.string.swift_disconnected);
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker computes its own deadline, separate from the countdown thread's.
                    // Samples are taken every 2 s until it passes, so a 10 s window yields about 5
                    // samples: 0, 2, 4, 6 and 8 s.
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
                        // Without a fix and with no_gps_marker off, the capture is aborted rather
                        // than mixing real and zero coordinates.
                        if (currentLocation != null)
                            currLocation = currentLocation;
                        else if (no_gps_marker)
                            currLocation = ZeroLocation();
                        else {
                            // Every early exit must clear addmarker_process_started. Otherwise the
                            // guard at the top of addMarker would block all later markers.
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
                        temperatureList.add(device.getTemperature());
                        pressureList.add(getDevicePressure(device));
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // A cancelled window discards every collected sample and stores no marker.
                    if (addmarker_cancelled) {
                        addmarker_process_started = false;
                        return;
                    }
                    // At least one sample exists here, because the loop runs once before its first
                    // sleep. So each median comes from real readings rather than the empty-list 0.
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
                    // The device is looked up again because the connection can drop during the
                    // last sleep. Sensitivity, speed, error and type are read now, while intensity
                    // and the other sampled values are medians.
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
                    addmarker_process_started = false;
                    // The sound is skipped if the capture was cancelled after the marker was
                    // stored, or if the fragment has no context. The player releases itself when
                    // playback ends.
                    if (addmarker_sound) try {
                        Context context = getContext();
                        if (context == null || addmarker_cancelled)
                            return;
                        MediaPlayer music = MediaPlayer.create(context, R.raw.alextishina);
                        music.setOnCompletionListener(MediaPlayer::release);
                        music.start();
                    } catch (Exception ignored) {
                    }
                }
            });
            // The two threads run independently. Only the worker stores the marker, and the
            // countdown thread only drives the blink and the timer text.
            uiTimerThread.start();
            thr.start();
        }
    }

    /**
     * This location is used only when no_gps_marker allows markers without a fix. Such markers are
     * stored at latitude 0, longitude 0 with zero accuracy, altitude and speed.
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
     * Sorts the caller's list in place. An empty list gives 0. For [3, 1, 2, 4] the sorted middle
     * pair is 2 and 3, giving 2.5; for [5, 1, 3] the result is 3.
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

}
