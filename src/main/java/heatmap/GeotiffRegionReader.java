/*
 * Reads a classic or BigTIFF GeoTIFF from a file and turns any pixel into a packed ARGB int, along
 * with the origin, pixel size and projection needed to place it on a map. openFile opens the file
 * and the constructor runs parse, which reads the header and the first image directory, keeps only
 * whitelisted tags, checks the sample layout and compression, builds a palette for indexed images
 * and resolves the geo-referencing. Pixel reads go from argbAt through getSampleRaw to getBlock,
 * which reads, decompresses and predictor-decodes one whole tile or strip and keeps it in an LRU
 * cache guarded by its own lock. For float or 32-bit samples, computeFloatScale should run before
 * argbAt; until then component8 scales against fixed defaults.
 */
package heatmap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mil.nga.tiff.compression.CompressionDecoder;
import mil.nga.tiff.compression.DeflateCompression;
import mil.nga.tiff.compression.LZWCompression;
import mil.nga.tiff.compression.PackbitsCompression;
import mil.nga.tiff.compression.Predictor;
import mil.nga.tiff.compression.RawCompression;

/**
 * Decodes raw GeoTIFF block data (via mil.nga.tiff) into ARGB pixels.
 */
public final class GeotiffRegionReader implements Closeable, GeotiffTileRenderer.ArgbSampler {

    /**
     * Values returned by getFormat: indexed means argbAt looks sample 0 up in paletteArgb, ARGB
     * means the samples are scaled to 8-bit channels directly.
     */
    public static final int FORMAT_INDEXED = 0;
    public static final int FORMAT_ARGB = 1;

    /**
     * Tag ids whose values parse reads; every other directory entry is skipped before its value
     * bytes are fetched, so an unknown tag can never trigger a large read.
     */
    private static final Set<Integer> WHITELIST;

    static {
        List<Integer> tags = Arrays.asList(
                256, 257, 258, 259, 262,
                273, 277, 278, 279,
                284, 317, 320,
                322, 323, 324, 325,
                338, 339,
                33550, 33922, 34264, 34735,
                42113);
        WHITELIST = new HashSet<>(tags);
    }

    /**
     * Upper bound on the directory entry count, checked before the entry bytes are read; a BigTIFF
     * count is 64-bit and could otherwise be huge.
     */
    private static final long MAX_IFD_ENTRIES = 65_535L;

    /** SamplesPerPixel is a TIFF SHORT field. */
    private static final int MAX_SAMPLES_PER_PIXEL = 65_535;

    /** Cap for a single read from the file. */
    private static final long MAX_READ_BYTES = 128L << 20;

    /** Byte budget for the decoded block cache when it is expanded. */
    private static final long MAX_BLOCK_CACHE_BYTES = 64L << 20;
    /**
     * Minimum LRU capacity, in decoded blocks; expandBlockCacheForRowScan only ever raises it from
     * here.
     */
    private static final int DEFAULT_CACHED_BLOCKS = 48;

    /**
     * Multiplies a pixel size given in degrees to get meters in getMercatorMetersPerPixel.
     */
    private static final double METERS_PER_DEGREE = 111319.49079327358;

    private final FileChannel channel;
    /**
     * Extra handles closed by close after the channel; openFile passes the RandomAccessFile that
     * owns the channel.
     */
    private final Closeable[] resources;

