/*
 * Turns a Bluetooth LE device into an IDevice. Notifications on the measurement characteristic are
 * decoded into dose, intensity, counts, battery and temperature. Each decoded packet drives a
 * measurement session, the auto-threshold, alarms, map markers, the archive and a local broadcast.
 * Each setter builds a byte frame and queues it through IBTCommunication, parking the intended
 * values in newState. The read and write callbacks meet in parseAnswer, which copies newState into
 * state once a write completes, or decodes the bytes of a read. A connection runs in order:
 * onConnectionStateChange, then service discovery, then onServicesDiscovered, which enables
 * notifications and queues the initial reads.
 */
package org.fe57.atomtag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import archive.ArchiveModel;

import com.mitavio.scid.Const;
import com.mitavio.scid.Log;

import heatmap.MapController;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import model.CupboardSQLiteOpenHelper;
import model.DeviceEntity;
import model.DeviceRegistryModel;

import utils.MyUtils;

import static org.fe57.atomtag.GattAttributes.CLIENT_CHARACTERISTIC_CONFIG;
import static org.fe57.atomtag.GattAttributes.THRESHOLD_CHARS_UUID;
import static org.fe57.atomtag.GattAttributes.UUID_CALIBRATION;
import static org.fe57.atomtag.GattAttributes.UUID_CONFIG;
import static org.fe57.atomtag.GattAttributes.UUID_CONFIG2;
import static org.fe57.atomtag.GattAttributes.UUID_DEVICE_INFORMATION_SERVICE;
import static org.fe57.atomtag.GattAttributes.UUID_FIRMWARE_REVISION;
import static org.fe57.atomtag.GattAttributes.UUID_MEASUREMENT;
import static org.fe57.atomtag.GattAttributes.UUID_MEASUREMENT2;
import static org.fe57.atomtag.GattAttributes.UUID_SERVICE;
import static org.fe57.atomtag.GattAttributes.UUID_TEXT_DESCRIPTION;
import static org.fe57.atomtag.IDevice.PulsesResp.BEEPS;
import static org.fe57.atomtag.IDevice.PulsesResp.CLICKS;
import static org.fe57.atomtag.IDevice.PulsesResp.NO_SOUND;
import static org.fe57.atomtag.IDevice.ThreshSound.DISABLED;
import static org.fe57.atomtag.IDevice.ThreshSound.SOUND;
import static org.fe57.atomtag.IDevice.ThreshSound.SOUND_VIBRO;

public
class AtomDeviceAPI implements IBTCommunication.Callbacks, IDevice {

    /**
     * Action names for local broadcasts; makeGattUpdateIntentFilter registers these six.
     */
    public final static String ACTION_GATT_CONNECTED = "com.mitavio.scid.ACTION_GATT_CONNECTED";
    public final static String ACTION_CONNECTING = "com.mitavio.scid.ACTION_CONNECTING";
    public final static String ACTION_GATT_DISCONNECTED = "com.mitavio.scid.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.mitavio.scid.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.mitavio.scid.ACTION_DATA_AVAILABLE";
    public static final String ACTION_QUEUE_CHANGED = "com.mitavio.scid.ACTION_QUEUE_CHANGED";
    /**
     * Extra keys placed on the ACTION_DATA_AVAILABLE intent built by the measurement overload of
     * broadcastUpdate.
     */
    public final static String EXTRA_DATA_FLOAT_DOSE = "com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE";
    public final static String EXTRA_DATA_FLOAT_INTENSITY = "com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY";
    public final static String EXTRA_DATA_BYTE_FLAGS = "com.mitavio.scid.EXTRA_DATA_BYTE_FLAGS";
    public final static String EXTRA_DATA_LONG_32S = "com.mitavio.scid.EXTRA_DATA_LONG_32S";
    public final static String EXTRA_DATA_LONG_2S = "com.mitavio.scid.EXTRA_DATA_LONG_2S";
    public final static String EXTRA_DATA_BYTE_BATTERY = "com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY";
    public final static String EXTRA_DATA_BYTE_TEMPERATURE = "com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE";
    public final static String EXTRA_DATA_STRING_ADDRESS = "com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS";
    public final static String EXTRA_DATA_RSSI = "com.mitavio.scid.EXTRA_DATA_RSSI";
    public final static String EXTRA_ERROR_MEASURE = "com.mitavio.scid.EXTRA_ERROR_MEASURE";
    public final static String EXTRA_GPS_READY = "com.mitavio.scid.EXTRA_GPS_READY";
    public static final String EXTRA_PULSES_MEASURE = "com.mitavio.scid.EXTRA_PULSES_MEASURE";
    public static final String EXTRA_MEASURE_TIME = "com.mitavio.scid.EXTRA_MEASURE_TIME";
    public static final String EXTRA_DOSERATE_MEASURE = "com.mitavio.scid.EXTRA_DOSERATE_MEASURE";
    public static final String EXTRA_SEARCH_ERROR = "com.mitavio.scid.EXTRA_SEARCH_ERROR";
    public static final String EXTRA_REREAD_CONFIG = "com.mitavio.scid.EXTRA_REREAD_CONFIG";
    /**
     * Same numbers as BluetoothProfile's states, so start() can compare getConnectionState() with
     * STATE_DISCONNECTED while setters compare it with BluetoothProfile.STATE_CONNECTED.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;

    public final static String LOG_TAG = AtomDeviceAPI.class.getSimpleName();
    /**
     * Latest dose and intensity decoded from a measurement notification; intensity is stored
     * before its range check, dose before its sign check.
     */
    private float val_dose;
    private float val_intensity;
    /**
     * Stays -1 until the first packet passes the range checks.
     */
    private byte valBattery = -1;
    /**
     * Holds the raw value of the last parsed config, calibration or second measurement read.
     */
    public byte[] char_config;
    /**
     * 16-bit count from bytes 9 and 10 of the last packet, 0..65535.
     */
    private int pulses_last_2sec = 0;
    /**
     * Set only through setDeviceType; picks the frame layouts for thresholds, silent mode, search
     * error and extra reads.
     */
    private byte deviceType;
    /**
     * Measurement-session baseline and results, restarted by startMeasure and whenever the dose or
     * the clock goes backwards.
     */
    private float startDose;
    private long startTime;
    private long elapsedTime;
    private float doserateMeasure;
    private long pulsesMeasure;
    private float errorMeasure;
    private boolean gps_ready = false;
    private byte valFlags;
    private byte valTemperature;
    public boolean ignoreNotif = false;
    /**
     * Set by startMeasure so the next accepted packet becomes the session baseline.
     */
    private boolean initMeasure = true;
    /**
     * Recomputed for every accepted packet.
     */
    private boolean alarm_flag = false;
    private boolean send_broadcasts = true;
    private boolean location_enable = false;
    /**
     * Cap on both history lists; once an append passes 90 entries, the oldest is removed.
     */
    private final Integer SEARCH_HISTORY_SIZE = 90;
    @SuppressWarnings("UnusedDeclaration") private boolean use_raw_cps;
    /**
     * synchronizedList makes each add, remove and size atomic, but a caller iterating the returned
     * list must still lock on it.
     */
    private List<Float> searchHistoryY = Collections.synchronizedList(new ArrayList<Float>(SEARCH_HISTORY_SIZE));
    private List<Long> searchHistoryX = Collections.synchronizedList(new ArrayList<Long>(SEARCH_HISTORY_SIZE));
    /**
     * Raw 10-byte threshold values last parsed, indexed 0..2 for thresholds 1..3.
     */
    private byte[][] thresholdCharsValues = new byte[3][10];
    /**
     * First 8 bytes of the last config read that was parsed.
     */
    private byte[] configCharValues = new byte[8];
    /**
     * Copy of the last frame sent by writeConfigCharacteristic, so parseAnswer can tell a
     * read-back of its own write from a changed value; a frame longer than 20 bytes makes
     * arraycopy throw.
     */
    private byte[] configCharValuesWrite = new byte[20];
    /**
     * Same write copy kept per threshold characteristic, indexed 0..2.
     */
    private byte[][] thresholdCharValuesWrite = new byte[3][20];
    private Context context;
    /**
     * Main-looper handler; connection callbacks post mapController start and stop through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private IBTCommunication btCommunication;
    private LocalBroadcastManager localBroadcastManager;
    private SQLiteDatabase writebleDB = null;
    /**
     * Set once threshold index 2 is parsed and cleared on connect and disconnect; alarm checks
     * wait for it.
     */
    private boolean thresholds_was_read = false;
    /**
     * Multiplier applied to both error percentages in the broadcast.
     */
    private int confidence = 1;
    /**
     * 0 adds a map marker for every packet while GPS is ready; any other value adds one only when
     * an intensity alarm fires.
     */
    private int mapsMode = 0;
    @SuppressWarnings("FieldCanBeLocal") private boolean is_auto_thresh_oneshot_reached = false;
    /**
     * Remembers that GPS was ready, so losing it can vibrate only once per loss.
     */
    private boolean gps_green_state = false;
    private SharedPreferences sp;
    private String FirmwareRevisionString = "";
    private String deviceName = "";
    /**
     * When true, each setter queues a read-back right after its write, so parseAnswer sees the
     * device's value.
     */
    private boolean syncronizeSettings = true;

