package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;

import com.mitavio.scid.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import dorvano.loaders.MapLoader;
import heatmap.MapController;
import model.MapsDatabase;
import stub.MapStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.maps", shadows = MapStandIn.class)
public class ViewerTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void record(long id, String name, int points) {
        MapsDatabase.instance().createFile(app, id, name);
        for (int i = 0; i < points; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(55.75 + i * 0.0005);
            fix.setLongitude(37.61);
            fix.setAccuracy(4f);
            model.MMarker m = MapController.createMarker(fix, 0.12f + i * 0.01f, 2, 0, 1, 10f, 2, id, 7f, 45f, 3, 21.5f, 745f);
            m.timestamp = 1_700_000_000_000L + i * 2000L;
            new MapController(app).addMarkerToDb(m);
        }
    }

    @Test
    public void aLocalMapIsShownInTheViewer() throws Exception {
        record(5, "Walk", 3);
        Intent open = new Intent(app, MapViewerActivity.class).putExtra("title", "Walk").putExtra("map_id_local", 5L);
        MapViewerActivity viewer = Robolectric.buildActivity(MapViewerActivity.class, open).setup().get();
        MapViewerFragment fragment = (MapViewerFragment) viewer.getSupportFragmentManager().findFragmentByTag(MapViewerFragment.TAG);
        waitFor(() -> ReflectionHelpers.getField(fragment, "mapLoader") != null
                && ((MapLoader) ReflectionHelpers.getField(fragment, "mapLoader")).totalPoints == 3);
        MapLoader loader = ReflectionHelpers.getField(fragment, "mapLoader");
        assertEquals(3, loader.getTileProvider().getPoints().size());
    }
}
