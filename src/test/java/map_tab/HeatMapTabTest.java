/*
 * Drives the heat-map tab of MainActivitySingle under Robolectric with native graphics. openTab
 * grants permissions, switches to the demo screen and the heat-map tab, and waits until the tab's
 * MapViewModel has opened a map. Most helpers then act on the tab fragment it found: the popup
 * menu, the map list dialog, the export dialog and the tile overlay submenu. After each step they
 * call host.settle() so posted work runs. Test data is written straight into MapsDatabase through
 * MapController or bulkInsert, and results are read back from MapsModel, heat tiles, exported
 * files, dialogs and preferences; waitFor polls anything finished in the background.
 */
package map_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import custom_views.HeatScaleView;
import heatmap.HPoint;
import heatmap.IsoLevelGroundOverlay;
import heatmap.MapController;
import model.IsoLevelsMapSettings;
import model.MMap;
import model.MMarker;
import model.MapsDatabase;
import model.TileProviderEntity;
import model.TileProviderList;
import stub.MapStandIn;
import stub.TileServer;
import ui.IsolevelSettingsDialogFragment;
import ui.MainActivitySingle;
import ui.ProviderSettingsDialogFragment;
import ui.SelectExportTypeDialogFragment;
import utils.MyUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone with Play services, whose map stays empty (no renderer)
@Config(instrumentedPackages = "com.google.android.gms.common", shadows = MapStandIn.PlayServices.class)
public class HeatMapTabTest {
    /**
     * Base position of all readings; helpers place points metres north of it at 111 320 m per
     * degree of latitude.
     */
    private static final double LAT = 55.75, LON = 37.61;
    /**
     * Zoom of the heat tiles that pixel() samples.
     */
    private static final int ZOOM = 15;
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private MainActivitySingle activity;
    private HeatMapFragment tab;

    /**
     * Polls up to 200 times, each round sleeping 20 ms of real time, running 100 ms of main-looper
     * time and settling the host, so a condition gets about 4 s of wall time and 20 s of looper
     * time. The final assert makes a timeout fail the test.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A reading of the example map (id 0), the map the tab opens first, metres north of LAT. */
    private void record(double metresNorth, float doseRate) {
        Location fix = new Location("gps");
        // metresNorth / 111 320 turns metres into degrees of latitude; 300 m is about 0.002695°.
        fix.setLatitude(LAT + metresNorth / 111_320.0);
        fix.setLongitude(LON);
        fix.setAccuracy(4f);
        // The argument after 2 is the map id, so these readings go to map 0.
        new MapController(app).addMarkerToDb(MapController.createMarker(fix, doseRate, 1, 0, 1, 10f, 2, 0, 7f, 45f, 3, 21.5f, 745f));
    }

    private void openTab() throws InterruptedException {
        // Granted before the activity is built, so it starts with location, Bluetooth and
        // notification permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        host.settle();
        // The demo screen is chosen before the heat-map tab is selected; the tab fragment is then
        // found under the tag "tab" + its menu id in the main screen's child fragment manager.
        activity.setScreen(MainActivitySingle.SCREEN_DEMO);
        host.settle();
        ((BottomNavigationView) activity.findViewById(R.id.tabs)).setSelectedItemId(R.id.action_heat_map);
        host.settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        tab = (HeatMapFragment) main.getChildFragmentManager().findFragmentByTag("tab" + R.id.action_heat_map);
        // The tab counts as ready once its view model reports an opened map.
        waitFor(() -> model().getOpenedmap() != null);
    }

    private MapViewModel model() {
        // Scoped to the tab fragment, so each call returns the same MapViewModel while the
        // fragment lives.
        return new ViewModelProvider(tab).get(MapViewModel.class);
    }

    private void menu(int itemId) {
        // The popup exists only after the menu button is clicked; the private popupMenu field is
        // read, the item is fired by id, and the popup is dismissed so the next call starts fresh.
        tab.requireView().findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ReflectionHelpers.getField(tab, "popupMenu");
        popup.getMenu().performIdentifierAction(itemId, 0);
        host.settle();
        popup.dismiss();
    }

    /** Shares the open map as .atom through the share menu: the SEND the chooser was given. */
    private Intent shareAtom() throws InterruptedException {
        // The share menu opens SelectExportTypeDialogFragment; its share_atom button leads to a
        // chooser started on the application, whose EXTRA_INTENT is the wrapped SEND.
        menu(R.id.menu_item_share);
        ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag(SelectExportTypeDialogFragment.TAG)).getDialog()
                .findViewById(R.id.share_atom).performClick();
        host.settle();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The heat tile pixel under a point metres north of LAT. */
    private int pixel(double metresNorth) {
        // Web-Mercator tile maths: n = 2^15 tiles per side, x and y are fractional tile
        // coordinates, and their fractional parts times 512 give the pixel inside a 512-px heat
        // tile.
        double n = 1 << ZOOM;
        double lat = Math.toRadians(LAT + metresNorth / 111_320.0);
        double x = (LON + 180) / 360 * n;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
        Tile tile = ((TileProvider) model().getTileProvider()).getTile((int) x, (int) y, ZOOM);
        Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        return image.getPixel((int) ((x - (int) x) * 512), (int) ((y - (int) y) * 512));
    }

