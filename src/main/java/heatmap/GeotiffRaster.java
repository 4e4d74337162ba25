/*
 * Keeps a downsampled copy of a source raster in its own binary file and serves its pixels to
 * GeotiffTileRenderer. Building starts with analyze, which reads only the reader's geometry and
 * returns Metadata with a downsample factor that fits a pixel budget and a native zoom.
 * buildOverview then copies one source pixel per block and writes the file through a temporary
 * file and a rename. Loading goes through openOverview, which reads the header in the order
 * writeOverview wrote it and loads the whole pixel array into memory. renderTile passes this
 * object as the sampler together with the overview's geometry. Pixels are stored either as
 * one-byte palette indices or as ARGB ints.
 */
package heatmap;

import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lightweight GeoTIFF source for fast tile rendering.
 *
 * <p>Keeps only a pre-built, downsampled overview in memory, not full-resolution rasters.</p>
 */
public final class GeotiffRaster implements GeotiffTileRenderer.ArgbSampler {

    /**
     * Projection codes are stored in the header and passed unchanged to GeotiffTileRenderer, which
     * uses the same values.
     */
    public static final int PROJECTION_GEOGRAPHIC = 0;
    public static final int PROJECTION_MERCATOR = 1;

    private static final int OVERVIEW_MAGIC = 0x47544F56; // GTOV
    /**
     * openOverview accepts only this exact version, so any change to the header layout in
     * writeOverview needs a new value here.
     */
    private static final int OVERVIEW_VERSION = 2;
    private static final int FORMAT_INDEXED = 0;
    private static final int FORMAT_ARGB = 1;
    /**
     * An indexed pixel takes one byte and an ARGB pixel takes four, so these budgets mean about 24
     * MB and about 32 MB of pixel data.
     */
    private static final long MAX_OVERVIEW_PIXELS_INDEXED = 24_000_000L;
    private static final long MAX_OVERVIEW_PIXELS_ARGB = 8_000_000L;
    /**
     * Equatorial circumference of the spherical Mercator world in meters, about 40,075,017, which
     * is the span of a single zoom-0 tile.
     */
    private static final double MERCATOR_WORLD = 2.0 * Math.PI * 6_378_137.0;

    private final int projection;
    private final int width;
    private final int height;
    /**
     * The origin is the raster's top-left corner in projection units, degrees or meters. Rows run
     * south, so the renderer computes rows as (originY - modelY) / pixelSizeY.
     */
    private final double originX;
    private final double originY;
    private final double pixelSizeX;
    private final double pixelSizeY;
    private final int format;
    private final int[] palette;
    private final boolean hasNodata;
    private final int nodataValue;
    /**
     * Exactly one of these two arrays is non-null, chosen by format. Each is row-major with width
     * * height entries.
     */
    private final byte[] indexedData;
    private final int[] argbData;
    /**
     * Zoom at which the source resolution matches one tile pixel. It is read from the file's
     * maxZoomLevel slot.
     */
    private final int nativeMaxZoom;
    private final int downsample;

