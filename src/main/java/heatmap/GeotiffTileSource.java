package heatmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.mitavio.scid.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Serves PNG tiles for one GeoTIFF. Zooms up to the overview's max zoom come from a cached
 * overview file; higher zooms are read from the source file. Setup is lazy and happens on the
 * first tile request.
 */
public final class GeotiffTileSource implements Closeable {
    private static final String TAG = GeotiffTileSource.class.getSimpleName();
    private static final String OVERVIEW_DIR_NAME = "geotiff";

    private final Context appContext;

    /** The GeoTIFF on disk (read in place). */
    private final File sourceFile;

    /** Edge length of each rendered tile, in pixels. */
    private final int tileSize;

    /**
     * Both are set once {@link #ensureInitialized()} succeeds. Both are null until then, or if init
     * failed (see {@link #initFailed}), or after {@link #close()}.
     */
    private GeotiffRegionReader reader;
    private GeotiffRaster overview;

    /**
     * Guards one-time lazy init of {@link #reader}/{@link #overview}, since {@link #getTilePng}
     * may be called concurrently.
     */
    private final Object initLock = new Object();
    private volatile boolean initDone = false;

    /** Set if init failed; every later {@link #getTilePng} returns null. */
    private volatile boolean initFailed = false;

    /** Set by {@link #close()}; every later {@link #getTilePng} returns null. */
    private volatile boolean closed = false;

    /** Held for reading while a tile renders, and for writing while {@link #close()} tears down. */
    private final ReentrantReadWriteLock renderLock = new ReentrantReadWriteLock();

    public GeotiffTileSource(Context context, String filePath, int tileSize) {
        this.appContext = context.getApplicationContext();
        this.sourceFile = new File(filePath);
        // Non-positive sizes fall back to 256.
        this.tileSize = tileSize > 0 ? tileSize : 256;
    }

    /** Whether {@code url} is a {@code file://} URL with a GeoTIFF extension. */
    public static boolean isGeotiffUrl(String url) {
        // The prefix test runs on the raw string and is case-sensitive. Only the extension test
        // ignores case and surrounding whitespace.
        if (url == null || !url.startsWith("file://")) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.endsWith(".tif")
                || lower.endsWith(".tiff")
                || lower.endsWith(".geotiff")
                || lower.endsWith(".gtiff");
    }

    /**
     * Validates a GeoTIFF and returns its maximum zoom level, or {@code -1} if the file can't be
     * opened or analyzed.
     */
    public static int checkGeotiffAndGetMaxZoom(String filePath) {
        try (GeotiffRegionReader probe = GeotiffRegionReader.openFile(new File(filePath))) {
            GeotiffRaster.Metadata meta = GeotiffRaster.analyze(probe);
            return meta.maxZoomLevel;
        } catch (Exception e) {
            Log.e(TAG, "GeoTIFF check failed: " + e);
            return -1;
        }
    }

    /**
     * Builds the overview cache for {@code filePath} if no readable cache already exists.
     * Synchronous and potentially slow on the calling thread — callers should run this off the
     * main thread.
     */
    public static void buildOverviewIfNeeded(Context context, String filePath, GeotiffRaster.BuildProgressListener listener) throws IOException {
        Context appContext = context.getApplicationContext();
        File source = new File(filePath);
        File overviewFile = overviewFileFor(appContext, source);
        if (isReadableOverview(overviewFile)) {
            return;
        }

        // Clears every older variant for this path, named with a previous size or mtime, before
        // the new cache is written.
        deleteOverview(appContext, filePath);
        try (GeotiffRegionReader reader = GeotiffRegionReader.openFile(source)) {
            reader.expandBlockCacheForRowScan();
            GeotiffRaster.Metadata meta = GeotiffRaster.analyze(reader);
            reader.computeFloatScale();
            GeotiffRaster.buildOverview(reader, meta, overviewFile, listener);
        }
    }

