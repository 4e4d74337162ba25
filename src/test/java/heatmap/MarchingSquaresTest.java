package heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarchingSquaresTest {

    /** The region a contour fills, in grid cells scaled by 10 (grid point row r, column c at 10c, 10r). */
    private static Region filled(Path contour) {
        Matrix toPixels = new Matrix();
        toPixels.setTranslate(-1, -1);
        toPixels.postScale(10, 10);
        Path scaled = new Path();
        scaled.addPath(contour, toPixels);
        Region region = new Region();
        region.setPath(scaled, new Region(-20, -20, 200, 200));
        return region;
    }

    @Test
    public void eachLevelFillsWhereTheGridReachesItWithHolesLeftOpen() {
        // a ring of 5 around a centre of 1, on a floor of 0
        double[][] grid = new double[9][9];
        for (int r = 2; r <= 6; r++)
            for (int c = 2; c <= 6; c++)
                grid[r][c] = (r == 2 || r == 6 || c == 2 || c == 6) ? 5 : 1;
        Path[] contours = new MarchingSquares().buildContours(grid, new double[]{0.5, 3, 9});
        assertEquals(3, contours.length);

        Region low = filled(contours[0]), ring = filled(contours[1]);
        assertTrue(low.contains(40, 40));
        assertTrue(low.contains(20, 40));
        assertFalse(low.contains(5, 5));
        // the level-3 band is the ring; the centre inside it stays open
        assertTrue(ring.contains(20, 40));
        assertTrue(ring.contains(60, 60));
        assertFalse(ring.contains(40, 40));
        assertFalse(ring.contains(5, 40));
        // the band edge sits where the values cross the level: 3 of the way 0 to 5, at column 1.6
        assertTrue(ring.contains(18, 40));
        assertFalse(ring.contains(14, 40));
        assertTrue(filled(contours[2]).isEmpty());
    }

    @Test
    public void aLevelTheWholeGridReachesFillsItToItsEdges() {
        double[][] grid = {{2, 2, 2}, {2, 2, 2}};
        Region all = filled(new MarchingSquares().buildContours(grid, new double[]{1})[0]);
        assertTrue(all.contains(1, 1));
        assertTrue(all.contains(19, 9));
        assertFalse(all.contains(21, 5));
        assertFalse(all.contains(5, 11));
    }
}
