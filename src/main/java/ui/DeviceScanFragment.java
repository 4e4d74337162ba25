/*
 * Lists nearby Bluetooth LE devices, shows banners for a missing adapter, location service or
 * battery exemption, and lets the user pick a device. onCreateView binds the views and calls
 * setupBluetooth. onResume registers the broadcast receiver, re-runs setupBluetooth and calls
 * update_ui, which uses adapter state and permissions to decide whether to call scanLeDevice. Scan
 * results go through LeScanCallback, are filtered by name and posted to a main-looper handler that
 * upserts them into deviceListAdapter; a local broadcast can also insert an item. scanTask ends
 * each scan after SCAN_PERIOD, and timedTask offers a rescan if the list is still empty;
 * selectDevice stores the choice, broadcasts it and switches screens.
 */
package ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.mitavio.scid.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.fe57.atomtag.Constants;

import utils.MyUtils;

/**
 * The fields mScanning, ready_for_scan and bluetooth_supported are shared between the scan code
 * and populateMenu, so every change to them is followed by invalidateOptionsMenu to redraw the
 * action items.
 */
public class DeviceScanFragment extends Fragment {

    /**
     * Assigned in onCreateView, so update_ui, the click handlers and selectDevice all need the
     * view to exist. Keys used here are hide_eco_block, was_connected, GOTO_INTRO, lastdevicetype
     * and lastuseddeviceaddr.
     */
    private SharedPreferences sp;

    /**
     * Built from the simple class name, giving "DeviceScanFragment_DEVICE_SELECTED". selectDevice
     * sends it through LocalBroadcastManager with EXTRA_DEVICE_TYPE and EXTRA_DEVICE_ADDR.
     */
    public final static String ACTION_DEVICE_SELECTED = (DeviceScanFragment.class.getSimpleName() + "_DEVICE_SELECTED");
    public static final String EXTRA_DEVICE_ADDR = "extra_device_addr";
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";

    public static final String TAG = DeviceScanFragment.class.getSimpleName();
    private static final String LOG_TAG = DeviceScanFragment.class.getSimpleName();

    // Timeout until scanning state is reset in milliseconds
    private static final long SCAN_PERIOD = 40000;

    /**
     * Static counter shared by all instances: raised in onCreate and lowered in onDestroy, so it
     * counts fragments between those two callbacks.
     */
    public static int instances = 0;

    /**
     * True only when setupBluetooth finds the BLE feature and an adapter, and the app holds its
     * Bluetooth permissions. scanLeDevice and stopLeScan return at once while it is false.
     */
    private boolean bluetooth_supported = false;
    /**
     * Copied from update_ui's local result at the end of each run. populateMenu reads it to hide
     * both scan items while the adapter is off.
     */
    private boolean ready_for_scan = false;
    /**
     * Set by scanLeDevice and cleared by stopLeScan and scanTask. It picks between the scan item
     * and the stop item in the menu.
     */
    private boolean mScanning;


    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Created with the fragment rather than the view, so it outlives view recreation.
     * LeScanCallback only holds it weakly.
     */
    private LeDeviceListAdapter deviceListAdapter = new LeDeviceListAdapter();

    /**
     * Runs the scanTask and timedTask timers. stopLeScan removes callbacks only from this handler,
     * not from the handler field below.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    private LeScanCallback mLeScanCallback;

    /**
     * Main-looper handler that receives posted scan results and the delayed expiry check for
     * broadcast items. Its posts are never cancelled here.
     */
    private Handler handler;
    private PowerManager pm;
    private Button batteryOptimisationsButton;
    private View battOptBlock;
    private Button btAdapterButton;
    private View bluetoothBlock;
    private TextView bluetoothNotSupported;
    private Button enableLocationButton;
    private View locationBlock;
    private Button locationMoreButton;
    private TextView bluetoothEnableText;
    private AlertDialog enableLocationDialog = null;
    private Snackbar snackbar;
    private Toolbar toolbar;
    /**
     * Only assigned in newInstance. Passed to MyUtils.showGreenSnackbar as the fragment to show
     * messages on.
     */
    private static Fragment app;
    /**
     * Keeps onResume from registering the receiver twice and onStop from unregistering it when it
     * was never registered.
     */
    private boolean receiver_registered = false;

