/*
 * Picks the first screen from preferences in startScreen and swaps screens in content_container
 * through setScreen, which also starts, restarts and binds AtomSwiftService for the device and
 * demo screens. Fragments reach the bound service through getService and getDevice after the
 * "service_binded" local broadcast. The activity also asks for runtime permissions and turns
 * volume keys into local broadcasts for the current tab. It holds .atom maps handed over by other
 * apps until onResume can give them to the map tab. It drives the update check, download and
 * install, with the progress dialog reading the stage through the Listener methods. MainFragment
 * swaps tab fragments from its bottom navigation, hiding those not shown.
 */
package ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import archive.ArchiveViewCustomGraph;
import map_tab.HeatMapFragment;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.Constants;
import org.fe57.atomtag.IDevice;

import utils.MyUtils;

/**
 * The launcher activity. It shows one screen at a time: the intro, the device scan, or the main
 * screen with its tabs (MainFragment). The main screen starts and binds AtomSwiftService, which
 * talks to the picked device or, in demo mode, to AtomDeviceDemo.
 */
public class MainActivitySingle extends AppCompatActivity
        implements AppUpdateProgressDialogFragment.Listener, AppUpdateInstaller.InstallStatusListener {
    public static final String TAG = MainActivitySingle.class.getSimpleName();

    /** Volume keys on the map tab, when bound to an action (prefs volume_binding1 / volume_binding). */
    public static final String ACTION_VOLUME_UP = "MainActivitySingle_action_volume_up";
    public static final String ACTION_VOLUME_DOWN = "MainActivitySingle_action_volume_down";
    /** Volume keys on the archive tab (prefs arch_volume_binding1 / arch_volume_binding). */
    public static final String ARCH_ACTION_VOLUME_UP = "MainActivitySingle_arch_action_volume_up";
    public static final String ARCH_ACTION_VOLUME_DOWN = "MainActivitySingle_arch_action_volume_down";

    /** setScreen values: the intro, then the ones the screens ask for. */
    public static final int SCREEN_INTRO = 1;
    /**
     * Values 2 to 5 match the numbers listed on setScreen. Any other value, SCREEN_INTRO included,
     * falls to setScreen's default branch, which shows the intro.
     */
    public static final int SCREEN_MAIN_WITH_DEVICE = 2;
    public static final int SCREEN_SCAN = 3;
    public static final int SCREEN_MAIN_WITHOUT_DEVICE = 4;
    public static final int SCREEN_DEMO = 5;

    /**
     * Fragment tag of the update progress dialog; showUpdateProgress looks it up so only one such
     * dialog is added.
     */
    private static final String UPDATE_PROGRESS_TAG = "app_update_progress";
    /**
     * Stages of the update work. checkAppUpdates does nothing unless the stage is IDLE, so only
     * one check or download runs at a time. CHECKING gives an indeterminate progress dialog,
     * DOWNLOADING a percentage.
     */
    private static final int UPDATE_IDLE = 0;
    private static final int UPDATE_CHECKING = 1;
    private static final int UPDATE_DOWNLOADING = 2;

    private SharedPreferences sp;
    /**
     * Set when the binder connects and cleared on disconnect, stop or exit; it is null until the
     * connection arrives, even right after bindService.
     */
    private AtomSwiftService service;
    private int updateStage = UPDATE_IDLE;
    /**
     * volatile because the download's onProgress writes it without going through runOnUiThread,
     * while the dialog reads it through getUpdateProgressDialogPercent.
     */
    private volatile int updatePercent;
    /**
     * Whether bindService succeeded and has not been undone. It guards each unbindService call,
     * since unbinding a connection that is not bound throws.
     */
    private boolean bound;
    /** True while setScreen empties the back stack, which is no reason to leave. */
    private boolean changingScreen;
    /** An .atom map another app handed over, for the map tab's list once the main screen is there. */
    private Uri pendingMapImport;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the service's own LocalBinder carries the service object; any other binder
            // leaves service null.
            if (!(binder instanceof AtomSwiftService.LocalBinder))
                return;
            service = ((AtomSwiftService.LocalBinder) binder).getService();
            // Sent after service is assigned, so a receiver of this local broadcast that calls
            // getService gets the service.
            LocalBroadcastManager.getInstance(MainActivitySingle.this).sendBroadcast(new Intent("service_binded"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection was lost, but the binding itself stays registered, so bound is left
            // true and unbinding later is still correct.
            service = null;
        }
    };

    /**
     * Receiving the local close-app broadcast registered in onCreate finishes the activity from
     * wherever it is.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity is started. The callback ignores the per-permission result and checks the
     * Bluetooth permissions again. Only when they are all held does it send the package-restricted
     * broadcast.
     */
    private final ActivityResultLauncher<String[]> permissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (MyUtils.appHasBluetoothPermissions(this))
                    sendBroadcast(new Intent("com.mitavio.scid.gotBtPermissions").setPackage(getPackageName()));
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_single);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Registered for the activity's whole life and unregistered in onDestroy, so a close
        // request works even while the activity is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
                new IntentFilter("com.mitavio.scid.closeapp"));
        // Going back past the first screen leaves the app.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !changingScreen)
                finish();
        });

        // Runs on every create, rotation included, but launches a prompt only when some permission
        // is still missing.
        requestPermissions();
        showPendingInstallError(getIntent());
        AppUpdateManager.cleanupDownloadedUpdates(this);
        // Fresh start only. After recreation, the fragment manager restores the screens itself, so
        // only the binding to a still-running service is renewed for getService. The import and
        // the start-up check are not repeated.
        if (savedInstanceState == null) {
            setScreen(startScreen());
            takeMapImport(getIntent());
            // Start-up check with no fragment to report to, so it stays silent unless an update is
            // found.
            if (sp.getBoolean("chek_app_updates", false))
                checkAppUpdates(null);
        }
        else if (AtomSwiftService.serviceRunning)
            bindMeasuringService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A VIEW or SEND arriving while the activity exists lands here; the import is queued and
        // handled by the onResume that follows.
        super.onNewIntent(intent);
        showPendingInstallError(intent);
        takeMapImport(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The installer listener is held only while resumed; onPause removes it.
        AppUpdateInstaller.registerInstallStatusListener(this);
        // If another screen is showing, the main screen without a device is opened.
        // executePendingTransactions runs the replace at once, so the lookup below finds the new
        // MainFragment and not the old screen.
        if (pendingMapImport != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (!(fm.findFragmentById(R.id.content_container) instanceof MainFragment)) {
                setScreen(SCREEN_MAIN_WITHOUT_DEVICE);
                fm.executePendingTransactions();
            }
            ((MainFragment) fm.findFragmentById(R.id.content_container)).importMap(pendingMapImport);
            // Cleared so a later resume does not import the same map again.
            pendingMapImport = null;
        }
    }

    /** A VIEW of an .atom map, or a SEND with one as its stream, as the app's own share sends it. */
    private void takeMapImport(Intent intent) {
        // Intents with any other action leave an earlier pending import in place.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            pendingMapImport = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
            pendingMapImport = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Override
    protected void onPause() {
        AppUpdateInstaller.unregisterInstallStatusListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Only the binding ends here. The service was started as a foreground service, so it keeps
        // running unless exit or setScreen stopped it.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * The intro until a device was picked or skipped (GOTO_INTRO is set again when the service
     * stops), unless the user asked not to see it; then the main screen with the remembered
     * device, or the scan.
     */
    private int startScreen() {
        // The flag defaults to true, so a first launch counts as stopped. For example, with the
        // flag false, a remembered address and remember_last_device unset, the result is
        // SCREEN_MAIN_WITH_DEVICE. With the flag true, skip_intro true and no address, the result
        // is SCREEN_SCAN.
        boolean gotoIntro = sp.getBoolean(Constants.SERVICE_WAS_STOPPED, true);
        if (gotoIntro && !sp.getBoolean("skip_intro", false))
            return SCREEN_INTRO;
        if (sp.getString("lastuseddeviceaddr", null) == null)
            return gotoIntro ? SCREEN_SCAN : SCREEN_MAIN_WITHOUT_DEVICE;
        return sp.getBoolean("remember_last_device", true) ? SCREEN_MAIN_WITH_DEVICE : SCREEN_SCAN;
    }

    private void requestPermissions() {
        // Location is always wanted. The Bluetooth scan and connect runtime permissions exist from
        // Android 12 (S) and notification posting from 13 (TIRAMISU), so older systems are not
        // asked for them.
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // With every permission already granted, no prompt appears and the launcher callback does
        // not run.
        if (!missing.isEmpty())
            permissionsLauncher.launch(missing.toArray(new String[0]));
    }

    private void showPendingInstallError(Intent intent) {
        // Shows the install error when the intent asks for it or a stored flag from an earlier
        // failure remains. The flag is removed first, so the snackbar appears only once per
        // failure.
        boolean fromIntent = intent != null && intent.getBooleanExtra(AppUpdateInstaller.EXTRA_SHOW_INSTALL_ERROR, false);
        if (fromIntent || sp.getBoolean(AppUpdateInstaller.PREF_PENDING_INSTALL_ERROR, false)) {
            sp.edit().remove(AppUpdateInstaller.PREF_PENDING_INSTALL_ERROR).apply();
            MyUtils.showRedSnackbar(getString(R.string.app_update_install_error), this, true);
        }
    }

    /** 2 main screen after a device was picked, 3 device scan, 4 main screen without a device, 5 demo. */
    public void setScreen(int screen) {
        Log.d(TAG, "setScreen " + screen);
        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        switch (screen) {
            case SCREEN_SCAN:
                fragment = DeviceScanFragment.newInstance();
                break;
            case SCREEN_MAIN_WITH_DEVICE:
            case SCREEN_DEMO:
                boolean demo = screen == SCREEN_DEMO;
                // A running service keeps the device it was started with, so another device or
                // the demo needs a new one.
                if (service != null)
                    stopMeasuringService();
                // The static flag is set before the service is started, so it is already in place
                // when the new service starts.
                Constants.demo_mode = demo;
                startMeasuringService();
                fragment = new MainFragment();
                break;
            case SCREEN_MAIN_WITHOUT_DEVICE:
                fragment = new MainFragment();
                break;
            default:
                fragment = IntroFragment.newInstance();
                break;
        }
        // Only the main screen clears the back stack, so back from it leaves the app. Intro and
        // scan are stacked: after intro then scan the stack holds screen1 and screen3, and back
        // returns to the intro.
        if (fragment instanceof MainFragment) {
            changingScreen = true;
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            changingScreen = false;
        }
        // The tag and the back-stack name both carry the screen number, e.g. "screen3" for the
        // scan.
        fm.beginTransaction()
                .replace(R.id.content_container, fragment, "screen" + screen)
                .addToBackStack("screen" + screen)
                .commit();
    }

    private void startMeasuringService() {
        Intent intent = new Intent(this, AtomSwiftService.class);
        // Started as a foreground service so it outlives the activity; the binding added
        // afterwards gives the direct reference.
        ContextCompat.startForegroundService(this, intent);
        bindMeasuringService();
    }

    private void bindMeasuringService() {
        // bound takes bindService's result, so a failed bind leaves it false and a later call
        // tries again; a second call while bound does nothing.
        if (!bound)
            bound = bindService(new Intent(this, AtomSwiftService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Stops the service; GOTO_INTRO, which stopping sets, is kept as it was. */
    private void stopMeasuringService() {
        boolean gotoIntro = sp.getBoolean(Constants.SERVICE_WAS_STOPPED, true);
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        // service may still be null when the connection has not arrived yet; then only the binding
        // is dropped.
        if (service != null)
            service.stopService();
        service = null;
        sp.edit().putBoolean(Constants.SERVICE_WAS_STOPPED, gotoIntro).apply();
    }

    /** The bound service, null while unbound. */
    public AtomSwiftService getService() {
        return service;
    }

    public IDevice getDevice() {
        // Null whenever no service is bound.
        return service != null ? service.atomDevice : null;
    }

    /** Leaves the app: the service stops and the next start shows the intro. */
    private void exit() {
        // Unlike stopMeasuringService, this does not restore the stop flag afterwards, so the flag
        // the service sets on stopping decides the next start.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        if (service != null)
            service.stopService();
        service = null;
        finish();
    }

    /** The settings' "check for updates now": every outcome is reported on that screen. */
    public void checkAppUpdatesNow(SettingsFragment settings) {
        checkAppUpdates(settings);
    }

    /** reportTo null is the check at start, which speaks only when there is an update. */
    private void checkAppUpdates(Fragment reportTo) {
        // A second request while a check or download runs is dropped without any message, even
        // when it comes from the settings screen.
        if (updateStage != UPDATE_IDLE)
            return;
        updateStage = UPDATE_CHECKING;
        // Only a check the user asked for shows the progress dialog at once.
        if (reportTo != null)
            showUpdateProgress();
        // The result is posted to the UI thread, because handling it changes updateStage and shows
        // dialogs and snackbars.
        AppUpdateManager.checkForUpdates(this, reportTo != null,
                result -> runOnUiThread(() -> onUpdateChecked(result, reportTo)));
    }

    private void onUpdateChecked(AppUpdateManager.CheckResult result, Fragment reportTo) {
        // Reset before the finishing check, so a new check stays possible even when this result is
        // dropped because the activity is going away.
        updateStage = UPDATE_IDLE;
        if (isFinishing() || isDestroyed())
            return;
        // An update of the same version is offered as well, as an overwrite; other statuses offer
        // nothing.
        switch (result.status) {
            case UPDATE_AVAILABLE:
            case SAME_VERSION_AVAILABLE:
                offerUpdate(result);
                break;
            case UP_TO_DATE:
                if (reportTo != null)
                    MyUtils.showGreenSnackbar(getString(R.string.app_update_latest_installed), reportTo, false);
                break;
            default:
                if (reportTo != null)
                    MyUtils.showRedSnackbar(getString(R.string.app_update_check_error), reportTo, true);
                break;
        }
    }

    private void offerUpdate(AppUpdateManager.CheckResult result) {
        boolean same = result.status == AppUpdateManager.CheckResult.Status.SAME_VERSION_AVAILABLE;
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
                .setTitle(same ? R.string.app_update_same_version_title : R.string.app_update_available_title)
                .setMessage(getString(same ? R.string.app_update_same_version_message : R.string.app_update_available_message)
                        + " " + result.updateInfo.getVersionLabel())
                .setPositiveButton(same ? R.string.app_update_button_overwrite : R.string.app_update_button_update,
                        (dialog, which) -> downloadUpdate(result.updateInfo))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void downloadUpdate(AppUpdateManager.UpdateInfo updateInfo) {
        // From Android 8 (O), installing needs the per-app unknown-sources permission. Without it
        // the user is sent to that settings page and nothing is downloaded, so the update must be
        // started again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
                    .setMessage(R.string.app_update_unknown_sources_required)
                    .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        // The dialog becomes a determinate bar starting at 0 percent. After a silent start-up
        // check no dialog exists yet, so showUpdateProgress adds one now.
        updateStage = UPDATE_DOWNLOADING;
        updatePercent = 0;
        showUpdateProgress();
        AppUpdateManager.downloadUpdate(this, updateInfo, new AppUpdateManager.DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                updatePercent = percent;
            }

            @Override
            public void onSuccess(@NonNull File apkFile) {
                // Only the stage reset is posted to the UI thread. install is called directly from
                // the callback, and its error callback posts the snackbar itself.
                runOnUiThread(() -> updateStage = UPDATE_IDLE);
                AppUpdateInstaller.install(MainActivitySingle.this, apkFile, error -> runOnUiThread(() ->
                        MyUtils.showRedSnackbar(getString(R.string.app_update_install_error), MainActivitySingle.this, true)));
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                runOnUiThread(() -> {
                    // Resetting the stage lets the user try again; the progress dialog reads the
                    // new stage through isUpdateProgressDialogActive.
                    updateStage = UPDATE_IDLE;
                    MyUtils.showRedSnackbar(getString(R.string.app_update_download_error), MainActivitySingle.this, true);
                });
            }
        });
    }

    /**
     * The dialog gets only its first title here. Stage, percent and later titles come from the
     * Listener methods below, which give the same answers whatever the tag.
     */
    private void showUpdateProgress() {
        if (getSupportFragmentManager().findFragmentByTag(UPDATE_PROGRESS_TAG) == null)
            AppUpdateProgressDialogFragment.newInstance(getUpdateProgressDialogTitle(UPDATE_PROGRESS_TAG))
                    .show(getSupportFragmentManager(), UPDATE_PROGRESS_TAG);
    }

    @Override
    public boolean isUpdateProgressDialogActive(@Nullable String tag) {
        return updateStage != UPDATE_IDLE;
    }

    @Override
    public boolean isUpdateProgressDialogDeterminate(@Nullable String tag) {
        // A check has no percentage, so only the download stage is determinate.
        return updateStage == UPDATE_DOWNLOADING;
    }

    @Override
    public int getUpdateProgressDialogPercent(@Nullable String tag) {
        return updatePercent;
    }

    @Override
    public String getUpdateProgressDialogTitle(@Nullable String tag) {
        return getString(updateStage == UPDATE_DOWNLOADING ? R.string.app_update_download_title : R.string.app_update_check_title);
    }

    /** The installer's answer: the system asks the user to confirm, or the install failed. */
    @Override
    public void onInstallStatus(Intent intent) {
        // A missing status counts as failure and shows the install error.
        int status = intent.getIntExtra(AppUpdateInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system's confirmation screen; the install continues only if the user accepts
            // there.
            Intent confirm = AppUpdateInstaller.getIntentExtra(intent, AppUpdateInstaller.EXTRA_CONFIRM_INTENT);
            if (confirm != null)
                startActivity(confirm);
        } else if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            MyUtils.showRedSnackbar(getString(R.string.app_update_install_error), this, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are taken only on the map and archive tabs, and only when that tab's binding
        // preference is not "off" (unset counts as "off"). Otherwise the key goes to the system
        // and changes the volume. For example, volume up on the archive tab with
        // arch_volume_binding1 set to any other value sends ARCH_ACTION_VOLUME_UP and consumes the
        // key.
        boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (up || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Fragment main = getSupportFragmentManager().findFragmentById(R.id.content_container);
            // Without a MainFragment the tab is 0, which matches neither tab id.
            int tab = main instanceof MainFragment ? ((MainFragment) main).selectedTab : 0;
            String key = null;
            String action = null;
            if (tab == R.id.action_heat_map) {
                key = up ? "volume_binding1" : "volume_binding";
                action = up ? ACTION_VOLUME_UP : ACTION_VOLUME_DOWN;
            } else if (tab == R.id.action_archive) {
                key = up ? "arch_volume_binding1" : "arch_volume_binding";
                action = up ? ARCH_ACTION_VOLUME_UP : ARCH_ACTION_VOLUME_DOWN;
            }
            if (key != null && !"off".equals(sp.getString(key, "off"))) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The main screen: the tab fragments above the bottom navigation (R.id.tabs, which snackbars
     * of the tabs keep clear of). The tabs are children of this fragment.
     */
    public static class MainFragment extends Fragment {
        private static final String STATE_TAB = "tab";
        /**
         * Menu item id of the shown tab; package-private so the activity's key handling can read
         * it.
         */
        int selectedTab;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.main_fragment_new, container, false);
            BottomNavigationView tabs = v.findViewById(R.id.tabs);
            tabs.setOnItemSelectedListener(item -> {
                // Exit is a menu item too; returning false keeps it from being marked selected
                // while the app shuts down.
                if (item.getItemId() == R.id.action_exit) {
                    ((MainActivitySingle) requireActivity()).exit();
                    return false;
                }
                showTab(item.getItemId());
                return true;
            });
            // After recreation, the child fragment manager restores the tab fragments with their
            // hidden or shown state, so only a new fragment adds the first tab.
            selectedTab = savedInstanceState != null ? savedInstanceState.getInt(STATE_TAB) : R.id.action_display;
            if (savedInstanceState == null)
                showTab(selectedTab);
            return v;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(STATE_TAB, selectedTab);
        }

        /** Shows the map tab, whose map list imports the .atom map. */
        void importMap(Uri uri) {
            ((BottomNavigationView) requireView().findViewById(R.id.tabs)).setSelectedItemId(R.id.action_heat_map);
            // Selecting the item runs the listener, whose showTab commits with commitNow, so the
            // map fragment already exists here. When the tab holds HeatMapErrorFragment instead,
            // nothing opens.
            Fragment map = getChildFragmentManager().findFragmentByTag("tab" + R.id.action_heat_map);
            if (map instanceof HeatMapFragment)
                ((HeatMapFragment) map).openMapListDialog(uri);
        }

        /** Each tab keeps its fragment while another is shown. */
        private void showTab(int itemId) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Every child is hidden first and then only the wanted one is shown or added, so one
            // tab is visible. commitNow applies this at once, before selectedTab changes.
            for (Fragment f : fm.getFragments())
                transaction.hide(f);
            String tag = "tab" + itemId;
            Fragment tab = fm.findFragmentByTag(tag);
            if (tab == null) {
                tab = createTab(itemId);
                // An id without a tab adds nothing and leaves all tabs hidden, while selectedTab
                // still takes the id.
                if (tab != null)
                    transaction.add(R.id.content, tab, tag);
            } else {
                transaction.show(tab);
            }
            transaction.commitNow();
            selectedTab = itemId;
        }

        private Fragment createTab(int itemId) {
            if (itemId == R.id.action_display)
                return SearchMeasureFragment.newInstance();
            // Google Maps needs Google Play services; without them the tab says so
            if (itemId == R.id.action_heat_map)
                return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS
                        ? HeatMapFragment.newInstance()
                        : HeatMapErrorFragment.newInstance(getString(R.string.google_play_services_not_available));
            if (itemId == R.id.action_archive)
                return ArchiveViewCustomGraph.newInstance();
            if (itemId == R.id.action_settings)
                return SettingsFragmentCombined.newInstance();
            // Exit and any other id without a tab end here with null.
            return null;
        }
    }
}
