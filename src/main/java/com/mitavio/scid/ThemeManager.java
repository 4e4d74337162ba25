/*
 * Maps the stored app_theme preference ("auto", "day", "night") to an AppCompat night mode and
 * applies it process-wide. getValue is the single read path. It returns "night" for a null
 * context, a missing or null value, or any exception while reading. apply(Context) and isNightMode
 * both go through it, and toNightMode decides the mode that apply sets.
 */
package com.mitavio.scid;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public final class ThemeManager {
    public static final String VALUE_AUTO = "auto";
    public static final String VALUE_DAY = "day";
    public static final String VALUE_NIGHT = "night";
    public static final String DEFAULT_VALUE = VALUE_NIGHT;

    private ThemeManager() {
    }

    @NonNull
    public static String getValue(@Nullable Context context) {
        if (context == null) {
            return DEFAULT_VALUE;
        }
        try {
            String value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString(AppPrefs.APP_THEME, DEFAULT_VALUE);
            return value != null ? value : DEFAULT_VALUE;
        } catch (Exception ignored) {
            return DEFAULT_VALUE;
        }
    }

    public static void apply(@Nullable Context context) {
        apply(getValue(context));
    }

    public static void apply(@Nullable String theme) {
        AppCompatDelegate.setDefaultNightMode(toNightMode(theme));
    }

    /**
     * "day" gives MODE_NIGHT_NO and "auto" gives MODE_NIGHT_FOLLOW_SYSTEM. Everything else,
     * including "night", null and unknown strings, gives MODE_NIGHT_YES.
     */
    public static int toNightMode(@Nullable String theme) {
        if (VALUE_DAY.equals(theme)) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if (VALUE_AUTO.equals(theme)) {
            return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        return AppCompatDelegate.MODE_NIGHT_YES;
    }

    /**
     * Explicit "day" and "night" answer directly. Any other stored value is resolved from the
     * current configuration, so the result follows the system setting.
     */
    public static boolean isNightMode(@Nullable Context context) {
        String theme = getValue(context);
        if (VALUE_DAY.equals(theme)) {
            return false;
        }
        if (VALUE_NIGHT.equals(theme)) {
            return true;
        }
        if (context == null) {
            return true;
        }
        int uiMode = context.getResources().getConfiguration().uiMode;
        // Only the night bits of uiMode are compared; masking them out ignores the type bits
        // stored in the same int.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
