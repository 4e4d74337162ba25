/*
 * Robolectric tests that drive the archive tab of MainActivitySingle from end to end. Readings are
 * written through ArchiveModel, the activity is started and switched to the archive tab, and the
 * tests then act through the calendar dialog, minimap broadcasts, the volume key and dialog
 * buttons. Writes and day loading complete later, so each check goes through waitFor, which polls
 * while pumping the main looper. Day keys from dayOf place readings on chosen local days and are
 * used to find their files and calendar cells. The default time zone is restored after each test.
 */
package archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import model.ArchiveDatabase;
import ui.MainActivitySingle;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTabTest {
    private static final long DAY = 86_400_000L;
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    /**
     * Saved so restoreZone can undo the zone change made by the New York test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivitySingle activity;
    private ArchiveViewCustomGraph tab;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The day key ArchiveDatabase gives a reading at this time. */
    private static long dayOf(long t) {
        // Shifts the instant by the zone's raw offset and truncates it to a whole day. In New York
        // (−18,000,000 ms), t = 10·DAY + 2 h gives local = 853,200,000, and subtracting local %
        // DAY (75,600,000) gives 9·DAY, the previous local day.
        long local = t + TimeZone.getDefault().getRawOffset();
        return local - local % DAY;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 20 ms sleep, a 100 ms looper idle and a host settle. The final
        // assert evaluates the condition once more, so a condition that never becomes true fails
        // the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Readings written through ArchiveModel, count of them on the day before each of the given days. */
    private void write(long... times) throws InterruptedException {
        // Every reading has the same dose rate, so any plotted value or trend for a day is flat.
        for (long t : times)
            ArchiveModel.insert(app, t, 0.12f, 3f, false, 21f, 745f);
        // Polls until each reading's day file returns records, because insert does not make them
        // readable immediately.
        waitFor(() -> {
            for (long t : times)
                if (ArchiveDatabase.instance().getRecords(app, ArchiveDatabase.createFileName(dayOf(t))) == null)
                    return false;
            return true;
        });
    }

    private void openTab(int screen) {
        // Permissions are granted before the activity is built, so setup runs with them already in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        // Each step is followed by host.settle() so the next step sees its result; the tab
        // fragment is then found under the "tab" plus menu id tag in the main fragment's child
        // manager.
        host.settle();
        activity.setScreen(screen);
        host.settle();
        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_archive);
        host.settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        tab = (ArchiveViewCustomGraph) main.getChildFragmentManager().findFragmentByTag("tab" + R.id.action_archive);
    }

    private String text(int id) {
        return ((TextView) tab.requireView().findViewById(id)).getText().toString();
    }

    private ListArchiveDialogFragment calendar() throws InterruptedException {
        // clicks wait while the tab loads a day
        for (int attempt = 0; attempt < 100; attempt++) {
            // The button is clicked repeatedly until a ListArchiveDialogFragment with a showing
            // dialog appears among the tab's children, for up to 100 tries 20 ms apart.
            tab.requireView().findViewById(R.id.list_button).performClick();
            host.settle();
            for (Fragment f : tab.getChildFragmentManager().getFragments())
                if (f instanceof ListArchiveDialogFragment && ((ListArchiveDialogFragment) f).getDialog() != null)
                    return (ListArchiveDialogFragment) f;
            Thread.sleep(20);
        }
        throw new AssertionError("no calendar");
    }

    /** Taps the calendar cell of a day key. */
    private void touch(ArchiveCalendarView view, long day) {
        // Measuring and laying out at 480×480 gives cellBounds real coordinates to tap.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 480);
        for (int cell = 0; cell < 42; cell++) {
            // The private cellKey and cellBounds are called by reflection. The matching cell is
            // tapped at its centre with a down and an up event, and a day not on the shown page
            // fails the test.
            long key = ReflectionHelpers.callInstanceMethod(view, "cellKey", ReflectionHelpers.ClassParameter.from(int.class, cell));
            if (key != day)
                continue;
            RectF r = new RectF();
            ReflectionHelpers.callInstanceMethod(view, "cellBounds", ReflectionHelpers.ClassParameter.from(int.class, cell),
                    ReflectionHelpers.ClassParameter.from(RectF.class, r));
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
            host.settle();
            return;
        }
        throw new AssertionError("day not on the calendar page");
    }

    @Test
    public void aDayPickedInTheCalendarIsPlottedUnderItsOwnDateWestOfUtc() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long now = System.currentTimeMillis();
        // One hour after local midnight two days back, moved back to a real instant by removing
        // the raw offset. In New York that is 06:00 UTC, so dayOf(early) is exactly that local
        // day.
        long early = dayOf(now) - 2 * DAY + 3_600_000L - TimeZone.getDefault().getRawOffset();
        write(early, early + 60_000, early + 120_000, now);
        // a file that only looks like an archive is left alone
        Files.write(new File(app.getFilesDir(), "search_log").toPath(), new byte[]{1});
        openTab(MainActivitySingle.SCREEN_MAIN_WITHOUT_DEVICE);

        ListArchiveDialogFragment dialog = calendar();
        touch((ArchiveCalendarView) dialog.getDialog().findViewById(R.id.calendar), dayOf(early));
        // Only the three early readings lie on the picked day; the reading at now is on another
        // day.
        waitFor(() -> text(R.id.points_count).startsWith("3 "));
        java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, utils.MyUtils.getLocale(app));
        // The expected date comes from the reading's own instant in the New York zone. A day key
        // read directly as an instant is midnight UTC, which in that zone is still the evening
        // before.
        assertEquals(format.format(new java.util.Date(early)), text(R.id.current_day));
    }

    @Test
    public void theMinimapStepsDaysAndTheVolumeKeySwitchesThePlottedValue() throws Exception {
        long now = System.currentTimeMillis();
        long[] times = new long[26];
        for (int i = 0; i < 24; i++)
            times[i] = dayOf(now) - DAY + 3_600_000L + i * 60_000L - TimeZone.getDefault().getRawOffset();
        // Readings on the day before yesterday and today leave days on both sides of yesterday.
        times[24] = now - 2 * DAY;
        times[25] = now;
        write(times);
        // Set before the tab opens, so the volume key later switches the plotted value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("arch_volume_binding", "switchpointsource").commit();
        openTab(MainActivitySingle.SCREEN_MAIN_WITHOUT_DEVICE);
        waitFor(() -> !text(R.id.points_count).startsWith("0 "));
        String today = text(R.id.current_day);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(custom_views.GraphViewMinimap.ACTION_PREV_DAY));
        waitFor(() -> !text(R.id.current_day).equals(today));
        String yesterday = text(R.id.current_day);
        // yesterday's steady readings: the trend curve starts on their line
        custom_views.GraphViewMinimap graph = tab.requireView().findViewById(R.id.chart1);
        // Drawing into a bitmap fills the graph's private value and trend arrays, which are then
        // read by reflection.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        java.util.List<Float> line = ReflectionHelpers.getField(graph, "displayYValues");
        assertEquals(24, line.size());
        // With all 24 values equal, the trend line must start at the first plotted value, within
        // 0.01.
        assertEquals(line.get(0), ((float[]) ReflectionHelpers.getField(graph, "linesmed"))[1], 0.01f);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(custom_views.GraphViewMinimap.ACTION_NEXT_DAY));
        waitFor(() -> text(R.id.current_day).equals(today));
        assertNotEquals(today, yesterday);

        String units = text(R.id.unitsLabel);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.settle();
        // One volume-down press moves the stored metric index from the default 0 to 1, and the
        // units label must change with it.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("sp_arch_set_metric", 0));
        assertNotEquals(units, text(R.id.unitsLabel));
    }

    @Test
    public void todaysGraphGrowsAsTheDemoReadingsArrive() throws Exception {
        openTab(MainActivitySingle.SCREEN_DEMO);
        waitFor(() -> !text(R.id.points_count).startsWith("0 "));
        // The first word of points_count is the number of plotted points; the count must grow past
        // its first non-zero value as demo readings arrive.
        int before = Integer.parseInt(text(R.id.points_count).split(" ")[0]);
        waitFor(() -> Integer.parseInt(text(R.id.points_count).split(" ")[0]) > before);
    }

    @Test
    public void selectedDaysExportToCsvAndDelete() throws Exception {
        // Mapping the package to this uid and granting MANAGE_EXTERNAL_STORAGE lets the export
        // write to external storage.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        long now = System.currentTimeMillis();
        long yesterday = now - DAY;
        write(yesterday, now);
        openTab(MainActivitySingle.SCREEN_MAIN_WITHOUT_DEVICE);

        ListArchiveDialogFragment dialog = calendar();
        ArchiveCalendarView view = dialog.getDialog().findViewById(R.id.calendar);
        view.showMonthOf(dayOf(yesterday));
        dialog.getDialog().findViewById(R.id.calendar_select).performClick();
        touch(view, dayOf(yesterday));
        // Yesterday and today can fall in different months, so today is tapped only when it is on
        // the page showing yesterday's month.
        if (view.getMonth() == monthOf(dayOf(now)))
            touch(view, dayOf(now));
        long[] chosen = view.getSelectedDays();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "AtomSwift");
        // One CSV file is expected per selected day, in the folder under external storage.
        waitFor(() -> folder.list() != null && folder.list().length == chosen.length);
        String csv = new String(Files.readAllBytes(folder.listFiles()[0].toPath()));
        assertTrue(csv.startsWith("unix time (milliseconds);dose rate uSv/h"));
        // the graph waits under the report and is drawn again when back closes it
        View chart = tab.requireView().findViewById(R.id.chart1);
        // The chart stops drawing while the report dialog covers it, and cancelling the dialog
        // must turn drawing back on.
        waitFor(chart::willNotDraw);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertFalse(chart.willNotDraw());

        dialog = calendar();
        view = dialog.getDialog().findViewById(R.id.calendar);
        view.showMonthOf(dayOf(yesterday));
        dialog.getDialog().findViewById(R.id.calendar_select).performClick();
        touch(view, dayOf(yesterday));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only yesterday's file is removed; today's file, which was not selected, must remain.
        waitFor(() -> !ArchiveDatabase.instance().fileExists(app, ArchiveDatabase.createFileName(dayOf(yesterday))));
        assertTrue(ArchiveDatabase.instance().fileExists(app, ArchiveDatabase.createFileName(dayOf(now))));
    }

    private static int monthOf(long day) {
        // Day keys are local midnights placed on the UTC axis, so reading them in UTC gives the
        // local month.
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(day);
        return c.get(java.util.Calendar.MONTH);
    }

    @Test
    public void lowFreeSpaceIsWarnedAbout() {
        // The data directory reports 10 free and 10 available blocks out of 100. Opening the tab
        // must then make the info view visible.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        openTab(MainActivitySingle.SCREEN_MAIN_WITHOUT_DEVICE);
        assertEquals(View.VISIBLE, tab.requireView().findViewById(R.id.info).getVisibility());
    }
}
