/*
 * Static catalog for the marker dialog: the list of sections, the fields with their label
 * resources and owning sections, and helpers that keep the user's favorite fields in shared
 * preferences as a comma-separated string. MarkerBaloonBuilder uses SECTIONS and FIELDS to build
 * and order its output sections. MarkerFavoritesDialogFragment uses them to list checkboxes and
 * save the choice. The array order sets the default section order, the order of fields in the
 * dialog and the order in which saved favorite keys are written.
 */
package map_tab;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Каталог разделов и полей диалога маркера (настройки + избранное).
 */
public final class MarkerDetailsFields {

    /**
     * Boolean key; it reads as false when unset.
     */
    public static final String PREF_FAVORITES_ENABLED = "marker_details_favorites_enabled";
    /**
     * Comma-separated field keys, written by saveFavorites and parsed by getFavoriteKeys.
     */
    public static final String PREF_FAVORITES_FIELDS = "marker_details_favorites_fields";

    public static final String SECTION_DEVICEINFO = "deviceinfo";
    public static final String SECTION_METRICS = "metrics";
    public static final String SECTION_GEO = "geo";
    public static final String SECTION_SENSORS = "sensors";
    /**
     * Favorites has no fields of its own. fieldsOf returns an empty list for it, and
     * MarkerBaloonBuilder fills it from rows of the other sections.
     */
    public static final String SECTION_FAVORITES = "favorites";

    /**
     * These keys are what favorites store and what Row.fieldKey holds. Renaming one orphans saved
     * selections, which getFavoriteKeys then drops.
     */
    public static final String DEVICE = "device";
    public static final String SEARCH_MODE = "search_mode";
    public static final String DOSE_RATE = "dose_rate";
    public static final String CPS = "cps";
    public static final String CP2S = "cp2s";
    public static final String ERROR = "error";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ACCURACY = "accuracy";
    public static final String ALTITUDE = "altitude";
    public static final String SPEED = "speed";
    public static final String MAGNETOMETER = "magnetometer";
    public static final String MAG_ACCURACY = "mag_accuracy";
    public static final String TEMPERATURE = "temperature";
    public static final String PRESSURE = "pressure";

    public static final class Section {
        public final String key;
        public final int titleRes;

        Section(String key, int titleRes) {
            this.key = key;
            this.titleRes = titleRes;
        }
    }

    public static final class Field {
        public final String key;
        public final int labelRes;
        public final String sectionKey;

        Field(String key, int labelRes, String sectionKey) {
            this.key = key;
            this.labelRes = labelRes;
            this.sectionKey = sectionKey;
        }
    }

    /**
     * Default section order. orderedSectionKeys uses each index as the insertion point for a
     * section missing from the saved order.
     */
    public static final Section[] SECTIONS = new Section[] {
            new Section(SECTION_FAVORITES, R.string.marker_details_favorites_section),
            new Section(SECTION_DEVICEINFO, R.string.marker_details_deviceinfo_section),
            new Section(SECTION_METRICS, R.string.marker_details_metrics_section),
            new Section(SECTION_GEO, R.string.marker_details_geo_section),
            new Section(SECTION_SENSORS, R.string.marker_details_sensors_section),
    };

    /**
     * Each sectionKey here must also appear in SECTIONS, because MarkerBaloonBuilder looks up its
     * output section by this key.
     */
    public static final Field[] FIELDS = new Field[] {
            new Field(DEVICE, R.string.marker_details_device_label, SECTION_DEVICEINFO),
            new Field(SEARCH_MODE, R.string.marker_details_searchmode_label, SECTION_DEVICEINFO),
            new Field(DOSE_RATE, R.string.marker_details_doserate, SECTION_METRICS),
            new Field(CPS, R.string.units_cps, SECTION_METRICS),
            new Field(CP2S, R.string.units_cp2s, SECTION_METRICS),
            new Field(ERROR, R.string.marker_details_search_error, SECTION_METRICS),
            new Field(LATITUDE, R.string.marker_details_latitude, SECTION_GEO),
            new Field(LONGITUDE, R.string.marker_details_longitude, SECTION_GEO),
            new Field(ACCURACY, R.string.marker_details_accuracy, SECTION_GEO),
            new Field(ALTITUDE, R.string.marker_details_altitude, SECTION_GEO),
            new Field(SPEED, R.string.marker_details_speed, SECTION_GEO),
            new Field(MAGNETOMETER, R.string.marker_details_magnetometer, SECTION_SENSORS),
            new Field(MAG_ACCURACY, R.string.marker_details_mag_accuracy, SECTION_SENSORS),
            new Field(TEMPERATURE, R.string.marker_details_temperature, SECTION_SENSORS),
            new Field(PRESSURE, R.string.marker_details_pressure, SECTION_SENSORS),
    };

    private MarkerDetailsFields() {
    }

    /**
     * Linear search that returns null for an unknown or null key.
     */
    public static Field findField(String fieldKey) {
        for (final Field field : FIELDS) {
            if (field.key.equals(fieldKey)) return field;
        }
        return null;
    }

    /**
     * Keeps FIELDS order; the result is empty for favorites or an unknown key.
     */
    public static List<Field> fieldsOf(String sectionKey) {
        final List<Field> result = new ArrayList<>();
        for (final Field field : FIELDS) {
            if (field.sectionKey.equals(sectionKey)) result.add(field);
        }
        return result;
    }

    public static boolean isFavoritesEnabled(SharedPreferences sp) {
        return sp.getBoolean(PREF_FAVORITES_ENABLED, false);
    }

    /**
     * Unknown keys are dropped and repeats collapse, while the LinkedHashSet keeps the stored
     * order.
     */
    public static Set<String> getFavoriteKeys(SharedPreferences sp) {
        final Set<String> result = new LinkedHashSet<>();
        for (final String key : splitKeys(sp.getString(PREF_FAVORITES_FIELDS, ""))) {
            if (findField(key) != null) result.add(key);
        }
        return result;
    }

    /**
     * Keys are written in FIELDS order whatever the input order, and unknown keys are dropped.
     * apply writes to disk asynchronously, but later reads from the same SharedPreferences already
     * see the new values.
     */
    public static void saveFavorites(SharedPreferences sp, boolean enabled, Collection<String> fieldKeys) {
        final List<String> ordered = new ArrayList<>();
        for (final Field field : FIELDS) {
            if (fieldKeys.contains(field.key)) ordered.add(field.key);
        }
        sp.edit()
                .putBoolean(PREF_FAVORITES_ENABLED, enabled)
                .putString(PREF_FAVORITES_FIELDS, joinKeys(ordered))
                .apply();
    }

    public static String joinKeys(Collection<String> keys) {
        return TextUtils.join(",", keys);
    }

    /**
     * Null or empty input gives an empty list. Parts are trimmed and blanks skipped, so " cps,
     * ,error" gives [cps, error].
     */
    public static List<String> splitKeys(String joined) {
        final List<String> result = new ArrayList<>();
        if (joined == null || joined.isEmpty()) return result;
        for (final String part : joined.split(",")) {
            final String trimmed = part.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }
}
