/*
 * Holds the SharedPreferences key strings that the app's screens and services use to store
 * settings, plus one mutable demo flag. The value of each constant, not its name, is the key on
 * disk. Changing a string therefore leaves any value already saved under the old key unread.
 * ThemeManager reads APP_THEME through this class.
 */
package com.mitavio.scid;

public class AppPrefs {
    public static final String FIRST_START_KEY = "first_start";
    public static final String KEY_LAST_DEVICE_TYPE = "lastdevicetype";
    public static final String FREQ_AUTO_KEY = "freq_auto";
    public static final String PREF_THRESHOLD_URH = "threshurh";
    public static final String LAST_USED_DEVICE_ADDR = "lastuseddeviceaddr";
    public static final String FREQ_FIXED_KEY = "freq_fixed";
    public static final String PREF_UNITS = "units";
    public static final String GRAPH_AUTOSCALE = "autoscale";
    public static final String GRAPH_UPDATE_PERIOD = "updatePeriod";

    public static final String TEMPERATURE_UNITS = "temp_units";

    public static final String LAST_USER_LAT = "userlat";
    public static final String LAST_USER_LON = "userlon";
    public static final String LAST_USER_ZOOM = "userzoom";

    public static final String DIST_BETWEEN_MARKERS = "dist_between_markers";

    public static final String ATOMFAST_URL = "atomfast_url";

    public static final String MAPS_MODE = "maps_mode";
    public static final String MAPS_ACCURACY_PREF = "maps_accuracy";
    public static final String APP_LANG = "lang";
    /**
     * Read by ThemeManager.getValue, which falls back to "night" when nothing is stored under this
     * key.
     */
    public static final String APP_THEME = "app_theme";
    public static final String LOAD_MARKERS = "load_markers";

    public static final String LAST_USED_MAP_ID = "lastusedMapid";

    public static final String CHECK_APP_UPDATES = "chek_app_updates";
    public static final String APP_UPDATES_CHANNEL = "app_updates_channel";

    public static final String PREF_SEARCH_MODE_ALT = "search_alt";
    public static final String PREF_SM_TYPE = "search_mode_type";

    public final static String WORK_FOREGROUND = "work_foreground";

    public final static String SILENT_MODE = "false";

    /**
     * Process-wide mutable static, separate from MyApplication.demo_mode; setting one does not
     * change the other.
     */
    public static boolean demo_mode = false;

}
