/*
 * Tests ColorScale's preference and its maths. setLog must write map_scale_log, the key map
 * screens listen for. The maths maps scale positions in 0..1 to values on a linear or a log scale
 * and back, and converts limit positions when the mode changes.
 */
package heatmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorScaleTest {

    @Test
    public void logSettingReachesTheKeyTheMapScreensListenTo() {
        Context context = ApplicationProvider.getApplicationContext();
        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (sp, key) -> changed.add(key);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
        assertFalse(ColorScale.isLog(context));
        ColorScale.setLog(context, true);
        assertTrue(changed.contains("map_scale_log"));
        assertTrue(ColorScale.isLog(context));
    }

    @Test
    public void logPositionsMapToValuesAndBackAndSwitchesKeepTheLimitValues() {
        // On a log scale from 1 to 100, position 0.5 is 1 × 100^0.5 = 10, and position() maps 10
        // back to 0.5.
        assertEquals(10f, ColorScale.value(true, 1, 100, 0.5f), 1e-4f);
        assertEquals(0.5f, ColorScale.position(true, 1, 100, 10), 1e-6f);
        // a range down to zero starts the log scale three decades below max
        assertEquals(0.1f, ColorScale.value(true, 0, 100, 0), 1e-6f);
        // where a log scale can't be drawn the linear one stands in
        assertFalse(ColorScale.logUsable(-5, 0));
        // The linear fallback gives -5 + 0.5 × (0 − (−5)) = −2.5.
        assertEquals(-2.5f, ColorScale.value(true, -5, 0, 0.5f), 1e-6f);

        // Switching from linear to log converts the limits: linear 0.1 of 1..100 is 1 + 0.1 × 99 =
        // 10.9, and the returned log position must map back to that same value.
        float[] log = ColorScale.convertLimits(false, true, 1, 100, 0.1f, 0f);
        // 10.9 (linear 0.1) stays 10.9; 1 stays at the bottom
        assertEquals(10.9f, ColorScale.value(true, 1, 100, log[0]), 1e-3f);
        assertEquals(0f, log[1], 1e-6f);
        // With no change of mode the limits come back exactly as given.
        assertArrayEquals(new float[]{0.3f, 0.2f}, ColorScale.convertLimits(true, true, 1, 100, 0.3f, 0.2f), 0f);
    }
}
