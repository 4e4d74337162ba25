/*
 * Works out which marker color sources a track's HPoints have data for and cycles through them,
 * producing an availability mask that the count, check and step methods read; a null mask means
 * every origin is available. For a chosen origin it picks the switch icon and the announcement
 * text, and it sets the heat scale's label precision and display factor. It also formats
 * scale-limit labels in the chosen units. Limits keeps four per-origin float arrays and can
 * rebuild them from track data when the scale switches between linear and logarithmic.
 */
package map_tab;

import android.content.Context;

import com.mitavio.scid.Const;
import com.mitavio.scid.R;

import custom_views.HeatScaleView;

import heatmap.ColorScale;
import heatmap.HPoint;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Data source the map marker colors encode. Owns which origins a track can provide,
 * the cycle over the available ones, the per-origin color-scale limits, and
 * the scale labels/units.
 */
public final class MarkerOrigin {

    public static final int DOSE_RATE = 0;
    public static final int CP2S = 1;
    public static final int ALTITUDE = 2;
    public static final int SPEED = 3;
    public static final int MAGNETIC = 4;
    public static final int TEMPERATURE = 5;
    public static final int PRESSURE = 6;
    /**
     * COUNT sizes every per-origin array and bounds every loop and range check here, so a new
     * origin needs a value below it and COUNT raised to match.
     */
    public static final int COUNT = 7;

    private MarkerOrigin() {}

    /** Which origins have data. DOSE_RATE is always present. */
    public static boolean[] availableIn(List<HPoint> points) {
        boolean[] available = new boolean[COUNT];
        available[DOSE_RATE] = true;
        for (HPoint p : points) {
            // allFound becomes true only when every non-dose origin has been seen, which lets the
            // scan stop early instead of walking the whole track; an empty list leaves only
            // DOSE_RATE set.
            boolean allFound = true;
            for (int origin = CP2S; origin < COUNT; origin++) {
                // Checking the mask first avoids calling hasMetric again for an origin that is
                // already known.
                if (!available[origin] && p.hasMetric(origin)) {
                    available[origin] = true;
                }
                allFound &= available[origin];
            }
            if (allFound) break;
        }
        return available;
    }

    /** Number of available origins; with a null mask, every origin counts. */
    public static int countAvailable(boolean[] available) {
        // A null mask counts all 7 origins, which matches isAvailable treating null as all
        // present.
        if (available == null) return COUNT;
        int count = 0;
        for (boolean per : available) {
            if (per) count++;
        }
        return count;
    }

    /** A null mask treats every origin as available. */
    public static boolean isAvailable(int origin, boolean[] available) {
        // The range check comes before any array access, so an invalid origin returns false
        // instead of throwing, even when the mask is null.
        if (origin < 0 || origin >= COUNT) return false;
        return available == null || available[origin];
    }

    /**
     * Next available origin in the given direction, wrapping around; DOSE_RATE for an
     * invalid origin or when none is available.
     */
    public static int step(int origin, int dir, boolean[] available) {
        if (origin < 0 || origin >= COUNT) return DOSE_RATE;
        int candidate = origin;
        // At most COUNT steps are taken. The seventh step lands back on the start, so a start that
        // is the only available origin returns itself. floorMod keeps negative sums in 0..6. For
        // example, origin 0 with dir -1 gives 6, and origin 6 with dir +1 gives 0.
        for (int i = 0; i < COUNT; i++) {
            candidate = Math.floorMod(candidate + dir, COUNT);
            if (isAvailable(candidate, available)) {
                return candidate;
            }
        }
        // This is reached only when no origin in the mask is available, such as an all-false mask.
        return DOSE_RATE;
    }

    public static int iconRes(int origin) {
        // DOSE_RATE shares the default branch, so any unknown origin also gets the dose-rate icon.
        switch (origin) {
            case CP2S: return R.drawable.ic_switch_cp2s;
            case ALTITUDE: return R.drawable.ic_switch_alt;
            case SPEED: return R.drawable.ic_switch_spd;
            case MAGNETIC: return R.drawable.ic_magicon;
            case TEMPERATURE: return R.drawable.ic_switch_temp;
            case PRESSURE: return R.drawable.ic_switch_press;
            case DOSE_RATE:
            default: return R.drawable.ic_switch_dr;
        }
    }

    /** Announcement text for switching the marker origin; null for an unknown origin. */
    public static String announcement(Context context, int origin, String magneticUnits) {
        // The prefix is looked up before the switch, so an unknown origin still reads the resource
        // before it returns null.
        String prefix = context.getString(R.string.marker_origin_set_to) + " ";
        switch (origin) {
            case DOSE_RATE:
                return prefix + context.getString(R.string.doserate);
            case CP2S:
                return prefix + context.getString(R.string.units_cp2s) + " ("
                        + context.getString(R.string.units_cp2s_descr) + ")";
            case ALTITUDE:
                return prefix + context.getString(R.string.Altitude_full) + " ("
                        + context.getString(R.string.units_meters) + ")";
            case SPEED:
                return prefix + context.getString(R.string.Speed_full) + " ("
                        + context.getString(R.string.units_meters_per_sec) + ")";
            case MAGNETIC:
                // The magnetic units string is inserted as given and is not looked up as a
                // resource.
                return prefix + context.getString(R.string.magnetic_full) + " (" + magneticUnits + ")";
            case TEMPERATURE:
                return prefix + context.getString(R.string.temperature_full) + " ("
                        + context.getString(R.string.units_celsius) + ")";
            case PRESSURE:
                return prefix + context.getString(R.string.pressure_full) + " ("
                        + context.getString(R.string.units_pressure_mmHg) + ")";
            default:
                return null;
        }
    }

