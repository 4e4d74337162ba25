/*
 * String and number constants that the app's components share: intent action names and extra keys,
 * device type codes, connection states, data flag values and a fixed identity for the in-app data
 * source. For example, CompactNotifications builds its turn-off broadcast from
 * ACTION_STOP_FROM_NOTIFICATION. Only demo_mode can change at run time; every other member is a
 * constant.
 */
package org.fe57.atomtag;

public class Constants {
    /**
     * Broadcast action names. Matching is by the string value, so changing a value breaks every
     * sender and receiver that uses the old one.
     */
    public final static String ACTION_CONNECTED = "com.mitavio.scid.ACTION_CONNECTED";
    public final static String ACTION_DISCONNECTED = "com.mitavio.scid.ACTION_DISCONNECTED";
    public final static String ACTION_CONNECTING = "com.mitavio.scid.ACTION_CONNECTING";
    public final static String ACTION_SERVICES_DISCOVERED = "com.mitavio.scid.ACTION_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.mitavio.scid.ACTION_DATA_AVAILABLE";
    /**
     * Each extra key name states the type of value stored under it (BYTE, FLOAT, LONG, STRING),
     * and readers must use the matching getter.
     */
    public final static String EXTRA_DATA_BYTE_BATTERY = "com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY";
    public final static String EXTRA_DATA_BYTE_TEMPERATURE = "com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE";
    public final static String EXTRA_DATA_BYTE_FLAGS = "com.mitavio.scid.EXTRA_DATA_BYTE_FLAGS";
    public final static String EXTRA_DATA_FLOAT_INTENSITY = "com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY";
    public final static String EXTRA_DATA_FLOAT_PRESSURE = "com.mitavio.scid.EXTRA_DATA_FLOAT_PRESSURE";
    public final static String EXTRA_DATA_FLOAT_DOSE = "com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE";
    public final static String EXTRA_DATA_LONG_2S = "com.mitavio.scid.EXTRA_DATA_LONG_2S";
    public final static String EXTRA_DATA_LONG_32S = "com.mitavio.scid.EXTRA_DATA_LONG_32S";
    public final static String EXTRA_DATA_STRING_ADDRESS = "com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS";
    /**
     * The string value ends in "RSSI" rather than following the name of the constant.
     */
    public final static String EXTRA_DATA_LONG_RSSI = "com.mitavio.scid.EXTRA_DATA_RSSI";
    public static final String EXTRA_DOSERATE_MEASURE = "com.mitavio.scid.EXTRA_DOSERATE_MEASURE";
    public static final String EXTRA_PULSES_MEASURE = "com.mitavio.scid.EXTRA_PULSES_MEASURE";
    public static final String EXTRA_MEASURE_TIME = "com.mitavio.scid.EXTRA_MEASURE_TIME";
    public static final String EXTRA_ERROR_MEASURE = "com.mitavio.scid.EXTRA_ERROR_MEASURE";
    public static final String EXTRA_MEASURE_RUNNING = "com.mitavio.scid.EXTRA_MEASURE_RUNNING";
    public static final String EXTRA_SEARCH_ERROR = "com.mitavio.scid.EXTRA_SEARCH_ERROR";
    public static final String EXTRA_REREAD_CONFIG = "com.mitavio.scid.EXTRA_REREAD_CONFIG";
    public static final String ACTION_QUEUE_CHANGED = "com.mitavio.scid.ACTION_QUEUE_CHANGED";
    /**
     * Unlike the prefixed actions above, these two values are short bare strings.
     */
    public static final String ACTION_STOP = "stopAtomService";
    /**
     * CompactNotifications sends this action as a broadcast from the notification's turn-off
     * button.
     */
    public static final String ACTION_STOP_FROM_NOTIFICATION = "stopAtomServiceFromNotif";
    public static final String EXTRA_GPS_READY = "com.mitavio.scid.EXTRA_GPS_READY";
    /**
     * The name and the value differ. Intents carry "GOTO_INTRO", so code must match on the value.
     */
    public static final String SERVICE_WAS_STOPPED = "GOTO_INTRO";
    public static final String ACTION_GOT_BT_PERMISSIONS = "com.mitavio.scid.gotBtPermissions";
    public static final String ACTION_START_ON_BOOT = "com.mitavio.scid.start_on_boot";
    public static final String INTENT_CLOSE_APP = "com.mitavio.scid.closeapp";


    /**
     * A nested interface used only as a namespace for the foreground-start action string.
     */
    public interface ACTION {
        public static final String STARTFOREGROUND_ACTION = "org.fe57.AtomService.action.startforeground";
    }

    /**
     * Device type codes stored as bytes. 0 marks an unknown device, and each known type has its
     * own distinct value from 1 to 8.
     */
    public static final byte DEV_UNKNOWN = 0;
    public static final byte DEV_ATOMTAG = 1;
    public static final byte DEV_ATOMSWIFT = 2;
    public static final byte DEV_ATOMFAST = 3;
    public static final byte DEV_ATOMSTART = 4;
    public static final byte DEV_ATOMGAMMA = 5;
    public static final byte DEV_RADIACODE = 6;
    public static final byte DEV_ATOMSPECTRAAPP = 7;
    public static final byte DEV_OBSIDIAN = 8;

    /**
     * Connection states in the order disconnected, connecting, connected.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final int DATA_FLAG_GM_OVERLOAD = 4;
    public static final int DATA_FLAG_BATTERY_CHARGING = 6;
    public static final int DATA_FLAG_BAD_BATTERY = 7;

    /**
     * Fixed name, a blank firmware string and a placeholder address that together identify the
     * in-app data source as a device.
     */
    public static final String ATOMSPECTRA_APP_NAME = "AtomSpectra App";
    public static final String ATOMSPECTRA_APP_FW = " ";
    public static final String ATOMSPECTRA_APP_ADDR = "00:00:00:00:00:00";
    public static final String ATOMSPECTRA_APP_DATA_RECIEVER = "org.fe57.atomtag.atomspectradata";

    /**
     * Mutable and process-wide, not final. Any code can switch demo mode, and it starts as false.
     */
    public static boolean demo_mode = false;

}
