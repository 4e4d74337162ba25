/*
 * Drives MainActivitySingle end to end under Robolectric: the intro screen, the demo, offline
 * mode, the device scan, the map tab and a later start that skips the intro. Each test builds a
 * fresh activity, through start() or its own controller, and then checks three things: which
 * fragment sits in R.id.content_container, the service AndroidHost reports, and the device the
 * activity holds. Every click goes through click(), so host.settle() has returned before any
 * assertion runs. All five permissions are granted before each test; the scan test denies the two
 * Bluetooth ones for its first start and grants them again itself.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.fe57.atomtag.AtomDeviceDemo;
import org.fe57.atomtag.AtomSwiftService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import map_tab.HeatMapFragment;
import model.ArchiveDatabase;
import stub.MapStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySingleTest {
    /**
     * The activity runs on this same application object, so permissions, system-service shadows
     * and preferences set on it here are what the activity sees.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @Before
    public void grantPermissions() {
        // Runs before every test; the scan test also calls it again as a plain method after
        // revoking the Bluetooth permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    private MainActivitySingle start() {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // host.settle() runs.
        MainActivitySingle activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        host.settle();
        return activity;
    }

    private static Fragment screen(MainActivitySingle activity) {
        // Null when nothing is placed in the container; the tests tell the shown screen apart by
        // the class of this fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private void click(MainActivitySingle activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void demoFromTheIntroRunsTheDemoDeviceIntoTheNotificationAndTheArchive() throws Exception {
        MainActivitySingle activity = start();
        assertTrue(screen(activity) instanceof IntroFragment);

        click(activity, R.id.btn_demo);
        assertTrue(screen(activity) instanceof MainActivitySingle.MainFragment);
        assertFalse(activity.isFinishing());
        AtomSwiftService service = host.service(AtomSwiftService.class);
        assertNotNull(service);
        assertSame(service, activity.getService());
        assertTrue(activity.getDevice() instanceof AtomDeviceDemo);

        // Advances the main looper's clock by 5 s, so work posted with delays up to that length
        // runs before the notification and the archive are read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Null here would mean nothing was posted under id 102.
        Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102);
        assertNotNull(status);
        ArchiveDatabase archive = ArchiveDatabase.instance();
        List<String> days = archive.getArchiveFiles(app);
        // Polls at most 100 times, 20 ms apart (about 2 s), until some archive day has a record;
        // if time runs out, days.get(0) below throws on an empty list or the assertion fails.
        for (int i = 0; i < 100 && (days.isEmpty() || archive.getRecords(app, days.get(0)).isEmpty()); i++) {
            Thread.sleep(20);
            days = archive.getArchiveFiles(app);
        }
        assertFalse(archive.getRecords(app, days.get(0)).isEmpty());
    }

    @Test
    public void offlineModeShowsTheMainScreenWithoutAService() {
        MainActivitySingle activity = start();
        click(activity, R.id.offline_mode);
        assertTrue(screen(activity) instanceof MainActivitySingle.MainFragment);
        assertNull(host.service(AtomSwiftService.class));
        assertNull(activity.getDevice());
    }

    @Test
    public void startScansAndListsTheDetectorTheScannerReports() {
        // BLE support, an enabled adapter and location with the GPS provider are all set first, so
        // only the Bluetooth permissions differ between the two starts below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // the first start, before the Bluetooth permissions are granted: no scan yet
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // A controller instead of start(), because the same activity must later be paused and
        // resumed.
        ActivityController<MainActivitySingle> controller = Robolectric.buildActivity(MainActivitySingle.class).setup();
        MainActivitySingle activity = controller.get();
        host.settle();
        click(activity, R.id.btn_start);
        assertTrue(screen(activity) instanceof DeviceScanFragment);
        // No callback registered on the shadow LE scanner shows that no scan was started while the
        // permissions were denied.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // granted in the system's dialog, which the screen sits behind
        grantPermissions();
        // Pausing and resuming the same activity imitates coming back from the permission dialog;
        // the callbacks used below must have been registered by this point.
        controller.pause().resume();
        host.settle();

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("63:74:86:FE:00:01");
        shadowOf(device).setName("AtomSwift 4730");
        // flags, then the maker's data that carries label, flags, battery and temperature at 26..29
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 27;
        record[4] = (byte) 0xFF;
        record[26] = 1;
        // ScanRecord.parseFromBytes is hidden from apps, so ReflectionHelpers calls it by name to
        // turn the raw advertisement into a ScanRecord.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        // The arguments are device, record, RSSI of -60 and a timestamp of 0 ns.
        ScanResult result = new ScanResult(device, scanRecord, -60, 0);
        // Hands the one result to every callback the app registered, as a scanner reporting one
        // device would.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        host.settle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The map tab of the main screen, from the app's start without a device. */
    private Fragment mapTab() {
        MainActivitySingle activity = start();
        click(activity, R.id.offline_mode);
        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_heat_map);
        host.settle();
        // Tab fragments live in the main fragment's child manager under "tab" plus the menu id,
        // and the lookup only finds this one after the selection has settled.
        return screen(activity).getChildFragmentManager().findFragmentByTag("tab" + R.id.action_heat_map);
    }

    @Test
    public void withoutPlayServicesTheMapTabSaysThatTheMapNeedsThem() {
        Fragment tab = mapTab();
        // Without the Play services packages instrumented, the tab is expected to hold
        // HeatMapErrorFragment instead of the map.
        assertTrue(tab instanceof HeatMapErrorFragment);
        assertEquals("The map needs Google Play services, which this phone does not have.",
                ((TextView) tab.requireView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = {"com.google.android.gms.maps", "com.google.android.gms.common"},
            shadows = {MapStandIn.class, MapStandIn.PlayServices.class})
    public void withPlayServicesTheMapTabShowsTheMap() {
        Fragment tab = mapTab();
        assertTrue(tab instanceof HeatMapFragment);
        // Reads the private field map by reflection; non-null means the map object reached the
        // fragment.
        assertNotNull(ReflectionHelpers.getField(tab, "map"));
    }

    @Test
    public void aLaterStartGoesStraightToTheMainScreen() {
        // commit() writes synchronously, so the stored values are in place before the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("GOTO_INTRO", false).putString("lastuseddeviceaddr", "63:74:86:FE:00:01")
                .putInt("lastdevicetype", 2).commit();
        MainActivitySingle activity = start();
        assertTrue(screen(activity) instanceof MainActivitySingle.MainFragment);
        // The stored last device is expected to make the activity start the service on its own,
        // with no intro.
        assertNotNull(activity.getService());
    }
}
