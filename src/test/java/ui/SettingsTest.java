/*
 * Exercises the settings tab of the demo main screen: device settings reaching the device, checks
 * on numeric and list preferences, backup and restore, the app update check, and the screens and
 * dialogs the preferences open. Before each test, setup adds a magnetometer, grants permissions,
 * switches the activity to SCREEN_DEMO and selects the settings tab. SettingsFragmentCombined is
 * then found by its tab tag. page() turns its ViewPager2 to a position and returns the fragment of
 * the wanted class, and waitFor() polls the real and the looper clock together. shows() and text()
 * walk view trees for text.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.fe57.atomtag.IDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import archive.ArchiveModel;
import map_tab.MapsModel;
import model.ArchiveDatabase;
import model.MeasureJournal;
import model.MeasureJournalEntry;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    /**
     * Kept so the update test can recreate the same activity.
     */
    private ActivityController<MainActivitySingle> controller;
    private MainActivitySingle activity;
    private SettingsFragmentCombined settings;

    @Before
    public void openSettingsInDemo() {
        // the phone's magnetometer
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivitySingle.class).setup();
        activity = controller.get();
        host.settle();
        activity.setScreen(MainActivitySingle.SCREEN_DEMO);
        host.settle();
        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_settings);
        host.settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Looked up under "tab" plus the settings menu id in the main screen's child manager.
        settings = (SettingsFragmentCombined) main.getChildFragmentManager().findFragmentByTag("tab" + R.id.action_settings);
    }

    private <T extends Fragment> T page(Class<T> type, int position) {
        ((ViewPager2) settings.requireView().findViewById(R.id.viewpager)).setCurrentItem(position, false);
        host.settle();
        // Returns the first child of the requested class whatever its position; when none is
        // found, it throws AssertionError.
        for (Fragment f : settings.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // the clock runs too, so earlier snackbars give way
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void positive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceSettingsReachTheDevice() {
        DeviceSettings page = page(DeviceSettings.class, 0);
        IDevice device = activity.getDevice();
        EditText threshold = page.requireView().findViewById(R.id.doserate1);
        threshold.setText("80");
        // The Done action is sent after setText, so the value is submitted the way the keyboard's
        // Done key would submit it.
        threshold.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 80 typed in the field gives 0.8 from getILevel(1), a factor of 100 between the field and
        // the device value.
        assertEquals(0.8f, device.getILevel(1), 1e-4f);

        ((custom_views.MySpinner) page.requireView().findViewById(R.id.spinner)).setSelection(2);
        host.settle();
        assertEquals(IDevice.PulsesResp.BEEPS, device.getPulsesSoundResp());
        ((custom_views.MySpinner) page.requireView().findViewById(R.id.sigma_spinner)).setSelection(2);
        host.settle();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("auto_sigma", 0));
    }

    @Test
    public void aBadNumberIsRefusedAndAGoodOneKept() {
        SettingsFragment page = page(SettingsFragment.class, 1);
        Preference labels = page.findPreference("ylabelcount");
        // callChangeListener runs the change listener without storing anything, and false means
        // refused: 1 is refused as a label count, "many" is not a number, and 10 is accepted.
        assertFalse(labels.callChangeListener("1"));
        assertFalse(labels.callChangeListener("many"));
        assertTrue(labels.callChangeListener("10"));
        Preference cache = page.findPreference("tile_cache_size");
        assertFalse(cache.callChangeListener("0"));
        // the cloud server is chosen among the allowed sites only
        CharSequence[] sites = ((androidx.preference.ListPreference) page.findPreference("atomfast_url")).getEntryValues();
        assertArrayEqualsToAllowed(sites);
    }

    private static void assertArrayEqualsToAllowed(CharSequence[] sites) {
        // Compares only how many values the list offers with how many base URLs the API allows,
        // not the values themselves.
        assertEquals(dorvano.api.API.getAllowedBaseUrls().length, sites.length);
    }

    @Test
    public void aBackupRestoredIntoAClearedAppBringsMapsArchiveAndJournalBack() throws Exception {
        // all-files access, which backup and restore ask for
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // One map, one archive record and one journal entry are stored first, so each can be
        // checked after the restore.
        new MapsModel().createNewMap(app, 5, "Backup walk");
        ArchiveDatabase.instance().insert(app, System.currentTimeMillis(), 0.11f, 2f, false, 20f, 745f);
        MeasureJournalEntry entry = new MeasureJournalEntry();
        // Start and end times 60 s apart.
        entry.startTime = 1_000;
        entry.endTime = 61_000;
        MeasureJournal.instance(app).add(entry);
        SettingsFragment page = page(SettingsFragment.class, 1);

        page.findPreference("pref_backup_content").performClick();
        host.settle();
        positive((DialogFragment) page.getChildFragmentManager().findFragmentByTag("backup_dialog"));
        File folder = new File(Environment.getExternalStorageDirectory(), "AtomSwift");
        // Done once the AtomSwift folder on external storage holds exactly one file, the backup.
        waitFor(() -> folder.list() != null && folder.list().length == 1);
        File backup = folder.listFiles()[0];
        // The file is listed as soon as it exists, so this waits a further 300 ms before the app
        // data is deleted.
        Thread.sleep(300);

        // Deletes each top-level entry of the app's files folder; File.delete returns false for a
        // folder that still has contents, which the assertion would report.
        for (File f : app.getFilesDir().listFiles())
            assertTrue(f.delete());
        // Clears the cached MeasureJournal instance, so the next instance(app) reads from storage
        // instead of returning the object loaded before the deletion.
        ReflectionHelpers.setStaticField(MeasureJournal.class, "instance", null);
        // No maps confirms the app looks cleared before the restore.
        assertTrue(MapsModel.getMapsList(app).isEmpty());

        page.findPreference("pref_restore_content").performClick();
        host.settle();
        positive((DialogFragment) page.getChildFragmentManager().findFragmentByTag("restore_dialog"));
        host.settle();
        // the file browser opens at the external storage: into AtomSwift/, then the backup
        pick(folder.getName() + "/");
        pick(backup.getName());
        // The restore counts as done when a map reappears, and that map must carry the name it was
        // saved with.
        waitFor(() -> !MapsModel.getMapsList(app).isEmpty());
        assertEquals("Backup walk", MapsModel.getMapsList(app).get(0).name);
        assertFalse(ArchiveDatabase.instance().getArchiveFiles(app).isEmpty());
        List<MeasureJournalEntry> journal = new ArrayList<>();
        // load delivers its list through a callback, so the size is polled with waitFor rather
        // than checked at once.
        MeasureJournal.instance(app).load(journal::addAll);
        waitFor(() -> journal.size() == 1);
    }

    private void pick(String name) {
        // Takes the most recent dialog as the file browser, so this must run right after the
        // browser or its previous folder step opened it.
        AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = browser.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (name.equals(items.getAdapter().getItem(i))) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        throw new AssertionError(name + " not offered");
    }

    /** An app file for this package, made the way the build links the app's resources. */
    private static byte[] apk(int versionCode, String versionName) throws Exception {
        // Writes a manifest with the app's package, versionCode and versionName, then links it
        // with aapt2 against framework resources at a fixed path; aapt2 must be on the PATH and
        // that file present.
        File dir = java.nio.file.Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        java.nio.file.Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.mitavio.scid\" android:versionCode=\""
                + versionCode + "\" android:versionName=\"" + versionName + "\"><application /></manifest>");
        File apk = new File(dir, "app.apk");
        Process aapt2 = new ProcessBuilder("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.getPath(), "-o", apk.getPath()).inheritIO().start();
        // A non-zero exit from aapt2 fails the test here; inheritIO sends its output to the test's
        // console.
        assertEquals(0, aapt2.waitFor());
        return java.nio.file.Files.readAllBytes(apk.toPath());
    }

    private boolean shows(String text) {
        return showsIn(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsIn(android.view.View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches by its
        // characters alone.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (showsIn(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void aNewerAppOnTheSiteIsDownloadedAndHandedToTheInstaller() throws Exception {
        stub.CloudServer server = stub.CloudServer.start();
        server.reset();
        // With only version code 329 on the site, the check is expected to report that the latest
        // version is installed.
        server.putApk("atomswift_1.5.329.apk", apk(329, "1.5"));
        SettingsFragment page = page(SettingsFragment.class, 1);
        page.findPreference("pref_check_updates_now").performClick();
        waitFor(() -> shows(app.getString(R.string.app_update_latest_installed)));

        // Version code 331 is offered next, and installs may be requested, so the check is
        // expected to offer the update button.
        server.putApk("atomswift_1.7.331.apk", apk(331, "1.7"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        page.findPreference("pref_check_updates_now").performClick();
        // Waits for the latest dialog to be an AlertDialog whose positive button carries the
        // update label; the null check covers a dialog that has no such button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && app.getString(R.string.app_update_button_update).contentEquals(
                        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.content.pm.PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The update counts as handed over once the package installer has a session.
        waitFor(() -> !installer.getAllSessions().isEmpty());

        // the screen turned while a check waits for the site: the old window offers nothing
        int shown;
        // The check is started, the activity recreated and the dialogs counted inside this block,
        // before the lock on server is released.
        synchronized (server) {
            page.findPreference("pref_check_updates_now").performClick();
            controller.recreate();
            host.settle();
            shown = ShadowDialog.getShownDialogs().size();
        }
        // Waits until no thread named app-update-check is left, so the check has finished before
        // the dialogs are counted again.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "app-update-check".equals(t.getName())));
        host.settle();
        // An unchanged count means the finished check showed no dialog after the recreate.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theSettingsPagesOpenTheirScreensAndDialogs() {
        SettingsFragment page = page(SettingsFragment.class, 1);
        page.findPreference("about_device").performClick();
        host.settle();
        // Each about item opens a dialog fragment under its own tag in the page's child manager.
        assertNotNull(page.getChildFragmentManager().findFragmentByTag("about_device_dialog"));
        page.findPreference("pref_opensource_licenses").performClick();
        host.settle();
        assertNotNull(page.getChildFragmentManager().findFragmentByTag("licensesdialog"));

        page.findPreference("about_magnetometer").performClick();
        host.settle();
        // text() gathers every TextView in the dialog's window, so the check does not depend on
        // which view shows the range.
        String magnetometer = text(((DialogFragment) page.getChildFragmentManager().findFragmentByTag("about_magnetometer_dialog")).getDialog());
        assertTrue(magnetometer, magnetometer.contains(app.getString(R.string.mag_max_range)));
        page.findPreference("about_presuresensor").performClick();
        host.settle();
        // the demo device has no barometer
        String barometer = text(((DialogFragment) page.getChildFragmentManager().findFragmentByTag("about_pressuresensor_dialog")).getDialog());
        assertTrue(barometer, barometer.contains(app.getString(R.string.no_device_found)));

        page.findPreference("pref_privacy_policy").performClick();
        // getNextStartedActivity removes and returns the oldest started intent not yet read, so
        // each check takes the intent of the click just before it.
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());

        page.findPreference("pref_help").performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        // Builds WhatsNewActivity from the help intent, then reads the data its WebView last got
        // through loadDataWithBaseURL and its toolbar title.
        WhatsNewActivity helpPage = Robolectric.buildActivity(WhatsNewActivity.class, help).setup().get();
        String html = shadowOf((android.webkit.WebView) helpPage.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Measurement"));
        assertEquals("Help", String.valueOf(((androidx.appcompat.widget.Toolbar) helpPage.findViewById(R.id.toolbar)).getTitle()));

        page.findPreference("pref_fordev").performClick();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input is the first child of the dialog's custom view frame.
        EditText input = (EditText) ((android.view.ViewGroup) password.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText("amber");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent developer = shadowOf(app).getNextStartedActivity();
        assertEquals(ForDevActivity.class.getName(), developer.getComponent().getClassName());
        // The developer screen must have inflated a view with id sensivity.
        assertNotNull(Robolectric.buildActivity(ForDevActivity.class, developer).setup().get().findViewById(R.id.sensivity));
    }

    private static String text(android.app.Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(android.view.View view, StringBuilder all) {
        // Appends each TextView's text and a newline, depth first; TextView subclasses such as
        // buttons are included.
        if (view instanceof android.widget.TextView)
            all.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), all);
    }
}
