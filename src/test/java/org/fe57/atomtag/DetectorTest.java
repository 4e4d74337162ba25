/*
 * Drives the whole app against a Detector object the test controls, from picking it in the scan
 * screen through readings, settings commands, alarms and reconnection. Before each test, phone
 * grants the location, Bluetooth and notification permissions, turns on Bluetooth LE and location,
 * and collects the app's local connection broadcasts into states. pick starts the main activity
 * and chooses the detector from the scan list. run and waitFor move time forward by idling the
 * main looper in 200 ms steps with host.settle after each, so asynchronous work can finish before
 * the assertions.
 */
package org.fe57.atomtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import custom_views.MySpinner;
import map_tab.MapsModel;
import model.ArchiveDatabase;
import model.MMarker;
import stub.Detector;
import ui.DeviceSettings;
import ui.ForDevActivity;
import ui.MainActivitySingle;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    /**
     * This name is what the app reports as the device name once connected.
     */
    private final Detector detector = new Detector("63:74:86:FE:00:02", "AtomSwift 4731");
    /**
     * Holds the suffix of each connection broadcast, such as CONNECTED, in the order received.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Set by pick or by building the activity directly; device reads from it, so it must be set
     * first.
     */
    private MainActivitySingle activity;

    @Before
    public void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IntentFilter filter = new IntentFilter("com.mitavio.scid.ACTION_CONNECTING");
        filter.addAction("com.mitavio.scid.ACTION_CONNECTED");
        filter.addAction("com.mitavio.scid.ACTION_DISCONNECTED");
        // Dropping the shared action prefix leaves CONNECTING, CONNECTED or DISCONNECTED.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction().substring("com.mitavio.scid.ACTION_".length()));
            }
        }, filter);
    }

    /**
     * Each second is five 200 ms looper steps with a settle after each, so run(4) is 20 steps and
     * 4 s of looper time.
     */
    private void run(int seconds) {
        for (int i = 0; i < seconds * 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            host.settle();
        }
    }

    /**
     * Runs up to 100 rounds of a 20 ms real sleep plus one looper second; the final assert makes a
     * timeout fail here rather than at a later check.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            run(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The detector picked in the scan screen, as a first run does. */
    private void pick() {
        pick(detector);
    }

    /**
     * The detector is switched on before the activity starts and advertises only after the start
     * button is pressed; the list's first item is then the detector.
     */
    private void pick(Detector detector) {
        detector.switchOn();
        activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        host.settle();
        activity.findViewById(R.id.btn_start).performClick();
        host.settle();
        detector.advertise();
        host.settle();
        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        host.settle();
    }

    private IDevice device() {
        return activity.getDevice();
    }

    /**
     * Returns null when no notification with that id was posted, which the tests use to check that
     * no alarm or warning is shown.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * String.valueOf turns missing text into the word null instead of throwing, so assertion
     * messages still print.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void fix(double metresNorth) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111320 m, so 30 m north adds about 0.000269 degrees.
        fix.setLatitude(55.75 + metresNorth / 111_320.0);
        fix.setLongitude(37.61);
        fix.setAccuracy(3f);
        fix.setSpeed(1.4f);
        // Both clocks are set to now so the fix is current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        host.settle();
    }

    @Test
    public void thePickedDetectorConnectsAndItsReadingsReachTheNotificationTheArchiveAndTheMap() throws Exception {
        detector.setCountRate(0.2);
        pick();
        // Besides CONNECTED, waits until a firmware revision has been read.
        waitFor(() -> states.contains("CONNECTED") && !device().getFirmwareRevision().isEmpty());
        assertEquals("1.2.5", device().getFirmwareRevision());
        assertEquals("AtomSwift 4731", device().getDeviceName());
        assertEquals(0.3f, device().getILevel(1), 1e-6f);
        assertEquals(40f, device().getSensitivity(), 1e-6f);

        // Two fixes 30 m apart, each followed by 4 s of looper time, before the readings are
        // checked on the map.
        fix(0);
        run(4);
        fix(30);
        run(4);
        // 0.2 counts a second on 40 counts per microroentgen: 0.18 microsievert an hour
        assertEquals(0.18f, device().getIntensity(), 1e-4f);
        // The notification shows the rate in microroentgen an hour: 0.18 µSv/h times 100 is 18.0.
        assertTrue(text(notification(102)), text(notification(102)).contains("18.0"));
        String shown = ((TextView) activity.findViewById(R.id.med_label)).getText().toString();
        assertTrue(shown, shown.contains("18"));
        List<String> days = ArchiveDatabase.instance().getArchiveFiles(app);
        assertEquals(0.18f, ArchiveDatabase.instance().getRecords(app, days.get(0)).get(0).intensity, 1e-4f);
        // These are the markers of map 0; the newest carries the reading and device type 2.
        List<MMarker> markers = MapsModel.queryAllMarkers(app, 0);
        assertFalse(markers.isEmpty());
        assertEquals(0.18f, markers.get(markers.size() - 1).intensity, 1e-4f);
        assertEquals(2, markers.get(markers.size() - 1).deviceType);
    }

    @Test
    // the device times its publishing by the clock, which then runs with the looper
    @Config(instrumentedPackages = "org.fe57.atomtag")
    public void anObsidianIsPolledAndItsReadingsReachTheScreenTheNotificationAndTheArchive() throws Exception {
        Detector obsidian = new Detector("63:74:86:FE:00:08", "Obsidian 17");
        obsidian.setCountRate(50);
        obsidian.setBattery(64);
        pick(obsidian);
        assertTrue(device() instanceof DeviceObsidian);
        waitFor(() -> states.contains("CONNECTED") && !device().getFirmwareRevision().isEmpty());
        run(8);
        // 50 counts a second on 40 counts per microroentgen: 45 microsievert an hour
        assertEquals(45f, device().getIntensity(), 1e-4f);
        // Counts over the 2 s window: 50 × 2 = 100.
        assertEquals(100, device().getCounts2Sec());
        assertEquals(64, device().getBatt());
        // the dose is polled: it trails the detector's by one 2 s step at most
        double step = 45.0 * 2 / 3600 / 1000;
        assertEquals(obsidian.dose() / 1000, device().getDose(), step);
        String shown = ((TextView) activity.findViewById(R.id.med_label)).getText().toString();
        // 45 µSv/h is shown as 4500, the same times-100 conversion to µR/h.
        assertTrue(shown, shown.contains("4500"));
        assertEquals("64%", ((TextView) activity.findViewById(R.id.batt_percent)).getText().toString());
        // the device's dose is in millisievert, shown in milliroentgen
        String dose = ((TextView) activity.findViewById(R.id.dose_label)).getText().toString();
        // The dose label holds three decimals and the unit, for example 0.012 mR.
        assertTrue(dose, dose.matches("\\d+\\.\\d{3} mR"));
        // Millisievert times 100 is milliroentgen; the tolerance adds 0.001 for the label's
        // rounding to three decimals.
        assertEquals(device().getDose() * 100, Double.parseDouble(dose.split(" ")[0]), step * 100 + 0.001);
        // Keeps the comparison above from passing on a zero dose.
        assertTrue(device().getDose() * 100 > 0.005);
        assertTrue(text(notification(102)), text(notification(102)).contains("4500.0"));
        List<String> days = ArchiveDatabase.instance().getArchiveFiles(app);
        assertEquals(45f, ArchiveDatabase.instance().getRecords(app, days.get(0)).get(0).intensity, 1e-4f);

        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_settings);
        host.settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Tabs are tagged "tab" plus the menu item id, and DeviceSettings is searched among the
        // settings tab's child fragments.
        Fragment settings = main.getChildFragmentManager().findFragmentByTag("tab" + R.id.action_settings);
        DeviceSettings page = null;
        for (Fragment f : settings.getChildFragmentManager().getFragments())
            if (f instanceof DeviceSettings) page = (DeviceSettings) f;
        EditText threshold = page.requireView().findViewById(R.id.doserate1);
        // 80 entered on the screen arrives as 0.8 on both the detector and the device, a factor of
        // 100 as between µR/h and µSv/h.
        threshold.setText("80");
        threshold.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(1);
        assertEquals(0.8f, obsidian.rateThreshold(1), 1e-6f);
        assertEquals(0.8f, device().getILevel(1), 1e-6f);
    }

    @Test
    public void aLostLinkIsReconnected() throws Exception {
        pick();
        waitFor(() -> states.contains("CONNECTED"));
        // Cleared so the entries checked next come only from the lost link.
        states.clear();
        detector.loseLink();
        waitFor(() -> states.contains("CONNECTED"));
        // The first state after the loss must be DISCONNECTED, and a later CONNECTED shows the
        // reconnect.
        assertEquals("DISCONNECTED", states.get(0));
        assertTrue(detector.isConnected());
        assertEquals(2, device().getConnectionState());
    }

    @Test
    public void settingsFromTheScreensReachTheDeviceAsItsCommandsAndAreReadBack() throws Exception {
        // Set before pick so the preference is in place when the app connects.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_settings_", true).apply();
        pick();
        waitFor(() -> states.contains("CONNECTED") && !device().getFirmwareRevision().isEmpty());
        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_settings);
        host.settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        Fragment settings = main.getChildFragmentManager().findFragmentByTag("tab" + R.id.action_settings);
        DeviceSettings page = null;
        for (Fragment f : settings.getChildFragmentManager().getFragments())
            if (f instanceof DeviceSettings) page = (DeviceSettings) f;
        View view = page.requireView();

        // Each setting is applied the way the screen's own controls apply it: text fields by the
        // Done editor action, the rest by selection, checking or a click.
        EditText threshold = view.findViewById(R.id.doserate1);
        threshold.setText("80");
        threshold.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((MySpinner) view.findViewById(R.id.spinner)).setSelection(2);
        ((CompoundButton) view.findViewById(R.id.searchSlow)).setChecked(true);
        EditText name = view.findViewById(R.id.dev_name);
        name.setText("Garden");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        view.findViewById(R.id.finddevice).performClick();
        run(1);

        // What the Detector received: threshold 0.8 from 80, search speed 2 from the spinner, the
        // new label, and a melodies count of 1.
        assertEquals(0.8f, detector.rateThreshold(1), 1e-6f);
        assertEquals(2, detector.searchSpeed());
        assertEquals("Garden", detector.label());
        assertEquals(1, detector.melodies());
        List<byte[]> commands = detector.writes(GattAttributes.ATOMTAG_CONFIG);
        // The first two configuration writes are compared byte for byte in the order they were
        // sent.
        assertArrayEquals(new byte[]{1, 20, 0, 0, 0, 0, 0, 0}, commands.get(0));
        assertArrayEquals(new byte[]{(byte) 0xE0, 2, 0, 0, 0, 0, 0, 0}, commands.get(1));
        // read back from the device
        assertEquals(IDevice.PulsesResp.BEEPS, device().getPulsesSoundResp());
        assertEquals(2, device().getSearchSpeed());

        view.findViewById(R.id.resetDose).performClick();
        host.settle();
        // Reset asks for confirmation in a dialog fragment; its positive button is pressed, after
        // which the last configuration write is empty.
        for (Fragment f : page.getChildFragmentManager().getFragments())
            if (f instanceof DialogFragment)
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1);
        assertEquals(0, commands.get(commands.size() - 1).length);

        // the measuring screen's silent mode button
        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_display);
        host.settle();
        // Silent mode is set from the measuring screen's button and checked both on the detector
        // and as read back by the device.
        activity.findViewById(R.id.silent_mode_button).performClick();
        run(1);
        assertTrue(detector.isSilent());
        assertTrue(device().isSilentModeActivated());

        // the developer screen writes the calibration and saves it to flash
        ActivityController<ForDevActivity> developer = Robolectric.buildActivity(ForDevActivity.class).setup();
        host.settle();
        run(1);
        ((EditText) developer.get().findViewById(R.id.sensivity)).setText("52.5");
        developer.get().findViewById(R.id.write).performClick();
        run(1);
        assertEquals(52.5f, detector.sensitivity(), 1e-6f);
        byte[] calibration = detector.writes(GattAttributes.ATOMTAG_CALIBRATION).get(0);
        // The calibration write is 18 bytes, and its last 4, read little-endian, must equal the
        // fixed constant; the final configuration write must start with three fixed bytes.
        assertEquals(18, calibration.length);
        assertEquals(0xACCE57FE, ByteBuffer.wrap(calibration, 14, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        List<byte[]> all = detector.writes(GattAttributes.ATOMTAG_CONFIG);
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xAC, (byte) 0xCE}, Arrays.copyOf(all.get(all.size() - 1), 3));
        // The developer activity is taken through pause, stop and destroy so it ends.
        developer.pause().stop().destroy();
    }

    @Test
    public void aRateOverAThresholdAlarmsALowBatteryWarnsAndTheStopButtonEndsTheService() throws Exception {
        // The battery threshold is stored as the string 10.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("low_batt_threshold", "10").apply();
        detector.setCountRate(0.2);
        pick();
        waitFor(() -> states.contains("CONNECTED") && !device().getFirmwareRevision().isEmpty());
        run(4);
        // At 0.2 counts a second, neither the rate alarm (103) nor the battery warning (105) is
        // posted.
        assertNull(notification(103));
        assertNull(notification(105));

        // 5 counts a second on 40 per microroentgen is 5 × 3600 / 40 = 450 µR/h, enough for the
        // alarm, and battery 7 is under the threshold of 10.
        detector.setCountRate(5);
        detector.setBattery(7);
        run(4);
        assertTrue(text(notification(103)), text(notification(103)).contains("450.0"));
        assertNotNull(notification(105));

        boolean[] closed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[0] = true;
            }
        }, new IntentFilter("com.mitavio.scid.closeapp"));
        // The first action of the main notification is the stop button; the test expects it to
        // broadcast closeapp, end the service and drop the link.
        notification(102).actions[0].actionIntent.send();
        run(2);
        assertTrue(closed[0]);
        assertNull(host.service(AtomSwiftService.class));
        assertFalse(detector.isConnected());
    }

    @Test
    // the device times its averaging by the clock, which then runs with the looper
    @Config(instrumentedPackages = "org.fe57.atomtag")
    public void theAutoThresholdSetsThresholdOneFromTheAverageCounts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_threshold", true).apply();
        detector.setCountRate(2);
        pick();
        waitFor(() -> states.contains("CONNECTED"));
        // Gives 70 s of looper time for the device's averaging to set threshold 1.
        run(70);
        // four standard deviations over 2 counts a second, on 40 counts per microroentgen
        float expected = (float) ((4 * Math.sqrt(2) + 2) * 36 / 40);
        assertEquals(expected, detector.rateThreshold(1), 1e-3f);
    }

    @Test
    public void aSavedDetectorIsConnectedAgainAfterTheBoot() throws Exception {
        // commit writes the preferences at once, before the boot broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_on_boot", true)
                .putInt("lastdevicetype", 2).putString("lastuseddeviceaddr", detector.address).commit();
        // the user let the app run in the background
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        detector.switchOn();
        // With the detector on, the boot broadcast alone must start the service and reach
        // CONNECTED without any activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        waitFor(() -> states.contains("CONNECTED"));
        assertNotNull(host.service(AtomSwiftService.class));
    }

    @Test
    public void theSpectrometerAppsBroadcastsActAsADevice() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GOTO_INTRO", false)
                .putInt("lastdevicetype", 7).putString("lastuseddeviceaddr", "00:00:00:00:00:00").commit();
        activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        host.settle();
        assertTrue(device() instanceof AtomSpectraDevice);
        // Three broadcasts with count, dose rate, error and mode extras, 2 s apart, connect the
        // device and set its rate to the DR value 0.25.
        for (int i = 0; i < 3; i++) {
            Intent reading = new Intent(Constants.ATOMSPECTRA_APP_DATA_RECIEVER);
            reading.putExtra("CP2S", 9);
            reading.putExtra("DR", 0.25);
            reading.putExtra("DR_ERROR", 12.0);
            reading.putExtra("SEARCH_MODE", "F");
            app.sendBroadcast(reading);
            run(2);
        }
        assertTrue(states.contains("CONNECTED"));
        assertEquals(0.25f, device().getIntensity(), 1e-6f);
        List<String> days = ArchiveDatabase.instance().getArchiveFiles(app);
        // The archive files are listed afresh each round, since the first record may be written
        // only after these broadcasts.
        waitFor(() -> !ArchiveDatabase.instance().getRecords(app, ArchiveDatabase.instance().getArchiveFiles(app).get(0)).isEmpty());
        assertEquals(0.25f, ArchiveDatabase.instance().getRecords(app, ArchiveDatabase.instance().getArchiveFiles(app).get(0)).get(0).intensity, 1e-6f);
    }
}
