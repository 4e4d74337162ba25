package heatmap;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The heat scale's mapping between a slider position (0 at the bottom, 1 at the top) and a metric
 * value, linear or logarithmic. The choice is kept in the default preferences under
 * {@link #PREF_KEY}, which the map screens listen to.
 * <p>
 * A log scale runs from {@link #low} to max; where it can't be used ({@link #logUsable} false) it
 * falls back to the linear one.
 */
public final class ColorScale {
    private static final String PREF_KEY = "map_scale_log";

    /** Decades shown below max when the range reaches zero or below. */
    private static final double DECADES = 3;

    private ColorScale() {
    }

    public static boolean isLog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY, false);
    }

    public static void setLog(Context context, boolean log) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_KEY, log).apply();
    }

    /** A log scale needs a positive max above its lower bound. */
    public static boolean logUsable(double min, double max) {
        return max > 0 && low(min, max) < max;
    }

    /** The positive lower bound of a log scale: min, or DECADES below max when min is not positive. */
    public static double low(double min, double max) {
        return min > 0 ? min : max / Math.pow(10, DECADES);
    }

    /** The metric value at a slider position. */
    public static float value(boolean log, float min, float max, float position) {
        if (!log || !logUsable(min, max))
            return min + (max - min) * position;
        double lo = low(min, max);
        return (float) (lo * Math.pow(max / lo, position));
    }

    /** The slider position of a metric value, the inverse of {@link #value}. */
    public static float position(boolean log, float min, float max, float value) {
        if (!log || !logUsable(min, max))
            return max == min ? 0f : (value - min) / (max - min);
        double lo = low(min, max);
        if (value <= 0)
            return 0f;
        return (float) (Math.log(value / lo) / Math.log(max / lo));
    }

    /**
     * The up and bottom slider positions that keep their metric values when the scale changes
     * from one kind to the other, kept within 0..1: {newUp, newBottom}.
     */
    public static float[] convertLimits(boolean fromLog, boolean toLog, float min, float max,
                                        float up, float bottom) {
        if (fromLog == toLog)
            return new float[]{up, bottom};
        float newUp = position(toLog, min, max, value(fromLog, min, max, up));
        float newBottom = position(toLog, min, max, value(fromLog, min, max, bottom));
        return new float[]{clamp(newUp), clamp(newBottom)};
    }

    private static float clamp(float p) {
        return Float.isNaN(p) ? 0f : Math.max(0f, Math.min(1f, p));
    }
}
