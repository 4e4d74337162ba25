/*
 * Exercises ElasticTileProvider.createOrNull against a local TileServer stub and files in the
 * cache dir. The cases are a download cache bounded by tile age and total size, zoom limits,
 * flipped TMS rows, elliptical rows drawn from two source rows, and sources that cannot open.
 * Native graphics mode makes PNG tiles really encode and decode, so pixel colours can be compared.
 */
package heatmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import model.TileProviderEntity;
import stub.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElasticTileProviderTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Provider id 1 with 256-px tiles; cacheDays is how long a downloaded tile counts as fresh,
     * and mercatorType picks the row scheme: 0 here uses rows as requested, 1 is elliptical and 2
     * is TMS.
     */
    private static TileProviderEntity provider(String url, int maxZoom, int cacheDays, int mercatorType) {
        return new TileProviderEntity(1, "Test", url, 0f, maxZoom, cacheDays, 256, mercatorType);
    }

    /**
     * A 256 × 256 PNG of one colour, so any sampled pixel tells which source tile it came from.
     */
    private static byte[] png(int color) {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void downloadedTilesComeFromTheCacheUntilTheyExpireAndTheCacheKeepsToItsSize() throws Exception {
        // A cache size of "1", which the two 700 000-byte tiles below exceed together but not
        // alone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tile_cache_size", "1").apply();
        // Random bytes from seeds 1 and 2 give two distinct payloads that can be compared byte for
        // byte.
        byte[] big1 = new byte[700_000], big2 = new byte[700_000];
        new Random(1).nextBytes(big1);
        new Random(2).nextBytes(big2);
        try (TileServer server = new TileServer()) {
            server.put(12, 1, 2, big1);
            server.put(12, 1, 3, big2);
            ElasticTileProvider tiles = ElasticTileProvider.createOrNull(provider(server.template(), 18, 1, 0), context, null);

            assertArrayEquals(big1, tiles.getTile(1, 2, 12).data);
            assertArrayEquals(big1, tiles.getTile(1, 2, 12).data);
            // The repeated request is served from the cache, so the server has seen one request.
            assertEquals(1, server.requests());

            // Cached tiles sit under cache/tiles/<subfolder>/z_x_y; the loop keeps the file path
            // in the last subfolder listed.
            File cached = null;
            for (File dir : new File(context.getCacheDir(), "tiles").listFiles())
                cached = new File(dir, "12_1_2");
            // Backdating the file by 2 days puts it past the provider's 1-day lifetime, so the
            // next getTile downloads again.
            assertTrue(cached.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L));
            tiles.getTile(1, 2, 12);
            assertEquals(2, server.requests());

            // a second tile goes over 1 MB: the older one leaves the cache
            tiles.getTile(1, 3, 12);
            assertFalse(cached.exists());
            assertTrue(new File(cached.getParentFile(), "12_1_3").exists());
        }
    }

    @Test
    public void zoomLimitsTmsRowsAndEllipticalRowsPickTheProvidersTiles() throws Exception {
        try (TileServer server = new TileServer()) {
            // TMS rows count from the south: zoom 10 has 1024 rows, so map row 7 is stored as 1023
            // − 7 = 1016.
            server.put(10, 5, 1023 - 7, png(Color.GREEN));
            TileProvider tms = ElasticTileProvider.createOrNull(provider(server.template(), 12, 0, 2), context, null);
            // Zoom 13 is above the provider's maximum of 12, so no tile is returned.
            assertSame(TileProvider.NO_TILE, tms.getTile(5, 7, 13));
            Tile tile = tms.getTile(5, 7, 10);
            assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(128, 128));
            // Row 8 maps to stored row 1015, which the server lacks, giving NO_TILE.
            assertSame(TileProvider.NO_TILE, tms.getTile(5, 8, 10));

            // elliptical rows sit a little north of the map's: map row 300 is drawn from rows 300 and 301
            server.put(10, 5, 300, png(Color.BLUE));
            server.put(10, 5, 301, png(Color.RED));
            TileProvider elliptical = ElasticTileProvider.createOrNull(provider(server.template(), 12, 0, 1), context, null);
            tile = elliptical.getTile(5, 300, 10);
            Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            // A pixel near the top comes from source row 300 and one near the bottom from row 301.
            assertEquals(Color.BLUE, image.getPixel(128, 10));
            assertEquals(Color.RED, image.getPixel(128, 250));
        }
    }

    @Test
    public void sourcesThatDoNotOpenGiveNoProvider() throws Exception {
        File notTiles = new File(context.getCacheDir(), "notes.mbtiles");
        Files.writeString(notTiles.toPath(), "not a database");
        // A file that is not a database, a missing .tif and an ftp URL each make createOrNull
        // return null.
        assertNull(ElasticTileProvider.createOrNull(provider("file://" + notTiles, 18, 0, 2), context, null));
        assertNull(ElasticTileProvider.createOrNull(provider("file://" + new File(context.getCacheDir(), "none.tif"), 18, 0, 0), context, null));
        assertNull(ElasticTileProvider.createOrNull(provider("ftp://tiles/{z}/{x}/{y}.png", 18, 0, 0), context, null));
    }
}
