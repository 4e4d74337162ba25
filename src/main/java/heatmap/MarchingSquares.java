package heatmap;

import android.graphics.Path;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contours of a grid of values: for each level, the region where the value is at least the
 * level, as closed outlines. The grid is surrounded by one cell of "below every level", so each
 * region closes at the grid border; coordinates are x = column + 1, y = row + 1.
 */
class MarchingSquares {
    private static final int CORNER = 0, HORIZONTAL = 1, VERTICAL = 2;

    private double[][] values;
    private int rows, cols;
    private double level;

    /** One path per level, in the order of {@code levels}. */
    Path[] buildContours(double[][] grid, double[] levels) {
        rows = grid.length + 2;
        cols = (grid.length > 0 ? grid[0].length : 0) + 2;
        values = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean inside = r > 0 && c > 0 && r < rows - 1 && c < cols - 1;
                values[r][c] = inside ? grid[r - 1][c - 1] : Double.NEGATIVE_INFINITY;
            }
        }
        Path[] paths = new Path[levels.length];
        for (int i = 0; i < levels.length; i++) {
            level = levels[i];
            paths[i] = contour();
        }
        return paths;
    }

    private Path contour() {
        // Each cell adds the outline of its part of the region, clockwise; a side that two cells
        // share is walked once each way and cancels, so only the region's outline is left.
        Set<Long> edges = new LinkedHashSet<>();
        for (int r = 0; r < rows - 1; r++) {
            for (int c = 0; c < cols - 1; c++) {
                long[] corners = {key(CORNER, r, c), key(CORNER, r, c + 1), key(CORNER, r + 1, c + 1), key(CORNER, r + 1, c)};
                long[] sides = {key(HORIZONTAL, r, c), key(VERTICAL, r, c + 1), key(HORIZONTAL, r + 1, c), key(VERTICAL, r, c)};
                boolean[] in = {inside(r, c), inside(r, c + 1), inside(r + 1, c + 1), inside(r + 1, c)};
                boolean saddle = in[0] == in[2] && in[1] == in[3] && in[0] != in[1];
                double centre = (values[r][c] + values[r][c + 1] + values[r + 1][c + 1] + values[r + 1][c]) / 4;
                if (saddle && !(centre >= level)) {
                    // Two separate corners: one triangle each
                    int first = in[0] ? 0 : 1;
                    for (int k = first; k < 4; k += 2) {
                        addLoop(edges, new long[]{corners[k], sides[k], sides[(k + 3) % 4]});
                    }
                    continue;
                }
                long[] loop = new long[8];
                int n = 0;
                for (int k = 0; k < 4; k++) {
                    if (in[k]) loop[n++] = corners[k];
                    if (in[k] != in[(k + 1) % 4]) loop[n++] = sides[k];
                }
                if (n > 0) {
                    long[] trimmed = new long[n];
                    System.arraycopy(loop, 0, trimmed, 0, n);
                    addLoop(edges, trimmed);
                }
            }
        }
        Map<Long, Long> next = new HashMap<>();
        for (long edge : edges) {
            next.put(edge / vertexCount(), edge % vertexCount());
        }
        Path path = new Path();
        while (!next.isEmpty()) {
            long start = next.keySet().iterator().next();
            float[] p = point(start);
            path.moveTo(p[0], p[1]);
            Long vertex = next.remove(start);
            while (vertex != null && vertex != start) {
                p = point(vertex);
                path.lineTo(p[0], p[1]);
                vertex = next.remove(vertex);
            }
            path.close();
        }
        return path;
    }

    private void addLoop(Set<Long> edges, long[] loop) {
        for (int k = 0; k < loop.length; k++) {
            long from = loop[k], to = loop[(k + 1) % loop.length];
            if (!edges.remove(to * vertexCount() + from)) edges.add(from * vertexCount() + to);
        }
    }

    private boolean inside(int r, int c) {
        return values[r][c] >= level;
    }

    private long vertexCount() {
        return 3L * rows * cols;
    }

    private long key(int type, int r, int c) {
        return ((long) type * rows + r) * cols + c;
    }

    /** A corner, or where the level crosses the side from (r, c) to the next corner right or down. */
    private float[] point(long key) {
        int c = (int) (key % cols);
        int r = (int) (key / cols % rows);
        int type = (int) (key / cols / rows);
        if (type == CORNER) return new float[]{c, r};
        double a = values[r][c];
        double b = type == HORIZONTAL ? values[r][c + 1] : values[r + 1][c];
        // The border lies below every level; the crossing then sits on the grid's own corner
        double t = a == Double.NEGATIVE_INFINITY ? 1 : b == Double.NEGATIVE_INFINITY ? 0 : (level - a) / (b - a);
        return type == HORIZONTAL ? new float[]{(float) (c + t), r} : new float[]{c, (float) (r + t)};
    }
}
