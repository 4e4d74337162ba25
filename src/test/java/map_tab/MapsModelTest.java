/*
 * Records markers into map files through MapController, then reads them back through MapsModel and
 * MapsDatabase. The tests cover an asynchronous full load, an update that returns only newer
 * markers, combining two maps, renaming, export to an atom file and import back, and reading raw
 * records from a byte offset. The record helper varies only map id, time and dose rate. The await
 * helper pumps the main looper until a MapsCallback result arrives, because the loads hand their
 * results over there.
 */
package map_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import heatmap.MapController;
import model.MMap;
import model.MMarker;
import model.MapsCallback;
import model.MapsDatabase;

@RunWith(RobolectricTestRunner.class)
public class MapsModelTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private final MapsDatabase db = MapsDatabase.instance();

    /**
     * Apart from map id, timestamp and dose rate, every marker is the same; the tests read the
     * fixed 21.5f and 745f back as temperature and pressure.
     */
    private void record(long mapId, long timestamp, float doseRate) {
        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setAccuracy(4.5f);
        MMarker m = MapController.createMarker(fix, doseRate, 1, 0, 1, 10f, 2, mapId, 7f, 45f, 3, 21.5f, 745f);
        // Overwriting the timestamp after creation lets the test set marker order and the update
        // cut-off exactly, rather than taking them from the clock.
        m.timestamp = timestamp;
        new MapController(context).addMarkerToDb(m);
    }

    /**
     * Polls at most 200 times, with a 10 ms sleep and one main-looper idle each time, for about 2
     * s in all; it returns null if the callback never ran, so a stuck load fails on the next
     * assertion.
     */
    private static MapsModel.LoadMapResult await(AtomicReference<MapsModel.LoadMapResult> result) throws InterruptedException {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void recordedMarkersLoadAndUpdatesReadOnlyTheNewOnes() throws Exception {
        MapsModel model = new MapsModel();
        assertTrue(model.tryToCreateNewMap(context, 42, "Walk/park"));
        record(42, 1_000, 0.12f);
        record(42, 2_000, 0.15f);

        AtomicReference<MapsModel.LoadMapResult> loaded = new AtomicReference<>();
        MMap map = model.getMapById(context, 42);
        assertEquals("Walk/park", map.name);
        model.loadMap(context, map, new MapsCallback() {
            @Override
            public void onComplete(MapsModel.LoadMapResult res) {
                loaded.set(res);
            }
        });
        // Markers at 1000 and 2000 give two circles and 2000 as lastTimestamp, and the second
        // circle carries the recorded 21.5 temperature.
        MapsModel.LoadMapResult first = await(loaded);
        assertEquals(2, first.circles.size());
        assertEquals(2_000, first.lastTimestamp);
        assertEquals(21.5f, first.circles.get(1).temperature, 0f);

        record(42, 3_000, 0.5f);
        AtomicReference<MapsModel.LoadMapResult> updated = new AtomicReference<>();
        // Passing the first load's last time, 2000, makes the update return only the marker
        // recorded at 3000, while the map file still holds all three.
        model.updateMap(context, db.getFilenameById(context, 42), new MapsCallback() {
            @Override
            public void onComplete(MapsModel.LoadMapResult res) {
                updated.set(res);
            }
        }, first.lastTimestamp, first.lastLat, first.lastLng);
        MapsModel.LoadMapResult next = await(updated);
        assertEquals(1, next.circles.size());
        assertEquals(0.5f, next.circles.get(0).intensity, 0f);
        assertEquals(3, MapsModel.queryAllMarkers(context, 42).size());
    }

    @Test
    public void combinedRenamedExportedMapImportsBackWithItsRecords() throws Exception {
        MapsModel model = new MapsModel();
        model.createNewMap(context, 1, "Parent");
        model.createNewMap(context, 2, "Child");
        record(1, 1_000, 0.1f);
        record(2, 2_000, 0.2f);
        record(2, 3_000, 0.3f);
        MMap child = model.getMapById(context, 2);
        // The child's two records are added to the parent's one, giving 3.
        model.combineMaps(context, 1, Collections.singletonList(child));
        assertEquals(3, MapsModel.queryAllMarkers(context, 1).size());

        assertTrue(db.renameFile(context, 1, "Renamed"));
        assertTrue(MapsModel.isMapExists(context, "Renamed"));
        assertFalse(MapsModel.isMapExists(context, "Parent"));

        File atom = db.createExportFile(context, db.getFilenameById(context, 1));
        assertNotNull(atom);
        // After deletion the id lookup gives null and atomFileExists is false for the exported
        // file; the import below makes it true again.
        MapsModel.deleteMap(context, model.getMapById(context, 1));
        assertNull(db.getFilenameById(context, 1));
        assertFalse(db.atomFileExists(context, atom));

        // imported as the map it came from: same id, name and records
        String restored = db.writeAtomFile(context, atom, false);
        assertEquals(db.getFilenameById(context, 1), restored);
        assertTrue(db.atomFileExists(context, atom));
        List<MMarker> markers = MapsModel.queryAllMarkers(context, 1);
        assertEquals(3, markers.size());
        // Markers come back in time order, so the last one is the child's 3000 record with the
        // fixed pressure.
        assertEquals(3_000, markers.get(2).timestamp);
        assertEquals(745f, markers.get(2).pressure, 0f);

        // imported again as a new map
        String copy = db.writeAtomFile(context, atom, true);
        // Importing with true gives a new file name but keeps the stored name and all three
        // records.
        assertNotEquals(restored, copy);
        assertEquals("Renamed", db.getMapName(copy));
        assertEquals(3, db.getRecords(context, copy, 0).size());

        File notAtom = new File(context.getCacheDir(), "track.atom");
        try (FileOutputStream out = new FileOutputStream(notAtom)) {
            out.write("Track: walk".getBytes());
        }
        // A file named like an export but holding plain text is rejected with null.
        assertNull(db.writeAtomFile(context, notAtom, false));
    }

    @Test
    public void readFromAnOffsetStopsAtARecordCutShortAndFailsOnAMisalignedOne() throws Exception {
        new MapsModel().createNewMap(context, 7, "Cut");
        record(7, 1_000, 0.1f);
        String filename = db.getFilenameById(context, 7);
        File file = new File(context.getFilesDir(), filename);
        // Length of the file with one whole record, taken before three bytes are appended as a
        // record cut short.
        long whole = file.length();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[]{7, 1, 2});
        }
        int[] count = {0};
        // Reading from offset 0 hands over the one whole record and returns the offset where it
        // ends, leaving the partial tail unread.
        assertEquals(whole, db.readRecordsFrom(context, filename, 0, Long.MIN_VALUE, m -> count[0]++));
        assertEquals(1, count[0]);
        // Offset 3 lands inside the first record and gives a negative result, as does an unknown
        // file name.
        assertTrue(db.readRecordsFrom(context, filename, 3, Long.MIN_VALUE, m -> count[0]++) < 0);
        assertTrue(db.readRecordsFrom(context, "map_8_none", 0, Long.MIN_VALUE, m -> count[0]++) < 0);
    }
}