    /** Deletes every overview cache file for {@code filePath}. */
    public static void deleteOverview(Context context, String filePath) {
        File cacheDir = overviewDirectory(context.getApplicationContext());
        // Every cache name starts with this hash, so the prefix match catches all size/mtime
        // variants of the same path.
        String sourceKey = sha256Hex(new File(filePath).getAbsolutePath());
        File[] files = cacheDir.listFiles();
        // listFiles returns null if the directory is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(sourceKey)) {
                // noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /** Whether the source file still exists, is readable, and still opens as a GeoTIFF. */
    public boolean isSourceValid() {
        if (!sourceFile.exists() || !sourceFile.isFile() || !sourceFile.canRead()) {
            return false;
        }
        try {
            // Opening the file is the validity test; the probe is closed immediately.
            GeotiffRegionReader probe = GeotiffRegionReader.openFile(sourceFile);
            if (probe != null) {
                probe.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Renders one tile as PNG, or {@code null} if {@link #close()} was called, init failed, or
     * nothing could be rendered.
     */
    public byte[] getTilePng(int x, int y, int z) {
        if (closed || !ensureInitialized()) {
            return null;
        }

        int[] pixels = null;
        renderLock.readLock().lock();
        try {
            if (closed) {
                return null;
            }
            GeotiffRaster overview = this.overview;
            GeotiffRegionReader reader = this.reader;
            // Tiles at or below the overview's max zoom never touch the source file.
            if (overview != null && z <= overview.getOverviewMaxZoom()) {
                // Low zooms are served from the precomputed overview.
                pixels = overview.renderTile(x, y, z, tileSize);
            } else if (reader != null) {
                pixels = reader.renderTile(x, y, z, tileSize);
            } else if (overview != null) {
                pixels = overview.renderTile(x, y, z, tileSize);
            }
        } finally {
            renderLock.readLock().unlock();
        }
        // Null pixels give a null result instead of an empty PNG.
        return argbToPng(pixels);
    }

    /**
     * Double-checked init. initDone is volatile and is written last, in finally, so a thread that
     * sees it true also sees reader, overview and initFailed. Init runs at most once, so a failure
     * is permanent for this instance. The first caller may also build the overview, which is slow.
     */
    private boolean ensureInitialized() {
        if (initDone) {
            return !initFailed;
        }
        synchronized (initLock) {
            if (initDone) {
                return !initFailed;
            }
            try {
                reader = GeotiffRegionReader.openFile(sourceFile);
                reader.computeFloatScale();
                overview = loadOrBuildOverview(reader);
                initFailed = false;
            } catch (Exception e) {
                Log.e(TAG, "GeoTIFF init failed: " + e);
                // If loadOrBuildOverview throws, the reader opened just above is closed here so it
                // does not leak.
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                overview = null;
                initFailed = true;
            } finally {
                initDone = true;
            }
            return !initFailed;
        }
    }

    /**
     * A corrupt cache falls through to a rebuild that overwrites the same file. If the rebuilt
     * file still fails to open, the IOException propagates and init fails.
     */
    private GeotiffRaster loadOrBuildOverview(GeotiffRegionReader openReader) throws IOException {
        File overviewFile = overviewFileFor(appContext, sourceFile);
        if (isReadableOverview(overviewFile)) {
            try {
                return GeotiffRaster.openOverview(overviewFile.getAbsolutePath());
            } catch (IOException ignored) {
                // Unreadable cache; rebuild below.
            }
        }

        openReader.expandBlockCacheForRowScan();
        GeotiffRaster.Metadata meta = GeotiffRaster.analyze(openReader);
        GeotiffRaster.buildOverview(openReader, meta, overviewFile, null);
        return GeotiffRaster.openOverview(overviewFile.getAbsolutePath());
    }

    private static File overviewDirectory(Context appContext) {
        File dir = new File(appContext.getCacheDir(), OVERVIEW_DIR_NAME);
        // Falls back to the cache root if the subdirectory cannot be created. Cache names then
        // live there, and deletion still only touches hashed prefixes.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = appContext.getCacheDir();
        }
        return dir;
    }

    private static File overviewFileFor(Context appContext, File source) {
        String sourceKey = sha256Hex(source.getAbsolutePath());
        // The name embeds the source's size and mtime, e.g. "<hash>-1048576-<mtime>-overview.bin".
        // Editing the source changes the name, so an outdated cache is never reused.
        String fileName = sourceKey + "-" + source.length() + "-" + source.lastModified() + "-overview.bin";
        return new File(overviewDirectory(appContext), fileName);
    }

    private static boolean isReadableOverview(File file) {
        try {
            return file.exists() && file.isFile() && file.canRead() && file.length() > 0L;
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, e.g. 0xAF gives "af", so 32 digest
                // bytes give 64 chars. The 0xF masks keep negative bytes in range.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback key of at most 8 hex digits.
            return Integer.toHexString(value.hashCode());
        }
    }

    private byte[] argbToPng(int[] pixels) {
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        // pixels must hold at least tileSize*tileSize ARGB values, laid out row by row with stride
        // tileSize.
        bitmap.setPixels(pixels, 0, tileSize, 0, 0, tileSize, tileSize);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // Frees the bitmap's pixel memory right after encoding. PNG is lossless, so the quality
        // argument has no effect.
        bitmap.recycle();
        return bos.toByteArray();
    }

    @Override
    public void close() {
        // Set before taking the lock so new tile calls return at once. The lock keeps teardown
        // from interleaving with an init in progress.
        closed = true;
        synchronized (initLock) {
            renderLock.writeLock().lock();
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                overview = null;
            } finally {
                renderLock.writeLock().unlock();
            }
        }
    }
}