    /** Label precision and displayed-value scale of the heat scale for the origin. */
    public static void formatScale(HeatScaleView heatScaleView, int origin, String drUnits, String magneticUnits) {
        // The unit strings are compared case-sensitively. Integer labels are used for altitude,
        // and for magnetic only when the units are "nt".
        if (origin == ALTITUDE) {
            heatScaleView.setFormatInt();
        } else if ("nt".equals(magneticUnits) && origin == MAGNETIC) {
            heatScaleView.setFormatInt();
        } else {
            heatScaleView.setFormatFloat();
        }

        // The display factor is chosen separately from the format. Dose rate in "urh" is shown at
        // 100 times, magnetic in "ut" at 0.001 times, and everything else at 1.
        if ("urh".equals(drUnits) && origin == DOSE_RATE) {
            heatScaleView.setScale(100.0f);
        } else if ("ut".equals(magneticUnits) && origin == MAGNETIC) {
            heatScaleView.setScale(0.001f);
        } else {
            heatScaleView.setScale(1.0f);
        }
    }

    /** Label text for one scale limit, converted to the units displayed for the origin. */
    public static String formatLimit(float value, int origin, String drUnits, String magneticUnits) {
        String pattern;
        if (origin == DOSE_RATE) {
            if ("urh".equals(drUnits)) {
                // A dose limit in "urh" is multiplied by Const.K and shown with two decimals. In
                // other units the stored value is shown with four decimals.
                value *= Const.K;
                pattern = "%.2f";
            } else {
                pattern = "%.4f";
            }
        } else if (origin == MAGNETIC) {
            if ("ut".equals(magneticUnits)) {
                // The same 0.001 factor that formatScale uses for "ut" applies here. For example,
                // 52000 becomes 52.0 and is printed as "52.0".
                value *= 0.001f;
                pattern = "%.1f";
            } else {
                pattern = "%.0f";
            }
        } else if (origin == ALTITUDE) {
            pattern = "%.0f";
        } else if (origin == TEMPERATURE || origin == PRESSURE) {
            pattern = "%.1f";
        } else {
            pattern = "%.2f";
        }
        // Locale.US forces a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, pattern, value);
    }

    /** Per-origin color-scale limits: the scale extremes and the model range. */
    public static final class Limits {

        /**
         * Every origin starts with limits from 0 up to 1 until save overwrites them.
         */
        private final float[] scaleUp = filled(1f);
        private final float[] scaleBottom = filled(0f);
        private final float[] modelUp = filled(1f);
        private final float[] modelBottom = filled(0f);

        private static float[] filled(float value) {
            float[] arr = new float[COUNT];
            Arrays.fill(arr, value);
            return arr;
        }

        public void save(int origin, float sUp, float sBottom, float mUp, float mBottom) {
            // A save for an out-of-range origin is dropped without any effect.
            if (origin < 0 || origin >= COUNT) return;
            scaleUp[origin] = sUp;
            scaleBottom[origin] = sBottom;
            modelUp[origin] = mUp;
            modelBottom[origin] = mBottom;
        }

        /**
         * The getters clamp the index, so an invalid origin reads the DOSE_RATE limits instead of
         * throwing.
         */
        public float scaleUp(int origin) { return scaleUp[clamp(origin)]; }
        public float scaleBottom(int origin) { return scaleBottom[clamp(origin)]; }
        public float modelUp(int origin) { return modelUp[clamp(origin)]; }
        public float modelBottom(int origin) { return modelBottom[clamp(origin)]; }

        /** Recompute all limits from the track data for a linear/log representation switch. */
        public void convertScale(boolean fromLog, boolean toLog, List<HPoint> points) {
            // Every origin is recomputed, including those the track has no data for.
            for (int origin = 0; origin < COUNT; origin++) {
                float[] minMax = HPoint.metricRange(points, origin);
                // The scale and model limits are converted against the same data range. Element 0
                // is the upper limit and element 1 the lower one, which is the order save expects.
                float[] sLims = ColorScale.convertLimits(fromLog, toLog, minMax[0], minMax[1],
                        scaleUp[origin], scaleBottom[origin]);
                float[] mLims = ColorScale.convertLimits(fromLog, toLog, minMax[0], minMax[1],
                        modelUp[origin], modelBottom[origin]);
                save(origin, sLims[0], sLims[1], mLims[0], mLims[1]);
            }
        }

        private static int clamp(int origin) {
            return (origin >= 0 && origin < COUNT) ? origin : DOSE_RATE;
        }
    }
}
