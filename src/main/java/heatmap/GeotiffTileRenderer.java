/*
 * Renders one square slippy-map tile from a north-up raster. For each pixel centre it finds
 * longitude and latitude with the inverse spherical Mercator formulas, converts them to the
 * raster's model units (degrees, or meters for Mercator) and floors the result to a source column
 * and row. A north-up raster lets columns depend only on x and rows only on y, so two lookup
 * arrays of tileSize entries each replace per-pixel math. It returns null when no non-transparent
 * pixel was found.
 */
package heatmap;

import android.graphics.Color;

/**
 * Renders slippy-map XYZ tiles by reprojecting a north-up raster onto tile coordinates.
 */
public final class GeotiffTileRenderer {

    public static final int PROJECTION_GEOGRAPHIC = 0;
    public static final int PROJECTION_MERCATOR = 1;

    /**
     * Equatorial radius of WGS84, used as the sphere radius for Mercator meters.
     */
    private static final double EARTH_RADIUS = 6_378_137.0;

    public interface ArgbSampler {
        int argbAt(int col, int row);

        int sourceWidth();

        int sourceHeight();
    }

    private GeotiffTileRenderer() {
    }

    public static int[] render(ArgbSampler sampler,
                               int projection,
                               double originX,
                               double originY,
                               double pixelSizeX,
                               double pixelSizeY,
                               int tileX,
                               int tileY,
                               int zoom,
                               int tileSize) {
        final int width = sampler.sourceWidth();
        final int height = sampler.sourceHeight();
        // World width in pixels at this zoom, tileSize * 2^zoom. The long shift avoids int
        // overflow at high zoom levels.
        final double n = (double) tileSize * (1L << zoom);

        final int[] colIndex = new int[tileSize];
        for (int px = 0; px < tileSize; px++) {
            // Adding 0.5 samples each pixel at its centre rather than at its edge.
            final double globalX = (double) tileX * tileSize + px + 0.5;
            final double lon = (globalX / n) * 360.0 - 180.0;
            final double modelX = projection == PROJECTION_MERCATOR
                    ? Math.toRadians(lon) * EARTH_RADIUS
                    : lon;
            // floor rather than a cast, so a position slightly left of the origin gives -1 and is
            // marked outside instead of landing on column 0.
            final int ci = (int) Math.floor((modelX - originX) / pixelSizeX);
            colIndex[px] = (ci < 0 || ci >= width) ? -1 : ci;
        }

        final int[] rowIndex = new int[tileSize];
        for (int py = 0; py < tileSize; py++) {
            final double globalY = (double) tileY * tileSize + py + 0.5;
            // Maps global y from 0..n onto +1..-1. atan(sinh) turns that into latitude, reaching
            // about ±85.05 degrees at the world's edges.
            final double mercatorN = 1.0 - globalY * 2.0 / n;
            final double latRad = Math.atan(Math.sinh(Math.PI * mercatorN));
            final double modelY = projection == PROJECTION_MERCATOR
                    ? Math.log(Math.tan(latRad / 2.0 + Math.PI / 4.0)) * EARTH_RADIUS
                    : Math.toDegrees(latRad);
            final int ri = (int) Math.floor((originY - modelY) / pixelSizeY);
            rowIndex[py] = (ri < 0 || ri >= height) ? -1 : ri;
        }

        // Cells that are skipped stay 0, which equals Color.TRANSPARENT.
        final int[] output = new int[tileSize * tileSize];
        boolean hasVisibleData = false;

        for (int py = 0; py < tileSize; py++) {
            final int ri = rowIndex[py];
            if (ri < 0) {
                continue;
            }
            final int rowBase = py * tileSize;
            for (int px = 0; px < tileSize; px++) {
                final int ci = colIndex[px];
                if (ci < 0) {
                    continue;
                }
                final int argb = sampler.argbAt(ci, ri);
                if (argb != Color.TRANSPARENT) {
                    output[rowBase + px] = argb;
                    hasVisibleData = true;
                }
            }
        }

        // null lets callers treat a tile with no visible data as empty without scanning it.
        return hasVisibleData ? output : null;
    }
}