    /**
     * Snapshot of device settings; `state` holds what the device confirmed and `newState` holds
     * values a setter has written but not yet confirmed.
     */
    static
    class State {
        PulsesResp pulsesResp = NO_SOUND;

        /**
         * Per-speed count limits from the second measurement characteristic, in search-speed order
         * 0, 1, 2.
         */
        int p_fast, p_medium, p_slow;
        ThreshSound[] iThreshSound = new ThreshSound[]{DISABLED, DISABLED, DISABLED};
        ThreshSound[] dThreshSound = new ThreshSound[]{DISABLED, DISABLED, DISABLED};
        float[] iLevel = new float[3];
        float[] dLevel = new float[3];
        /**
         * Raw byte 9 of each threshold characteristic: the low bits carry the dose-threshold sound
         * mode and bits 4-5 the intensity one.
         */
        byte[] soundVibroFlags = new byte[3];
        byte searchModeSpeed = 1;
        boolean pulsesRespDiv10 = false;
        boolean accel_enabled = false;
        boolean rereadConfigFlag = false;
        private float sensivity = 1.f;
        private byte soundFlags = 0;
        private boolean reconnectionSoundsEnabled = false;
        private boolean silentModeActivated = false;
        private float deadtime;
        private float background_rad;
        private short doserate_mtime;
        /**
         * Stays -1 until the second measurement characteristic is read; getFirmwareRevision
         * appends it only when positive.
         */
        byte fr_ver = -1;

        /**
         * Copies element by element, so the two States never share arrays; fr_ver is the one field
         * left out.
         */
        void set(State state) {
            pulsesResp = state.pulsesResp;
            accel_enabled = state.accel_enabled;
            pulsesRespDiv10 = state.pulsesRespDiv10;
            searchModeSpeed = state.searchModeSpeed;
            rereadConfigFlag = state.rereadConfigFlag;
            this.doserate_mtime = state.doserate_mtime;
            this.sensivity = state.sensivity;
            this.deadtime = state.deadtime;
            this.background_rad = state.background_rad;
            this.soundFlags = state.soundFlags;
            this.reconnectionSoundsEnabled = state.reconnectionSoundsEnabled;
            this.silentModeActivated = state.silentModeActivated;

            this.p_slow = state.p_slow;
            this.p_fast = state.p_fast;
            this.p_medium = state.p_medium;

            for (int i = 0; i < 3; i++) {
                iThreshSound[i] = state.iThreshSound[i];
                dThreshSound[i] = state.dThreshSound[i];
                iLevel[i] = state.iLevel[i];
                dLevel[i] = state.dLevel[i];
                soundVibroFlags[i] = state.soundVibroFlags[i];
            }
        }
    }

    private State state = new State();
    private State newState = new State();
    private MapController mapController;
    /**
     * Keeps the cached preference values current; held in a field because SharedPreferences keeps
     * listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("auto_thresh_timer")) {
                // A non-numeric value makes parseInt throw NumberFormatException.
                int b = Integer.parseInt(sp.getString("auto_thresh_timer", "30"));
                // Shifts the running countdown by the change in the default, e.g. default 30 with
                // 12 packets left, new value 60 gives 42; new value 10 gives max(0, -8) = 0, so
                // the next packet recalculates.
                auto_thresh_recalc_timer = Math.max(0, auto_thresh_recalc_timer + (b - auto_thresh_recalc_timer_default));
                auto_thresh_recalc_timer_default = b;
            } else if (key.equals("raw_cps_threshold")) {
                use_raw_cps = sp.getBoolean("raw_cps_threshold", false);
            } else if (key.equals("auto_thresh_oneshot")) {
                auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
                // Re-arms the one-shot, so the next recalculation writes a threshold again.
                is_auto_thresh_oneshot_reached = false;
            }
        }
    };

    private boolean phone_sounds_enabled;
    /**
     * Counts packets down to the next auto-threshold recalculation; onConnectionStateChange sets
     * it to 30.
     */
    private int auto_thresh_recalc_timer;
    /**
     * Sum of pulses_last_2sec over the packets since the last recalculation, with average_counter
     * as the packet count.
     */
    private float sum_cps;
    private boolean measure_started = false;
    private int average_counter = 0;
    /**
     * Number of square roots of the mean rate added above the mean in the auto-threshold.
     */
    private int auto_thresh_N = 4;
    /**
     * Per-speed search errors, each 100/sqrt(p), computed when the second measurement
     * characteristic is read.
     */
    private float slow_mode_error;
    private float medium_mode_error;
    private float fast_mode_error;
    private boolean auto_threshold_enabled;
    private boolean auto_thresh_oneshot;
    private int auto_thresh_recalc_timer_default;
    /**
     * Stops a config read from being queued on every packet while bit 3 of the flags stays set; it
     * clears on the first packet without the bit.
     */
    private boolean ignoreReadConfigFlag = false;

    private final PressureSensor pressureSensor;