    private GeotiffRaster(int projection, int width, int height, double originX, double originY, double pixelSizeX, double pixelSizeY,
                          int format, int[] palette, boolean hasNodata, int nodataValue,
                          byte[] indexedData, int[] argbData, int nativeMaxZoom, int downsample) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
        this.pixelSizeX = pixelSizeX;
        this.pixelSizeY = pixelSizeY;
        this.format = format;
        this.palette = palette;
        this.hasNodata = hasNodata;
        this.nodataValue = nodataValue;
        this.indexedData = indexedData;
        this.argbData = argbData;
        this.nativeMaxZoom = nativeMaxZoom;
        this.downsample = downsample;
    }

    public int getOverviewMaxZoom() {
        // The drop is log2 of the downsample factor, rounded. Example: native zoom 18 with factor
        // 3 gives log2 3 = 1.58, which rounds to 2, so the overview max zoom is 16. The result
        // never goes below 0.
        final int zoomDrop = (int) Math.round(Math.log(Math.max(1, downsample)) / Math.log(2.0));
        return Math.max(0, nativeMaxZoom - zoomDrop);
    }

    @Override
    public int sourceWidth() {
        return width;
    }

    @Override
    public int sourceHeight() {
        return height;
    }

    @Override
    public int argbAt(int col, int row) {
        // Callers must pass 0 <= col < width and 0 <= row < height. The renderer meets this by
        // setting out-of-range indices to -1 and skipping them.
        return sample(row * width + col);
    }

    public int[] renderTile(int tileX, int tileY, int zoom, int tileSize) {
        // Projection and origin come from the header. The pixel sizes are the overview's, already
        // multiplied by downsample, so tile math lands on the smaller grid.
        return GeotiffTileRenderer.render(this, projection, originX, originY, pixelSizeX, pixelSizeY, tileX, tileY, zoom, tileSize);
    }

    private int sample(int dataOffset) {
        if (format == FORMAT_INDEXED) {
            // Masking undoes Java's signed byte; a stored -1 becomes index 255.
            int index = indexedData[dataOffset] & 0xFF;
            // The nodata value is compared with the unsigned index, so a nodata value outside
            // 0..255 never matches.
            if (hasNodata && index == nodataValue) {
                return Color.TRANSPARENT;
            }
            // A missing palette or an index past its end gives a transparent pixel.
            return palette != null && index < palette.length ? palette[index] : Color.TRANSPARENT;
        }
        return argbData[dataOffset];
    }

    public static GeotiffRaster openOverview(String overviewPath) throws IOException {
        final File file = new File(overviewPath);
        // DataInputStream reads big-endian like the DataOutputStream in writeOverview. Each field
        // below must be read in exactly the order it is written there.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != OVERVIEW_MAGIC) {
                throw new IOException("Invalid GeoTIFF overview signature");
            }
            final int version = in.readInt();
            if (version != OVERVIEW_VERSION) {
                throw new IOException("Unsupported GeoTIFF overview version: " + version);
            }
            final int projection = in.readInt();
            final int width = in.readInt();
            final int height = in.readInt();
            final double originX = in.readDouble();
            final double originY = in.readDouble();
            final double pixelSizeX = in.readDouble();
            final double pixelSizeY = in.readDouble();
            final int format = in.readInt();
            final int paletteLength = in.readInt();
            final int[] palette;
            // A length of 0 leaves the palette null, and sample then returns transparent for every
            // indexed pixel.
            if (paletteLength > 0) {
                palette = new int[paletteLength];
                for (int i = 0; i < paletteLength; i++) {
                    palette[i] = in.readInt();
                }
            } else {
                palette = null;
            }
            final boolean hasNodata = in.readInt() != 0;
            final int nodataValue = in.readInt();
            // This slot holds the native zoom computed by analyze, not the overview's;
            // getOverviewMaxZoom derives the latter.
            final int nativeMaxZoom = in.readInt();
            final int downsample = in.readInt();

            // The product is computed as a long so it cannot wrap before the check. Java arrays
            // cannot hold more than Integer.MAX_VALUE entries.
            long pixelCount = (long) width * height;
            if (pixelCount > Integer.MAX_VALUE) {
                throw new IOException("GeoTIFF overview too large");
            }

            final byte[] indexedData;
            final int[] argbData;
            // Any format value other than FORMAT_INDEXED is read as ARGB.
            if (format == FORMAT_INDEXED) {
                indexedData = new byte[(int) pixelCount];
                in.readFully(indexedData);
                argbData = null;
            } else {
                indexedData = null;
                argbData = new int[(int) pixelCount];
                for (int i = 0; i < argbData.length; i++) {
                    argbData[i] = in.readInt();
                }
            }

            return new GeotiffRaster(
                    projection,
                    width,
                    height,
                    originX,
                    originY,
                    pixelSizeX,
                    pixelSizeY,
                    format,
                    palette,
                    hasNodata,
                    nodataValue,
                    indexedData,
                    argbData,
                    nativeMaxZoom,
                    downsample
            );
        }
    }

    public static Metadata analyze(GeotiffRegionReader reader) {
        final int width = reader.sourceWidth();
        final int height = reader.sourceHeight();
        final int format = reader.getFormat();
        final long maxPixels = format == FORMAT_INDEXED ? MAX_OVERVIEW_PIXELS_INDEXED : MAX_OVERVIEW_PIXELS_ARGB;

        // Smallest integer downsample factor that keeps the overview within the pixel budget.
        int downsample = 1;
        // Linear search over factors. Example: an indexed 10000x10000 source has 100,000,000
        // pixels. Factor 2 gives 5000x5000 = 25,000,000, still over 24,000,000. Factor 3 gives
        // 3334x3334 = 11,115,556, so the factor is 3.
        while ((long) ceilDiv(width, downsample) * ceilDiv(height, downsample) > maxPixels) {
            downsample++;
        }

        final int overviewWidth = ceilDiv(width, downsample);
        final int overviewHeight = ceilDiv(height, downsample);
        // Each overview pixel covers downsample source pixels per side, while the origin stays the
        // source's.
        final double overviewPixelSizeX = reader.getPixelSizeX() * downsample;
        final double overviewPixelSizeY = reader.getPixelSizeY() * downsample;

        // 17 is used when the reader reports no positive Mercator resolution.
        int zoom = 17;
        final double sourceMercMetersPerPx = reader.getMercatorMetersPerPixel();
        if (sourceMercMetersPerPx > 0) {
            // Picks z so that 2^z equals the world width divided by the span of a 256-pixel tile
            // at source resolution. Example: 0.6 m/px gives 40,075,017 / 153.6 = 260,905, log2
            // about 17.99, so zoom 18. The result is then clamped to 0..22.
            zoom = (int) Math.round(Math.log((MERCATOR_WORLD) / (256.0 * sourceMercMetersPerPx)) / Math.log(2.0));
        }
        zoom = Math.max(0, Math.min(zoom, 22));

        // The public fields describe the source. The package-private ones carry the overview size,
        // pixel format and palette that buildOverview and writeOverview need. The tile size is
        // fixed at 256.
        return new Metadata(
                reader.getProjection(),
                width,
                height,
                reader.getOriginX(),
                reader.getOriginY(),
                reader.getPixelSizeX(),
                reader.getPixelSizeY(),
                zoom,
                256,
                format,
                reader.getPaletteArgb(),
                reader.hasNodata(),
                reader.getNodataValue(),
                downsample,
                overviewWidth,
                overviewHeight,
                overviewPixelSizeX,
                overviewPixelSizeY
        );
    }

    /**
     * Expects metadata that analyze produced from the same reader. The whole overview is built in
     * memory before anything is written.
     */
    public static void buildOverview(GeotiffRegionReader reader, Metadata metadata, File outputFile, BuildProgressListener listener) throws IOException {
        final File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create GeoTIFF overview directory");
        }

        final int width = metadata.overviewWidth;
        final int height = metadata.overviewHeight;
        final int downsample = metadata.downsample;
        final byte[] indexedData;
        final int[] argbData;
        if (metadata.format == FORMAT_INDEXED) {
            // width * height is an int product; analyze's pixel budget keeps it at or below
            // 24,000,000.
            indexedData = new byte[width * height];
            argbData = null;
        } else {
            indexedData = null;
            argbData = new int[width * height];
        }

        for (int oy = 0; oy < height; oy++) {
            // Nearest-neighbour: each overview pixel copies the top-left source pixel of its
            // block, clamped to the last row and column. Example: factor 3 maps overview row 2 to
            // source row 6.
            final int sy = Math.min(oy * downsample, metadata.height - 1);
            final int rowBase = oy * width;
            for (int ox = 0; ox < width; ox++) {
                final int sx = Math.min(ox * downsample, metadata.width - 1);
                if (metadata.format == FORMAT_INDEXED) {
                    // The byte cast keeps the low 8 bits of the index; sample restores 0..255 with
                    // & 0xFF.
                    indexedData[rowBase + ox] = (byte) reader.sampleIndexSafe(sx, sy);
                } else {
                    argbData[rowBase + ox] = reader.argbAt(sx, sy);
                }
            }
            // Progress is reported every 32 rows and once more for the last row, with rowsDone
            // counted from 1.
            if (listener != null && (oy % 32 == 0 || oy == height - 1)) {
                listener.onRowProgress(oy + 1, height);
            }
        }

        writeOverview(outputFile, metadata, indexedData, argbData);
    }

    private static void writeOverview(File outputFile, Metadata metadata, byte[] indexedData, int[] argbData) throws IOException {
        // Data goes to a .tmp sibling first, so the final path only ever receives a complete file
        // through the rename below.
        final File tempFile = new File(outputFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream fileOut = new FileOutputStream(tempFile, false);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut))) {
            out.writeInt(OVERVIEW_MAGIC);
            out.writeInt(OVERVIEW_VERSION);
            // The overview's dimensions and pixel sizes take the place of the source ones in the
            // header, and the origin is kept.
            out.writeInt(metadata.projection);
            out.writeInt(metadata.overviewWidth);
            out.writeInt(metadata.overviewHeight);
            out.writeDouble(metadata.originX);
            out.writeDouble(metadata.originY);
            out.writeDouble(metadata.overviewPixelSizeX);
            out.writeDouble(metadata.overviewPixelSizeY);
            out.writeInt(metadata.format);
            final int paletteLength = metadata.palette == null ? 0 : metadata.palette.length;
            out.writeInt(paletteLength);
            for (int i = 0; i < paletteLength; i++) {
                out.writeInt(metadata.palette[i]);
            }
            out.writeInt(metadata.hasNodata ? 1 : 0);
            out.writeInt(metadata.nodataValue);
            // The native zoom from analyze is stored here, and getOverviewMaxZoom subtracts the
            // downsample drop after loading.
            out.writeInt(metadata.maxZoomLevel);
            out.writeInt(metadata.downsample);
            if (metadata.format == FORMAT_INDEXED) {
                out.write(indexedData);
            } else {
                for (int color : argbData) {
                    out.writeInt(color);
                }
            }
            out.flush();
            // The file descriptor is synced before the stream closes, so the bytes reach storage
            // before the rename makes the file visible.
            fileOut.getFD().sync();
        }

        // Any previous overview is deleted first, without checking the result. A failed rename
        // then raises IOException.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (!tempFile.renameTo(outputFile)) {
            throw new IOException("Unable to finalize GeoTIFF overview file");
        }
    }

    private static int ceilDiv(int value, int divisor) {
        // Integer ceiling division for positive values; for example, 10000 divided by 3 gives
        // 3334.
        return (value + divisor - 1) / divisor;
    }

    public interface BuildProgressListener {
        void onRowProgress(int rowsDone, int rowCount);
    }

    /**
     * Produced only by analyze, since the constructor is private.
     */
    public static final class Metadata {
        public final int projection;
        public final int width;
        public final int height;
        public final double originX;
        public final double originY;
        public final double pixelSizeX;
        public final double pixelSizeY;
        /**
         * Native zoom from analyze, clamped to 0..22.
         */
        public final int maxZoomLevel;
        public final int tileSize;
        final int format;
        final int[] palette;
        final boolean hasNodata;
        final int nodataValue;
        final int downsample;
        final int overviewWidth;
        final int overviewHeight;
        final double overviewPixelSizeX;
        final double overviewPixelSizeY;

        private Metadata(int projection,
                         int width,
                         int height,
                         double originX,
                         double originY,
                         double pixelSizeX,
                         double pixelSizeY,
                         int maxZoomLevel,
                         int tileSize,
                         int format,
                         int[] palette,
                         boolean hasNodata,
                         int nodataValue,
                         int downsample,
                         int overviewWidth,
                         int overviewHeight,
                         double overviewPixelSizeX,
                         double overviewPixelSizeY) {
            this.projection = projection;
            this.width = width;
            this.height = height;
            this.originX = originX;
            this.originY = originY;
            this.pixelSizeX = pixelSizeX;
            this.pixelSizeY = pixelSizeY;
            this.maxZoomLevel = maxZoomLevel;
            this.tileSize = tileSize;
            this.format = format;
            this.palette = palette;
            this.hasNodata = hasNodata;
            this.nodataValue = nodataValue;
            this.downsample = downsample;
            this.overviewWidth = overviewWidth;
            this.overviewHeight = overviewHeight;
            this.overviewPixelSizeX = overviewPixelSizeX;
            this.overviewPixelSizeY = overviewPixelSizeY;
        }
    }
}