    private void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Touches at the view's right edge, x = width − 1, moving from fromY to toY in a single
        // step.
        float x = view.getWidth() - 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
        host.settle();
    }


    /** The dialog fragment shown under this tag by the activity or the main screen. */
    private DialogFragment dialog(String tag) {
        // Looks in the activity's fragment manager first and then in the main screen's child
        // manager, since dialogs are shown from either.
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null) f = main.getChildFragmentManager().findFragmentByTag(tag);
        return (DialogFragment) f;
    }

    private MapListDialog mapList() {
        tab.requireView().findViewById(R.id.button_maplist).performClick();
        host.settle();
        return (MapListDialog) dialog(MapListDialog.TAG);
    }

    /** The row of the map list showing this map name. */
    private View row(MapListDialog list, String name) throws InterruptedException {
        RecyclerView rows = list.getDialog().findViewById(R.id.recycler);
        // the list loads in the background
        for (int attempt = 0; attempt < 100; attempt++) {
            // Each attempt lays the list out again so rows bound since the last try become
            // children; 100 attempts 20 ms apart give the background load about 2 s.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
            rows.layout(0, 0, 480, 2000);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.text1)).getText().toString()))
                    return row;
            }
            Thread.sleep(20);
            host.settle();
        }
        throw new AssertionError(name + " not in the map list");
    }

    private void name(String name) {
        // Types into the naming dialog's private input field and confirms with the positive
        // button; used for new, renamed and combined maps.
        DialogFragment naming = dialog(MapListDialog.NewMapDialog.TAG);
        AlertDialog d = (AlertDialog) naming.getDialog();
        ((EditText) ReflectionHelpers.getField(naming, "input")).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private List<String> mapNames() {
        List<String> names = new ArrayList<>();
        for (MMap m : MapsModel.getMapsList(app)) names.add(m.name);
        // Sorted so comparisons don't depend on the order the database returns.
        Collections.sort(names);
        return names;
    }

    /**
     * Creates the map file and adds readings 0.001° of latitude apart, each 0.2, with the given id
     * in createMarker's map-id slot.
     */
    private void createMap(long id, String name, int points) {
        MapsDatabase.instance().createFile(app, id, name);
        for (int i = 0; i < points; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(LAT + i * 0.001);
            fix.setLongitude(LON);
            fix.setAccuracy(4f);
            new MapController(app).addMarkerToDb(MapController.createMarker(fix, 0.2f, 1, 0, 1, 10f, 2, id, 7f, 45f, 3, 21.5f, 745f));
        }
    }

    /** A GPS fix from the phone's receiver, metres north of LAT, walking. */
    private void fix(double metresNorth) {
        // A GPS-provider fix with 3 m accuracy and walking speed, stamped with the current
        // wall-clock and elapsed-realtime times, delivered through the shadow LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + metresNorth / 111_320.0);
        fix.setLongitude(LON);
        fix.setAccuracy(3f);
        fix.setSpeed(1.4f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.settle();
    }

    /** Lets the demo device read (every 2 s) for this long. */
    private void run(int seconds) {
        // Advances main-looper time only, so run(4) lets two readings 2 s apart happen.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        host.settle();
    }

    /** Picks an entry of the file browser that is open. */
    private void pick(String name) {
        // The file browser is the latest AlertDialog; the entry whose adapter item equals the name
        // is clicked as a list item.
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

    @Test
    public void recordedPointsAreDrawnOnHeatTilesInScaleColoursWithinTheLimitsAndOnALogScale() throws Exception {
        // Readings of 0.1, 1 and 10 at 0, 300 and 600 m; the lowest and highest set the ends of
        // the scale, so they draw green and red.
        record(0, 0.1f);
        record(300, 1f);
        record(600, 10f);
        openTab();
        waitFor(() -> model().getTotalPoints() == 3);

        int low = pixel(0), middle = pixel(300), high = pixel(600);
        assertTrue(Color.green(low) > 150 && Color.red(low) < 100);
        assertTrue(Color.red(high) > 150 && Color.green(high) < 100);
        // linear: 1 of 0.1..10 sits near the green end
        assertTrue(Color.green(middle) > Color.red(middle));

        menu(R.id.menu_item_scale_log);
        // logarithmic: 1 is half way, yellow
        int logMiddle = pixel(300);
        assertTrue(Color.red(logMiddle) > 150 && Color.green(logMiddle) > 150);

        // the upper limit dragged to half the scale hides the highest reading
        HeatScaleView scale = tab.requireView().findViewById(R.id.heat_scale);
        // Measured and laid out at 80 × 400 px so touch positions map onto the scale.
        scale.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scale.layout(0, 0, 80, 400);
        // Dragging from y 0 to 200 moves the upper limit to the middle of the 400-px view; on the
        // log scale that is the value 1, so the reading of 10 turns transparent while the reading
        // of 1 still draws.
        drag(scale, 0, 200);
        assertEquals(0, Color.alpha(pixel(600)));
        assertNotEquals(0, Color.alpha(pixel(300)));
    }

    @Test
    public void theMapListOpensCreatesRenamesCombinesAndDeletesMaps() throws Exception {
        // The example map gets one reading and Park, id 7, gets two.
        record(0, 0.1f);
        createMap(7, "Park", 2);
        openTab();

        // Tapping Park's row opens it: the view model reports id 7 with 2 points, and the label
        // shows its name.
        row(mapList(), "Park").performClick();
        host.settle();
        waitFor(() -> model().getOpenedmap()._id == 7 && model().getTotalPoints() == 2);
        assertEquals("Park", ((TextView) tab.requireView().findViewById(R.id.mapNameLabel)).getText().toString());

        // The new_map button asks for a name, and the new map opens as the current one.
        mapList().getDialog().findViewById(R.id.new_map).performClick();
        host.settle();
        name("Forest");
        waitFor(() -> "Forest".equals(model().getOpenedmap().name));

        // renaming another map leaves the open map's title alone
        row(mapList(), "Park").findViewById(R.id.changeName).performClick();
        host.settle();
        name("Meadow");
        // Park now appears as Meadow, while the open map keeps its own title.
        assertEquals(Arrays.asList("Example map", "Forest", "Meadow"), mapNames());
        assertEquals("Forest", ((TextView) tab.requireView().findViewById(R.id.mapNameLabel)).getText().toString());

        MapListDialog list = mapList();
        // Ticking Meadow and the example map and pressing the neutral button combines them under a
        // new name; the new map opens with 2 + 1 = 3 points and both sources stay in the list.
        row(list, "Meadow").findViewById(R.id.selectMap).performClick();
        row(list, "Example map").findViewById(R.id.selectMap).performClick();
        ((AlertDialog) list.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        name("Everything");
        waitFor(() -> "Everything".equals(model().getOpenedmap().name) && model().getTotalPoints() == 3);

        list = mapList();
        // Ticking Forest and pressing the negative button asks for confirmation in
        // AlertDialogFragment; after the positive answer Forest leaves the list.
        row(list, "Forest").findViewById(R.id.selectMap).performClick();
        ((AlertDialog) list.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        ((AlertDialog) dialog(MapListDialog.AlertDialogFragment.TAG).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        waitFor(() -> !mapNames().contains("Forest"));
        assertEquals(Arrays.asList("Everything", "Example map", "Meadow"), mapNames());
    }

    @Test
    public void atomAndRctrkFilesImportAsMapsAndAnAtomOfAMapOnTheDeviceAsksFirst() throws Exception {
        // Lake, id 9, is exported and the .atom file copied into external storage, where the file
        // browser lists it.
        createMap(9, "Lake", 2);
        File storage = Environment.getExternalStorageDirectory();
        openTab();
        File atom = new File(storage, "lake.atom");
        Files.copy(MapsDatabase.instance().createExportFile(app, MapsDatabase.instance().getFilenameById(app, 9)).toPath(), atom.toPath());
        // The track file's times are in 100-ns ticks: the millisecond time × 10 000 plus a fixed
        // offset, which the importer must turn back into 1_700_000_000_000 ms.
        long ticks = 116444736000000000L + 1_700_000_000_000L * 10_000L;
        // A tab-separated track: a title line naming it Walk, a column header, then two rows 20
        // 000 000 ticks (2 s) apart with dose rates 25 and 30.
        Files.writeString(new File(storage, "walk.rctrk").toPath(), "Track: Walk\tx\n"
                + "Timestamp\tLatitude\tLongitude\tAccuracy\tDoseRate\tCountRate\n"
                + ticks + "\t55.75\t37.61\t5\t25\t12\n"
                + (ticks + 20_000_000L) + "\t55.751\t37.61\t5\t30\t14\n");

        MapListDialog list = mapList();
        list.getDialog().findViewById(R.id.import_map).performClick();
        host.settle();
        pick("walk.rctrk");
        // A Walk row appearing in the list shows the import finished.
        row(list, "Walk");
        MMap walk = null;
        for (MMap m : MapsModel.getMapsList(app)) if (m.name.equals("Walk")) walk = m;
        List<MMarker> track = MapsModel.queryAllMarkers(app, walk._id);
        assertEquals(2, track.size());
        assertEquals(1_700_000_000_000L, track.get(0).timestamp);
        // A DoseRate of 25 in the file is stored as intensity 0.25, a factor of 100.
        assertEquals(0.25f, track.get(0).intensity, 1e-6f);

        // the map the file was made from is still here: Add keeps both
        list.getDialog().findViewById(R.id.import_map).performClick();
        host.settle();
        pick("lake.atom");
        // Lake still exists, so importing lake.atom opens a conflict dialog as the list's first
        // child fragment, whose positive button keeps both maps.
        DialogFragment conflict = (DialogFragment) list.getChildFragmentManager().getFragments().get(0);
        ((AlertDialog) conflict.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Ends with two maps named Lake, each checked below to hold both markers.
        waitFor(() -> mapNames().equals(Arrays.asList("Example map", "Lake", "Lake", "Walk")));
        for (MMap m : MapsModel.getMapsList(app))
            if (m.name.equals("Lake"))
                assertEquals(2, MapsModel.queryAllMarkers(app, m._id).size());
    }

    @Test
    public void anAtomFileCutShortIsRefusedAndTheMapItWasMadeFromKeepsItsMarkers() throws Exception {
        createMap(9, "Lake", 2);
        openTab();
        byte[] whole = Files.readAllBytes(MapsDatabase.instance().createExportFile(app, MapsDatabase.instance().getFilenameById(app, 9)).toPath());
        // Dropping the last 5 bytes of a valid export leaves a truncated .atom file.
        Files.write(new File(Environment.getExternalStorageDirectory(), "lake.atom").toPath(), Arrays.copyOf(whole, whole.length - 5));

        MapListDialog list = mapList();
        list.getDialog().findViewById(R.id.import_map).performClick();
        host.settle();
        pick("lake.atom");
        // A cut-short file is refused before any conflict dialog: no child fragment appears, the
        // latest dialog shows import_error_not_atom, and the list and Lake's 2 markers stay as
        // they were.
        assertTrue(list.getChildFragmentManager().getFragments().isEmpty());
        assertEquals(app.getString(R.string.import_error_not_atom),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(Arrays.asList("Example map", "Lake"), mapNames());
        assertEquals(2, MapsModel.queryAllMarkers(app, 9).size());
    }

    @Test
    public void theTrackIsRecordedWhileGpsHasAFixAndTheTrackButtonIsOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_gps", false).apply();
        openTab();
        View track = tab.requireView().findViewById(R.id.enable_track_writing);
        fix(0);
        run(4);
        // With the track button off, a fix and two readings write nothing to map 0.
        assertTrue(MapsModel.queryAllMarkers(app, 0).isEmpty());

        // each fix stays in place for two readings: the second is too close to the first to count
        track.performClick();
        run(1);
        fix(0);
        run(4);
        fix(50);
        run(4);
        List<MMarker> markers = MapsModel.queryAllMarkers(app, 0);
        // The fixes at 0 and 50 m each give one marker; the second lies exactly 50 m north and
        // carries a reading above zero.
        assertEquals(2, markers.size());
        assertEquals(LAT + 50 / 111_320.0, markers.get(1).lat, 1e-7);
        assertTrue(markers.get(1).intensity > 0);

        // With the button off again, a fix at 100 m adds nothing.
        track.performClick();
        fix(100);
        run(4);
        assertEquals(2, MapsModel.queryAllMarkers(app, 0).size());
    }

    @Test
    public void aMarkerAddedByHandShowsOnTheDetailsCardWithFavouritesAndCanBeDeleted() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_gps", false).apply();
        record(0, 0.1f);
        openTab();
        // After a fix at 200 m and two readings, addMarker writes a marker at that position, next
        // to the reading recorded before the tab opened.
        fix(200);
        run(4);
        View add = tab.requireView().findViewById(R.id.addMarker);
        add.performClick();
        host.settle();
        List<MMarker> markers = MapsModel.queryAllMarkers(app, 0);
        assertEquals(2, markers.size());
        assertEquals(LAT + 200 / 111_320.0, markers.get(1).lat, 1e-7);
        assertTrue(markers.get(1).intensity > 0);

        // back on the map tab, the map shows the new marker; tapped, the card tells its readings
        BottomNavigationView tabs = activity.findViewById(R.id.tabs);
        // Leaving the tab and coming back makes it load its points again, now 2.
        tabs.setSelectedItemId(R.id.action_display);
        host.settle();
        tabs.setSelectedItemId(R.id.action_heat_map);
        host.settle();
        waitFor(() -> model().getTotalPoints() == 2);
        // Instead of a tap on the map, the private marker_point field is set and
        // showMarkerDetailsPanel called by reflection with the new point.
        HPoint tapped = model().getTileProvider().getPoints().get(1);
        ReflectionHelpers.setField(tab, "marker_point", tapped);
        ReflectionHelpers.callInstanceMethod(tab, "showMarkerDetailsPanel", ReflectionHelpers.ClassParameter.from(HPoint.class, tapped));
        View card = tab.requireView().findViewById(R.id.markerDetailsCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The metrics container must contain the dose-rate label somewhere in the text of its
        // rows.
        assertTrue(text(card.findViewById(R.id.markerDetailsMetricsContainer)).contains(app.getString(R.string.marker_details_doserate)));

        // The favourites dialog is switched on, its temperature checkbox is ticked by label and
        // the choice saved; the card's favourites section must then show that label.
        card.findViewById(R.id.markerDetailsFavoritesButton).performClick();
        host.settle();
        Dialog favourites = ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag(MarkerFavoritesDialogFragment.TAG)).getDialog();
        ((CheckBox) favourites.findViewById(R.id.markerFavoritesEnabled)).setChecked(true);
        ViewGroup fields = favourites.findViewById(R.id.markerFavoritesList);
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i) instanceof CheckBox && ((CheckBox) fields.getChildAt(i)).getText().toString().equals(app.getString(R.string.marker_details_temperature)))
                ((CheckBox) fields.getChildAt(i)).setChecked(true);
        favourites.findViewById(R.id.markerFavoritesSaveButton).performClick();
        host.settle();
        String favourite = text(card.findViewById(R.id.markerFavoritesSectionContent));
        assertTrue(favourite, favourite.contains(app.getString(R.string.marker_details_temperature)));

        card.findViewById(R.id.markerDetailsCopyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must hold the latitude's first 6 characters: 55.75 + 200 / 111 320 ≈
        // 55.7518, so 55.751.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(String.valueOf(tapped.latLng.latitude).substring(0, 6)));

        // Deleting asks through delete_marker_dialog; after confirming, only the 0.1 reading
        // remains.
        card.findViewById(R.id.markerDetailsDeleteButton).performClick();
        host.settle();
        ((AlertDialog) ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag("delete_marker_dialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        markers = MapsModel.queryAllMarkers(app, 0);
        assertEquals(1, markers.size());
        assertEquals(0.1f, markers.get(0).intensity, 1e-6f);
    }

    /** All the text of the rows under a view. */
    private static String text(View view) {
        // A TextView gives its text and a newline, a ViewGroup joins its children's text depth
        // first, and any other view adds nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** A selection rectangle on the map from fromMetres to toMetres north of LAT. */
    private static List<LatLng> box(double fromMetres, double toMetres) {
        // Corners run south-west, north-west, north-east and south-east, ±0.01° of longitude
        // around LON, so every reading at LON between the two latitudes is inside.
        double south = LAT + fromMetres / 111_320.0, north = LAT + toMetres / 111_320.0;
        return Arrays.asList(new LatLng(south, LON - 0.01), new LatLng(north, LON - 0.01),
                new LatLng(north, LON + 0.01), new LatLng(south, LON + 0.01));
    }

    private long mapId(String name) {
        // First map with that name; a missing name fails the test.
        for (MMap m : MapsModel.getMapsList(app)) if (m.name.equals(name)) return m._id;
        throw new AssertionError(name);
    }

    @Test
    public void selectedMarkersAreCopiedMovedAndDeletedInsideOrOutsideTheSelection() throws Exception {
        record(0, 0.1f);
        record(300, 1f);
        record(600, 10f);
        openTab();
        MapViewModel model = model();
        // One holder shared by the three tasks' callbacks; it is reset to null before each task so
        // waitFor sees that task's own result.
        AtomicReference<Object> done = new AtomicReference<>();

        // box(-50, 350) holds the readings at 0 and 300 m but not the one at 600 m; with false the
        // two inside are copied to a new map named Copy, and map 0 keeps all three.
        model.bulkCopyMarkers("Copy", box(-50, 350), false, new MapsModel.BulkCopyMarkersTask.Callback() {
            public void onStart() {}
            public void onComplete(MapsModel.BulkCopyMarkersTask.Result result) { done.set(result); }
        });
        waitFor(() -> done.get() != null);
        assertEquals(2, MapsModel.queryAllMarkers(app, mapId("Copy")).size());
        assertEquals(3, MapsModel.queryAllMarkers(app, 0).size());

        done.set(null);
        // With true the markers outside the box are moved: only the 600 m reading of 10 goes to
        // Moved, leaving two on map 0.
        model.bulkMoveMarkers("Moved", box(-50, 350), true, new MapsModel.BulkMoveMarkersTask.Callback() {
            public void onStart() {}
            public void onComplete(MapsModel.BulkMoveMarkersTask.Result result) { done.set(result); }
        });
        waitFor(() -> done.get() != null);
        List<MMarker> moved = MapsModel.queryAllMarkers(app, mapId("Moved"));
        assertEquals(1, moved.size());
        assertEquals(10f, moved.get(0).intensity, 1e-6f);
        assertEquals(2, MapsModel.queryAllMarkers(app, 0).size());

        done.set(null);
        // box(250, 350) holds only the 300 m reading; deleting inside removes it, reported as
        // deletedCount 1, and leaves the 0.1 reading.
        model.bulkDeleteMarkers(box(250, 350), false, new MapsModel.BulkDeleteMarkersTask.Callback() {
            public void onStart() {}
            public void onComplete(MapsModel.BulkDeleteMarkersTask.Result result) { done.set(result); }
        });
        waitFor(() -> done.get() != null);
        assertEquals(1, ((MapsModel.BulkDeleteMarkersTask.Result) done.get()).deletedCount);
        List<MMarker> left = MapsModel.queryAllMarkers(app, 0);
        assertEquals(1, left.size());
        assertEquals(0.1f, left.get(0).intensity, 1e-6f);
    }

    /** Picks a button of the export dialog and waits for the files it writes. */
    private File[] export(int button, boolean singleKml, File folder, int files) throws InterruptedException {
        // Empties the output folder first so the file count awaited below counts only this export.
        for (File f : folder.exists() ? folder.listFiles() : new File[0]) assertTrue(f.delete());
        menu(R.id.menu_item_share);
        Dialog choice = ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag(SelectExportTypeDialogFragment.TAG)).getDialog();
        ((CheckBox) choice.findViewById(R.id.single_kml)).setChecked(singleKml);
        // The single_kml checkbox is set before the button is pressed; the KML results below show
        // it decides whether the export is split.
        choice.findViewById(button).performClick();
        host.settle();
        // Done once the folder holds the expected number of files and the view model no longer
        // shows its progress dialog.
        waitFor(() -> folder.list() != null && folder.list().length == files
                && !((MapViewModel.UIState) model().getUiState().getValue()).isProgressDialogVisible);
        File[] written = folder.listFiles();
        // Sorted by path, so part1 comes before part2.
        Arrays.sort(written);
        return written;
    }

    private static int count(String text, String part) {
        // The −1 limit keeps trailing empty pieces, so the count is pieces minus one: "a<P>b<P>"
        // splits into a, b and an empty piece, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void theOpenMapExportsAsCsvKmlGpxAndFitAndIsSharedAsAtom() throws Exception {
        // The app's package is mapped to the process uid and granted MANAGE_EXTERNAL_STORAGE
        // before the tab opens, ahead of exporting to external storage.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        List<MMarker> track = new ArrayList<>();
        // 2001 markers, one more than a KML part holds, 2000 ms apart, with intensity rising by
        // 0.001 from 0.1 and latitude by 0.0001°.
        for (int i = 0; i < 2001; i++) {
            MMarker m = MapController.createMarker(null, 0.1f + i * 0.001f, 2, 0, 1, 10f, 2, 0, 7f, 45f, 3, 21.5f, 745f);
            m.lat = LAT + i * 0.0001;
            m.lon = LON;
            m.accuracy = 4f;
            m.timestamp = 1_700_000_000_000L + i * 2000L;
            track.add(m);
        }
        // Written straight into map 0's file in one batch.
        MapsDatabase.instance().bulkInsert(app, MapsDatabase.instance().getFilenameById(app, 0), track, null);
        openTab();
        waitFor(() -> model().getTotalPoints() == 2001);
        File folder = new File(Environment.getExternalStorageDirectory(), "AtomSwift");

        String csv = Files.readString(export(R.id.export_csv, false, folder, 1)[0].toPath());
        // 2002 CRLF-separated lines: a header plus one line per marker.
        assertEquals(2002, csv.split("\r\n").length);
        // The first data line starts with the time in seconds (1_700_000_000_000 / 1000), then the
        // intensity with five decimals and the latitude with nine.
        assertTrue(csv.split("\r\n")[1].startsWith("1700000000;0.10000;55.750000000"));

        // With single_kml off the KML is split into parts of at most 2000 placemarks, each named
        // with its part number and count: 2000 + 1.
        File[] parts = export(R.id.menu_button, false, folder, 2);
        assertTrue(parts[0].getName().endsWith("_part1_2000.kml"));
        assertTrue(parts[1].getName().endsWith("_part2_1.kml"));
        // progress was shown part by part
        assertEquals("50%", ((TextView) tab.requireView().findViewById(R.id.progressMessage)).getText().toString());
        assertEquals(2000, count(Files.readString(parts[0].toPath()), "<Placemark>"));
        File single = export(R.id.menu_button, true, folder, 1)[0];
        assertEquals(2001, count(Files.readString(single.toPath()), "<Placemark>"));

        assertEquals(2001, count(Files.readString(export(R.id.export_gpx, false, folder, 1)[0].toPath()), "<trkpt "));
        byte[] fit = Files.readAllBytes(export(R.id.export_fit, false, folder, 1)[0].toPath());
        // The FIT header carries the .FIT marker at bytes 8 to 11.
        assertEquals(".FIT", new String(fit, 8, 4, StandardCharsets.US_ASCII));

        // The shared stream is a content URI of the app's provider; querying it gives the name and
        // size of a file in cache/export, and that file's contents start with ATOM.
        Intent send = shareAtom();
        Uri atom = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mitavio.scid.provider", atom.getAuthority());
        try (Cursor shared = app.getContentResolver().query(atom, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            File file = new File(new File(app.getCacheDir(), "export"), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("ATOM", new String(Files.readAllBytes(file.toPath()), 0, 4, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void aMapSharedAsAtomOpensInTheMapListOfTheAppItIsHandedToAndASecondTimeAsksFirst() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        createMap(9, "Lake", 2);
        // lastusedMapid 9 makes the tab open Lake first, so the share exports Lake.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastusedMapid", 9).commit();
        openTab();
        waitFor(() -> model().getTotalPoints() == 2);
        Intent send = shareAtom();
        // The sender is finished and map 9 deleted, so the same app can act as the receiving
        // phone.
        activity.finish();
        // the phone it is handed to doesn't have the map
        MapsDatabase.instance().deleteFile(app, 9L);
        assertFalse(mapNames().contains("Lake"));

        Uri atom = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A VIEW of the stream with the SEND's MIME type, and the SEND itself, must both resolve
        // to MainActivitySingle.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(atom, send.getType());
        for (Intent handed : new Intent[]{view, send})
            assertEquals(MainActivitySingle.class.getName(), app.getPackageManager().queryIntentActivities(handed, 0).get(0).activityInfo.name);
        // Started with the VIEW, the receiver imports the file and shows the map list with Lake
        // holding its 2 markers.
        ActivityController<MainActivitySingle> receiver = Robolectric.buildActivity(MainActivitySingle.class, view).setup();
        activity = receiver.get();
        host.settle();
        row((MapListDialog) dialog(MapListDialog.TAG), "Lake");
        MMap lake = null;
        for (MMap m : MapsModel.getMapsList(app)) if (m.name.equals("Lake")) lake = m;
        assertEquals(2, MapsModel.queryAllMarkers(app, lake._id).size());

        // handed over again, as a SEND to the running app (which Android pauses for the new
        // intent): the map is there, so it asks
        receiver.pause().newIntent(send).resume();
        host.settle();
        MapListDialog list = (MapListDialog) dialog(MapListDialog.TAG);
        waitFor(() -> !list.getChildFragmentManager().getFragments().isEmpty());
        // Lake now exists, so the SEND opens an ImportConflictDialogFragment inside the map list,
        // and no second Lake is created before it is answered.
        assertTrue(list.getChildFragmentManager().getFragments().get(0) instanceof MapListDialog.ImportConflictDialogFragment);
        assertEquals(1, Collections.frequency(mapNames(), "Lake"));
    }

    /**
     * A 256 × 256 one-colour PNG served as a tile, so a sampled overlay pixel shows which source
     * it came from.
     */
    private static byte[] png(int color) {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Clicks an entry of the tile overlay submenu. */
    private void overlayMenu(String title) {
        // The overlay submenu is reached through menu(); its items are matched by title, run
        // through the menu item's own invoke method by reflection, and the submenu is then closed.
        menu(R.id.menu_item_overlayTile);
        PopupMenu popup = ReflectionHelpers.getField(tab, "popupMenu");
        SubMenu items = popup.getMenu().findItem(R.id.menu_item_overlayTile).getSubMenu();
        for (int i = 0; i < items.size(); i++)
            if (title.equals(items.getItem(i).getTitle().toString())) {
                ReflectionHelpers.callInstanceMethod(items.getItem(i), "invoke");
                host.settle();
                items.close();
                return;
            }
        throw new AssertionError(title + " not in the tile menu");
    }

    /** Fills the provider dialog that is open and presses one of its buttons. */
    private void provider(String name, String url, int button) {
        // A null argument leaves that field as it is, so one helper serves for adding a provider,
        // renaming one or only pressing a button.
        Dialog settings = ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag(ProviderSettingsDialogFragment.TAG)).getDialog();
        if (name != null) ((EditText) settings.findViewById(R.id.provider_name_value)).setText(name);
        if (url != null) ((EditText) settings.findViewById(R.id.tile_service_url_value)).setText(url);
        settings.findViewById(button).performClick();
        host.settle();
    }

    /** The pixel over LAT, LON of the selected overlay's tile at this zoom. */
    private int overlayPixel(int zoom) {
        // Same tile maths as pixel(), but applied to the overlay provider in the private
        // XYZTileProvider field and scaled by the tile image's own width and height.
        double n = 1 << zoom, lat = Math.toRadians(LAT);
        double x = (LON + 180) / 360 * n, y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
        TileProvider overlay = ReflectionHelpers.getField(tab, "XYZTileProvider");
        Tile tile = overlay.getTile((int) x, (int) y, zoom);
        Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        return image.getPixel((int) ((x - (int) x) * image.getWidth()), (int) ((y - (int) y) * image.getHeight()));
    }

    /**
     * Column of the zoom-10 tile (1024 per side) that holds LON.
     */
    private static int x10() {
        return (int) ((LON + 180) / 360 * 1024);
    }

    /**
     * Row of the zoom-10 tile that holds LAT, counted from the north.
     */
    private static int y10() {
        double lat = Math.toRadians(LAT);
        return (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 1024);
    }

    private List<String> providerNames() {
        List<String> names = new ArrayList<>();
        for (TileProviderEntity p : TileProviderList.instance().loadFromFileOrLoadWithDefaults(app).list) names.add(p.ProviderName);
        return names;
    }

    @Test
    public void aTileServerAddedAsAProviderServesTheOverlayAndIsEditedAndDeleted() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        try (TileServer server = new TileServer()) {
            // The server holds a blue tile at the zoom-10 position of LAT, LON.
            server.put(10, x10(), y10(), png(Color.BLUE));
            openTab();
            // the map is ready: the fragment loads its providers as it does then
            tab.setupTileProviderList();

            overlayMenu(app.getString(R.string.new_tile_provider));
            // An ftp URL is refused: no provider is saved and the dialog stays open with its name,
            // so entering the server's URL next saves a provider named Local.
            provider("Local", "ftp://example/{z}/{x}/{y}.png", R.id.settings_ok_button);
            assertFalse(providerNames().contains("Local"));
            provider(null, server.template(), R.id.settings_ok_button);
            assertTrue(providerNames().contains("Local"));

            // Selecting Local makes the overlay serve the server's blue tile at LAT, LON.
            overlayMenu("Local");
            assertEquals(Color.BLUE, overlayPixel(10));

            overlayMenu(app.getString(R.string.tile_provider_settings));
            // Renaming through the settings dialog keeps the same tiles.
            provider("Local blue", null, R.id.settings_ok_button);
            assertTrue(providerNames().contains("Local blue"));
            assertEquals(Color.BLUE, overlayPixel(10));

            overlayMenu(app.getString(R.string.tile_provider_settings));
            // Delete asks through delete_tile_provider_dialog; after confirming, the provider is
            // gone and xyz_tile_provider_num is −1.
            provider(null, null, R.id.settings_delete_button);
            ((AlertDialog) ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag("delete_tile_provider_dialog")).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            assertFalse(providerNames().contains("Local blue"));
            assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("xyz_tile_provider_num", 0));
        }
    }

    /** A little-endian baseline GeoTIFF (EPSG:4326, RGB, one strip) of one colour over 37..38 E, 55..56 N. */
    private static byte[] geotiff(int size, int color) {
        // Layout: an 8-byte header; the directory at 8 with a 2-byte count, 12 entries of 12 bytes
        // and a 4-byte link, ending at 158; then three bit counts (6 bytes) at 158, three scale
        // doubles at 164, six tie-point doubles at 188, and RGB pixels from 236.
        int entries = 12, ifd = 8, extra = ifd + 2 + entries * 12 + 4;
        int bits = extra, scale = bits + 6, tie = scale + 24, pixels = tie + 48;
        ByteBuffer b = ByteBuffer.allocate(pixels + size * size * 3).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd);
        b.putShort((short) entries);
        int[][] tags = {{256, 3, 1, size}, {257, 3, 1, size}, {258, 3, 3, bits}, {259, 3, 1, 1}, {262, 3, 1, 2},
                {273, 4, 1, pixels}, {277, 3, 1, 3}, {278, 3, 1, size}, {279, 4, 1, size * size * 3}, {284, 3, 1, 1},
                {33550, 12, 3, scale}, {33922, 12, 6, tie}};
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(t[2]);
            // An entry with a single short value keeps it inside the entry, padded to 4 bytes;
            // every other entry stores a 4-byte value or offset.
            if (t[1] == 3 && t[2] == 1) b.putShort((short) t[3]).putShort((short) 0);
            else b.putInt(t[3]);
        }
        // A zero link ends the directory chain.
        b.putInt(0);
        b.putShort((short) 8).putShort((short) 8).putShort((short) 8);
        // Each pixel covers 1 / size degree, so the image spans one degree east and south of the
        // tie point at 37, 56.
        b.putDouble(1.0 / size).putDouble(1.0 / size).putDouble(0);
        b.putDouble(0).putDouble(0).putDouble(0).putDouble(37).putDouble(56).putDouble(0);
        // Every pixel gets the same RGB triple, three bytes each.
        for (int i = 0; i < size * size; i++)
            b.put((byte) Color.red(color)).put((byte) Color.green(color)).put((byte) Color.blue(color));
        return b.array();
    }

    @Test
    public void mbtilesAndGeotiffFilesPickedAsProvidersServeTheirOwnTiles() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        File mbtiles = new File(storage, "forest.mbtiles");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null)) {
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            // MBTiles rows count from the south, so the green tile goes in row 1023 − y10().
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{10, x10(), 1023 - y10(), png(Color.GREEN)});
        }
        Files.write(new File(storage, "survey.tif").toPath(), geotiff(64, Color.RED));
        openTab();
        tab.setupTileProviderList();

        overlayMenu(app.getString(R.string.new_tile_provider));
        // tile_from_file opens the file browser; after the pick, OK saves a provider named after
        // the file without its extension.
        provider(null, null, R.id.tile_from_file);
        pick("forest.mbtiles");
        provider(null, null, R.id.settings_ok_button);
        overlayMenu("forest");
        assertEquals(Color.GREEN, overlayPixel(10));

        overlayMenu(app.getString(R.string.new_tile_provider));
        provider(null, null, R.id.tile_from_file);
        pick("survey.tif");
        provider(null, null, R.id.settings_ok_button);
        // the overview is built in the background before the provider is kept
        waitFor(() -> providerNames().contains("survey"));
        // One file is written under cache/geotiff for the picked image.
        assertEquals(1, new File(app.getCacheDir(), "geotiff").list().length);
        overlayMenu("survey");
        assertEquals(Color.RED, overlayPixel(6));
    }

    @Test
    public void isolineSettingsAreKeptAndTheIsolinesOfThePointsAreDrawnAndSavedWithAQrCodeOfThePlace() throws Exception {
        // readings on a 9 x 9 grid, 100 m apart, peaking in the middle
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 9; j++) {
                Location fix = new Location("gps");
                // Longitude steps use 62 700 m per degree, about 111 320 × cos 55.75°, so the grid
                // is square on the ground.
                fix.setLatitude(LAT + (i - 4) * 100 / 111_320.0);
                fix.setLongitude(LON + (j - 4) * 100 / 62_700.0);
                fix.setAccuracy(4f);
                // Dose is 0.1 + e^(−d²/4) with d in grid steps: 1.1 at the centre and about 0.1003
                // at the corners.
                float dose = (float) (0.1 + Math.exp(-((i - 4) * (i - 4) + (j - 4) * (j - 4)) / 4.0));
                new MapController(app).addMarkerToDb(MapController.createMarker(fix, dose, 1, 0, 1, 10f, 2, 0, 7f, 45f, 3, 21.5f, 745f));
            }
        openTab();
        waitFor(() -> model().getTotalPoints() == 81);

        menu(R.id.menu_item_isolevels_settings);
        Dialog settings = ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag(IsolevelSettingsDialogFragment.TAG)).getDialog();
        ((EditText) settings.findViewById(R.id.isolevel_grid_size)).setText("99");
        ((EditText) settings.findViewById(R.id.isolevel_neigh_radius)).setText("3");
        // A grid size of 99 is entered but 50 is expected to be kept, while the radius of 3 is
        // kept as entered, as read back through a new IsoLevelsMapSettings.
        settings.findViewById(R.id.isolevel_ok_btn).performClick();
        host.settle();
        IsoLevelsMapSettings kept = new IsoLevelsMapSettings(activity);
        assertEquals(50, kept.GRID_NUM);
        assertEquals(3, kept.neighbour_radius);

        // The bounds reach 500 m each way while the readings reach 400 m; at 400 px over 1000 m
        // that leaves a 40-px margin, so pixel (5, 5) must be transparent.
        double dLat = 500 / 111_320.0, dLon = 500 / 62_700.0;
        LatLngBounds bounds = new LatLngBounds(new LatLng(LAT - dLat, LON - dLon), new LatLng(LAT + dLat, LON + dLon));
        IsoLevelGroundOverlay overlay = new IsoLevelGroundOverlay(activity, bounds, 400, 400, 0f, 1f, kept);
        Bitmap isolines = overlay.createBitmap(model().getTileProvider().getPoints());
        // filled level bands around the peak, nothing outside the readings
        assertEquals(400, isolines.getWidth());
        assertEquals(0, Color.alpha(isolines.getPixel(5, 5)));
        Set<Integer> bands = new HashSet<>();
        List<Integer> colours = new ArrayList<>();
        // Only pixels exactly matching a MyUtils.ColorMap colour count, and at least four distinct
        // band colours must appear.
        for (int c : MyUtils.ColorMap) colours.add(c);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (colours.contains(isolines.getPixel(x, y))) bands.add(isolines.getPixel(x, y));
        assertTrue(bands.size() >= 4);

        overlay.setMapTitle("Example map");
        // The saved image is 2000 px wide; its QR code is read from the 276-px square at x 1724, y
        // 50, the top-right corner (1724 + 276 = 2000).
        String saved = overlay.createBitmapAndSave(model().getTileProvider().getPoints(), false);
        byte[] png = Files.readAllBytes(new File(new File(Environment.getExternalStorageDirectory(), "AtomSwift"), saved).toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(2000, image.getWidth());
        int[] qr = new int[276 * 276];
        image.getPixels(qr, 0, 276, 1724, 50, 276, 276);
        String place = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(276, 276, qr)))).getText();
        assertTrue(place, place.startsWith("http://www.google.com/maps/place/55.7"));
        // The text after the last slash is split at the comma into latitude and longitude, each
        // within 0.001° of LAT and LON.
        String[] latLon = place.substring(place.lastIndexOf('/') + 1).split(",");
        assertEquals(LAT, Double.parseDouble(latLon[0]), 1e-3);
        assertEquals(LON, Double.parseDouble(latLon[1]), 1e-3);
    }
}