    /**
     * Set when the location permission prompt is launched. While it is set, automatic checks with
     * userInitiated false return without prompting again. onStop and user-initiated scans clear
     * it.
     */
    private boolean locationPermissionRequested = false;
    private final int REQUEST_ENABLE_BT = 1092;
    /**
     * Stores the new instance in the static app field before returning it.
     */
    public  static Fragment newInstance(){
        app = new DeviceScanFragment();
        return app;
    }
    public DeviceScanFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances++;
    }
    /**
     * Both launchers are registered during field initialisation, before the fragment is created,
     * as the Activity Result API requires. Each callback ignores its result and re-runs update_ui,
     * so the banners show the real state after the user returns.
     */
    private final ActivityResultLauncher<String[]> locationPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        update_ui();
                    });

    private final ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        update_ui();
                    });
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.device_scan_fragment, container, false);

        // The layout's own padding is captured once, so each insets pass adds the bar sizes to the
        // base padding rather than to the previous result. For example, a top of 16 with a 24 px
        // status bar gives 40 on every pass, never 64.
        int rootPaddingLeft = v.getPaddingLeft();
        int rootPaddingTop = v.getPaddingTop();
        int rootPaddingRight = v.getPaddingRight();
        int rootPaddingBottom = v.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    rootPaddingLeft,
                    rootPaddingTop + systemBarsInsets.top,
                    rootPaddingRight,
                    rootPaddingBottom + systemBarsInsets.bottom
            );
            return insets;
        });
        // Forces an insets dispatch so the padding is applied even if the view was attached after
        // the last one.
        ViewCompat.requestApplyInsets(v);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        pm = (PowerManager) (getContext().getSystemService(Context.POWER_SERVICE));

        battOptBlock = (View) v.findViewById(R.id.batteryOptimisationsBlock);
        locationMoreButton = (Button) v.findViewById(R.id. moreLocation);
        locationMoreButton.setOnClickListener(onClickListener);


        bluetoothEnableText = (TextView) v.findViewById(R.id.bluetooth_enable_text);
        locationBlock = v.findViewById(R.id.locationBlock);
        // The location, Bluetooth and not-supported views start hidden. update_ui or
        // setupBluetooth decides whether to show them.
        locationBlock.setVisibility(View.GONE);

        bluetoothBlock = v.findViewById(R.id.bluetoothBlock);
        bluetoothBlock.setVisibility(View.GONE);

        enableLocationButton = (Button) v.findViewById(R.id.enableLocation);
        btAdapterButton = (Button) v.findViewById(R.id.enableBluetooth);
        btAdapterButton.setOnClickListener(onClickListener);
        enableLocationButton.setOnClickListener(onClickListener);

        bluetoothNotSupported = (TextView) v.findViewById(R.id.bluetooth_not_supported);
        bluetoothNotSupported.setVisibility(View.GONE);

        batteryOptimisationsButton = (Button) v.findViewById(R.id.enableBatteryOptimizations);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        batteryOptimisationsButton.setOnClickListener(onClickListener);
        // Must run after the not-supported and location views are found, because setupBluetooth
        // writes to them when BLE or the adapter is missing.
        bluetooth_supported = setupBluetooth();

        ListView deviceList = (ListView) v.findViewById(R.id.list);
        deviceList.setAdapter(deviceListAdapter);
        deviceList.setOnItemClickListener(deviceListOnItemClicked);
        deviceList.setOnItemLongClickListener(onItemLongClickListener);

        handler = new Handler(Looper.getMainLooper());
        // The callback gets the main-looper handler so that list changes are posted back to the UI
        // thread.
        mLeScanCallback = new LeScanCallback(handler, deviceListAdapter);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The up arrow is shown only when the back stack holds more than one entry.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.title_devices);
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        return v;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MenuHost menuHost = requireActivity();
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                populateMenu(menu, menuInflater);
            }
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
              return handleMenuItem(menuItem);
            }
        };
        // The menu provider is tied to the view lifecycle and only active while RESUMED.
        // invalidateOptionsMenu calls then re-run populateMenu so the items follow mScanning.
        menuHost.addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
    /**
     * One listener serves the location info, location settings, battery and Bluetooth buttons, and
     * branches on the clicked view's id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.moreLocation) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanFragment.this.getActivity());
                builder.setTitle(R.string.location_service);
                builder.setMessage(R.string.location_more_text);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if(view.getId()==R.id.enableLocation){
                Intent viewIntent =
                        new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivity(viewIntent);
            }
            else if(view.getId()==R.id.enableBatteryOptimizations) {
                // opened stays false when the activity is gone (the empty Exception jumps straight
                // to the catch) or when startActivity throws. In that case the battery block is
                // hidden and hide_eco_block is saved, which keeps update_ui from showing it again.
                boolean opened=false;
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    Context app = getActivity();
                    if(app!=null) {
                        startActivity(intent);
                        opened=true;
                    }
                    else
                    {
                        throw new Exception("");
                    }
                } catch (Exception e) {

                }
                if(!opened) {
                    battOptBlock.setVisibility(View.GONE);
                    sp.edit().putBoolean("hide_eco_block", true).apply();
                }

            } else if(view.getId()==R.id.enableBluetooth){
                // The adapter is looked up fresh here. The result of the system enable dialog
                // comes back through enableBluetoothLauncher, which calls update_ui.
                BluetoothManager bT = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bA = bT.getAdapter();
                if (bA != null) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBluetoothLauncher.launch(enableBtIntent);
                }
            }
        }
    };
    /**
     * Returns true to consume the long press, so the normal click listener does not also fire for
     * the same touch.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = (parent, view, position, id) -> {
         selectDevice(deviceListAdapter.getItem(position));
        return true;
    };
    private AdapterView.OnItemClickListener deviceListOnItemClicked=(parent, view, position, id) -> {
        DeviceListItem deviceObj = deviceListAdapter.getItem(position);
        selectDevice(deviceObj);
    };
    @Override
    public void onResume() {
        super.onResume();
        // On API 33 and above, registerReceiver needs an export flag. RECEIVER_EXPORTED lets the
        // app-data action from Constants arrive from outside this process, next to the two system
        // actions.
        if(!receiver_registered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction("android.location.PROVIDERS_CHANGED");
            intentFilter.addAction(Constants.ATOMSPECTRA_APP_DATA_RECIEVER);
            if (Build.VERSION.SDK_INT >= 33)
            {
                getContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }
            else
            {
                getContext().registerReceiver(broadcastReceiver, intentFilter);
            }
            receiver_registered = true;
        }
        bluetooth_supported = setupBluetooth(); // permissions granted while paused count now
        update_ui();

    }
    /**
     * Computes readiness into a local first. It starts true and only STATE_OFF or
     * STATE_TURNING_OFF clears it, so STATE_TURNING_ON still counts as ready. When Bluetooth is
     * unsupported, permissions_granted stays false and no scan starts. Example: with the adapter
     * off, any running scan is stopped, the list is cleared and populateMenu hides both scan
     * items.
     */
    private void update_ui(){
        boolean ready_for_scan = true;
        boolean permissions_granted = false;
        if (!bluetooth_supported) {
            bluetoothNotSupported.setVisibility(View.VISIBLE);

        } else {
            if (isLocationEnabled()) {
                locationBlock.setVisibility(View.GONE);
            } else {
                locationBlock.setVisibility(View.VISIBLE);
            }

            switch (mBluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothBlock.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.green_600));
                    bluetoothEnableText.setText(R.string.enabling_bluetooth);
                    btAdapterButton.setVisibility(View.GONE);
                    bluetoothBlock.setVisibility(View.VISIBLE);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    bluetoothBlock.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red_600));
                    bluetoothEnableText.setText(R.string.enable_adapter);
                    btAdapterButton.setVisibility(View.VISIBLE);
                    bluetoothBlock.setVisibility(View.VISIBLE);
                    ready_for_scan = false;
                    break;
                case BluetoothAdapter.STATE_ON:
                    bluetoothBlock.setVisibility(View.GONE);
                    ready_for_scan = true;
                    break;
            }
            // The battery block is shown only if the exemption settings screen resolves, the
            // package is not already exempt, and the user has not hidden it via hide_eco_block.
            // The last two checks override the first.
            int placeToShow=View.GONE;
            final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            PackageManager packageManager = getActivity().getPackageManager();
            PowerManager powerMgr = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (intent.resolveActivity(packageManager) != null) {
                placeToShow=View.VISIBLE;
            }
            if(powerMgr.isIgnoringBatteryOptimizations(getActivity().getPackageName()))
                placeToShow=View.GONE;
            if(sp.getBoolean("hide_eco_block", false))
                placeToShow=View.GONE;
            battOptBlock.setVisibility(placeToShow);
            // Both fine location and the app's Bluetooth permissions are required. Otherwise
            // tryScan(false) is called, which prompts at most once between onStop calls.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    MyUtils.appHasBluetoothPermissions(getContext())) {
               permissions_granted = true;
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }else {
                permissions_granted = false;
                tryScan(false);
            }
        }
        if (!ready_for_scan) {
            if (mScanning) {
                stopLeScan();
            }
            deviceListAdapter.clear();
            deviceListAdapter.notifyDataSetChanged();
        }
        // Saved for populateMenu, which runs later through invalidateOptionsMenu.
        this.ready_for_scan = ready_for_scan;
        // A running scan is stopped first, so the scan restarts with fresh timers and the callback
        // is not started twice. As a result, every resume or state broadcast restarts the
        // SCAN_PERIOD window.
        if ( ready_for_scan && permissions_granted) {
            if (mScanning) {
                stopLeScan();
            }
            scanLeDevice();
        }
        if(getActivity()!=null)
            getActivity().invalidateOptionsMenu();
    }
    /**
     * A new snackbar is built only when none is showing. Its action opens the app's details screen
     * in system settings, where the permission can be granted by hand.
     */
    private void show_location_permissions_snackbar() {
        if ((snackbar == null || !snackbar.isShown())) {
            snackbar = Snackbar.make(getView(),
                    R.string.scan_permission,
                    Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.grant), v -> {
                        final Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        i.setData(uri);
                        startActivity(i);
                    });
            snackbar.show();
        }
    }


    /**
     * Returns true only when fine location is already granted. Otherwise it may prompt and always
     * returns false, and any scan then depends on the launcher callback running update_ui.
     */
    private boolean check_location_permissions(boolean userInitiated) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Automatic calls stop here once a request has been made; only a user-initiated call can
        // prompt again.
        if (locationPermissionRequested && !userInitiated) {
            return false;
        }

        // If the system advises a rationale, a dialog explains the need first. Otherwise the
        // request is launched at once and the settings snackbar is shown as a fallback.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Skips building a second dialog while one is already visible.
            if (enableLocationDialog == null || !enableLocationDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog)
                        .setCancelable(true)
                        .setTitle(R.string.location_service)
                        .setMessage(R.string.location_permission_required)
                        .setPositiveButton(R.string.grant, (dialog, which) -> requestLocationPermission())
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                show_location_permissions_snackbar();
                            }
                        });
                enableLocationDialog = builder.create();
                enableLocationDialog.show();
            }
        } else {
            requestLocationPermission();
            show_location_permissions_snackbar();
        }
        return false;
    }
    private void requestLocationPermission() {
        // The flag is set before launching, so update_ui runs triggered by the result will not
        // prompt again.
        locationPermissionRequested = true;
        locationPermissionsLauncher.launch(new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
    }
    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag lets the next start prompt again. Unregistering here pairs with the
        // registration in onResume.
        locationPermissionRequested = false;
        if (receiver_registered) {
            getContext().unregisterReceiver(broadcastReceiver);
            receiver_registered = false;
        }
    }
    // Reacts to location provider, adapter state and AtomSpectra data broadcasts.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Location provider changes and adapter state changes both just re-run update_ui,
            // which re-derives banners and scanning from current state.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
              update_ui();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
               update_ui();
            } else if(Constants.ATOMSPECTRA_APP_DATA_RECIEVER.equals(intent.getAction())) {
                // The address extra goes into the item's text field, while the item's device is
                // always fakeBtDevice.
                String macAddr = intent.getStringExtra("INPUT_TYPE");
                DeviceListItem deviceListItem = new DeviceListItem(0, 0, -1, -100, 7, fakeBtDevice, macAddr);
                deviceListItem.deviceType = 7;
                deviceListAdapter.upsertDevice(deviceListItem);
                // Each broadcast refreshes the timestamp and schedules a check 8 s later. The
                // check removes the item only if no broadcast came in the last 4 s. Example:
                // broadcasts at 0 s and 6 s lead to a check at 8 s with a 2 s gap, which keeps the
                // item, and a check at 14 s with an 8 s gap, which removes it.
                atomSpectraLastSeenTimestamp = System.currentTimeMillis();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long curTs=System.currentTimeMillis();
                        if(curTs-atomSpectraLastSeenTimestamp>4000)
                        {
                            deviceListAdapter.removeDevice(fakeBtDevice);
                        }
                    }
                },8000);
            }
        }
    };
    /**
     * Built during field initialisation. createFakeDevice returns null on any exception, so this
     * field can be null; selectDevice then ignores such items.
     */
    private final BluetoothDevice fakeBtDevice =createFakeDevice("00:00:00:00:00:00");
    // Builds a placeholder device through the hidden constructor; returns null if that fails.
    public  BluetoothDevice createFakeDevice(String mac) {
        try {
            Constructor<BluetoothDevice> c = BluetoothDevice.class.getDeclaredConstructor(String.class);
            c.setAccessible(true);
            return c.newInstance(mac);
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Starts at construction time and is overwritten by each app-data broadcast. The delayed check
     * compares against it.
     */
    long atomSpectraLastSeenTimestamp = System.currentTimeMillis();
    /**
     * Returns true if either the GPS or network provider is on. An exception from a provider query
     * counts as that provider being off.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return network_enabled || gps_enabled;
    }
    /**
     * Does nothing when no dialog is showing. It is called from onDestroyView so the dialog does
     * not outlive the view.
     */
    private void hideEnableLocationDialog() {
        if (enableLocationDialog == null || !enableLocationDialog.isShowing()) {
            return;
        }

        enableLocationDialog.dismiss();
        enableLocationDialog = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideEnableLocationDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
    }

    /**
     * Stops scanning and empties the list. onResume rebuilds both through update_ui. Posts on the
     * handler field, such as the broadcast expiry check, are not cancelled here.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopLeScan();
        deviceListAdapter.clear();
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false, with the not-supported message shown, when the BLE feature or the adapter is
     * missing. Otherwise it caches the scanner, which can be null while the adapter is off, and
     * returns whether the Bluetooth permissions are held.
     */
    private boolean setupBluetooth() {
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothNotSupported.setText(getString(R.string.error_bluetooth_not_supported));
            bluetoothNotSupported.setVisibility(View.VISIBLE);
            locationBlock.setVisibility(View.GONE);
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            bluetoothNotSupported.setText(getString(R.string.error_bluetooth_not_supported));
            bluetoothNotSupported.setVisibility(View.VISIBLE);
            locationBlock.setVisibility(View.GONE);
            return false;
        }

        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        return MyUtils.appHasBluetoothPermissions(getContext());
    }


    /**
     * The scanner is fetched again because the cached one can be stale or null after the adapter
     * changes state. scanTask ends the scan after 40 s and timedTask runs at 41 s. The empty
     * filter list passes every advertisement, and name filtering happens in the callback.
     */
    private void scanLeDevice() {
        if (!bluetooth_supported)
            return;

        bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (bluetoothLeScanner == null)
            return;

        MyUtils.showGreenSnackbar(getString(R.string.start_scan_please_wait), app, true);
        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(scanTask, SCAN_PERIOD);

        bluetoothLeScanner.startScan(Collections.emptyList(), createAggressiveScanSettings(), mLeScanCallback);

        mHandler.postDelayed(timedTask, (SCAN_PERIOD + 1000));
        mScanning = true;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
    /**
     * Low-latency mode with a report delay of 0 delivers each advertisement through onScanResult
     * instead of in batches. ALL_MATCHES with aggressive matching reports devices repeatedly,
     * which keeps RSSI values current.
     */
    private ScanSettings createAggressiveScanSettings() {
        ScanSettings.Builder builder;
        builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setReportDelay(0);

        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        return builder.build();
    }
    /**
     * Removes both timers before stopping, so neither the stop task nor the empty-list dialog
     * fires for a scan the user ended.
     */
    private void stopLeScan() {
        if (!bluetooth_supported)
            return;


        mHandler.removeCallbacks(scanTask);
        mHandler.removeCallbacks(timedTask);

        stopLeScanInternal();

        mScanning = false;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Stops with the same callback object that scanLeDevice registered, which is how the scanner
     * identifies the scan to end.
     */
    private void stopLeScanInternal() {
        bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (bluetoothLeScanner != null)
            bluetoothLeScanner.stopScan(mLeScanCallback);
    }
    /**
     * A static class holds no reference to the fragment. Handler and adapter are held weakly, and
     * results are dropped once either has been collected.
     */
    private static class LeScanCallback extends ScanCallback {
        private WeakReference<Handler> handler;
        private WeakReference<LeDeviceListAdapter> leDeviceListAdapterWeakReference;

        LeScanCallback(Handler h, LeDeviceListAdapter deviceListAdapter) {
            this.handler = new WeakReference<>(h);
            this.leDeviceListAdapterWeakReference = new WeakReference<>(deviceListAdapter);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is passed on with null bytes, and handleScanResult
            // drops it unless the name matches the first name check.
            ScanRecord record = result.getScanRecord();
            handleScanResult(result.getDevice(), result.getRssi(),
                    record != null ? record.getBytes() : null);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                ScanRecord record = result.getScanRecord();
                handleScanResult(result.getDevice(), result.getRssi(),
                        record != null ? record.getBytes() : null);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(LOG_TAG, "BLE scan failed with code " + errorCode);
        }

        /**
         * Check order matters. The name-prefix branch returns before the record-length check, so
         * those devices are listed with any record and get type 8. Every other device needs a
         * record of at least 30 bytes and a name containing the required substring. All list
         * changes are posted to the handler rather than made here.
         */
        private void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            Handler h = handler.get();
            LeDeviceListAdapter leDeviceListAdapter = leDeviceListAdapterWeakReference.get();
            if (h == null || leDeviceListAdapter == null)
                return;

            if (device == null)
                return;


            String deviceName = null;


            // Reading the name can throw SecurityException without the Bluetooth connect
            // permission, and the result is then skipped.
            try {
                deviceName = device.getName();
            } catch (SecurityException ignored) {
                Log.w(LOG_TAG, "Unable to read Bluetooth device name during scan", ignored);
                return;
            }

            if (deviceName != null)
                deviceName = deviceName.toLowerCase();

            // obsidian devices

            if (deviceName != null && deviceName.startsWith("obsidian")) {
                final DeviceListItem obsidian = new DeviceListItem(rssi, 0, -1, -100, 0, device, "");
                obsidian.deviceType = 8;
                h.post(() -> leDeviceListAdapter.upsertDevice(obsidian));
                return;
            }

            // At least 30 bytes are needed so that indices 26 through 29 read below are in range.
            if (scanRecord == null || scanRecord.length <= 29)
                return;

            if (deviceName == null || !deviceName.contains("atom"))
                return;

            // Later matches override earlier ones, and swiftGsMode is never reset. Example: a name
            // containing both "gamma" and "start" ends with type 4 but swiftGsMode true.
            byte atomType = 0;
            boolean swiftGsMode = false;

            if (deviceName.contains("swift")) {
                swiftGsMode = true;
                atomType = 2;
            }

            if (deviceName.contains("atom gs")) {
                swiftGsMode = true;
                atomType = 2;
            }

            if (deviceName.contains("fast")) {
                swiftGsMode = true;
                atomType = 3;
            }

            if (deviceName.contains("gamma")) {
                swiftGsMode = true;
                atomType = 5;
            }

            if (deviceName.contains("start")) {
                atomType = 4;
            }

            if(deviceName.contains("usv/h")) {
                atomType = 1;
            }

            // The record bytes are signed Java bytes in the range -128 to 127. In swiftGsMode,
            // bytes 28 and 29 are replaced by -1 and -100.
            final DeviceListItem deviceListItem = new DeviceListItem(rssi, scanRecord[27], swiftGsMode ? -1 : (int) scanRecord[28], swiftGsMode ? -100 : (int) scanRecord[29], scanRecord[26], device, "");
            deviceListItem.deviceType = atomType;
            h.post(new Runnable() {
                @Override
                public void run() {
                    leDeviceListAdapter.upsertDevice(deviceListItem);
                }
            });
        }
    }

    /**
     * Items without a device are ignored, and type 0 only shows a message. Preferences are written
     * before the local broadcast and the screen switch, so whatever the new screen loads from them
     * is already stored.
     */
    private void selectDevice(final DeviceListItem selectedDevice) {
        BluetoothDevice b = selectedDevice.bluetoothDevice;
        if (null == b)
            return;
        if(selectedDevice.deviceType==0)
        {
            MyUtils.showGreenSnackbar(getString(R.string.unknown_device), app, true);
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("was_connected", true).putBoolean("GOTO_INTRO", false).putInt("lastdevicetype", selectedDevice.deviceType).putString("lastuseddeviceaddr", selectedDevice.bluetoothDevice.getAddress()).apply();

        final Context c = getContext();
        if (c != null) {
            Intent intent = new Intent(ACTION_DEVICE_SELECTED);
            intent.putExtra(EXTRA_DEVICE_TYPE, selectedDevice.deviceType);
            intent.putExtra(EXTRA_DEVICE_ADDR, selectedDevice.bluetoothDevice.getAddress());
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
        }

        // The scan is stopped before leaving the screen so its timers do not fire after the
        // switch.
        if (mScanning)
            stopLeScan();
        ((MainActivitySingle)getActivity()).setScreen(2);
    }

    /**
     * Stops only the radio scan. Unlike stopLeScan it leaves timedTask scheduled, so the
     * empty-list check still runs a second later.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            stopLeScanInternal();
            mScanning = false;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    /**
     * When true, populateMenu keeps the scan item hidden while idle.
     */
    boolean hideStartButton = false;
    /**
     * If the scan found nothing, a dialog offers a rescan through the positive button or by
     * cancelling. Otherwise a snackbar tells the user to tap a device.
     */
    private Runnable timedTask = () -> {
        if (deviceListAdapter.getCount() == 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog);
            ad.setTitle(R.string.AlertNoTag_title);
            ad.setMessage(R.string.AlertNoTag_message);

            ad.setPositiveButton(R.string.AlertNoTag_rescan, (dialog, arg1) -> scanLeDevice());

            ad.setNegativeButton(R.string.AlertNoTag_info, (dialog, arg1) -> {
                    // Reuses the same builder: clearing the positive button removes the rescan
                    // option, and the second message comes with an exit button that finishes the
                    // activity in a dialog that cannot be cancelled.
                    ad.setPositiveButton(null, null);
                    ad.setMessage(R.string.AlertNoTag_message2);
                    ad.setNegativeButton(R.string.AlertNoTag_buttonExit, (dialog1, which) -> {
                            if (getActivity() != null)
                                getActivity().finish();
                        });
                    ad.setCancelable(false);
                    ad.show();
                });

            ad.setCancelable(true);
            ad.setOnCancelListener(dialog -> scanLeDevice());
            ad.show();
        }
        else {
            if (getActivity() == null) {
                return;
            }
            MyUtils.showGreenSnackbar(getString(R.string.tap_on_tag_to_connect), app, true);
        }
    };

    /**
     * While scanning, the stop item and a progress view replace the scan item. When not ready or
     * unsupported, both scan items are hidden whatever mScanning says.
     */
    private void populateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        if (!mScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(!hideStartButton);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }

        if (!ready_for_scan || !bluetooth_supported) {
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_stop).setVisible(false);
        }
    }

    /**
     * The menu's entry point. Passing true clears the request flag, so the permission prompt can
     * appear again.
     */
    private void tryScan() {
        tryScan(true);
    }

    /**
     * Scans at once when location is already granted. Otherwise scanning waits for the permission
     * result to run update_ui.
     */
    private void tryScan(boolean userInitiated) {
        if (userInitiated) {
            locationPermissionRequested = false;
        }
        if (check_location_permissions(userInitiated)) {
            scanLeDevice();
        }
    }

    /**
     * Returns true for every item, including ids not handled here. Skip stops any scan, clears
     * GOTO_INTRO and switches the screen through setScreen(4).
     */
    private boolean handleMenuItem(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_scan) {
            tryScan();
        } else if (itemId == R.id.menu_stop) {
            stopLeScan();
        } else if (itemId == R.id.menu_skip) {
            if (mScanning) {
                stopLeScan();
            }
            sp.edit().putBoolean("GOTO_INTRO", false).apply();
            ((MainActivitySingle)getActivity()).setScreen(4);
        } else if (itemId == android.R.id.home) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
        return true;
    }

}