    private boolean littleEndian;
    private ByteOrder nioOrder;
    /**
     * Read by removeEldestEntry on each put, so a change from expandBlockCacheForRowScan takes
     * effect at the next insert; volatile so other threads see the new value.
     */
    private volatile int blockCacheCapacity = DEFAULT_CACHED_BLOCKS;
    /**
     * Access-ordered map, so a get moves the entry to the end and the eldest entry is the least
     * recently used block; keys are block indexes, values are fully decoded block bytes.
     */
    private final Map<Integer, byte[]> blockCache = new LinkedHashMap<Integer, byte[]>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
            // Evicts one entry right after the put that pushes the size above capacity, keeping
            // the cache at most blockCacheCapacity blocks.
            return size() > blockCacheCapacity;
        }
    };

    private int width;
    private int height;
    private int[] bits;
    private int samplesPerPixel;
    private int compression;
    private int predictor;
    private int photometric;
    private int planar;

    private boolean tiled;
    private int blockWidth;
    private int blockHeight;
    private long[] blockOffsets;
    private long[] blockByteCounts;
    private int blocksAcross;

    private int bytesPerPixel;
    private int[] sampleByteOffset;
    /**
     * Padded to samplesPerPixel; a missing tag gives all zeros, which readSampleRaw and component8
     * treat like unsigned integers.
     */
    private int[] sampleFormat; // 1=uint, 2=int, 3=float

    private int format;
    private int[] paletteArgb;
    /**
     * Per-sample low and high bounds from computeFloatScale; null until it runs, in which case
     * component8 falls back to fixed ranges.
     */
    private float[] scaleMin;
    private float[] scaleMax;
    private boolean hasNodata;
    private double nodataValue;

    private int projection; // 0 = EPSG:4326, 1 = EPSG:3857
    private double originX; // model X at top-left of pixel (0,0)
    private double originY; // model Y at top-left of pixel (0,0)
    private double pixelSizeX;
    private double pixelSizeY;

    /**
     * Private so every instance comes from openFile; parse runs here, so a constructed reader
     * always has a valid layout, decoder and geo-reference, or the constructor throws.
     */
    private GeotiffRegionReader(FileChannel channel, Closeable[] resources) throws IOException {
        this.channel = channel;
        this.resources = resources;
        parse();
    }

    /** Larger block cache for row-by-row reads. */
    public void expandBlockCacheForRowScan() {
        // Strip images gain nothing from a row scan cache because each strip already spans the
        // full width.
        if (!tiled) {
            return;
        }
        long bytesPerBlock = (long) blockWidth * blockHeight * bytesPerPixel;
        if (bytesPerBlock <= 0L) {
            return;
        }
        // Example: 256x256 tiles of 4 bytes per pixel are 262144 bytes, so the 64 MiB budget
        // allows 256 blocks; with 100 tiles across, want is min(102, 256) = 102, while 10 tiles
        // across gives 12 and the default 48 is kept.
        long maxBlocks = MAX_BLOCK_CACHE_BYTES / bytesPerBlock;
        // One full row of tiles plus two spare, so a scan down a tile row does not evict tiles it
        // will come back to on the next pixel row.
        long want = Math.min(blocksAcross + 2L, maxBlocks);
        blockCacheCapacity = (int) Math.max(DEFAULT_CACHED_BLOCKS, want);
    }

    public static GeotiffRegionReader openFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // The channel is closed through raf's entry in resources; if parse fails, the catch
            // closes the file before rethrowing so no handle leaks.
            return new GeotiffRegionReader(raf.getChannel(), new Closeable[]{raf});
        } catch (IOException | RuntimeException e) {
            closeQuietly(raf);
            throw e;
        }
    }

    @Override
    public int sourceWidth() {
        return width;
    }

    @Override
    public int sourceHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int[] getPaletteArgb() {
        return paletteArgb;
    }

    public int getSamplesPerPixel() {
        return samplesPerPixel;
    }

    public int getBitsPerSample() {
        // bits always has at least one element after parse, since a missing tag defaults to a
        // single 8 and padBits fills up to samplesPerPixel.
        return bits[0];
    }

    public boolean hasNodata() {
        return hasNodata;
    }

    public int getNodataValue() {
        // Truncates a fractional nodata value toward zero; argbAt compares against the double
        // field instead.
        return (int) nodataValue;
    }

    public int getProjection() {
        return projection;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double getPixelSizeX() {
        return pixelSizeX;
    }

    public double getPixelSizeY() {
        return pixelSizeY;
    }

    /** Finest raster resolution in Web Mercator meters per pixel (EPSG:4326 estimated at the center latitude). */
    public double getMercatorMetersPerPixel() {
        // Web Mercator pixel sizes are already in meters.
        if (projection == 1) {
            return Math.min(pixelSizeX, pixelSizeY);
        }
        // originY is the top edge and grows northward, so the bottom latitude is the top minus the
        // raster height in degrees.
        double minLat = originY - pixelSizeY * height;
        double maxLat = originY;
        double centerLat = (minLat + maxLat) / 2.0;
        // Clamped so the cosine below stays well away from zero near the poles.
        centerLat = Math.max(-85.0, Math.min(85.0, centerLat));
        double mpxX = pixelSizeX * METERS_PER_DEGREE;
        // Example: 0.001 degree pixels give about 111.3 m in X; at a center latitude of 60 the
        // cosine is 0.5, so Y becomes about 222.6 m and the method returns 111.3.
        double mpxY = pixelSizeY * METERS_PER_DEGREE / Math.cos(Math.toRadians(centerLat));
        return Math.min(mpxX, mpxY);
    }

    /**
     * Returns sample 0 as an int, with 0 for any read or decode failure, including an out-of-range
     * block index, which getBlock reports as an IOException.
     */
    public int sampleIndexSafe(int px, int py) {
        try {
            return (int) getSampleRaw(0, px, py);
        } catch (IOException ignored) {
            return 0;
        }
    }

    public boolean hasFloatSample() {
        for (int s = 0; s < samplesPerPixel; s++) {
            // Same test component8 uses to pick min/max scaling, so true here means some channel
            // depends on scaleMin and scaleMax.
            if (sampleFormat[s] == 3 || bits[s] >= 32) {
                return true;
            }
        }
        return false;
    }

    public void computeFloatScale() {
        if (!hasFloatSample()) {
            return;
        }

        // About 500000 sampled pixels: the step is the square root of the area ratio, rounded up.
        // Example: 4000x4000 gives sqrt(32) = 5.66, step 6, and 667 by 667 = 444889 slots per
        // sample.
        final int maxSamples = 500_000;
        final double stepF = Math.sqrt(((double) width * height) / maxSamples);
        final int step = Math.max(1, (int) Math.ceil(stepF));
        int rows = (height + step - 1) / step;
        int cols = (width + step - 1) / step;
        // Rows and columns use ceiling division so the estimate matches exactly how many positions
        // the stepped loops visit, which is why the count check below never drops a value.
        int estimate = Math.max(1, rows * cols);

        float[][] vals = new float[samplesPerPixel][estimate];
        int[] count = new int[samplesPerPixel];

        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                for (int s = 0; s < samplesPerPixel; s++) {
                    try {
                        double v = getSampleRaw(s, x, y);
                        // NaN, infinities and the nodata value are left out so they cannot stretch
                        // the percentile bounds.
                        if (Double.isNaN(v) || Double.isInfinite(v)) {
                            continue;
                        }
                        if (hasNodata && v == nodataValue) {
                            continue;
                        }
                        if (count[s] < estimate) {
                            vals[s][count[s]++] = (float) v;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        float[] lo = new float[samplesPerPixel];
        float[] hi = new float[samplesPerPixel];

        for (int s = 0; s < samplesPerPixel; s++) {
            // A sample with no usable values gets the range 0 to 1.
            if (count[s] == 0) {
                lo[s] = 0;
                hi[s] = 1;
                continue;
            }
            float[] arr = Arrays.copyOf(vals[s], count[s]);
            Arrays.sort(arr);
            // The 2nd and 98th percentiles of the sorted values. Example: 1001 values give indexes
            // round(1000 * 0.02) = 20 and round(1000 * 0.98) = 980, so outliers beyond those clip
            // to 0 or 255.
            float min = arr[Math.min(count[s] - 1, Math.max(0, Math.round((count[s] - 1) * 0.02f)))];
            float max = arr[Math.min(count[s] - 1, Math.max(0, Math.round((count[s] - 1) * 0.98f)))];
            // When most values are equal the percentiles coincide; the full min and max are used
            // instead, and a constant band gets a width of 1 so component8 never divides by zero.
            if (max <= min) {
                min = arr[0];
                max = arr[count[s] - 1];
                if (max <= min) {
                    max = min + 1.0f;
                }
            }
            lo[s] = min;
            hi[s] = max;
        }

        // Published only once both arrays are complete.
        scaleMin = lo;
        scaleMax = hi;
    }

    @Override
    public int argbAt(int x, int y) {
        try {
            if (format == FORMAT_INDEXED) {
                int v = (int) getSampleRaw(0, x, y);
                // The nodata test comes before the palette lookup so nodata pixels are fully
                // transparent even when the palette has an entry for that index.
                if (hasNodata && v == nodataValue) {
                    return 0;
                }
                // An index outside the palette, or a missing palette, also yields transparent
                // black.
                if (paletteArgb == null || v < 0 || v >= paletteArgb.length) {
                    return 0;
                }
                return paletteArgb[v];
            }

            double raw0 = getSampleRaw(0, x, y);
            // Only sample 0 is compared with nodata; a match makes the whole pixel transparent
            // black regardless of the other samples.
            if (hasNodata && raw0 == nodataValue) {
                return 0;
            }

            if (samplesPerPixel >= 3) {
                int r = component8(0, raw0);
                int g = component8(1, getSampleRaw(1, x, y));
                int b = component8(2, getSampleRaw(2, x, y));
                // With three samples the pixel is opaque; a fourth sample is taken as alpha, and
                // samples past the fourth are ignored.
                int a = samplesPerPixel >= 4 ? component8(3, getSampleRaw(3, x, y)) : 255;
                return (a << 24) | (r << 16) | (g << 8) | b;
            }

            // One or two samples are drawn as opaque gray from sample 0, the value copied into
            // red, green and blue.
            int gray = component8(0, raw0);
            return 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        } catch (IOException ignored) {
            return 0;
        }
    }

    public int[] renderTile(int tileX, int tileY, int z, int tileSize) {
        // The renderer samples pixels back through argbAt on this reader, using the same origin,
        // pixel size and projection the getters report.
        return GeotiffTileRenderer.render(this, projection, originX, originY,
                pixelSizeX, pixelSizeY, tileX, tileY, z, tileSize);
    }

    private int component8(int sample, double raw) {
        // Float and 32-bit samples are mapped linearly from min..max onto 0..255. Example: min 10,
        // max 30 and raw 20 give 0.5 * 255 = 127.5, rounded to 128.
        if (sampleFormat[sample] == 3 || bits[sample] >= 32) {
            double min = scaleMin != null ? scaleMin[sample] : 0;
            // Without computed scaling, floats assume 0..1 and 32-bit integers assume 0..255.
            double max = scaleMax != null ? scaleMax[sample] : (sampleFormat[sample] == 3 ? 1.0 : 255.0);
            if (max <= min) {
                return 0;
            }
            int v = (int) Math.round(((raw - min) / (max - min)) * 255.0);
            return Math.max(0, Math.min(255, v));
        }

        // bits is limited to 8, 16 or 32 by parse and 32 is handled above, so this is 255 or
        // 65535.
        int maxValue = (1 << bits[sample]) - 1;
        if (maxValue <= 255) {
            // 8-bit values are used as is; a signed -1 becomes 255 through the mask.
            return (int) raw & 0xFF;
        }
        // 16-bit values are scaled down. Example: 32768 * 255 / 65535 is 127.50, rounded to 128.
        int v = (int) Math.round((raw * 255.0) / maxValue);
        return Math.max(0, Math.min(255, v));
    }

    private double getSampleRaw(int sample, int x, int y) throws IOException {
        int blockIndex;
        int xInTile;
        int yInTile;
        int rowStride;

        // Tiles are indexed row-major across the grid. Example: 256x256 tiles, 4 tiles across,
        // pixel (600, 300) gives tile column 2 and row 1, block 6, and position (88, 44) inside
        // it.
        if (tiled) {
            int tx = x / blockWidth;
            int ty = y / blockHeight;
            blockIndex = ty * blocksAcross + tx;
            xInTile = x - tx * blockWidth;
            yInTile = y - ty * blockHeight;
            // A tile row always spans the full tile width in the decoded buffer, even for edge
            // tiles that extend past the image.
            rowStride = blockWidth * bytesPerPixel;
        } else {
            // A strip is the full width and rowsPerStrip rows high. Example: 16 rows per strip and
            // y = 50 give strip 3, row 2 inside it.
            blockIndex = y / blockHeight;
            xInTile = x;
            yInTile = y - blockIndex * blockHeight;
            rowStride = width * bytesPerPixel;
        }

        byte[] block = getBlock(blockIndex);
        // Pixels are interleaved, since parse rejects planar layouts with more than one sample, so
        // each sample sits at a fixed byte offset inside its pixel.
        int offset = yInTile * rowStride + xInTile * bytesPerPixel + sampleByteOffset[sample];

        return readSampleRaw(block, offset, sample);
    }

    private double readSampleRaw(byte[] block, int offset, int sample) {
        int bitDepth = bits[sample];
        // A sample that would fall outside the decoded block, as in a short last strip, reads as 0
        // instead of throwing.
        if (offset < 0 || offset + bitDepth / 8 > block.length) {
            return 0;
        }

        switch (bitDepth) {
            case 8:
                // Sample format 2 means signed: the byte and short casts sign-extend, while the
                // default path zero-extends.
                return sampleFormat[sample] == 2 ? block[offset] : (block[offset] & 0xFF);
            case 16:
                int v16 = u16(block, offset);
                return sampleFormat[sample] == 2 ? (short) v16 : v16;
            case 32:
                long v32u = u32(block, offset);
                if (sampleFormat[sample] == 3) {
                    // Format 3 reinterprets the 32 bits as an IEEE float.
                    return Float.intBitsToFloat((int) v32u);
                }
                if (sampleFormat[sample] == 2) {
                    return (int) v32u;
                }
                // Unsigned 32-bit values stay in a long widened to double, so values above
                // Integer.MAX_VALUE keep their magnitude.
                return v32u;
            default:
                return 0;
        }
    }

    private byte[] getBlock(int blockIndex) throws IOException {
        // The cache lock is held only for the lookup and the insert; reading and decompressing run
        // outside it, so two threads missing on the same block may both decode it and the later
        // put replaces the earlier.
        synchronized (blockCache) {
            byte[] cached = blockCache.get(blockIndex);
            if (cached != null) {
                return cached;
            }
        }

        // Checked on a cache miss, so a corrupt offset table produces an IOException that the
        // callers turn into 0.
        if (blockIndex < 0 || blockIndex >= blockOffsets.length) {
            throw new IOException("GeoTIFF block index out of range: " + blockIndex);
        }

        long count = blockByteCounts[blockIndex];
        // The count is capped before it is cast to int and used as an allocation size.
        if (count < 0 || count > MAX_READ_BYTES) {
            throw new IOException("GeoTIFF block byte count is out of range: " + count);
        }

        byte[] compressed = readAt(blockOffsets[blockIndex], (int) count);
        // A fresh decoder per block, so no decoder state is shared between threads.
        CompressionDecoder decoder = createDecoder(compression);

        // The TIFF byte order is passed to the decoder.
        byte[] data = decoder.decode(compressed, nioOrder);
        if (predictor != 1) {
            // The predictor step runs on the decompressed bytes using the block width and the
            // per-sample bit depths; a value of 1 means no predictor.
            data = Predictor.decode(data, predictor, blockWidth, blockHeight, toList(bits), planar);
        }

        synchronized (blockCache) {
            blockCache.put(blockIndex, data);
        }
        return data;
    }

    private void parse() throws IOException {
        byte[] header = readAt(0, 8);

        // Bytes 0 and 1 select the byte order that u16, u32, u64 and parseDoubles use for every
        // later read, so this must be set before anything else is decoded.
        if (header[0] == 0x49 && header[1] == 0x49) {
            littleEndian = true;
        } else if (header[0] == 0x4D && header[1] == 0x4D) {
            littleEndian = false;
        } else {
            throw new IOException("Not a TIFF file");
        }
        nioOrder = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

        int magic = u16(header, 2);
        boolean bigTiff;
        long ifdOffset;

        // 42 marks a classic TIFF with a 32-bit first-directory offset at byte 4; 43 marks
        // BigTIFF, where bytes 4..7 must hold 8 and 0 and the 64-bit offset follows at byte 8.
        if (magic == 42) {
            bigTiff = false;
            ifdOffset = u32(header, 4);
        } else if (magic == 43) {
            bigTiff = true;
            int offByte = u16(header, 4);
            int keep = u16(header, 6);
            if (offByte != 8 || keep != 0) {
                throw new IOException("Unsupported BigTIFF layout");
            }
            byte[] bigHdr = readAt(8, 8);
            ifdOffset = u64(bigHdr, 0);
        } else {
            throw new IOException("Unsupported TIFF variant");
        }

        // Classic entries are 12 bytes with a 2-byte count and values up to 4 bytes stored inline;
        // BigTIFF entries are 20 bytes with an 8-byte count and up to 8 inline bytes.
        int entrySize = bigTiff ? 20 : 12;
        int countSize = bigTiff ? 8 : 2;
        int valueFieldOffset = bigTiff ? 12 : 8;
        int inlineCapacity = bigTiff ? 8 : 4;

        byte[] ifdCountBytes = readAt(ifdOffset, countSize);
        long rawIfdEntryCount = bigTiff ? u64(ifdCountBytes, 0) : u16(ifdCountBytes, 0);
        // A BigTIFF count with the top bit set reads as negative and is rejected here together
        // with oversized counts.
        if (rawIfdEntryCount < 0 || rawIfdEntryCount > MAX_IFD_ENTRIES) {
            throw new IOException("GeoTIFF IFD entry count is out of range: " + rawIfdEntryCount);
        }
        int ifdEntryCount = (int) rawIfdEntryCount;

        byte[] ifdBytes = readAt(ifdOffset + countSize, ifdEntryCount * entrySize);

        Map<Integer, long[]> longs = new HashMap<>();
        Map<Integer, double[]> doubles = new HashMap<>();
        Map<Integer, String> strings = new HashMap<>();

        for (int i = 0; i < ifdEntryCount; i++) {
            int pos = i * entrySize;
            int tag = u16(ifdBytes, pos);
            if (!WHITELIST.contains(tag)) {
                continue;
            }

            int type = u16(ifdBytes, pos + 2);
            long count = bigTiff ? u64(ifdBytes, pos + 4) : u32(ifdBytes, pos + 4);
            int elementSize = typeSize(type);
            // Entries of an unknown type get size 0 and are skipped, as are entries with no
            // values.
            if (elementSize == 0 || count <= 0) {
                continue;
            }

            // Computed in long so a huge count cannot overflow before the size check.
            long total = (long) elementSize * count;
            if (total > MAX_READ_BYTES) {
                throw new IOException("GeoTIFF tag " + tag + " is too large: " + total + " bytes");
            }
            byte[] valueBytes;
            int valueFieldPos = pos + valueFieldOffset;
            // Small values sit inside the entry itself; larger ones are read from the offset
            // stored there. Example: three SHORT values are 6 bytes, more than 4, so a classic
            // TIFF fetches them from the file.
            if (total <= inlineCapacity) {
                valueBytes = Arrays.copyOfRange(ifdBytes, valueFieldPos, valueFieldPos + (int) total);
            } else {
                long valueOffset = bigTiff ? u64(ifdBytes, valueFieldPos) : u32(ifdBytes, valueFieldPos);
                valueBytes = readAt(valueOffset, (int) total);
            }

            // Safe to narrow because total, at least count, was capped at MAX_READ_BYTES.
            final int sampleCount = (int) count;

            // Strings go to strings, 8-byte doubles to doubles, all other types to longs; only the
            // nodata text and the scale, tie-point and model tags are read from the first two
            // maps.
            if (type == 2) {
                strings.put(tag, parseAscii(valueBytes));
            } else if (type == 12) {
                doubles.put(tag, parseDoubles(valueBytes, sampleCount));
            } else {
                longs.put(tag, parseInts(valueBytes, type, elementSize, sampleCount));
            }
        }

        width = intValue(longs, 256, 0);
        height = intValue(longs, 257, 0);
        if (width <= 0 || height <= 0) {
            throw new IOException("GeoTIFF has invalid image dimensions");
        }

        long[] bitsTag = longs.get(258);
        // Without a bits tag every sample is taken as 8-bit; only 8, 16 and 32 pass the check
        // below.
        bits = bitsTag != null ? toIntArray(bitsTag) : new int[]{8};
        for (int b : bits) {
            if (b != 8 && b != 16 && b != 32) {
                throw new IOException("Unsupported GeoTIFF sample bit width: " + b);
            }
        }

        long[] samplesTag = longs.get(277);
        // Without a samples-per-pixel tag, one sample per listed bit depth is assumed.
        long rawSamplesPerPixel = samplesTag != null && samplesTag.length > 0 ? samplesTag[0] : bits.length;
        if (rawSamplesPerPixel < 1 || rawSamplesPerPixel > MAX_SAMPLES_PER_PIXEL) {
            throw new IOException("GeoTIFF samples per pixel is out of range: " + rawSamplesPerPixel);
        }
        samplesPerPixel = (int) rawSamplesPerPixel;
        if (bits.length < samplesPerPixel) {
            // A single bits value is repeated for all samples. Example: [8] with 3 samples becomes
            // [8, 8, 8].
            bits = padBits(bits, samplesPerPixel);
        }

        long[] fmtTag = longs.get(339);
        sampleFormat = fmtTag != null ? toIntArray(fmtTag) : new int[samplesPerPixel];
        if (sampleFormat.length < samplesPerPixel) {
            sampleFormat = padBits(sampleFormat, samplesPerPixel);
        }

        compression = intValue(longs, 259, 1);
        predictor = intValue(longs, 317, 1);
        photometric = intValue(longs, 262, -1);
        planar = intValue(longs, 284, 1);
        // Separate planes are accepted only for single-sample images, where both layouts store the
        // same bytes.
        if (planar != 1 && samplesPerPixel > 1) {
            throw new IOException("Planar GeoTIFF layout is not supported");
        }

        bytesPerPixel = 0;
        sampleByteOffset = new int[samplesPerPixel];
        // Running sum of byte widths. Example: bits [8, 16, 32] give sample offsets 0, 1 and 3 and
        // a pixel size of 7 bytes.
        for (int s = 0; s < samplesPerPixel; s++) {
            sampleByteOffset[s] = bytesPerPixel;
            bytesPerPixel += bits[s] / 8;
        }

        // The presence of a tile width tag decides tiled versus strip layout, and each layout
        // reads its own offset and byte count tags.
        tiled = longs.containsKey(322);
        if (tiled) {
            blockWidth = intValue(longs, 322, 0);
            blockHeight = intValue(longs, 323, 0);
            blockOffsets = longs.get(324);
            blockByteCounts = longs.get(325);
            blocksAcross = (width + blockWidth - 1) / blockWidth;
        } else {
            // A missing or non-positive rows-per-strip means the whole image is one strip.
            int rowsPerStrip = intValue(longs, 278, height);
            if (rowsPerStrip <= 0) {
                rowsPerStrip = height;
            }
            blockWidth = width;
            blockHeight = rowsPerStrip;
            blockOffsets = longs.get(273);
            blockByteCounts = longs.get(279);
            blocksAcross = 1;
        }

        if (blockOffsets == null || blockByteCounts == null) {
            throw new IOException("GeoTIFF is missing strip/tile offsets");
        }

        // Built here only to reject unsupported compression while opening instead of at the first
        // pixel read.
        createDecoder(compression);

        long[] colorMap = longs.get(320);
        // A palette image needs photometric 3, one sample of at most 8 bits and a color map of at
        // least three entries; anything else is treated as direct ARGB.
        boolean indexed = photometric == 3 && samplesPerPixel == 1 && bits[0] <= 8 && colorMap != null
                && colorMap.length >= 3;

        if (indexed) {
            format = FORMAT_INDEXED;
            paletteArgb = buildPalette(colorMap);
        } else {
            format = FORMAT_ARGB;
        }

        String noData = strings.get(42113);
        // Nodata is kept only when the ASCII tag parses as a number; blank or unparsable text
        // leaves hasNodata false.
        if (noData != null && !noData.trim().isEmpty()) {
            try {
                nodataValue = Double.parseDouble(noData.trim());
                hasNodata = true;
            } catch (NumberFormatException ignored) {
                hasNodata = false;
            }
        }

        resolveGeo(longs, doubles);
    }

    private void resolveGeo(Map<Integer, long[]> longs, Map<Integer, double[]> doubles) throws IOException {
        double pixelSizeX;
        double pixelSizeY;
        double originX;
        double originY;

        double[] scale = doubles.get(33550);
        double[] tie = doubles.get(33922);

        // Preferred path: pixel scale plus tie point, where the tie holds raster (i, j) at indexes
        // 0 and 1 and model (X, Y) at 3 and 4. Example: tie (0, 0, 0, -180, 90, 0) with scale 0.1
        // gives origin (-180, 90).
        if (scale != null && scale.length >= 2 && tie != null && tie.length >= 6) {
            pixelSizeX = scale[0];
            pixelSizeY = scale[1];
            if (pixelSizeX <= 0 || pixelSizeY <= 0) {
                throw new IOException("GeoTIFF has an invalid pixel scale");
            }
            originX = tie[3] - tie[0] * pixelSizeX;
            // Y is added because model Y falls as rows go down; origin is the top-left corner of
            // pixel (0, 0).
            originY = tie[4] + tie[1] * pixelSizeY;
        } else {
            // Fallback: a 4x4 row-major transform, where indexes 0 and 5 are the X and Y scale, 3
            // and 7 the translation, and 1 and 4 the rotation terms, which must be zero.
            double[] model = doubles.get(34264);
            if (model == null || model.length < 16) {
                throw new IOException("GeoTIFF is missing geo-referencing tags");
            }
            if (model[1] != 0 || model[4] != 0) {
                throw new IOException("Rotated GeoTIFF rasters are not supported");
            }
            // Absolute values, since the Y scale is normally negative and the origin stays the
            // top-left corner.
            pixelSizeX = Math.abs(model[0]);
            pixelSizeY = Math.abs(model[5]);
            originX = model[3];
            originY = model[7];
            if (pixelSizeX <= 0 || pixelSizeY <= 0) {
                throw new IOException("GeoTIFF has an invalid model transformation");
            }
        }

        this.originX = originX;
        this.originY = originY;
        this.pixelSizeX = pixelSizeX;
        this.pixelSizeY = pixelSizeY;

        long[] geoKeys = longs.get(34735);
        projection = resolveProjection(geoKeys);
    }

    private static int resolveProjection(long[] geoKeys) throws IOException {
        int modelType = 0;
        int epsg = 0;

        // Keys are read four longs at a time after a four-long header whose last element gives the
        // key count; the loop stops early if the array is shorter than that count claims.
        if (geoKeys != null && geoKeys.length >= 4) {
            int count = (int) geoKeys[3];
            for (int i = 0; i < count; i++) {
                int base = 4 + i * 4;
                if (base + 3 >= geoKeys.length) {
                    break;
                }
                int keyId = (int) geoKeys[base];
                int value = (int) geoKeys[base + 3];
                if (keyId == 1024) {
                    modelType = value;
                } else if (keyId == 3072) {
                    epsg = value;
                }
            }
        }

        // These EPSG codes all map to Web Mercator (1).
        if (epsg == 3857 || epsg == 900913 || epsg == 3785
                || epsg == 102100 || epsg == 102113) {
            return 1;
        }

        // A model type of 1, or any other EPSG code, is rejected; a raster with neither set is
        // taken as EPSG:4326 (0).
        if (modelType == 1 || epsg != 0) {
            throw new IOException("Unsupported GeoTIFF projection (EPSG:" + epsg +
                    "); only EPSG:4326 and EPSG:3857 are supported");
        }

        return 0;
    }

    private static int[] buildPalette(long[] map) {
        // The color map stores all red values, then all green, then all blue. Example: 768 entries
        // give a 256-color palette.
        int count = map.length / 3;
        int[] palette = new int[count];
        for (int i = 0; i < count; i++) {
            // Each entry is 16-bit; the shift keeps the high byte. Example: 65535 becomes 255 and
            // 32768 becomes 128. Every palette entry is opaque.
            int r = (int) (map[i] >> 8);
            int g = (int) (map[count + i] >> 8);
            int b = (int) (map[count * 2 + i] >> 8);
            palette[i] = 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        }
        return palette;
    }

    private CompressionDecoder createDecoder(int comp) throws IOException {
        switch (comp) {
            case 1:
                return new RawCompression();
            case 5:
                return new LZWCompression();
            case 8:
            case 32946:
                return new DeflateCompression();
            case 32773:
                return new PackbitsCompression();
            default:
                throw new IOException("Unsupported GeoTIFF compression: " + comp);
        }
    }

    private byte[] readAt(long offset, int length) throws IOException {
        if (length < 0 || length > MAX_READ_BYTES) {
            throw new IOException("Invalid read length: " + length);
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        long position = offset;
        // A positional read may return fewer bytes than asked, so it loops until the buffer is
        // full; FileChannel positional reads do not move the channel position.
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            // Reaching end of file before length bytes are read fails instead of returning a short
            // array.
            if (read < 0) {
                throw new IOException("Unexpected end of GeoTIFF at " + position);
            }
            position += read;
        }
        return buffer.array();
    }

    /**
     * Both this and the wider readers follow the byte order from the header and assume the caller
     * checked that the bytes exist.
     */
    private int u16(byte[] b, int o) {
        return littleEndian
                ? (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8)
                : ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF);
    }

    private long u32(byte[] b, int o) {
        if (littleEndian) {
            return (b[o] & 0xFFL)
                    | ((b[o + 1] & 0xFFL) << 8)
                    | ((b[o + 2] & 0xFFL) << 16)
                    | ((b[o + 3] & 0xFFL) << 24);
        }
        return ((b[o] & 0xFFL) << 24)
                | ((b[o + 1] & 0xFFL) << 16)
                | ((b[o + 2] & 0xFFL) << 8)
                | (b[o + 3] & 0xFFL);
    }

    private long u64(byte[] b, int o) {
        if (littleEndian) {
            return (b[o] & 0xFFL)
                    | ((b[o + 1] & 0xFFL) << 8)
                    | ((b[o + 2] & 0xFFL) << 16)
                    | ((b[o + 3] & 0xFFL) << 24)
                    | ((b[o + 4] & 0xFFL) << 32)
                    | ((b[o + 5] & 0xFFL) << 40)
                    | ((b[o + 6] & 0xFFL) << 48)
                    | ((b[o + 7] & 0xFFL) << 56);
        }
        return ((b[o] & 0xFFL) << 56)
                | ((b[o + 1] & 0xFFL) << 48)
                | ((b[o + 2] & 0xFFL) << 40)
                | ((b[o + 3] & 0xFFL) << 32)
                | ((b[o + 4] & 0xFFL) << 24)
                | ((b[o + 5] & 0xFFL) << 16)
                | ((b[o + 6] & 0xFFL) << 8)
                | (b[o + 7] & 0xFFL);
    }

    private long[] parseInts(byte[] bytes, int type, int elementSize, int count) {
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            int off = i * elementSize;
            switch (type) {
                case 1:
                case 6:
                case 7:
                    // Byte-sized types are read without sign extension, as are the 16- and 32-bit
                    // ones below.
                    out[i] = bytes[off] & 0xFFL;
                    break;
                case 3:
                case 8:
                    out[i] = u16(bytes, off);
                    break;
                case 4:
                case 9:
                    out[i] = u32(bytes, off);
                    break;
                case 16:
                case 17:
                case 18:
                    out[i] = u64(bytes, off);
                    break;
                // Types with a size but no case here, such as rationals and 4-byte floats, store
                // 0.
                default:
                    out[i] = 0;
            }
        }
        return out;
    }

    private double[] parseDoubles(byte[] bytes, int count) {
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            int off = i * 8;
            long v;
            if (littleEndian) {
                v = (bytes[off] & 0xFFL)
                        | ((bytes[off + 1] & 0xFFL) << 8)
                        | ((bytes[off + 2] & 0xFFL) << 16)
                        | ((bytes[off + 3] & 0xFFL) << 24)
                        | ((bytes[off + 4] & 0xFFL) << 32)
                        | ((bytes[off + 5] & 0xFFL) << 40)
                        | ((bytes[off + 6] & 0xFFL) << 48)
                        | ((bytes[off + 7] & 0xFFL) << 56);
            } else {
                v = ((bytes[off] & 0xFFL) << 56)
                        | ((bytes[off + 1] & 0xFFL) << 48)
                        | ((bytes[off + 2] & 0xFFL) << 40)
                        | ((bytes[off + 3] & 0xFFL) << 32)
                        | ((bytes[off + 4] & 0xFFL) << 24)
                        | ((bytes[off + 5] & 0xFFL) << 16)
                        | ((bytes[off + 6] & 0xFFL) << 8)
                        | (bytes[off + 7] & 0xFFL);
            }
            out[i] = Double.longBitsToDouble(v);
        }
        return out;
    }

    private static String parseAscii(byte[] bytes) {
        int end = bytes.length;
        // Trailing NUL bytes are trimmed so the nodata text parses as a plain number.
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * Byte size of one value for each TIFF field type; 0 marks a type parse skips.
     */
    private static int typeSize(int type) {
        switch (type) {
            case 1:
            case 2:
            case 6:
            case 7:
                return 1;
            case 3:
            case 8:
                return 2;
            case 4:
            case 9:
            case 11:
                return 4;
            case 5:
            case 10:
            case 12:
            case 16:
            case 17:
            case 18:
                return 8;
            default:
                return 0;
        }
    }

    private static int intValue(Map<Integer, long[]> tags, int id, int fallback) {
        long[] v = tags.get(id);
        // Only the first value of a tag is used, narrowed to int.
        return v != null && v.length > 0 ? (int) v[0] : fallback;
    }

    private static int[] toIntArray(long[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (int) values[i];
        }
        return out;
    }

    private static int[] padBits(int[] existing, int samples) {
        int[] out = new int[samples];
        for (int i = 0; i < samples; i++) {
            // Missing positions repeat the last given value, or 8 if the input is empty.
            out[i] = i < existing.length ? existing[i] : (existing.length > 0 ? existing[existing.length - 1] : 8);
        }
        return out;
    }

    private static List<Integer> toList(int[] values) {
        // Predictor.decode takes the bit depths as a List.
        List<Integer> list = new ArrayList<>(values.length);
        for (int v : values) {
            list.add(v);
        }
        return list;
    }

    @Override
    public void close() {
        // The cache is cleared under its lock before the file is closed, so later cache hits
        // cannot return stale blocks.
        synchronized (blockCache) {
            blockCache.clear();
        }
        closeQuietly(channel);
        // Closing continues through every resource even if one fails, because closeQuietly
        // swallows each IOException.
        if (resources != null) {
            for (Closeable c : resources) {
                closeQuietly(c);
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        // Null is ignored, and any IOException from close is discarded.
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
