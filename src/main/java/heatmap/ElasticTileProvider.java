package heatmap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.mitavio.scid.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import model.TileProviderEntity;
import utils.SQLiteDB;

/**
 * Tiles of one tile provider for the map's overlay: downloaded from an http(s) {z}/{x}/{y}
 * template and kept in a disk cache, read from an MBTiles file, or rendered from a GeoTIFF.
 * Mercator type 0 is XYZ, 1 elliptical (WGS84) Mercator, 2 TMS (rows counted from the south).
 */
public class ElasticTileProvider implements TileProvider {
    private static final String TAG = ElasticTileProvider.class.getSimpleName();
    private static final int MERCATOR_ELLIPTICAL = 1;
    private static final int MERCATOR_TMS = 2;
    private static final double ECCENTRICITY = 0.0818191908426;

    private final TileProviderEntity provider;
    private final File cacheDir;
    private final long cacheLimitBytes;
    private final String userAgent;
    private SQLiteDatabase mbtiles;
    private GeotiffTileSource geotiff;

    private ElasticTileProvider(TileProviderEntity provider, Context context) {
        this.provider = provider;
        File tilesDir = new File(context.getCacheDir(), "tiles");
        this.cacheDir = new File(tilesDir, Integer.toHexString(provider.ProviderURL.hashCode()));
        long megabytes = 100;
        try {
            megabytes = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("tile_cache_size", "100"));
        } catch (NumberFormatException e) {
            Log.w(TAG, "tile_cache_size is not a number, using " + megabytes);
        }
        this.cacheLimitBytes = megabytes * 1024 * 1024;
        this.userAgent = context.getPackageName();
    }

    /** The provider's tiles, or null when its file isn't an MBTiles or GeoTIFF that opens, or its URL has no known scheme. */
    public static ElasticTileProvider createOrNull(TileProviderEntity provider, Context context, FragmentActivity activity) {
        if (provider == null || provider.ProviderURL == null || context == null) return null;
        String url = provider.ProviderURL.trim();
        ElasticTileProvider tiles = new ElasticTileProvider(provider, context);
        if (isGeotiffUrl(url)) {
            String path = url.substring("file://".length());
            if (GeotiffTileSource.checkGeotiffAndGetMaxZoom(path) < 0) return null;
            tiles.geotiff = new GeotiffTileSource(context, path, provider.TileSize);
        } else if (url.startsWith("file://")) {
            String path = url.substring("file://".length());
            if (SQLiteDB.CheckTileDBAndGetMaxZoom(path) < 0) return null;
            try {
                tiles.mbtiles = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            } catch (RuntimeException e) {
                Log.e(TAG, "MBTiles open failed: " + e);
                return null;
            }
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return null;
        }
        return tiles;
    }

    public static boolean isGeotiffUrl(String url) {
        return GeotiffTileSource.isGeotiffUrl(url);
    }

    public synchronized void close() {
        if (mbtiles != null) mbtiles.close();
        mbtiles = null;
        if (geotiff != null) geotiff.close();
        geotiff = null;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (zoom > provider.MaxZoomLevel || zoom < provider.MinZoomLevel) return NO_TILE;
        byte[] image;
        // Read once: close() may clear the field on another thread.
        GeotiffTileSource geotiff = this.geotiff;
        if (geotiff != null) {
            image = geotiff.getTilePng(x, y, zoom);
        } else if (provider.MercatorType == MERCATOR_ELLIPTICAL) {
            image = ellipticalTile(x, y, zoom);
        } else {
            image = sourceTile(x, provider.MercatorType == MERCATOR_TMS ? (1 << zoom) - 1 - y : y, zoom);
        }
        if (image == null) return NO_TILE;
        int size = provider.TileSize > 0 ? provider.TileSize : 256;
        return new Tile(size, size, image);
    }

    /**
     * The provider's rows follow the ellipsoid, so the map's tile lies a little south of the
     * provider's tile with the same number: its top and bottom edges are found in the provider's
     * rows and that band, one or two tiles, is scaled onto the tile.
     */
    private byte[] ellipticalTile(int x, int y, int zoom) {
        int tiles = 1 << zoom;
        double top = ellipticalRow(sphericalLatitude(y, tiles), tiles);
        double bottom = ellipticalRow(sphericalLatitude(y + 1, tiles), tiles);
        int size = provider.TileSize > 0 ? provider.TileSize : 256;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        boolean drawn = false;
        for (int row = (int) Math.floor(top); row < bottom && row < tiles; row++) {
            byte[] data = sourceTile(x, row, zoom);
            Bitmap source = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (source == null) continue;
            float scale = (float) (size / (bottom - top));
            float dstTop = (float) ((row - top) * size / (bottom - top));
            canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                    new RectF(0, dstTop, size, dstTop + scale), null);
            drawn = true;
        }
        if (!drawn) return null;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static double sphericalLatitude(int row, int tiles) {
        return Math.atan(Math.sinh(Math.PI * (1 - 2.0 * row / tiles)));
    }

    private static double ellipticalRow(double latitude, int tiles) {
        double sin = ECCENTRICITY * Math.sin(latitude);
        double y = Math.log(Math.tan(Math.PI / 4 + latitude / 2) * Math.pow((1 - sin) / (1 + sin), ECCENTRICITY / 2));
        return tiles / 2.0 * (1 - y / Math.PI);
    }

    /** The provider's own tile as its image bytes, or null when it has none. */
    private byte[] sourceTile(int x, int y, int zoom) {
        if (mbtiles != null) return mbtilesTile(x, y, zoom);
        File cached = new File(cacheDir, zoom + "_" + x + "_" + y);
        if (cached.isFile() && System.currentTimeMillis() - cached.lastModified() < provider.CacheValidityPeriod) {
            try {
                return Files.readAllBytes(cached.toPath());
            } catch (IOException e) {
                Log.w(TAG, "Cached tile unreadable: " + e);
            }
        }
        byte[] image = download(x, y, zoom);
        if (image != null) store(cached, image);
        return image;
    }

    private synchronized byte[] mbtilesTile(int x, int y, int zoom) {
        if (mbtiles == null) return null;
        // MBTiles rows are stored as the provider numbers them
        try (Cursor cursor = mbtiles.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(y)})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    private byte[] download(int x, int y, int zoom) {
        String url = provider.ProviderURL.trim().replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } catch (IOException e) {
            Log.w(TAG, "Tile download failed: " + url + " " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Writes a tile to the cache, then drops the oldest tiles of every provider beyond the cache size. */
    private void store(File cached, byte[] image) {
        synchronized (ElasticTileProvider.class) {
            File tilesDir = cacheDir.getParentFile();
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) return;
            try (FileOutputStream out = new FileOutputStream(cached)) {
                out.write(image);
            } catch (IOException e) {
                Log.w(TAG, "Tile not cached: " + e);
                return;
            }
            File[] dirs = tilesDir.listFiles();
            if (dirs == null) return;
            File[] all = Arrays.stream(dirs).map(File::listFiles).filter(f -> f != null)
                    .flatMap(Arrays::stream).sorted(Comparator.comparingLong(File::lastModified)).toArray(File[]::new);
            long total = 0;
            for (File f : all) total += f.length();
            for (int i = 0; i < all.length && total > cacheLimitBytes; i++) {
                total -= all[i].length();
                // noinspection ResultOfMethodCallIgnored
                all[i].delete();
            }
        }
    }
}