    /**
     * Registers this object as the communication callbacks, then loads the auto-threshold and
     * raw-cps preferences; auto_thresh_recalc_timer stays 0 until a connection sets it.
     */
    public
    AtomDeviceAPI(Context context, IBTCommunication btCommunication, MapController mapController) {
        this.context = context;
        this.btCommunication = btCommunication;
        btCommunication.setCallbacks(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The listener reads sp, so sp must be assigned before registration.
        sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        auto_thresh_recalc_timer_default = Integer.parseInt(sp.getString("auto_thresh_timer", "30"));
        auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
        use_raw_cps = sp.getBoolean("raw_cps_threshold", false);
        this.mapController = mapController;
        writebleDB = CupboardSQLiteOpenHelper.getInstance(context).getWritableDatabase();

        pressureSensor = new PressureSensor(context);
    }

    /**
     * Reconnects to the address stored under "lastuseddeviceaddr" only while disconnected; the
     * registry entry takes the current deviceType, which is 0 unless setDeviceType ran first.
     */
    @Override
    public
    void start() {
        final String lastAddress = sp.getString("lastuseddeviceaddr", null);
        if (lastAddress != null) {
            if (getConnectionState() == STATE_DISCONNECTED) {
                DeviceRegistryModel.instance().putDevice(new DeviceEntity(lastAddress, deviceType));
                connect(lastAddress);
            }
        }
        // The pressure sensor starts even when no address is stored.
        pressureSensor.start();
    }

    /**
     * Clears the search history and disconnects; the map and pressure sensor are stopped here,
     * while the disconnect callback stops the map again on the main thread.
     */
    @Override
    public
    void stop() {
        searchHistoryY.clear();
        searchHistoryX.clear();
        btCommunication.disconnectDevice();
        ignoreNotif = true;

        if (mapController != null)
            mapController.stop();

        pressureSensor.stop();
    }

    /**
     * Sends a bare action only when send_broadcasts is true.
     */
    private
    void broadcastUpdate(final String action) {
        if (send_broadcasts) {
            final Intent intent = new Intent(action);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Decodes one measurement notification of at least 13 bytes: flags at 0, dose float at 1-4,
     * intensity float at 5-8, count at 9-10, battery at 11 and temperature at 12. Both floats are
     * little-endian. Other characteristics and shorter values are ignored.
     */
    private
    void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        if (!UUID_MEASUREMENT.equals(characteristic.getUuid()))
            return;
        final byte[] data = characteristic.getValue();
        if (!hasLength(data, 13))
            return;

        // Bit 3 of the flags asks for a config re-read; ignoreReadConfigFlag limits this to one
        // read per run of packets carrying the bit.
        if ((data[0] & 0x08) == 8) { // configuration changed (reread)
            if (!ignoreReadConfigFlag) {
                state.rereadConfigFlag = true;
                readConfigCharacteristic();
                ignoreReadConfigFlag = true;
            }
        } else
            ignoreReadConfigFlag = false;

        final long t = System.currentTimeMillis();

        // mapController is dereferenced here without a null check, unlike in stop() and
        // location_enable().
        this.gps_ready = mapController.isReady();

        // ByteBuffer reads big-endian, so the little-endian bytes are reversed, e.g. 00 00 80 3F
        // becomes 3F 80 00 00, which is 1.0f.
        byte[] intensityBytes = {0, 0, 0, 0};
        intensityBytes[0] = data[8];
        intensityBytes[1] = data[7];
        intensityBytes[2] = data[6];
        intensityBytes[3] = data[5];

        ByteBuffer buffer = ByteBuffer.wrap(intensityBytes);
        val_intensity = buffer.getFloat();

        // A rejected intensity leaves val_intensity holding it, but nothing else is updated,
        // broadcast, archived or added to history.
        if (val_intensity > 1000)
            return;

        if (val_intensity < 0)
            return;

        // The low byte (9) and high byte (10) fill the lower half of the int, so the value is
        // never negative, e.g. 0x2C, 0x01 gives 0x012C = 300.
        byte[] cntByte = {0, 0, 0, 0};

        cntByte[2] = data[10];
        cntByte[3] = data[9];

        ByteBuffer b2 = ByteBuffer.wrap(cntByte);

        this.pulses_last_2sec = (int) b2.getInt();

        byte[] intArray = {0, 0, 0, 0};
        intArray[0] = data[4];
        intArray[1] = data[3];
        intArray[2] = data[2];
        intArray[3] = data[1];

        ByteBuffer bufferD = ByteBuffer.wrap(intArray);
        val_dose = bufferD.getFloat();

        // A negative dose drops the packet after intensity and count were already stored.
        if (val_dose < 0)
            return;

        this.valFlags = data[0];

        this.valBattery = data[11];
        this.valTemperature = data[12];

        if (this.measure_started) {
            // The first packet after startMeasure sets the baseline; elapsed time is then 0, so no
            // rate is computed for it.
            if (this.initMeasure) {
                this.startDose = this.val_dose;
                this.startTime = t;
                this.elapsedTime = 0;
                this.doserateMeasure = 0;
                this.pulsesMeasure = 0;
                this.initMeasure = false;
            } else {
                // A dose below the baseline, e.g. after resetDose, restarts the session from the
                // current packet.
                if (this.val_dose < this.startDose) {
                    this.startDose = this.val_dose;
                    this.startTime = t;
                    this.elapsedTime = 0;
                    this.doserateMeasure = 0;
                    this.pulsesMeasure = 0;
                }
            }

            this.elapsedTime = t - this.startTime;
            // A wall clock moved backwards gives a negative elapsed time, which also restarts the
            // session.
            if (this.elapsedTime < 0) {
                this.startDose = this.val_dose;
                this.startTime = t;
                this.elapsedTime = 0;
                this.doserateMeasure = 0;
                this.pulsesMeasure = 0;
            }

            // After one second, the rate is the dose gain times 1000 per elapsed hour, e.g. a gain
            // of 0.002 over 7,200,000 ms gives 0.002*1000/2 = 1.0.
            if (this.elapsedTime > 1000) {
                this.doserateMeasure = (float) (
                        (val_dose - startDose) * 1000.f /
                                (elapsedTime / 3600000.));

                // A rate above 1000 drops the rest of this packet: no search error, broadcast,
                // archive or history entry.
                if (this.doserateMeasure > 1000.0f) {
                    return;
                }

                // The dose gain scaled by Const.K and the sensitivity estimates the pulse count,
                // and its Poisson error is 100/sqrt(n) percent, e.g. 400 gives 5%. A gain of zero
                // or less reports 100% and leaves pulsesMeasure unchanged.
                float countDiff = (val_dose - startDose) * 1000.f * Const.K * state.sensivity;
                this.errorMeasure = countDiff > 0 ? 100.f / (float) Math.sqrt(countDiff) : 100.f;

                if (countDiff > 0)
                    this.pulsesMeasure = (long) countDiff;
            }
        } // is measure started

        // -1 means no estimate; it is multiplied by confidence like any other value.
        float searchErrorMeasure = -1.f;

        // Types 1 and 4 derive the error from intensity*K, e.g. 2500 pulses gives 2%; fewer than
        // one pulse leaves -1.
        if (deviceType == 1 || deviceType == 4) {
            final long pulses32s = (long) (val_intensity * Const.K);
            searchErrorMeasure = pulses32s != 0 ? 100.f / (float) Math.sqrt(pulses32s) : -1.f;
        } else {
            int threshold = 0;
            switch (state.searchModeSpeed) {
                case 0:
                    threshold = state.p_fast;
                    searchErrorMeasure = fast_mode_error;
                    break;
                case 1:
                    threshold = state.p_medium;
                    searchErrorMeasure = medium_mode_error;
                    break;
                case 2:
                    threshold = state.p_slow;
                    searchErrorMeasure = slow_mode_error;
            }

            if (this.pulses_last_2sec > threshold && this.pulses_last_2sec > 0) {
                searchErrorMeasure = 100.f / (float) Math.sqrt(this.pulses_last_2sec);
            }
        }

        // Each packet adds its 2-second count and decrements the timer; when the timer reaches 0,
        // the mean rate over the window sets intensity threshold 1.
        if (auto_threshold_enabled) {
            sum_cps += this.pulses_last_2sec;

            average_counter++;

            if (--auto_thresh_recalc_timer <= 0) {
                if (average_counter > 0) {
                    auto_thresh_recalc_timer = auto_thresh_recalc_timer_default;

                    // Dividing by twice the packet count gives counts per second, e.g. 30 packets
                    // of 20 counts is 600/60 = 10. With N = 4 the threshold is 10 + 4*sqrt(10) ≈
                    // 22.65.
                    float avg_cp2s = sum_cps / (average_counter * 2);
                    float new_t = avg_cp2s + auto_thresh_N * (float) Math.sqrt(avg_cp2s);

                    // setIntensityThresh only queues a write, so the threshold changes once the
                    // write callback copies newState into state. With one-shot on, later windows
                    // still reset the sums but write nothing.
                    if (!is_auto_thresh_oneshot_reached) {
                        setIntensityThresh(1, new_t);
                        if (auto_thresh_oneshot) {
                            is_auto_thresh_oneshot_reached = true;
                        }
                    }

                    average_counter = 0;
                    sum_cps = 0;
                }
            }
        }

        // Both error percentages are multiplied by confidence; EXTRA_DATA_LONG_32S is
        // intensity*Const.K truncated to a long.
        if (send_broadcasts) {
            final Intent intent = new Intent(action);
            intent.putExtra(EXTRA_SEARCH_ERROR, searchErrorMeasure * confidence);
            intent.putExtra(EXTRA_DATA_FLOAT_DOSE, this.val_dose);
            intent.putExtra(EXTRA_DATA_FLOAT_INTENSITY, this.val_intensity);
            intent.putExtra(EXTRA_DATA_BYTE_FLAGS, this.valFlags);

            intent.putExtra(EXTRA_DATA_LONG_32S, (long) (val_intensity * Const.K));
            intent.putExtra(EXTRA_DATA_LONG_2S, (long) pulses_last_2sec);

            intent.putExtra(EXTRA_DATA_BYTE_BATTERY, valBattery);
            intent.putExtra(EXTRA_DATA_BYTE_TEMPERATURE, valTemperature);
            // The pressure extra uses a literal key rather than one of the constants above.
            intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_PRESSURE", pressureSensor.getPressure());
            intent.putExtra(EXTRA_DATA_RSSI, btCommunication.readRemoteRssi());

            if (btCommunication.getDeviceAddress() != null)
                intent.putExtra(EXTRA_DATA_STRING_ADDRESS, btCommunication.getDeviceAddress());
            else
                intent.putExtra(EXTRA_DATA_STRING_ADDRESS, "");

            intent.putExtra(EXTRA_GPS_READY, gps_ready);
            intent.putExtra(EXTRA_PULSES_MEASURE, this.pulsesMeasure);
            intent.putExtra(EXTRA_ERROR_MEASURE, this.errorMeasure * confidence);
            intent.putExtra(EXTRA_DOSERATE_MEASURE, this.doserateMeasure);
            intent.putExtra(EXTRA_MEASURE_TIME, this.elapsedTime);
            intent.putExtra(EXTRA_REREAD_CONFIG, this.state.rereadConfigFlag);
            localBroadcastManager.sendBroadcast(intent);
        }

        // The alarm needs all three thresholds read and a sensitivity above 1, so the default of
        // 1.0 blocks it until calibration is parsed. It compares intensity with the smallest
        // intensity threshold.
        alarm_flag = false;

        float cps = pulses_last_2sec / 2.f;
        boolean alarmI = false;
        if (thresholds_was_read && state.sensivity > 1) {
            float minTresh = Math.min(state.iLevel[0], Math.min(state.iLevel[1], state.iLevel[2]));

            // Raw-cps mode also alarms on counts per second above minTresh*sensitivity/36, e.g.
            // threshold 0.5 and sensitivity 360 give 5 cps.
            if (use_raw_cps) {
                float minRawTresh = minTresh * state.sensivity / 36.f;
                if (val_intensity > minTresh || cps > minRawTresh) {
                    // alarm_flag, the value reported by isAlarm and archived, needs
                    // phone_sounds_enabled; alarmI, which drives map markers, does not.
                    if (phone_sounds_enabled)
                        alarm_flag = true;
                    alarmI = true;
                }
            } else {
                if (val_intensity > minTresh) {
                    if (phone_sounds_enabled)
                        alarm_flag = true;
                    alarmI = true;
                }
            }
        }

        // In continuous map mode, a marker is added per packet while GPS is ready. The first
        // packet after GPS is lost vibrates for 500 ms when both preferences are on, then clears
        // gps_green_state so the next loss is detected afresh.
        if (mapsMode == 0) {
            if (gps_ready) {
                gps_green_state = true;
                mapController.addMarker(val_intensity, 2, (int) state.sensivity, state.searchModeSpeed,
                        searchErrorMeasure, deviceType, getCPSPer2Sec(),
                        mapController.get_magnetic(), mapController.getMagnetAccuracy());
            } else {
                if (gps_green_state) { // было OK, сейчас "аут"
                    boolean vibroOnGpsLoss = sp.getBoolean("vibro_on_gps_loss", false);
                    boolean enableGps = sp.getBoolean("enable_gps", false);
                    if (vibroOnGpsLoss && enableGps) {
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // The millisecond overload is used below API 26 and VibrationEffect from
                        // API 26.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            vibrator.vibrate(500);
                        } else {
                            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                    gps_green_state = false;
                }
            }
        }

        // Other map modes request a single location fix only for packets that raised the intensity
        // alarm.
        if ((mapsMode != 0) && alarmI) {
            mapController.addMarkerSingleLocationUpdate(val_intensity, 2, (int) state.sensivity,
                    state.searchModeSpeed,
                    searchErrorMeasure, deviceType, getCPSPer2Sec(),
                    mapController.get_magnetic(), mapController.getMagnetAccuracy());
        }

        // Every packet that passed all the checks is archived with its alarm flag, temperature and
        // pressure.
        ArchiveModel.insert(context, System.currentTimeMillis(), val_intensity, cps,
                alarm_flag, valTemperature, pressureSensor.getPressure());

        // Both lists grow in step, one element per packet, so index i in each refers to the same
        // packet.
        searchHistoryY.add(val_intensity);
        searchHistoryX.add(t);

        if (searchHistoryY.size() > SEARCH_HISTORY_SIZE)
            searchHistoryY.remove(0);

        if (searchHistoryX.size() > SEARCH_HISTORY_SIZE)
            searchHistoryX.remove(0);
    }

    @Override
    public
    boolean getRereadConfigFlag() {
        // True from a flagged packet until a config read is parsed.
        return state.rereadConfigFlag;
    }

    @Override
    public
    void set_auto_threshold(int n) {
        auto_thresh_N = n;
    }

    @Override
    public
    void resetAutoTreshStats() {
        // Restarts only the countdown; sum_cps and average_counter keep their values.
        auto_thresh_recalc_timer = auto_thresh_recalc_timer_default;
    }

    @Override
    public
    int getAutoTreshTimer() {
        // Clamped so a countdown at or below zero reads as 0.
        return Math.max(auto_thresh_recalc_timer, 0);
    }

    @Override
    public
    boolean setAutoThreshold() {
        return false;
    }

    @Override
    public
    void enable_auto_threshold(boolean b) {
        auto_threshold_enabled = b;
    }

    @Override
    public
    boolean isAutoThreshReady() {
        return false;
    }

    @Override
    public
    byte getDeviceType() {
        return deviceType;
    }

    /**
     * Queues a command frame on the config characteristic; true means only that the write was
     * queued. The frame bypasses writeConfigCharacteristic, so configCharValuesWrite still holds
     * the previous frame.
     */
    @Override
    public
    boolean resetDose() {
        if (btCommunication.getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        byte[] data = {(byte) 0xde, 0, 0, 0, 0, 0, 0, 0};

        if (!btCommunication.writeChar(UUID_SERVICE, UUID_CONFIG, data))
            return false;

        broadcastUpdate(ACTION_QUEUE_CHANGED);
        return true;
    }

    @Override
    public
    long getCounts2Sec() {
        return this.pulses_last_2sec;
    }

    @Override
    public
    float getCPSPer2Sec() {
        // The count covers two seconds, so 300 counts give 150.0 per second.
        return this.pulses_last_2sec / 2.f;
    }

    @Override
    public
    void startMeasure() {
        // The baseline is taken from the next accepted packet, not from the values already held.
        initMeasure = true;
        measure_started = true;
    }

    @Override
    public
    void stopMeasure() {
        // Results of the last session stay readable through the getters.
        measure_started = false;
    }

    @Override
    public
    boolean isMeasureStarted() {
        return measure_started;
    }

    @Override
    public
    void setMapsMode(int mode) {
        // Only records the mode; location_enable and the connect callback read it when starting
        // the map.
        this.mapsMode = mode;
    }

    @Override
    public
    boolean isAlarm() {
        return alarm_flag;
    }

    @Override
    public PressureSensor getPressureSensor() {
        return pressureSensor;
    }

    @Override
    public
    boolean connect(String address) {
        // Broadcasts ACTION_CONNECTING and returns true even when already connected, in which case
        // no connect is issued.
        if (send_broadcasts) {
            Intent intent = new Intent(ACTION_CONNECTING);
            localBroadcastManager.sendBroadcast(intent);
        }

        if (getConnectionState() == STATE_DISCONNECTED)
            btCommunication.connectDevice(address);

        return true;
    }

    public
    void disconnect() {
        btCommunication.disconnectDevice();
    }

    @Override
    public
    int getConnectionState() {
        return btCommunication.getConnectionState();
    }

    /**
     * Each reader queues a request and announces the queue change; the value arrives later through
     * onCharacteristicRead and parseAnswer.
     */
    private
    void readTextCharacteristic() {
        if (btCommunication.readChar(UUID_SERVICE, UUID_TEXT_DESCRIPTION))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    private
    void writeTextCharacteristic(byte[] data) {
        if (btCommunication.writeChar(UUID_SERVICE, UUID_TEXT_DESCRIPTION, data))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    private
    void readTresholdCharacteristic(int n) {
        // n is 1-based here, while parseAnswer and parseThresholdChar use the 0-based index n-1.
        if (btCommunication.readChar(UUID_SERVICE, THRESHOLD_CHARS_UUID[n - 1])) {
            Log.d(LOG_TAG, "readTresholdCharacteristic " + n);
            broadcastUpdate(ACTION_QUEUE_CHANGED);
        }
    }

    private
    void readConfigCharacteristic() {
        if (btCommunication.readChar(UUID_SERVICE, UUID_CONFIG))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    private
    void readFirmwareCharacteristic() {
        if (btCommunication.readChar(UUID_DEVICE_INFORMATION_SERVICE, UUID_FIRMWARE_REVISION))
            broadcastUpdate(ACTION_QUEUE_CHANGED);

        // Types 2, 3 and 5 also read the second measurement characteristic, which supplies the
        // per-speed limits and fr_ver.
        if (deviceType == 2 || deviceType == 3 || deviceType == 5) {
            if (btCommunication.readChar(UUID_SERVICE, UUID_MEASUREMENT2))
                broadcastUpdate(ACTION_QUEUE_CHANGED);
        }
    }

    private
    void writeCallibCharacteristic(byte[] data) {
        if (btCommunication.writeChar(UUID_SERVICE, UUID_CALIBRATION, data))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    @Override
    public
    void readCallibCharacteristic() {
        if (btCommunication.readChar(UUID_SERVICE, UUID_CALIBRATION))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    private
    void writeConfigCharacteristic(byte[] data) {
        // The copy is stored before queuing, so a read queued afterwards is compared with this
        // frame even if the write fails.
        System.arraycopy(data, 0, configCharValuesWrite, 0, data.length);

        if (btCommunication.writeChar(UUID_SERVICE, UUID_CONFIG, data))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    private
    void writeConfig2Characteristic(byte[] data) {
        if (btCommunication.writeChar(UUID_SERVICE, UUID_CONFIG2, data))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    private
    void writeThresholdCharacteristic(int n, byte[] data) {
        // Same write copy per threshold; n outside 1..3 throws.
        System.arraycopy(data, 0, thresholdCharValuesWrite[n - 1], 0, data.length);

        if (btCommunication.writeChar(UUID_SERVICE, THRESHOLD_CHARS_UUID[n - 1], data))
            broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    @Override
    public int getQueueSize() {
        return btCommunication.queueSize();
    }

    @Override
    public
    List<Float> getSearchHistory() {
        // Returns the live synchronized list rather than a copy.
        return searchHistoryY;
    }

    @Override
    public
    List<Long> getSearchHistoryX() {
        return searchHistoryX;
    }

    @Override
    public
    void location_enable(boolean b) {
        // With no map controller the flag is not stored either.
        if (mapController == null)
            return;

        this.location_enable = b;
        // The map runs only in continuous mode; enabling in another mode still stops it.
        if (b && mapsMode == 0)
            mapController.start();
        else
            mapController.stop();
    }

    @Override
    public
    void broadcasts_enable(boolean b) {
        send_broadcasts = true;
    }

    @Override
    public
    float getIntensity() {
        return val_intensity;
    }

    @Override
    public
    byte getTemperature() {
        return valTemperature;
    }

    @Override
    public
    float getDose() {
        return val_dose;
    }

    @Override
    public
    byte getBatt() {
        return valBattery;
    }

    @Override
    public
    boolean isBattCharging() {
        // Each of these three reads one bit of the flags byte from the last accepted packet, via
        // MyUtils.isBitSet.
        return MyUtils.isBitSet(valFlags, 6);
    }

    @Override
    public
    boolean isOverload() {
        return MyUtils.isBitSet(valFlags, 4);
    }

    @Override
    public
    boolean isBadBattery() {
        return MyUtils.isBitSet(valFlags, 7);
    }

    @Override
    public
    boolean isGpsReady() {
        return this.gps_ready;
    }

    public
    long getDose32s() {
        return (long) (val_intensity * Const.K);
    }

    @Override
    public
    int getRssi() {
        return btCommunication.readRemoteRssi();
    }

    @Override
    public
    String getDeviceAddr() {
        return btCommunication.getDeviceAddress();
    }

    @Override
    public float getILevel(int n) {
        // n is 1-based; values outside 1..3 throw ArrayIndexOutOfBoundsException.
        return state.iLevel[n - 1];
    }

    @Override
    public float getDLevel(int n) {
        return state.dLevel[n - 1];
    }

    @Override
    public float getDeadtime() {
        return state.deadtime;
    }

    @Override
    public float getBackground_rad() {
        return state.background_rad;
    }

    @Override
    public float getSensitivity() {
        return state.sensivity;
    }

    @Override
    public short getDoserate_mtime() {
        return state.doserate_mtime;
    }

    @Override
    public float getDoserateMeasure() {
        return doserateMeasure;
    }

    @Override
    public float getErrorMeasure() {
        return errorMeasure;
    }

    @Override
    public long getMeasureTime() {
        return elapsedTime;
    }

    @Override
    public long getPulsesMeasure() {
        return pulsesMeasure;
    }

    /**
     * Queues two config command frames and two empty config2 writes, in that order. It returns
     * true after the connection check whether or not each write was accepted.
     */
    @Override
    public
    boolean saveCallibCharToFlash() {
        byte[] b = new byte[8];
        b[0] = (byte) 0xca;
        b[1] = (byte) 0xce;
        b[2] = (byte) 0xac;

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        writeConfigCharacteristic(b);

        b = new byte[8];
        b[0] = (byte) 0xca;
        b[1] = (byte) 0xac;
        b[2] = (byte) 0xce;

        writeConfigCharacteristic(b);

        writeConfig2Characteristic(new byte[]{});
        writeConfig2Characteristic(new byte[]{});

        return true;
    }

    private static
    boolean hasLength(byte[] data, int minLength) {
        return data != null && data.length >= minLength;
    }

    /**
     * Reverses in place and returns the same array, turning ByteBuffer's big-endian output into
     * the device's little-endian order, e.g. 1.0f becomes 00 00 80 3F.
     */
    private
    byte[] reverse(byte[] input) {
        if (input == null) return null;
        for (int i = 0, j = input.length - 1; j > i; i++, j--) {
            byte tmp = input[j];
            input[j] = input[i];
            input[i] = tmp;
        }
        return input;
    }

    /**
     * Builds an 18-byte little-endian calibration frame: sensitivity at 0-3, background at 4-7,
     * deadtime at 8-11, measuring time at 12-13 and threshold at 14-17. newState is not updated,
     * so the write callback copies the previously read calibration into state; the new values
     * appear after readCallibCharacteristic.
     */
    @Override
    public
    boolean writeCallibChar(float sensitivity, float background,
                            float deadtime, short doserate_mtime,
                            int threshold) {

        byte[] sensitivityBytes = reverse(
                ByteBuffer.allocate(4).
                        putFloat(sensitivity).array());
        byte[] backgroundBytes = reverse(
                ByteBuffer.allocate(4).
                        putFloat(background).array());
        byte[] deadtimeBytes = reverse(
                ByteBuffer.allocate(4).
                        putFloat(deadtime).array());
        byte[] doserateMtimeBytes = reverse(
                ByteBuffer.allocate(2).
                        putShort(doserate_mtime).array());
        byte[] thresholdBytes = reverse(
                ByteBuffer.allocate(4).
                        putInt(threshold).array());

        byte[] request = new byte[18];

        System.arraycopy(sensitivityBytes, 0, request, 0, sensitivityBytes.length);
        System.arraycopy(backgroundBytes, 0, request, 4, backgroundBytes.length);
        System.arraycopy(deadtimeBytes, 0, request, 8, deadtimeBytes.length);
        System.arraycopy(doserateMtimeBytes, 0, request, 12, doserateMtimeBytes.length);
        System.arraycopy(thresholdBytes, 0, request, 14, thresholdBytes.length);

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        writeCallibCharacteristic(request);
        return true;
    }

    @Override
    public
    String getFirmwareRevision() {
        // For example "1.2" with fr_ver 7 gives "1.2/7".
        if (state.fr_ver > 0)
            return FirmwareRevisionString + "/" + state.fr_ver;

        return FirmwareRevisionString;
    }

    @Override
    public
    boolean setSilentMode(boolean val) {
        // Types 2, 3 and 5 use one pair of config command bytes and the other types another pair.
        // In both branches, state.silentModeActivated changes only when the write callback copies
        // newState.
        if (deviceType == 2 || deviceType == 3 || deviceType == 5) {
            if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                return false;

            newState.silentModeActivated = val;
            if (val) {
                byte b = (1 << 0) | (1 << 1) | (1 << 4);
                writeConfigCharacteristic(new byte[]{b, 0, 0, 0, 0, 0, 0, 0});
            } else {
                byte b = (1 << 2) | (1 << 4);
                writeConfigCharacteristic(new byte[]{b, 0, 0, 0, 0, 0, 0, 0});
            }
            if (syncronizeSettings)
                readConfigCharacteristic();
            return true;
        } else {
            if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                return false;

            newState.silentModeActivated = val;

            byte b;
            if (val)
                b = (1 << 1) | (1 << 3);
            else
                b = 1 << 4;

            writeConfigCharacteristic(new byte[]{b, 0, 0, 0, 0, 0, 0, 0});

            if (syncronizeSettings)
                readConfigCharacteristic();
            return true;
        }
    }

    @Override
    public
    boolean isSilentModeActivated() {
        return state.silentModeActivated;
    }

    @Override
    public
    boolean setPulsesSoundResp(PulsesResp val) {
        if (btCommunication.getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        // CLICKS sends type 1 with value 1, BEEPS sends type 1 with value 20, and NO_SOUND keeps
        // the initial type 8 with value 0.
        byte type = 8, value = 0;

        byte[] data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

        switch (val) {
            case CLICKS:
                type = 1;
                value = 1;
                break;
            case BEEPS:
                type = 1;
                value = 20;
                break;
            case NO_SOUND:
                break;
            default:
                type = 0;
        }

        data[0] = type;
        data[1] = value;

        // state.pulsesResp takes this value only when the config write completes.
        newState.pulsesResp = val;

        writeConfigCharacteristic(data);
        if (syncronizeSettings)
            readConfigCharacteristic();

        return true;
    }

    @Override
    public
    PulsesResp getPulsesSoundResp() {
        return state.pulsesResp;
    }

    @Override
    public
    boolean enableThreshSoundVibro(boolean i_thresh, int n, ThreshSound s) {
        // n is 1-based; device types not handled below write nothing and still return true.
        if ((n < 1) || (n > 3))
            return false;

        // Type 1 first sends a config command, with byte 0 as 20 to enable or 19 for DISABLED and
        // byte 1 picking the threshold: 1-3 for dose, 4-6 for intensity. It then rewrites the
        // threshold frame with the current levels and the adjusted flags.
        if (deviceType == 1) {
            byte b = 0;
            if (i_thresh) {
                if (n == 1)
                    b = 4;
                else if (n == 2)
                    b = 5;
                else if (n == 3)
                    b = 6;
            } else {
                if (n == 1)
                    b = 1;
                else if (n == 2)
                    b = 2;
                else if (n == 3)
                    b = 3;
            }
            boolean success = false;

            byte sndFlags = state.soundVibroFlags[n - 1];

            // DISABLED leaves the flag byte unchanged; SOUND and SOUND_VIBRO set the intensity
            // field (bits 4-5) or the dose field (bits 0-1) to 1 or 2.
            switch (s) {
                case DISABLED:
                    break;
                case SOUND:
                    success = true;
                    if (i_thresh)
                        sndFlags = (byte) ((sndFlags & ~0x30) | 0x10);
                    else
                        sndFlags = (byte) ((sndFlags & ~0x03) | 1);
                    break;
                case SOUND_VIBRO:
                    success = true;
                    if (i_thresh)
                        sndFlags = (byte) ((sndFlags & ~0x30) | 0x20);
                    else
                        sndFlags = (byte) ((sndFlags & ~0x03) | 2);
                    break;
            }
            byte[] data;
            data = new byte[]{success ? (byte) 20 : (byte) 19, b, 0, 0, 0, 0, 0, 0};

            if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                return false;

            if (i_thresh)
                newState.iThreshSound[n - 1] = s;
            else
                newState.dThreshSound[n - 1] = s;

            writeConfigCharacteristic(data);
            if (syncronizeSettings)
                readConfigCharacteristic();

            // Threshold frame: dose level at 0-3 and intensity level at 4-7 as little-endian
            // floats, byte 8 zero, flags at byte 9. The levels come from state, the last confirmed
            // values.
            byte[] b2 = new byte[10];

            byte[] float_bytes = ByteBuffer.allocate(4).
                    putFloat(state.dLevel[n - 1]).array();

            byte[] float_bytes2 = ByteBuffer.allocate(4).
                    putFloat(state.iLevel[n - 1]).array();

            b2[0] = float_bytes[3];
            b2[1] = float_bytes[2];
            b2[2] = float_bytes[1];
            b2[3] = float_bytes[0];

            b2[4] = float_bytes2[3];
            b2[5] = float_bytes2[2];
            b2[6] = float_bytes2[1];
            b2[7] = float_bytes2[0];

            b2[9] = sndFlags;

            // Checked again because the config write was already queued; the connection can drop
            // between the two writes.
            if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                return false;

            writeThresholdCharacteristic(n, b2);
            if (syncronizeSettings)
                readTresholdCharacteristic(n);

            return true;
        } else if (deviceType == 3) {
            byte[] b2 = new byte[10];

            byte[] float_bytes = ByteBuffer.allocate(4).
                    putFloat(state.dLevel[n - 1]).array();

            byte[] float_bytes2 = ByteBuffer.allocate(4).
                    putFloat(state.iLevel[n - 1]).array();

            b2[0] = float_bytes[3];
            b2[1] = float_bytes[2];
            b2[2] = float_bytes[1];
            b2[3] = float_bytes[0];

            b2[4] = float_bytes2[3];
            b2[5] = float_bytes2[2];
            b2[6] = float_bytes2[1];
            b2[7] = float_bytes2[0];

            // sound mode: 0 - disabled, 1 - sound, 2 - sound + vibro
            byte mode = 0;
            if (s == SOUND)
                mode = 1;
            if (s == SOUND_VIBRO)
                mode = 2;

            byte sndFlags = state.soundVibroFlags[n - 1];

            if (i_thresh) {
                sndFlags &= 0x0f;  // clear iTresh
                sndFlags |= (byte) (mode << 4);   // set sound mode
            } else {
                sndFlags &= 0xf0;   // clear dTresh
                // set sound mode
                sndFlags |= mode;
            }

            b2[9] = sndFlags;

            if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                return false;

            if (i_thresh)
                newState.iThreshSound[n - 1] = s;
            else
                newState.dThreshSound[n - 1] = s;

            // Storing the flags in newState lets the write callback copy them into state.
            newState.soundVibroFlags[n - 1] = sndFlags;

            writeThresholdCharacteristic(n, b2);
            if (syncronizeSettings)
                readTresholdCharacteristic(n);

            return true;
        } else if (deviceType == 4 || deviceType == 2 || deviceType == 5) {
            byte[] b2 = new byte[10];

            byte[] float_bytes = ByteBuffer.allocate(4).
                    putFloat(state.dLevel[n - 1]).array();

            byte[] float_bytes2 = ByteBuffer.allocate(4).
                    putFloat(state.iLevel[n - 1]).array();

            b2[0] = float_bytes[3];
            b2[1] = float_bytes[2];
            b2[2] = float_bytes[1];
            b2[3] = float_bytes[0];

            b2[4] = float_bytes2[3];
            b2[5] = float_bytes2[2];
            b2[6] = float_bytes2[1];
            b2[7] = float_bytes2[0];

            boolean success = s == SOUND;

            byte sndFlags = state.soundVibroFlags[n - 1];

            if (i_thresh) {
                sndFlags &= 0x0f;  // clear iTresh
                if (success) {
                    sndFlags |= (byte) (1 << 4);   // set sound mode
                }
            } else {
                sndFlags &= 0xf0;   // clear dTresh
                if (success) {
                    // set sound mode
                    sndFlags |= (byte) (1 << 0);
                }
            }

            b2[9] = sndFlags;

            Log.d(LOG_TAG, "4write soundFlags[" + n + "] = " + Integer.toBinaryString(sndFlags));
            if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                return false;

            if (i_thresh)
                newState.iThreshSound[n - 1] = s;
            else
                newState.dThreshSound[n - 1] = s;

            newState.soundVibroFlags[n - 1] = sndFlags;

            writeThresholdCharacteristic(n, b2);
            if (syncronizeSettings)
                readTresholdCharacteristic(n);
        }
        return true;
    }

    @Override
    public
    boolean setDoseThresh(int n, float v) {
        if ((n < 1) || (n > 3))
            return false;

        // The intensity level comes from newState, so a dose edit and an intensity edit made
        // before either callback arrives both reach the device.
        float iTresh = newState.iLevel[n - 1];
        Log.d(LOG_TAG, "" + n + "]=" + iTresh);

        byte[] b2 = new byte[10];

        byte[] float_bytes = ByteBuffer.allocate(4).
                putFloat(v).array();

        byte[] float_bytes2 = ByteBuffer.allocate(4).
                putFloat(iTresh).array();

        b2[0] = float_bytes[3];
        b2[1] = float_bytes[2];
        b2[2] = float_bytes[1];
        b2[3] = float_bytes[0];

        b2[4] = float_bytes2[3];
        b2[5] = float_bytes2[2];
        b2[6] = float_bytes2[1];
        b2[7] = float_bytes2[0];

        // The sound flags come from state, the last confirmed value.
        b2[9] = state.soundVibroFlags[n - 1];

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        newState.dLevel[n - 1] = v;
        // Clears any unconfirmed soundFlags change, so the next config write callback keeps the
        // confirmed value.
        newState.soundFlags = state.soundFlags;

        writeThresholdCharacteristic(n, b2);

        if (syncronizeSettings)
            readTresholdCharacteristic(n);

        return true;
    }

    @Override
    public
    boolean setIntensityThresh(int n, float v) {
        // Same frame as setDoseThresh, but with the new intensity level and the pending dose
        // level; the auto-threshold calls this with n = 1.
        if ((n < 1) || (n > 3))
            return false;

        float dTresh = newState.dLevel[n - 1];
        Log.d(LOG_TAG, "" + n + "]=" + dTresh);

        byte[] b2 = new byte[10];

        byte[] float_bytes = ByteBuffer.allocate(4).
                putFloat(dTresh).array();

        byte[] float_bytes2 = ByteBuffer.allocate(4).
                putFloat(v).array();

        b2[0] = float_bytes[3];
        b2[1] = float_bytes[2];
        b2[2] = float_bytes[1];
        b2[3] = float_bytes[0];

        b2[4] = float_bytes2[3];
        b2[5] = float_bytes2[2];
        b2[6] = float_bytes2[1];
        b2[7] = float_bytes2[0];

        b2[9] = state.soundVibroFlags[n - 1];

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        newState.iLevel[n - 1] = v;

        writeThresholdCharacteristic(n, b2);
        if (syncronizeSettings)
            readTresholdCharacteristic(n);

        return true;
    }

    @Override
    public
    ThreshSound getDThreshSound(int n) {
        // Returns null outside 1..3 instead of throwing.
        if ((n < 1) || (n > 3))
            return null;

        return state.dThreshSound[n - 1];
    }

    @Override
    public
    ThreshSound getIThreshSound(int n) {
        if ((n < 1) || (n > 3))
            return null;

        return state.iThreshSound[n - 1];
    }

    @Override
    public
    boolean playMelody() {
        byte[] melody_cmd = {(byte) 0xaa, 0, 0, 0, 0, 0, 0, 0};

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        writeConfigCharacteristic(melody_cmd);
        return true;
    }

    @Override
    public
    boolean turnOffDevice() {
        // An empty frame on the config characteristic.
        byte[] b = new byte[]{};

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        writeConfigCharacteristic(b);
        return true;
    }

    @Override
    public
    void setConfidenceInterval(int confidence) {
        this.confidence = confidence;
    }

    @Override
    public
    void setSyncSettings(boolean b) {
        syncronizeSettings = b;
    }

    @Override
    public
    int[] getFMSconstants() {
        // A new array on each call; the values stay 0 until the second measurement characteristic
        // is read.
        return new int[]{state.p_fast, state.p_medium, state.p_slow};
    }

    @Override
    public
    void readTextChar() {
        readTextCharacteristic();
    }

    @Override
    public
    void setDeviceName(String s) {
        if (s == null)
            return;

        // Limited to 19 characters; getBytes replaces characters outside US-ASCII with '?', and
        // every Java platform supports US-ASCII.
        if (s.length() > 19)
            s = s.substring(0, 19);

        s += "";

        try {
            writeTextCharacteristic(s.getBytes("US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public
    String getDeviceName() {
        // Set from a read of the text characteristic in parseAnswer; empty until then.
        return deviceName;
    }

    @Override
    public
    void setDeviceType(byte type) {
        deviceType = type;
    }

    @Override
    public
    boolean setReconnectionSound(boolean b) {
        // Only queues the command frame; no State field records this setting.
        byte[] b2 = {b ? (byte) 0x14 : (byte) 0x13, (byte) 0x12, 0, 0, 0, 0, 0, 0};

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        writeConfigCharacteristic(b2);

        return true;
    }

    @Override
    public
    boolean setPulseRespDIV10(boolean b) {
        byte[] b2 = {};

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        // The config write carries no bytes; state.pulsesRespDiv10 takes b from newState when the
        // write callback arrives.
        newState.pulsesRespDiv10 = b;
        writeConfigCharacteristic(b2);
        if (syncronizeSettings)
            readConfigCharacteristic();

        return true;
    }

    @Override
    public
    boolean isPulsesRespDIV10() {
        return state.pulsesRespDiv10;
    }

    @Override
    public
    boolean accelEnabled(boolean b) {
        byte[] b2 = {};

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        // As with DIV10, the flag reaches state only through the write callback.
        newState.accel_enabled = b;
        writeConfigCharacteristic(b2);

        if (syncronizeSettings)
            readConfigCharacteristic();

        return true;
    }

    @Override
    public
    boolean isAccelEnabled() {
        return state.accel_enabled;
    }

    @Override
    public
    boolean setSearchSpeed(byte b) {
        // Byte 1 carries the speed, the same 0..2 index that parseAnswer reads from bits 5-6 of
        // the config and that the search-error switch uses.
        byte[] b2 = {(byte) 0xe0, b, 0, 0, 0, 0, 0, 0};

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;

        newState.searchModeSpeed = b;
        writeConfigCharacteristic(b2);
        if (syncronizeSettings)
            readConfigCharacteristic();

        return true;
    }

    @Override
    public
    byte getSearchSpeed() {
        return state.searchModeSpeed;
    }

    public static
    IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_QUEUE_CHANGED);
        intentFilter.addAction(ACTION_CONNECTING);
        return intentFilter;
    }

    /**
     * n is 0-based here. The 10-byte value holds the dose level at 0-3, the intensity level at
     * 4-7, both little-endian, and the flags at byte 9.
     */
    private
    void parseThresholdChar(int n, byte[] data) {
        Log.d(LOG_TAG, "parseThresholdChar = " + n);

        if (!hasLength(data, 10))
            return;

        System.arraycopy(data, 0, thresholdCharsValues[n], 0,
                Math.min(data.length, thresholdCharsValues[n].length));

        byte[] intensity_bytes = {0, 0, 0, 0};

        intensity_bytes[3] = data[0];
        intensity_bytes[2] = data[1];
        intensity_bytes[1] = data[2];
        intensity_bytes[0] = data[3];

        ByteBuffer bb = ByteBuffer.wrap(intensity_bytes);
        state.dLevel[n] = bb.getFloat();

        intensity_bytes[3] = data[4];
        intensity_bytes[2] = data[5];
        intensity_bytes[1] = data[6];
        intensity_bytes[0] = data[7];

        bb = ByteBuffer.wrap(intensity_bytes);

        state.iLevel[n] = bb.getFloat();

        state.soundVibroFlags[n] = data[9];

        // Type 1 also reads soundFlags from config byte 7, which is why onServicesDiscovered
        // queues the config read before the threshold reads. A set bit (0-2 for dose, 3-5 for
        // intensity) disables the threshold; otherwise pattern 1 means SOUND and anything else
        // SOUND_VIBRO.
        if (deviceType == 1) {
            state.dThreshSound[n] = SOUND_VIBRO;
            state.iThreshSound[n] = SOUND_VIBRO;

            switch (n) {
                case 0:
                    if ((state.soundFlags & (1 << 0)) == (1 << 0))
                        state.dThreshSound[n] = DISABLED;
                    else if ((data[9] & 0x3) == 0x1)
                        state.dThreshSound[n] = SOUND;
                    break;
                case 1:
                    if ((state.soundFlags & (1 << 1)) == (1 << 1))
                        state.dThreshSound[n] = DISABLED;
                    else if ((data[9] & 0x3) == 0x1)
                        state.dThreshSound[n] = SOUND;
                    break;
                case 2:
                    if ((state.soundFlags & (1 << 2)) == (1 << 2))
                        state.dThreshSound[n] = DISABLED;
                    else if ((data[9] & 0x3) == 0x1)
                        state.dThreshSound[n] = SOUND;
            }

            switch (n) {
                case 0:
                    if ((state.soundFlags & (1 << 3)) == (1 << 3))
                        state.iThreshSound[n] = DISABLED;
                    else if ((data[9] & 0x30) == 0x10)
                        state.iThreshSound[n] = SOUND;
                    break;
                case 1:
                    if ((state.soundFlags & (1 << 4)) == (1 << 4))
                        state.iThreshSound[n] = DISABLED;
                    else if ((data[9] & 0x30) == 0x10)
                        state.iThreshSound[n] = SOUND;
                    break;
                case 2:
                    if ((state.soundFlags & (1 << 5)) == (1 << 5))
                        state.iThreshSound[n] = DISABLED;
                    else if ((data[9] & 0x30) == 0x10)
                        state.iThreshSound[n] = SOUND;
            }
        }

        // Later checks override earlier ones, so bit 1 (dose) or bit 5 (intensity) wins, e.g. 0x23
        // gives SOUND_VIBRO for both.
        if (deviceType == 3) {
            if ((data[9] & 0x01) == 0x00)
                state.dThreshSound[n] = DISABLED;

            if ((data[9] & 0x01) == 0x01)
                state.dThreshSound[n] = SOUND;

            if ((data[9] & 0x02) == 0x02)
                state.dThreshSound[n] = SOUND_VIBRO;

            if ((data[9] & 0x10) == 0x00)
                state.iThreshSound[n] = DISABLED;

            if ((data[9] & 0x10) == 0x10)
                state.iThreshSound[n] = SOUND;

            if ((data[9] & 0x20) == 0x20)
                state.iThreshSound[n] = SOUND_VIBRO;
        }

        // One bit per threshold: bit 4 for intensity and bit 0 for dose.
        if (deviceType == 2 || deviceType == 4 || deviceType == 5) {
            if ((data[9] & 0x10) != 0)
                state.iThreshSound[n] = SOUND;
            else
                state.iThreshSound[n] = DISABLED;

            if ((data[9] & 0x01) != 0)
                state.dThreshSound[n] = SOUND;
            else
                state.dThreshSound[n] = DISABLED;
        }

        // Resyncs newState with what the device reported, dropping any pending edit not yet
        // confirmed.
        newState.set(state);
        // Reads are queued 1, 2, 3, so parsing index 2 marks the full set as read.
        if (n == 2)
            thresholds_was_read = true;
    }

    /**
     * Failed callbacks are ignored, with no queue broadcast. For config and threshold reads, a
     * value that matches a prefix of the last frame written counts as a read-back of that write,
     * and an empty value counts as a match.
     */
    private
    void parseAnswer(int status, boolean write, BluetoothGattCharacteristic characteristic) {
        if (status != BluetoothGatt.GATT_SUCCESS)
            return;

        if (UUID_CONFIG.equals(characteristic.getUuid())) {
            boolean success = true;
            byte[] new_bytes = characteristic.getValue();

            for (int i = 0; i < new_bytes.length; ++i) {
                if (i >= configCharValuesWrite.length || new_bytes[i] != configCharValuesWrite[i]) {
                    success = false;
                    break;
                }
            }

            // A completed write or a matching read-back confirms the pending config, so newState's
            // config fields are copied into state.
            if (write || success) {
                state.pulsesRespDiv10 = newState.pulsesRespDiv10;
                state.accel_enabled = newState.accel_enabled;
                state.pulsesResp = newState.pulsesResp;
                state.searchModeSpeed = newState.searchModeSpeed;
                state.soundFlags = newState.soundFlags;
                state.silentModeActivated = newState.silentModeActivated;
            } else if (hasLength(new_bytes, configCharValues.length)) {
                char_config = characteristic.getValue();

                System.arraycopy(char_config, 0, configCharValues, 0,
                        Math.min(char_config.length, configCharValues.length));

                byte[] val = new byte[]{0, 0, 0, 0};
                val[3] = char_config[1];
                val[2] = char_config[2];

                ByteBuffer val_buffer = ByteBuffer.wrap(val);
                int pulse_type = val_buffer.getInt();

                val[3] = char_config[3];
                val[2] = char_config[4];

                val_buffer = ByteBuffer.wrap(val);
                int roder_period = val_buffer.getInt();

                state.soundFlags = char_config[7];

                for (int i = 0; i < char_config.length; i++)
                    Log.d(LOG_TAG, "config char [" + i + "]=" +
                            Integer.toBinaryString(char_config[i] & 255).replace(' ', '0'));

                // Type 0 is NO_SOUND, 1-2 is CLICKS and above 2 is BEEPS, e.g. bytes 0x14, 0x00
                // give 20, so BEEPS.
                if (pulse_type == 0)
                    state.pulsesResp = NO_SOUND;
                else if ((pulse_type > 0) && (pulse_type <= 2))
                    state.pulsesResp = CLICKS;
                else if (pulse_type > 2)
                    state.pulsesResp = BEEPS;

                // For example a field of 0x50 gives DIV10 on, accel off and speed (0x40 >> 5) = 2.
                state.pulsesRespDiv10 = (roder_period & 0x10) != 0;
                state.accel_enabled = (roder_period & 0x80) != 0;
                state.searchModeSpeed = (byte) ((roder_period & 0x60) >> 5);
                state.rereadConfigFlag = false;
                // Bit 7 of the sound flags marks silent mode.
                state.silentModeActivated = (state.soundFlags & (1 << 7)) == (1 << 7);

                if (!state.accel_enabled)
                    Log.d(LOG_TAG, "Accel not enabled");

                newState.set(state);
            }
        }

        for (int i = 0; i <= 2; ++i) {
            if (THRESHOLD_CHARS_UUID[i].equals(characteristic.getUuid())) {
                // A write completes the pending threshold, so newState's levels and sound settings
                // for that index move into state.
                if (write) {
                    state.soundVibroFlags[i] = newState.soundVibroFlags[i];

                    state.iLevel[i] = newState.iLevel[i];
                    state.dLevel[i] = newState.dLevel[i];
                    state.iThreshSound[i] = newState.iThreshSound[i];
                    state.dThreshSound[i] = newState.dThreshSound[i];
                } else {
                    boolean success = true;
                    byte[] new_bytes = characteristic.getValue();

                    for (int j = 0; j < new_bytes.length; ++j) {
                        if (j >= thresholdCharValuesWrite[i].length || new_bytes[j] != thresholdCharValuesWrite[i][j]) {
                            success = false;
                            break;
                        }
                    }

                    // Only a read that differs from the last write is decoded, so a read-back of
                    // our own write does not reset newState.
                    if (!success)
                        parseThresholdChar(i, characteristic.getValue());
                }
                break;
            }
        }

        if (UUID_FIRMWARE_REVISION.equals(characteristic.getUuid())) {
            // Decoded with the platform default charset.
            FirmwareRevisionString = new String(characteristic.getValue());
        }

        if (UUID_TEXT_DESCRIPTION.equals(characteristic.getUuid()) && !write) {
            byte[] bytes = characteristic.getValue();

            int l = 0; // zero-stringify
            // Finds the first zero byte. If byte 0 is zero, l stays 0 and the whole decoded value
            // is kept.
            while ((l < bytes.length) && (bytes[l] != 0))
                ++l;
            deviceName = new String(characteristic.getValue(), Charset.forName("US-ASCII"));
            if (l > 0) {
                deviceName = deviceName.substring(0, l);
            }
        }

        if (UUID_CALIBRATION.equals(characteristic.getUuid())) {
            // A calibration read of at least 14 bytes holds sensitivity, background and deadtime
            // as little-endian floats at 0-11, and the measuring time as a little-endian short at
            // 12-13.
            if (!write && hasLength(characteristic.getValue(), 14)) {
                char_config = characteristic.getValue();

                byte[] val = new byte[]{0, 0, 0, 0};
                val[3] = char_config[0];
                val[2] = char_config[1];
                val[1] = char_config[2];
                val[0] = char_config[3];

                ByteBuffer val_buffer = ByteBuffer.wrap(val);
                state.sensivity = val_buffer.getFloat();

                val[3] = char_config[4];
                val[2] = char_config[5];
                val[1] = char_config[6];
                val[0] = char_config[7];

                val_buffer = ByteBuffer.wrap(val);
                state.background_rad = val_buffer.getFloat();

                val[3] = char_config[8];
                val[2] = char_config[9];
                val[1] = char_config[10];
                val[0] = char_config[11];

                val_buffer = ByteBuffer.wrap(val);
                state.deadtime = val_buffer.getFloat();

                ByteBuffer buffer = ByteBuffer.allocate(2);

                buffer.put(char_config[13]);
                buffer.put(char_config[12]);

                buffer.flip();

                state.doserate_mtime = buffer.getShort();
                newState.set(state);
            } else if (write) {
                state.sensivity = newState.sensivity;
                state.background_rad = newState.background_rad;
                state.deadtime = newState.deadtime;
                state.doserate_mtime = newState.doserate_mtime;
            }
        }

        if ((deviceType == 2 || deviceType == 3 || deviceType == 5) && UUID_MEASUREMENT2.equals(characteristic.getUuid())) {
            // The per-speed limits are 16-bit little-endian values at bytes 0-5, and byte 11 gives
            // fr_ver.
            if (!write && hasLength(characteristic.getValue(), 12)) {
                char_config = characteristic.getValue();

                byte[] val = new byte[]{0, 0, 0, 0};

                val[2] = char_config[1];
                val[3] = char_config[0];

                ByteBuffer val_buffer = ByteBuffer.wrap(val);
                state.p_fast = val_buffer.getInt();

                val[2] = char_config[3];
                val[3] = char_config[2];

                val_buffer = ByteBuffer.wrap(val);
                state.p_medium = val_buffer.getInt();

                val[2] = char_config[5];
                val[3] = char_config[4];

                val_buffer = ByteBuffer.wrap(val);
                state.p_slow = val_buffer.getInt();

                // sqrt(10000/p) is 100/sqrt(p) percent, e.g. p = 25 gives 20; in float arithmetic
                // p = 0 gives Infinity, not an exception.
                slow_mode_error = (float) Math.sqrt(10000.f / state.p_slow);
                medium_mode_error = (float) Math.sqrt(10000.f / state.p_medium);
                fast_mode_error = (float) Math.sqrt(10000.f / state.p_fast);

                byte byte6 = char_config[6];
                byte byte7 = char_config[7];
                byte byte8 = char_config[8];
                byte byte9 = char_config[9];
                byte byte10 = char_config[10];
                state.fr_ver = char_config[11];
            }
        }

        // Announced after every successful callback so the UI can show the new queue size.
        broadcastUpdate(ACTION_QUEUE_CHANGED);
    }

    @Override
    public
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        parseAnswer(status, false, characteristic);
    }

    @Override
    public
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        parseAnswer(status, true, characteristic);
    }

    @Override
    public
    void onCharacteristicChanged(BluetoothGatt gatt,
                                 BluetoothGattCharacteristic characteristic) {
        // Every notification goes to the measurement decoder, which ignores any UUID other than
        // the measurement characteristic.
        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
    }

    @Override
    public
    void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Enables notifications, then queues the config read before the threshold reads, because
        // type 1 threshold parsing depends on the parsed soundFlags; firmware and calibration
        // follow. Failed discovery disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

            btCommunication.setCharacteristicNotification(
                    UUID_SERVICE, UUID_MEASUREMENT,
                    UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG),
                    true);

            readConfigCharacteristic();

            readTresholdCharacteristic(1);
            readTresholdCharacteristic(2);
            readTresholdCharacteristic(3);

            readFirmwareCharacteristic();
            readCallibCharacteristic();
        } else {
            Log.w(LOG_TAG, "onServicesDiscovered  received: " + status);
            btCommunication.disconnectDevice();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int status, int rssi) {

    }

    /**
     * The newState parameter hides the State field of the same name here. On connect, the
     * auto-threshold window restarts with a fixed 30, not the preference default, and the map
     * starts on the main thread. States other than connected and disconnected are ignored.
     */
    @Override
    public
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            auto_thresh_recalc_timer = 30;
            sum_cps = 0;
            average_counter = 0;
            thresholds_was_read = false;

            broadcastUpdate(ACTION_GATT_CONNECTED);
            Log.i(LOG_TAG, "Connected to GATT server");
            btCommunication.discoverServices();

            handler.post(new Runnable() {
                @Override
                public
                void run() {
                    if ((mapsMode == 0) && (location_enable))
                        mapController.start();
                }
            });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Clearing the flag pauses alarm checks until thresholds are read again after the next
            // connection.
            thresholds_was_read = false;
            Log.i(LOG_TAG, "Disconnected from GATT server.");

            handler.post(new Runnable() {
                @Override
                public
                void run() {
                    mapController.stop(); // всегда
                }
            });

            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    @Override
    public float getSearchError() {
        return 0;
    }
}
