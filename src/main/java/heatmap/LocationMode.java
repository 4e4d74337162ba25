/*
 * Reads the location-mode preference and narrows it to one of two string constants, with best
 * accuracy as the fallback.
 */
package heatmap;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class LocationMode {
    public static final String PREF_KEY = "location_mode";
    public static final String BEST_ACCURACY = "best_accuracy";
    public static final String LAST_UPDATED = "last_updated";

    private LocationMode() {
    }

    public static String read(Context context) {
        return read(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static String read(SharedPreferences sharedPreferences) {
        if (sharedPreferences == null) {
            return BEST_ACCURACY;
        }

        String value = sharedPreferences.getString(PREF_KEY, BEST_ACCURACY);
        // Any stored value other than last_updated, including unknown strings, becomes
        // best_accuracy, so callers only ever see one of the two constants.
        return LAST_UPDATED.equals(value) ? LAST_UPDATED : BEST_ACCURACY;
    }

    public static boolean isLastUpdated(String mode) {
        return LAST_UPDATED.equals(mode);
    }
}
