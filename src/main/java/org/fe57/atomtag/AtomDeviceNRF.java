/*
 * Drives one Bluetooth LE radiation detector through the application's NRF object. It connects and
 * reconnects by stored address. It decodes each notified measurement packet into dose, intensity,
 * two-second counts, battery and temperature, then turns the values into local broadcasts, map
 * markers, archive rows and a rolling search history. Settings travel the other way as byte
 * commands written to the config, threshold, calibration and text characteristics. Each setter
 * stores its intended value in newState, and parseAnswer copies that into state when the write is
 * acknowledged, or rebuilds state from a read. Setters need connectionState 2, and alarm logic
 * waits until the third threshold characteristic has been parsed.
 */
package org.fe57.atomtag;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import archive.ArchiveModel;

import com.mitavio.scid.Const;
import com.mitavio.scid.Log;
import com.mitavio.scid.MyApplication;

import heatmap.MapController;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.data.Data;

import utils.MyUtils;

/**
 * BLE callbacks write most fields and the IDevice getters read them, with no locking. Only the two
 * search history lists are synchronized collections.
 */
public class AtomDeviceNRF implements IDevice {
    public static final String LOG_TAG=AtomDeviceNRF.class.getSimpleName();
    private static final String EXTRA_ALARM=LOG_TAG+"EXTRA_ALARM_";
    /**
     * Minimum number of measurement packets before an automatic threshold may be recomputed. The
     * counter is not cleared until the recalculation timer also expires, so more packets than this
     * can go into one average.
     */
    private static final int AVERAGING_COUNT=6;
    /**
     * Connect requests time out after 24000 ms and are retried 30 times, 600 ms apart. After a
     * request finally fails, a fresh attempt is scheduled 3300 ms later.
     */
    private static final long connect_timeout=24000;
    private static final long reconnect_after_failed_connect_delay=3300;
    private static final int retry_count=30, retry_delay=600;
    private float auto_thresh, startDose;
    /**
     * Raw copies of the first ten bytes of the last parsed read of each threshold characteristic,
     * indexed 0 to 2.
     */
    private byte[][] thresholdCharsValues=new byte[3][10];
    private long startTime, elapsedTime;
    private float doserateMeasure, errorMeasure;
    private long pulsesMeasure;
    private BluetoothDevice device;
    /**
     * Multiplier applied to every error percentage before it is broadcast or compared with the
     * measurement stop criterion. It defaults to 1, which leaves errors unchanged.
     */
    private int sum_counts,  confidence=1;
    /**
     * Absolute wall-clock time in milliseconds at which the automatic threshold may next be
     * recomputed. The field below holds the period length that is added to "now" each time the
     * timer is rearmed.
     */
    private long auto_thresh_recalc_timer;
    private long auto_thresh_recalc_timer_default;
    /**
     * Battery stays at -1 until the first accepted measurement packet fills it.
     */
    private byte valBattery=-1, valTemperature, valFlags;
    /**
     * auto_thresh_N is the number of square-root deviations added to the mean rate when the
     * automatic threshold is computed. It defaults to 4 and is changed through set_auto_threshold.
     */
    private int pulses_last_2sec=0, connectionState, auto_thresh_N=4;
    private final PressureSensor pressureSensor;
    private boolean gps_ready=false, gps_green_state=false, auto_threshold_enabled, thresholds_was_read;
    public boolean ignoreNotif=false;
    public byte[] char_config;
    /**
     * configCharValues holds the eight bytes of the last config read that was parsed.
     * configCharValuesWrite holds the bytes of the last config write and is used to spot reads
     * that merely echo that write. Only value.length bytes are overwritten on each write, so an
     * empty write leaves the earlier contents in place.
     */
    private byte[] configCharValues =new byte[8], configCharValuesWrite=new byte[20];
    private boolean initMeasure=true, alarm_flag=false, bluetoothBroadcastReceiverRegistered, use_raw_cps=false, is_auto_thresh_oneshot_reached, auto_thresh_oneshot;
    private boolean send_broadcasts =true, ignoreReadConfigFlag;
    private boolean measure_started=false, location_enable=false, auto_threshold_ready=false;
    private float val_dose, val_intensity;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    private int mapsMode;
    private NRF nrf;
    private Context context;
    /**
     * The X and Y history lists are parallel: Y holds intensities, X holds their wall-clock
     * timestamps. Both are trimmed to the newest SEARCH_HISTORY_SIZE entries.
     */
    private final Integer SEARCH_HISTORY_SIZE=90;
    private List<Float> searchHistoryY =Collections.synchronizedList(new ArrayList<>(SEARCH_HISTORY_SIZE));
    private List<Long> searchHistoryX =Collections.synchronizedList(new ArrayList<>(SEARCH_HISTORY_SIZE));
    /**
     * Last written bytes of each threshold characteristic, 20 per slot, used by parseAnswer to
     * skip echoed reads.
     */
    private byte[][] thresholdCharValuesWrite=new byte[3][20];
    private LocalBroadcastManager localBroadcastManager;
    private SharedPreferences sp;
    private MapController mapController;
    /**
     * Main-looper handler used for the delayed first connect, the reconnect after a failed
     * request, and map controller start and stop.
     */
    private Handler handler=new Handler(Looper.getMainLooper());
    /**
     * deviceType stays 0 until setDeviceType is called. Codes 1 to 5 choose the search-error
     * formula, the threshold byte format, the silent-mode commands and whether the second
     * measurement characteristic is read.
     */
    private byte deviceType=0;
    private String FirmwareRevisionString="", deviceName="";
    /**
     * A measure_stop_err of -1 disables the error stop criterion, and a measure_stop_timer of 0
     * disables the time criterion. Both come from string preferences.
     */
    private int average_counter =0, measure_stop_err=-1, measure_stop_timer=0;
    /**
     * stop sets disableReconnections and connect clears it. While it is set, disconnects and
     * failed requests schedule no new attempts.
     */
    private boolean disableReconnections=false;
    /**
     * When true, each setter queues a read of the characteristic it just wrote, so state is
     * refreshed from the device.
     */
    private boolean syncronizeSettings=true;
    private long measure_duration_ms=0;
    /**
     * state holds values confirmed by the device. newState holds values requested by setters but
     * not yet acknowledged, plus a copy of state after every parsed read.
     */
    private State state=new State();
    private State newState=new State();

    /**
     * Preferences are stored as strings and parsed with Integer.parseInt, so a stored non-numeric
     * value would throw NumberFormatException inside this callback.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("measure_stop_criteria")) {
                measure_stop_err = Integer.parseInt(sp.getString("measure_stop_criteria", "-1"));
            } else if (key.equals("measure_stop_timer")) {
                measure_stop_timer = Integer.parseInt(sp.getString("measure_stop_timer", "0"));
            } else if (key.equals("auto_thresh_timer")) {
                // The timer preference is given in seconds. For example, "45" becomes 45000 ms;
                // then, with a 30000 ms default and 10 s left, the deadline moves to 25 s from
                // now.
                long new_timer = Integer.parseInt(sp.getString("auto_thresh_timer", "30")) * 1000L;
                // keep the elapsed part of the running period, switch to the new period length
                auto_thresh_recalc_timer = auto_thresh_recalc_timer - auto_thresh_recalc_timer_default + new_timer;
                auto_thresh_recalc_timer_default = new_timer;
            } else if (key.equals("raw_cps_threshold")) {
                use_raw_cps = sp.getBoolean("raw_cps_threshold", false);
            } else if (key.equals("auto_thresh_oneshot")) {
                auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
                // Clearing the reached flag gives the new one-shot setting one fresh automatic
                // threshold write.
                is_auto_thresh_oneshot_reached = false;
            }
        }
    };

    /**
     * Restores a measurement that was running before the object was recreated. With
     * measure_started saved as true, initMeasure is false, so the saved startDose and startTime
     * stay as the baseline instead of being reset by the next packet. The context is cast to
     * MyApplication, so an ordinary activity context would throw ClassCastException.
     */
    public AtomDeviceNRF(Context context, MapController mapController){
        Log.d("", "New instance of AtomDeviceNRF created!");
        this.context = context;
        final BluetoothManager mBluetoothManager=
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = mBluetoothManager.getAdapter();
        this.nrf = ((MyApplication) context).getNRF();
        // The NRF object is shared through the application, so registering callbacks here routes
        // all of its events to this instance.
        nrf.setCallbacks(nrfCallbacks);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        this.mapController = mapController;
        measure_stop_err=Integer.parseInt(sp.getString("measure_stop_criteria", "-1"));
        measure_stop_timer=Integer.parseInt(sp.getString("measure_stop_timer", "0"));
        measure_started = sp.getBoolean("measure_started", false);
        initMeasure=!sp.getBoolean("measure_started", false);
        startDose = sp.getFloat("measure_startDose", 0);
        startTime = sp.getLong("measure_startTime", 0);
        use_raw_cps = sp.getBoolean("raw_cps_threshold", false);
        auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
        // The default "30" seconds becomes 30000 ms. The first deadline is set only when a device
        // connects or resetAutoTreshStats runs.
        auto_thresh_recalc_timer_default = Integer.parseInt(sp.getString("auto_thresh_timer", "30")) * 1000L;
        pressureSensor = new PressureSensor(context);
    }

    @Override
    public void start() {
        deviceAddress = sp.getString("lastuseddeviceaddr", null);
        if (!bluetoothBroadcastReceiverRegistered) {
            context.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothBroadcastReceiverRegistered = true;
        }
        if( deviceAddress != null ){
            connect( deviceAddress );
            ((MyApplication)context).delay_before_connect = true;
        }
        pressureSensor.start();
    }

    @Override
    public void stop() {
        disableReconnections = true;
        handler.removeCallbacks(delayed_connection);
        handler.removeCallbacks(reconnectAfterFailedConnect);
        if (bluetoothBroadcastReceiverRegistered) {
            context.unregisterReceiver(broadcastReceiver);
            bluetoothBroadcastReceiverRegistered = false;
        }
        this.searchHistoryY.clear();
        this.searchHistoryX.clear();
        // With ignoreNotif set, this object stops reacting to notifications.
        ignoreNotif = true;
        if (mapController != null) {
            mapController.stop();
        }
        pressureSensor.stop();
        sp.unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);
    }

    private void broadcastUpdate(final String action) {
        if (send_broadcasts) {
            final Intent intent = new Intent(action);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles only measurement notifications of at least 13 bytes. Byte 0 holds flags, bytes 1–4 a
     * little-endian float dose, bytes 5–8 a little-endian float intensity, bytes 9–10 a
     * little-endian 16-bit two-second count, byte 11 battery and byte 12 temperature. Any other
     * characteristic is ignored.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic, final byte[] data) {
        if (GattAttributes.UUID_MEASUREMENT.equals(characteristic.getUuid())) {
            if (data == null || data.length < 13) {
                return;
            }
            // flag bit 3 requests a reread of the config characteristic
            if ((data[0] & 0x8) != 0) {
                // The reread is requested once per rising edge of the flag. ignoreReadConfigFlag
                // stays set while the bit remains on and is cleared by the first packet without
                // it.
                if(!ignoreReadConfigFlag) {
                    state.rereadConfigFlag = true;
                    readConfigCharacteristic();
                    ignoreReadConfigFlag = true;
                }
            } else {
                ignoreReadConfigFlag = false;
            }
            // One timestamp is used for measurement timing, the search history and the archive row
            // of this packet.
            long time_ms = System.currentTimeMillis();
            gps_ready = mapController.isReady();
            byte[] tmp = {0, 0, 0, 0};
            // Bytes 8 down to 5 are copied in reverse order, because ByteBuffer reads big-endian
            // by default and the device sends little-endian.
            for (int k = 0; k < 4; k++) tmp[k] = data[8 - k];
            ByteBuffer bb = ByteBuffer.wrap(tmp);
            val_intensity = bb.getFloat();
            if (val_intensity > 1000 || val_intensity < 0) {    // discard out-of-range readings
                return;
            }
            // The two high bytes stay zero, so the count is 0 to 65535. For example, data[9]=0x34
            // and data[10]=0x12 give 0x1234 = 4660 pulses.
            tmp[0] = 0;
            tmp[1] = 0;
            tmp[2] = data[10];
            tmp[3] = data[9];
            bb = ByteBuffer.wrap(tmp);
            pulses_last_2sec = bb.getInt();

            // All four bytes of tmp are overwritten here, so nothing from the pulse decode leaks
            // into the dose.
            for (int k = 0; k < 4; k++) tmp[k] = data[4 - k];
            bb = ByteBuffer.wrap(tmp);
            val_dose = bb.getFloat();

            if (val_dose < 0) return;   // discard out-of-range readings
            valFlags = data[0];
            valBattery = data[11];
            valTemperature = data[12];
            if (measure_started) {
                // The baseline restarts on the first packet after startMeasure (initMeasure). It
                // also restarts when the accumulated dose falls below the saved start, which means
                // the device counter went down. Start values are persisted so a restart of the
                // object keeps the same baseline.
                if (initMeasure || val_dose < startDose) {
                    startDose = val_dose;
                    startTime = time_ms;
                    elapsedTime = 0;
                    doserateMeasure = 0;
                    pulsesMeasure = 0;
                    sp.edit().putFloat("measure_startDose", startDose).apply();
                    sp.edit().putLong("measure_startTime", startTime).apply();
                    initMeasure = false;
                }
                elapsedTime = time_ms - startTime;
                // A negative elapsed time means the wall clock moved backwards since the start.
                // The baseline is then restarted from this packet.
                if( elapsedTime < 0 ){
                    startDose = val_dose;
                    startTime = time_ms;
                    sp.edit().putFloat("measure_startDose", startDose).apply();
                    sp.edit().putLong("measure_startTime", startTime).apply();
                    elapsedTime = 0;
                    doserateMeasure = 0;
                    pulsesMeasure = 0;
                }
                // Nothing is computed during the first second, which keeps the rate from being
                // divided by a near-zero time.
                if (elapsedTime > 1000){
                    // The dose increase is multiplied by 1000 and divided by elapsed hours. For
                    // example, a rise of 0.002 over 60000 ms gives 2 / 0.016667 = 120.
                    doserateMeasure = (float) (((val_dose - startDose) * 1000) / (elapsedTime / 3600000.0));
                    // This early return drops the whole packet: no broadcast, no map marker, no
                    // history entry and no archive row.
                    if( doserateMeasure > 1000 ) return;
                    // Pulses are estimated as dose increase × 1000 × Const.K × sensitivity. The
                    // error is the Poisson estimate of 100 / √pulses percent, so 400 pulses give
                    // 5%. With no pulses, the error stays at 100.
                    float dose = (val_dose-startDose)*1000, pulses = dose * Const.K * state.sensivity;
                    float error = 100;
                    if (pulses > 0) {
                        error = 100 / (float) Math.sqrt(pulses);
                        pulsesMeasure = (long) Math.ceil(pulses);
                    }
                    errorMeasure = error;
                    if (errorMeasure > 0) {
                        if( measure_stop_err > 0 || measure_stop_timer > 0) {
                            // The error is scaled by confidence and rounded to one decimal. For
                            // example, 10000 pulses give an error of 1.0; with confidence 2 that
                            // is 2.0, which stops a measurement whose criterion is 2. A criterion
                            // of -1 can never be met, because the error is positive.
                            if (MyUtils.round(errorMeasure * confidence, 1) <= measure_stop_err
                                    || (measure_stop_timer != 0 && Math.round(elapsedTime / 1000.0f) >= measure_stop_timer)) {
                                measure_started = false;
                                sp.edit().putBoolean("measure_started", false).apply();
                            }
                        }
                    }
                }
            }
            // Duplicates getSearchError, so the two must be changed together. The result is the
            // statistical error in percent, or -1 when it cannot be estimated.
            float error = -1;
            if (deviceType == 1 || deviceType == 4 ) {
                // Device types 1 and 4 take counts from intensity × Const.K. Zero counts give -1
                // instead of a division by zero.
                long counts=(long)(val_intensity*Const.K);
                if( counts != 0 ) {
                    error = 100 / (float) Math.sqrt(counts);
                } else {
                    error = -1;
                }
            } else {                     //FMS
                // The other types use the constant for the current search speed. Speed 3, which
                // the 2-bit config field allows, leaves the constant at 0, so the result is -1
                // unless pulses arrived in the last two seconds.
                int fmsConst=0;
                switch (state.searchModeSpeed) {
                    case 0: fmsConst = state.p_fast; break;
                    case 1: fmsConst = state.p_medium; break;
                    case 2: fmsConst = state.p_slow; break;
                }
                if( fmsConst > 0 ){
                    error = 100 / (float) Math.sqrt(fmsConst);
                } else {
                    error = -1;
                }
                // A two-second count larger than the speed constant gives a tighter error. For
                // example, 400 pulses give 100 / 20 = 5%.
                if( pulses_last_2sec > fmsConst && pulses_last_2sec > 0){
                    error = 100 / (float) Math.sqrt(pulses_last_2sec);
                }
            }
            // Counts and packets keep accumulating until both the packet minimum and the timer are
            // satisfied. The mean therefore covers every packet since the last recalculation, and
            // each packet is counted as two seconds.
            sum_counts += pulses_last_2sec;
            average_counter++;
            if (average_counter>=AVERAGING_COUNT) {
                if( auto_thresh_recalc_timer < System.currentTimeMillis() ) {
                    auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
                    float med_cps = sum_counts / (average_counter * 2.f);
                    // For example, sum_counts 120 over 6 packets gives a mean of 10 cps. With N =
                    // 4 the threshold is 4 × √10 + 10 ≈ 22.65 cps, and with sensitivity 60 it
                    // becomes 22.65 × 36 / 60 ≈ 13.59 in intensity units.
                    float auto_thresh_cps = auto_thresh_N * (float) Math.sqrt(med_cps) + med_cps;
                    auto_thresh = auto_thresh_cps * 36 / state.sensivity;
                    auto_threshold_ready = true;
                    if( auto_threshold_enabled && !is_auto_thresh_oneshot_reached ){
                        float mul = 100.f;
                        // An empty units preference compares at a resolution of 0.001, and any
                        // other value at 0.01. For example, at 100, thresholds 13.590 and 13.594
                        // round to a difference of 0 and nothing is written.
                        if( sp.getString("units", "").equals("") ) mul = 1000.f;
                        // The automatic value is written only into the first intensity threshold,
                        // and only while the BLE queue is empty, so recalculations cannot pile up
                        // writes.
                        if( getQueueSize() == 0 && (Math.round(Math.abs(auto_thresh-state.iLevel[0])*mul)) >= 1 ) {
                            setIntensityThresh(1, auto_thresh);
                        }
                        // In one-shot mode only the first automatic write after the setting
                        // changes is made. Later recalculations still update auto_thresh but no
                        // longer write it.
                        if( auto_thresh_oneshot){
                            is_auto_thresh_oneshot_reached = true;
                        }
                    }
                    average_counter=0;
                    sum_counts=0;
                }
            }
            float cps = pulses_last_2sec/2.f;
            // No alarm is raised until all thresholds have been read and a calibration sensitivity
            // above the default of 1 is known.
            if( thresholds_was_read && state.sensivity > 1 ){
                if (use_raw_cps) {
                    // In raw mode the lowest intensity threshold is also converted to counts per
                    // second, the inverse of the automatic threshold formula. With sensitivity 60
                    // and a minimum threshold of 10 the limit is 16.67 cps, and either intensity
                    // or cps above its limit sets the alarm.
                    float min_iLevel = Math.min(state.iLevel[0], Math.min(state.iLevel[1], state.iLevel[2]));
                    float min_i2cLevel =  state.sensivity*min_iLevel/36;
                    alarm_flag = (val_intensity > Math.min(state.iLevel[0], Math.min(state.iLevel[1], state.iLevel[2])) || cps > min_i2cLevel) ;
                } else {
                    alarm_flag = val_intensity > Math.min(state.iLevel[0], Math.min(state.iLevel[1], state.iLevel[2]));
                }
            } else {
                alarm_flag = false;
            }
            // Both error extras are multiplied by confidence. A missing address is sent as an
            // empty string, and the RSSI is read again for every packet.
            if (send_broadcasts) {
                final Intent intent = new Intent(action);
                intent.putExtra("com.mitavio.scid.EXTRA_SEARCH_ERROR", error*confidence);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE", val_dose);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY", val_intensity);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_FLAGS", valFlags);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_32S", (long)(val_intensity*Const.K));
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_2S", (long)pulses_last_2sec);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY", valBattery);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE", valTemperature);
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_PRESSURE", pressureSensor.getPressure());
                intent.putExtra("com.mitavio.scid.EXTRA_DATA_RSSI", nrf.readRemoteRssi());
                if( deviceAddress != null )
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS", deviceAddress);
                else
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS", "");
                intent.putExtra("com.mitavio.scid.EXTRA_GPS_READY", gps_ready);
                intent.putExtra("com.mitavio.scid.EXTRA_PULSES_MEASURE", pulsesMeasure);
                intent.putExtra("com.mitavio.scid.EXTRA_ERROR_MEASURE", errorMeasure*confidence);
                intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_RUNNING", measure_started);
                intent.putExtra("com.mitavio.scid.EXTRA_DOSERATE_MEASURE", doserateMeasure);
                intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_TIME", elapsedTime);
                intent.putExtra("com.mitavio.scid.EXTRA_REREAD_CONFIG", state.rereadConfigFlag);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Map mode 0 adds a marker for every packet while GPS is ready. Any other mode adds a
            // single-location marker only while the alarm is on.
            if (mapsMode == 0) {
                if( gps_ready ) {
                    gps_green_state = true;
                    mapController.addMarker(val_intensity, 2, (int)state.sensivity, state.searchModeSpeed, error, deviceType, getCPSPer2Sec(), mapController.get_magnetic(), mapController.getMagnetAccuracy(), valTemperature, pressureSensor.getPressure() );
                } else if( gps_green_state ){
                    if( sp.getBoolean("vibro_on_gps_loss", false) && sp.getBoolean("enable_gps", false)) {
                        Vibrator v = getVibrator(context);
                        if (v == null) {
                            throw new AssertionError();
                        }
                        if (Build.VERSION.SDK_INT >= 26) {
                            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrateLegacy(v, 500);
                        }
                    }
                    gps_green_state = false;
                }
            } else{
                if( alarm_flag )
                    mapController.addMarkerSingleLocationUpdate(val_intensity, 2, (int)state.sensivity, state.searchModeSpeed, error, deviceType, getCPSPer2Sec(), mapController.get_magnetic(), mapController.getMagnetAccuracy(), valTemperature, pressureSensor.getPressure() );
            }
            // Each list is trimmed separately to the newest 90 entries after the append.
            this.searchHistoryY.add(val_intensity);
            this.searchHistoryX.add(time_ms);
            if( searchHistoryY.size() > SEARCH_HISTORY_SIZE ) searchHistoryY.remove(0);
            if( searchHistoryX.size() > SEARCH_HISTORY_SIZE ) searchHistoryX.remove(0);
            // Every packet that passed the range checks becomes one archive row, whether or not a
            // measurement is running.
            ArchiveModel.insert(context, time_ms, val_intensity, cps, alarm_flag, valTemperature, pressureSensor.getPressure());
        }
    }

    @Override
    public void resetAutoTreshStats() {
        auto_threshold_ready = false;
        auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
    }

    @Override
    public int getAutoTreshTimer() {
        if( auto_thresh_recalc_timer < System.currentTimeMillis() ){
            return 0;
        }
        return (int)((auto_thresh_recalc_timer-System.currentTimeMillis())/1000);
    }

    @Override
    public boolean isAlarm() {
        return alarm_flag;
    }

    @Override
    public boolean getRereadConfigFlag() {
        return state.rereadConfigFlag;
    }

    @Override
    public void set_auto_threshold( int N ) {
        auto_thresh_N = N;
    }

    @Override
    public int[] getFMSconstants() {
        return new int[] { state.p_fast, state.p_medium, state.p_slow };
    }

    @Override
    public void enable_auto_threshold(boolean enable) {
        auto_threshold_enabled = enable;
    }

    @Override
    public byte getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean resetDose() {
        if( nrf.getConnectionState() == 2 ) {
            if (nrf.writeChar(GattAttributes.UUID_CONFIG, new byte[]{})) {
                broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setAutoThreshold() {
        if( getConnectionState() == 2 ) {
            setIntensityThresh(1, auto_thresh);
            return true;
        } else return false;
    }

    @Override
    public long getCounts2Sec() {
        return pulses_last_2sec;
    }

    @Override
    public float getCPSPer2Sec() {
        return pulses_last_2sec/2.f;
    }

    @Override
    public float getSearchError() {
        float error = -1;
        if (deviceType == 1 || deviceType == 4 ) {
            long counts=(long)(val_intensity*Const.K);
            if( counts != 0 ) {
                error = 100 / (float) Math.sqrt(counts);
            } else {
                error = -1;
            }
        } else {                     //FMS
            int fmsConst = 0;
            switch (state.searchModeSpeed) {
                case 0: fmsConst = state.p_fast; break;
                case 1: fmsConst = state.p_medium; break;
                case 2: fmsConst = state.p_slow; break;
            }
            if( fmsConst > 0 ){
                error = 100 / (float) Math.sqrt(fmsConst);
            } else {
                error = -1;
            }
            if( pulses_last_2sec > fmsConst && pulses_last_2sec > 0){
                error = 100 / (float) Math.sqrt(pulses_last_2sec);
            }
        }
        return error;
    }

    @Override
    public void startMeasure() {
        initMeasure = !sp.getBoolean("measure_started", false);
        measure_started = true;
        sp.edit().putBoolean("measure_started", true).apply();
    }

    @Override
    public void stopMeasure() {
        measure_started = false;
        sp.edit().putBoolean("measure_started", false).apply();
    }

    @Override
    public boolean isMeasureStarted() {
        return measure_started;
    }

    @Override
    public void setMapsMode(int mode) {
        mapsMode = mode;
    }

    /**
     * Reuses the cached device while its address matches the current one, ignoring case. Otherwise
     * it fetches a new remote device from the adapter.
     */
    private BluetoothDevice remoteDevice() {
        if (deviceAddress != null && bluetoothAdapter != null) {
            if (device != null && deviceAddress.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            return device;
        }
        return null;
    }

    /**
     * Runs after a connect request finally fails. While Bluetooth is off it reschedules itself
     * every 3300 ms instead of connecting. It stops once reconnections are disabled or no address
     * is known.
     */
    private final Runnable reconnectAfterFailedConnect = new Runnable() {
        @Override
        public void run() {
            if (disableReconnections || deviceAddress == null || bluetoothAdapter == null) {
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                scheduleReconnectAfterFailedConnect();
                return;
            }
            BluetoothDevice device = remoteDevice();
            if( device == null ){
                Log.d(LOG_TAG, "reconnectAfterFailedConnect() device = null");
                return;
            }
            Log.d(LOG_TAG, "Retrying connect after failed connect cycle...");
            nrf.connect(device)
                    .retry(retry_count, retry_delay)
                    .timeout(connect_timeout)
                    .fail(connectionFailedCallback)
                    .enqueue();
        }
    };

    /**
     * Connects to the device field that connect stored just before posting this runnable 5 seconds
     * ahead.
     */
    private Runnable delayed_connection = new Runnable() {
        @Override
        public void run() {
            nrf.connect(device)
                    .retry(retry_count, retry_delay)
                    .timeout(connect_timeout)
                    .fail(connectionFailedCallback)
                    .enqueue();
        }
    };

    @Override
    public boolean connect(final String address) {
        deviceAddress = address;
        disableReconnections = false;
        handler.removeCallbacks(reconnectAfterFailedConnect);
        if (send_broadcasts) {
            localBroadcastManager.sendBroadcast(new Intent("com.mitavio.scid.ACTION_CONNECTING"));
        }
        if (getConnectionState() == 0) {
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            if( device == null ){
                Log.d(LOG_TAG, "connect() device = null");
            }
            Log.d(LOG_TAG, "Connecting to device first time...");
            nrf.low_level_disconnect();
            if (((MyApplication)context).delay_before_connect) {
                Log.d(LOG_TAG, "Connecting with delay...");
                handler.postDelayed(delayed_connection, 5000);
            } else {
                nrf.connect(device)
                        .retry(retry_count, retry_delay)
                        .timeout(connect_timeout)
                        .fail(connectionFailedCallback)
                        .enqueue();
            }
        } else {
            Log.d(LOG_TAG, "DDDDDD");
        }
        return true;
    }

    /**
     * Removing before posting keeps at most one pending retry, so repeated failures cannot stack
     * attempts.
     */
    private void scheduleReconnectAfterFailedConnect() {
        if (disableReconnections) {
            return;
        }
        handler.removeCallbacks(reconnectAfterFailedConnect);
        handler.postDelayed(reconnectAfterFailedConnect, reconnect_after_failed_connect_delay);
    }

    /**
     * Reads and writes reach parseAnswer with status 0, so its status check never rejects them.
     * Notifications go straight to the measurement decoder.
     */
    private AtomCallbacks nrfCallbacks = new AtomCallbacks() {
        @Override
        public void onNotificationReceived(BluetoothGattCharacteristic characteristic, Data data) {
            broadcastUpdate("com.mitavio.scid.ACTION_DATA_AVAILABLE", characteristic, data.getValue());
        }
        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Data data) {
            Log.d(LOG_TAG, "onCharacteristicRead");
            parseAnswer(0, false, characteristic, data.getValue());
        }
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            Log.d(LOG_TAG, "onCharacteristicWrite");
            parseAnswer(0, true, characteristic, null);
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            Log.d(LOG_TAG, "onDeviceConnecting");
            connectionState = 1;
        }

        // A fresh connection restarts the automatic threshold period and accumulators and clears
        // thresholds_was_read, so alarms wait for the thresholds to be read again. The map
        // controller is started on the main thread.
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Log.d(LOG_TAG, "onDeviceConnected");
            connectionState = 2;
            auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
            auto_threshold_ready = false;
            sum_counts = 0;
            average_counter = 0;
            thresholds_was_read = false;
            broadcastUpdate("com.mitavio.scid.ACTION_CONNECTED");
            Log.i(LOG_TAG, "Connected to GATT server");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapsMode == 0 && location_enable) {
                        mapController.start();
                    }
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {
            Log.d(LOG_TAG, "onDeviceDisconnecting");
            // connectionState drops to 0 as soon as disconnecting begins, so setters refuse new
            // writes from that point.
            connectionState = 0;
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, int reason) {
            Log.d(LOG_TAG, "onDeviceDisconnected");
            // Disconnects from an address other than the current one are ignored, so switching
            // devices does not trigger a reconnect to the old one.
            if (deviceAddress == null || !deviceAddress.equalsIgnoreCase(device.getAddress())) {
                Log.d(LOG_TAG, "Ignoring stale disconnect from "+device.getAddress());
                return;
            }
            connectionState = 0;
            thresholds_was_read = false;
            Log.i(LOG_TAG, "Disconnected from GATT server, reason "+reason);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mapController.stop();
                }
            });
            broadcastUpdate("com.mitavio.scid.ACTION_DISCONNECTED");
            // Unless stop has run, a reconnect is enqueued at once when Bluetooth is on. When the
            // adapter is off or missing, the delayed retry loop takes over.
            if (!disableReconnections) {
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    scheduleReconnectAfterFailedConnect();
                } else {
                    nrf.connect(device)
                            .retry(retry_count, retry_delay)
                            .timeout(connect_timeout)
                            .fail(connectionFailedCallback)
                            .enqueue();
                }
            }
        }

        @Override
        public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
            Log.d(LOG_TAG, "onDeviceFailedToConnect, reason "+reason);
        }

        // The config characteristic is queued first, so its sound flags are normally parsed before
        // the type-1 threshold parsing that reads them. The three thresholds are queued in order
        // 1, 2, 3, and parsing the third marks them as read. Notifications are enabled last.
        @Override
        public void onDeviceReady(BluetoothDevice device) {
            Log.d(LOG_TAG, "onDeviceReady");
            broadcastUpdate("com.mitavio.scid.ACTION_SERVICES_DISCOVERED");
            if( getConnectionState() == 2 ) {
                readConfigCharacteristic();
                readTresholdCharacteristic(1);
                readTresholdCharacteristic(2);
                readTresholdCharacteristic(3);
                readFirmwareCharacteristic();
                readDeviceNameCharacteristic();
                readCallibCharacteristic();
                boolean result = nrf.setNotification(GattAttributes.UUID_MEASUREMENT);
                if (!result) {
                    Log.d(LOG_TAG, "");
                }
            }
        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {
            Log.d(LOG_TAG, "onBondingRequired");
        }

        @Override
        public void onBonded(BluetoothDevice device) {
            Log.d(LOG_TAG, "onBonded");

        }

        @Override
        public void onBondingFailed(BluetoothDevice device) {
            Log.d(LOG_TAG, "onBondingFailed");
        }
    };

    /**
     * Every failed connect request, after its retries, leads to one scheduled attempt 3300 ms
     * later, unless reconnections are disabled.
     */
    private FailCallback connectionFailedCallback = new FailCallback() {
        @Override
        public void onRequestFailed(BluetoothDevice device, int status) {
            Log.d(LOG_TAG, "onRequestFailed, reason "+status);
            scheduleReconnectAfterFailedConnect();
        }
    };

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    private void readTextCharacteristic(){
    }

    /**
     * Like the other read and write helpers, it broadcasts a queue change only when the NRF
     * accepted the request.
     */
    private void writeTextCharacteristic(byte[] value){
        if( nrf.writeChar(GattAttributes.UUID_TEXT_DESCRIPTION, value) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    /**
     * Reverses the array in place and returns the same array, with null passed through. Four bytes
     * 01 02 03 04 become 04 03 02 01.
     */
    private byte[] reverse(byte[] arr ) {
        if (arr == null) {
            return null;
        }
        int i = 0;
        int j = arr.length - 1;
        byte tmp;
        while (j > i) {
            tmp = arr[j];
            arr[j] = arr[i];
            arr[i] = tmp;
            j--;
            i++;
        }
        return arr;
    }

    /**
     * num is 1-based here, while parseThresholdChar uses 0-based indexes.
     */
    private void readTresholdCharacteristic(final int num){
        if( nrf.readChar(GattAttributes.THRESHOLD_CHARS_UUID[num-1]) ){
            Log.d(LOG_TAG, "readTresholdCharacteristic "+num);
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
        }
    }

    private void readConfigCharacteristic(){
        if( nrf.readChar(GattAttributes.UUID_CONFIG) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    /**
     * Types 2, 3 and 5 also read the second measurement characteristic, which carries the search
     * constants and firmware sub-version. setDeviceType must therefore run before the device
     * becomes ready.
     */
    private void readFirmwareCharacteristic(){
        if( nrf.readChar(GattAttributes.UUID_FIRMWARE_REVISION) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
        if (deviceType == 2 || deviceType == 3 || deviceType == 5) {
            if (nrf.readChar(GattAttributes.UUID_MEASUREMENT2))
                broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
        }
    }

    private void readDeviceNameCharacteristic(){
        if( nrf.readChar(GattAttributes.UUID_TEXT_DESCRIPTION) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    private void writeCallibCharacteristic(byte[] value) {
        if( nrf.writeChar(GattAttributes.UUID_CALIBRATION, value) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    @Override
    public void readCallibCharacteristic(){
        if( nrf.readChar(GattAttributes.UUID_CALIBRATION) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    /**
     * The bytes are recorded as the expected echo before the write is queued. A value longer than
     * 20 bytes makes System.arraycopy throw.
     */
    private void writeConfigCharacteristic(byte[] value) {
        System.arraycopy(value, 0, configCharValuesWrite, 0, value.length);
        if( nrf.writeChar(GattAttributes.UUID_CONFIG, value) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    private void writeConfig2Characteristic(byte[] value) {
        if( nrf.writeChar(GattAttributes.UUID_CONFIG2, value) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    /**
     * thresh_num is 1-based, and the value may be at most 20 bytes.
     */
    private void writeThresholdCharacteristic(int thresh_num, byte[] value ){
        System.arraycopy(value, 0, thresholdCharValuesWrite[thresh_num-1], 0, value.length);
        if( nrf.writeChar(GattAttributes.THRESHOLD_CHARS_UUID[thresh_num-1], value) )
            broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    @Override
    public int getQueueSize() {
        return nrf.getQueueSize();
    }

    /**
     * Returns the live synchronized list, not a copy. Iterating over it requires synchronizing on
     * the list.
     */
    @Override
    public List<Float> getSearchHistory() {
        return searchHistoryY;
    }

    @Override
    public List<Long> getSearchHistoryX(){
        return searchHistoryX;
    }

    /**
     * Only map mode 0 runs the map controller while location is on; any other combination stops
     * it.
     */
    @Override
    public void location_enable(boolean state) {
        if( mapController == null )
            return;
        location_enable = state;
        if (state && mapsMode == 0) {
            mapController.start();
        } else {
            mapController.stop();
        }
    }

    @Override
    public void broadcasts_enable(boolean state) {
        send_broadcasts = true;
    }

    @Override
    public float getIntensity() {
        return val_intensity;
    }

    @Override
    public byte getTemperature(){
        return valTemperature;
    }

    @Override
    public float getDose() {
        return val_dose;
    }

    @Override
    public byte getBatt() {
        return valBattery;
    }

    @Override
    public boolean isBattCharging() {
        // Charging is bit 6 of the flags byte from the last packet; overload is bit 4 and bad
        // battery bit 7, in the next two methods.
        boolean res = MyUtils.isBitSet( valFlags, 6 );
        return res;
    }

    @Override
    public boolean isOverload() {
        boolean res = MyUtils.isBitSet( valFlags, 4 );
        return res;
    }

    @Override
    public boolean isBadBattery() {
        boolean res = MyUtils.isBitSet( valFlags, 7 );
        return res;
    }

    @Override
    public boolean isGpsReady() {
        return gps_ready;
    }

    @Override
    public boolean isAutoThreshReady() {
        return auto_threshold_ready;
    }

    /**
     * Same value as the 32-second count extra in the broadcast: intensity × Const.K, truncated.
     */
    public long getDose32s() {
        return (long)(val_intensity*Const.K);
    }

    @Override
    public int getRssi() {
        return nrf.readRemoteRssi();
    }

    @Override
    public String getDeviceAddr() {
        return deviceAddress;
    }

    /**
     * num is 1-based with no range check, so 0 or 4 throws ArrayIndexOutOfBoundsException. The
     * same holds for getDLevel.
     */
    @Override
    public float getILevel(int num) {
        return state.iLevel[num-1];
    }

    @Override
    public float getDLevel(int num) {
        return state.dLevel[num-1];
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

    @Override
    public boolean saveCallibCharToFlash() {
        byte[] data=new byte[8];
        data[0] = (byte) 0xCA;
        data[1] = (byte) 0xCE;
        data[2] = (byte) 0xAC;

        if( getConnectionState() == 2 ) {
            writeConfigCharacteristic(data);

            byte[] data2=new byte[8];
            data2[0] = (byte) 0xCA;
            data2[1] = (byte) 0xAC;
            data2[2] = (byte) 0xCE;
            writeConfigCharacteristic(data2);
            writeConfig2Characteristic(new byte[]{});
            writeConfig2Characteristic(new byte[]{});
            return true;
        } else return false;
    }

    @Override
    public PressureSensor getPressureSensor() {
        return pressureSensor;
    }

    @Override
    public boolean writeCallibChar(final float value_sens, final float value_background, final float value_deadtime, final short value_doserate, final int password ) {

        byte[] sens = ByteBuffer.allocate(4).putFloat(value_sens).array();
        byte[] backgnd = ByteBuffer.allocate(4).putFloat(value_background).array();
        byte[] dt = ByteBuffer.allocate(4).putFloat(value_deadtime).array();
        byte[] doserate = ByteBuffer.allocate(2).putShort(value_doserate).array();
        byte[] passwd = ByteBuffer.allocate(4).putInt(password).array();

        sens = reverse(sens);           // from BE to LE
        backgnd = reverse(backgnd);
        dt = reverse(dt);
        doserate = reverse(doserate);
        passwd = reverse(passwd);

        byte[] data=new byte[18];
        System.arraycopy(sens, 0, data, 0, sens.length);
        System.arraycopy(backgnd, 0, data, 4, backgnd.length);
        System.arraycopy(dt, 0, data, 8, dt.length);
        System.arraycopy(doserate, 0, data, 12, doserate.length);
        System.arraycopy(passwd, 0, data, 14, passwd.length);

        if( getConnectionState() == 2 ) {
            writeCallibCharacteristic(data);
            return true;
        } else return false;
    }

    @Override
    public String getFirmwareRevision() {
        // A positive sub-version from the second measurement characteristic is appended, so a
        // sub-version of 7 gives the revision string followed by "/7". The default of -1 leaves
        // the string alone.
        if( state.fr_ver > 0 ){
            return FirmwareRevisionString+"/"+state.fr_ver;
        } else {
            return FirmwareRevisionString;
        }
    }

    @Override
    public boolean setSilentMode(boolean silent_mode_enable) {
        // Types 2, 3 and 5 use command bytes 0x13 and 0x14, and the other types use 0x0a and 0x10.
        // The other seven bytes are zero.
        if (deviceType != 3 && deviceType != 2 && deviceType != 5) {
            if (getConnectionState() == 2) {
                newState.silentModeActivated = silent_mode_enable;
                if (silent_mode_enable) {
                    writeConfigCharacteristic(new byte[]{(byte) 0x0a, 0x00, 0, 0, 0, 0, 0, 0});
                } else {
                    writeConfigCharacteristic(new byte[]{(byte) 0x10, 0x00, 0, 0, 0, 0, 0, 0});
                }
                if (syncronizeSettings) readConfigCharacteristic();
                return true;
            } else return false;
        } else {
            if (getConnectionState() == 2) {
                newState.silentModeActivated = silent_mode_enable;
                if (silent_mode_enable) {
                    writeConfigCharacteristic(new byte[]{(byte) 0x13, 0x00, 0, 0, 0, 0, 0, 0});
                } else {
                    writeConfigCharacteristic(new byte[]{(byte) 0x14, 0x00, 0, 0, 0, 0, 0, 0});
                }
                if (syncronizeSettings) readConfigCharacteristic();
                return true;
            } else return false;
        }
    }

    @Override
    public boolean isSilentModeActivated() {
        return state.silentModeActivated;
    }

    @Override
    public boolean setPulsesSoundResp(PulsesResp pulsesResp) {
        // The first byte selects the command and the second its argument: 0x08/0 for no sound,
        // 0x01/1 for clicks, 0x01/20 for beeps. A config read reports these back through the
        // 16-bit duration field.
        if ( nrf.getConnectionState() == 2) {
            byte[] data = new byte[]{(byte) 0x00, (byte) 0x00, 0, 0, 0, 0, 0, 0};
            byte cmd=0, args=0;
            switch (pulsesResp) {
                case NO_SOUND:
                    cmd = (byte)0x08;
                    args = 0;
                    break;
                case CLICKS:
                    cmd = (byte)0x01;
                    args = 1;
                    break;
                case BEEPS:
                    cmd = (byte)0x01;
                    args = 20;
                    break;
            }
            data[0] = (byte) cmd;
            data[1] = (byte) args;
            newState.pulsesResp = pulsesResp;
            writeConfigCharacteristic(data);
            if (syncronizeSettings) readConfigCharacteristic();
            return true;
        }
        return false;
    }

    @Override
    public PulsesResp getPulsesSoundResp() {
        return state.pulsesResp;
    }

    @Override
    public boolean enableThreshSoundVibro(boolean intensity, int thresh_num, ThreshSound sound) {
        // thresh_num must be 1 to 3. Each device type encodes the choice differently, and only the
        // intensity or dose half of flag byte 9 is changed.
        if( (thresh_num<1) || (thresh_num>3) ) return false;
        if (deviceType == 1) {
            byte cmd_thresh = 0;
            if (intensity) {
                switch (thresh_num) {
                    case 1:
                        cmd_thresh = (byte) 0x04;
                        break;
                    case 2:
                        cmd_thresh = (byte) 0x05;
                        break;
                    case 3:
                        cmd_thresh = (byte) 0x06;
                        break;
                }
            } else {
                switch (thresh_num) {
                    case 1:
                        cmd_thresh = (byte) 0x01;
                        break;
                    case 2:
                        cmd_thresh = (byte) 0x02;
                        break;
                    case 3:
                        cmd_thresh = (byte) 0x03;
                        break;
                }
            }
            // Type 1 sends a config command first: 0x14 to enable or 0x13 to disable, with a
            // second byte of 0x01–0x03 for dose thresholds or 0x04–0x06 for intensity thresholds.
            // It then rewrites the threshold characteristic with the two-bit sound field updated.
            byte soundvibro_config = state.soundVibroFlags[thresh_num - 1], cmd_sound = (byte) 0x13;
            boolean enable_sound = false;
            switch (sound) {
                case SOUND:
                    if (intensity) {
                        //Биты 4..5
                        soundvibro_config &= ~(3 << 4);
                        soundvibro_config |= 1 << 4;
                    } else {
                        //Биты 0..1
                        soundvibro_config &= ~(3);
                        soundvibro_config |= 1;
                    }
                    enable_sound = true;
                    break;
                case SOUND_VIBRO:
                    if (intensity) {
                        //Биты 4..5
                        soundvibro_config &= ~(3 << 4);
                        soundvibro_config |= 2 << 4;
                    } else {
                        //Биты 0..1
                        soundvibro_config &= ~(3);
                        soundvibro_config |= 2;
                    }
                    enable_sound = true;
                    break;
                case DISABLED:
                    enable_sound = false;
                    break;
            }
            if (enable_sound) {
                cmd_sound = (byte) 0x14;
            } else {
                cmd_sound = (byte) 0x13;
            }
            byte[] data = new byte[]{(byte) cmd_sound, (byte) cmd_thresh, 0, 0, 0, 0, 0, 0};
            if (getConnectionState() == 2) {
                if (intensity)
                    newState.iThreshSound[thresh_num - 1] = sound;
                else
                    newState.dThreshSound[thresh_num - 1] = sound;
                writeConfigCharacteristic(data);
                if (syncronizeSettings) readConfigCharacteristic();

                // Threshold characteristic layout: little-endian float dose level at bytes 0–3,
                // intensity level at 4–7, byte 8 zero and flags at byte 9. The connection is
                // checked again before the second write is queued.
                data = new byte[10];
                byte[] dtres_byts = ByteBuffer.allocate(4).putFloat(state.dLevel[thresh_num - 1]).array();
                byte[] cpsres = ByteBuffer.allocate(4).putFloat(state.iLevel[thresh_num - 1]).array();

                data[0] = (byte) dtres_byts[3];
                data[1] = (byte) dtres_byts[2];
                data[2] = (byte) dtres_byts[1];
                data[3] = (byte) dtres_byts[0];

                data[4] = (byte) cpsres[3];
                data[5] = (byte) cpsres[2];
                data[6] = (byte) cpsres[1];
                data[7] = (byte) cpsres[0];
                data[9] = soundvibro_config;

                if (getConnectionState() == 2) {
                    writeThresholdCharacteristic(thresh_num, data);
                    if (syncronizeSettings) readTresholdCharacteristic(thresh_num);
                    return true;
                } else return false;
            } else return false;
        } else if (deviceType == 3) {
            // Type 3 puts 0 (off), 1 (sound) or 2 (sound and vibration) into one nibble of the
            // flags. For an intensity threshold, 2 becomes 0x20.
            byte[] data = new byte[10];
            byte[] dtres_byts = ByteBuffer.allocate(4).putFloat(state.dLevel[thresh_num-1]).array();
            byte[] cpsres = ByteBuffer.allocate(4).putFloat(state.iLevel[thresh_num-1]).array();
            data[0] = (byte) dtres_byts[3];
            data[1] = (byte) dtres_byts[2];
            data[2] = (byte) dtres_byts[1];
            data[3] = (byte) dtres_byts[0];
            data[4] = (byte) cpsres[3];
            data[5] = (byte) cpsres[2];
            data[6] = (byte) cpsres[1];
            data[7] = (byte) cpsres[0];
            byte cmd_sound = (byte) 0x00;
            if (sound == ThreshSound.SOUND) {
                cmd_sound = (byte) 0x01;
            }
            if (sound == ThreshSound.SOUND_VIBRO) {
                cmd_sound = (byte) 0x02;
            }
            byte soundvibro_config = state.soundVibroFlags[thresh_num - 1];
            // low nibble - on doserate, high nibble - on intensity
            if(intensity) {
                soundvibro_config &= 0x0f;
                cmd_sound <<= 4;
                soundvibro_config |= cmd_sound;
            } else {
                soundvibro_config &= 0xf0;
                soundvibro_config |= cmd_sound;
            }
            data[9] = soundvibro_config;
            if (getConnectionState() == 2) {
                if( intensity )
                    newState.iThreshSound[thresh_num - 1] = sound;
                else
                    newState.dThreshSound[thresh_num - 1] = sound;
                newState.soundVibroFlags[thresh_num - 1] = soundvibro_config;
                writeThresholdCharacteristic(thresh_num, data);
                if (syncronizeSettings)
                    readTresholdCharacteristic(thresh_num);
                return true;
            } else return false;
        } else if (deviceType == 4 || deviceType == 2 || deviceType == 5){
            byte[] data = new byte[10];
            byte[] dtres_byts = ByteBuffer.allocate(4).putFloat(state.dLevel[thresh_num-1]).array();
            byte[] cpsres = ByteBuffer.allocate(4).putFloat(state.iLevel[thresh_num-1]).array();
            data[0] = (byte) dtres_byts[3];
            data[1] = (byte) dtres_byts[2];
            data[2] = (byte) dtres_byts[1];
            data[3] = (byte) dtres_byts[0];
            data[4] = (byte) cpsres[3];
            data[5] = (byte) cpsres[2];
            data[6] = (byte) cpsres[1];
            data[7] = (byte) cpsres[0];
            byte cmd_sound = (byte) 0x00;
            if (sound == ThreshSound.SOUND) {
                cmd_sound = (byte) 0x01;
            }
            byte soundvibro_config = state.soundVibroFlags[thresh_num - 1];
            // low nibble - on doserate, high nibble - on intensity
            if(intensity) {
                soundvibro_config &= 0x0f;
                cmd_sound <<= 4;
                soundvibro_config |= cmd_sound;
            } else {
                soundvibro_config &= 0xf0;
                soundvibro_config |= cmd_sound;
            }
            data[9] = soundvibro_config;
            Log.d(LOG_TAG, "4write soundFlags[" + thresh_num + "] = " + Integer.toBinaryString(soundvibro_config));
            if (getConnectionState() == 2) {
                if( intensity )
                    newState.iThreshSound[thresh_num - 1] = sound;
                else
                    newState.dThreshSound[thresh_num - 1] = sound;
                newState.soundVibroFlags[thresh_num - 1] = soundvibro_config;
                writeThresholdCharacteristic(thresh_num, data);
                if (syncronizeSettings)
                    readTresholdCharacteristic(thresh_num);
            } else return false;
        }
        return true;
    }

    @Override
    public boolean setDoseThresh(int num, float val) {
        if( (num < 1) || (num > 3) ) return false;
        float cps_val = newState.iLevel[num-1];

        byte[] data=new byte[10];
        byte[] dtres_byts= ByteBuffer.allocate(4).putFloat(val).array();
        byte[] cpsres=ByteBuffer.allocate(4).putFloat(cps_val).array();

        data[0] = (byte)dtres_byts[3];
        data[1] = (byte)dtres_byts[2];
        data[2] = (byte)dtres_byts[1];
        data[3] = (byte)dtres_byts[0];
        data[4] = (byte)cpsres[3];
        data[5] = (byte)cpsres[2];
        data[6] = (byte)cpsres[1];
        data[7] = (byte)cpsres[0];
        data[9] = state.soundVibroFlags[num-1];
        if( getConnectionState() == 2 ) {
            newState.dLevel[num - 1] = val;
            newState.soundFlags = state.soundFlags;
            writeThresholdCharacteristic(num, data);
            if( syncronizeSettings ) {
                readTresholdCharacteristic(num);
            }
            return true;
        } else return false;
    }

    @Override
    public boolean setIntensityThresh(int num, float cps_val){
        if( (num<1) || (num > 3) ) return false;
        float dval = newState.dLevel[num-1];

        byte[] data=new byte[10];
        byte[] dtres_byts=ByteBuffer.allocate(4).putFloat(dval).array();
        byte[] cpsres=ByteBuffer.allocate(4).putFloat(cps_val).array();

        data[0] = (byte)dtres_byts[3];
        data[1] = (byte)dtres_byts[2];
        data[2] = (byte)dtres_byts[1];
        data[3] = (byte)dtres_byts[0];
        data[4] = (byte)cpsres[3];
        data[5] = (byte)cpsres[2];
        data[6] = (byte)cpsres[1];
        data[7] = (byte)cpsres[0];
        data[9] = state.soundVibroFlags[num-1];
        if( getConnectionState() == 2 ) {
            newState.iLevel[num-1] = cps_val;
            writeThresholdCharacteristic(num, data);
            if( syncronizeSettings ){
                readTresholdCharacteristic(num);
            }
            return true;
        } else return false;
    }

    @Override
    public ThreshSound getDThreshSound(int thresh_num){
        if( (thresh_num<1) || (thresh_num > 3) ) return null;
        return state.dThreshSound[thresh_num-1];
    }

    @Override
    public ThreshSound getIThreshSound(int thresh_num){
        if( thresh_num < 1 || thresh_num > 3 ) return null;
        return state.iThreshSound[thresh_num-1];
    }

    @Override
    public boolean playMelody(){
        byte[] data=new byte[]{(byte) 0xAA, 0, 0, 0, 0, 0, 0, 0};
        if( getConnectionState() == 2 ){
            writeConfigCharacteristic(data);
            return true;
        } else return false;
    }

    @Override
    public boolean turnOffDevice(){
        byte[] data=new byte[]{};
        if( getConnectionState() == 2 ){
            writeConfigCharacteristic(data);
            return true;
        } else return false;
    }

    @Override
    public void setConfidenceInterval(int conf) {
        this.confidence = conf;
    }

    @Override
    public void setSyncSettings(boolean sync) {
        this.syncronizeSettings = sync;
    }

    @Override
    public void readTextChar() {
        this.readTextCharacteristic();
    }

    @Override
    public boolean setDeviceName(String devname) {
        if( devname == null ) return false;
        if( devname.length() > 19 ) {
            devname = devname.substring(0, 19);
        }
        try {
            if (getConnectionState() == 2) {
                byte[] str = (devname + "").getBytes(StandardCharsets.US_ASCII);
                writeTextCharacteristic(str);
                this.deviceName = devname;
                return true;
            } else return false;
        } catch (Exception e){
            Log.e(LOG_TAG, "Error writing device name "+e.getMessage());
            return false;
        }
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceType(byte type) {
        deviceType = type;
    }

    @Override
    public boolean setReconnectionSound(boolean enable) {
        byte cmd = (byte) 0x13;
        if( enable )
            cmd = (byte) 0x14;
        byte[] data=new byte[]{cmd, (byte) 0x12, 0, 0, 0, 0, 0, 0};
        if( getConnectionState() == 2 ){
            writeConfigCharacteristic(data);
            return true;
        } else return false;
    }

    @Override
    public boolean setPulseRespDIV10(boolean enable) {
        byte[] data=new byte[]{};
        if( getConnectionState() == 2 ){
            newState.pulsesRespDiv10 = enable;
            writeConfigCharacteristic(data);
            if( syncronizeSettings ){
                readConfigCharacteristic();
            }
            return true;
        } else return false;
    }

    @Override
    public boolean isPulsesRespDIV10() {
        return state.pulsesRespDiv10;
    }

    @Override
    public boolean accelEnabled(boolean enable) {
        byte[] data=new byte[]{};
        if( getConnectionState() == 2 ){
            newState.accel_enabled = enable;
            writeConfigCharacteristic(data);
            if( syncronizeSettings ){
                readConfigCharacteristic();
            }
            return true;
        } else return false;
    }

    @Override
    public boolean isAccelEnabled() {
        return state.accel_enabled;
    }

    @Override
    public boolean setSearchSpeed(byte speed) {
        byte[] data=new byte[]{(byte) 0xe0, speed, 0, 0, 0, 0, 0, 0};
        if( getConnectionState() == 2 ){
            newState.searchModeSpeed = speed;
            writeConfigCharacteristic(data);
            if( syncronizeSettings ) {
                readConfigCharacteristic();
            }
            return true;
        } else return false;
    }

    @Override
    public byte getSearchSpeed() {
        return state.searchModeSpeed;
    }

    /**
     * Lists the six actions this class sends locally, so a receiver registered with this filter
     * gets all of them.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mitavio.scid.ACTION_CONNECTED");
        intentFilter.addAction("com.mitavio.scid.ACTION_DISCONNECTED");
        intentFilter.addAction("com.mitavio.scid.ACTION_SERVICES_DISCOVERED");
        intentFilter.addAction("com.mitavio.scid.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.mitavio.scid.ACTION_QUEUE_CHANGED");
        intentFilter.addAction("com.mitavio.scid.ACTION_CONNECTING");
        return intentFilter;
    }

    /**
     * One snapshot of the device settings. AtomDeviceNRF keeps one confirmed instance and one
     * pending instance of it.
     */
    static class State {

        int p_fast, p_medium, p_slow;
        PulsesResp pulsesResp = PulsesResp.NO_SOUND;
        ThreshSound[] iThreshSound = new ThreshSound[]{ThreshSound.DISABLED, ThreshSound.DISABLED, ThreshSound.DISABLED};
        ThreshSound[] dThreshSound = new ThreshSound[]{ThreshSound.DISABLED, ThreshSound.DISABLED, ThreshSound.DISABLED};
        float[] iLevel=new float[3];
        float[] dLevel=new float[3];
        byte[] soundVibroFlags = new byte[3];
        byte searchModeSpeed = 1;
        boolean pulsesRespDiv10 = false;
        boolean accel_enabled = false;
        boolean rereadConfigFlag = false;
        private short doserate_mtime;
        private float sensivity = 1;
        private float deadtime;
        private float background_rad;
        private byte soundFlags=0;
        private boolean reconnectionSoundsEnabled=false;
        private boolean silentModeActivated=false;
        byte fr_ver=-1;

        /**
         * Copies every field except fr_ver, element by element, so the two instances never share
         * arrays.
         */
        void set(State state){
            this.pulsesResp = state.pulsesResp;
            this.accel_enabled = state.accel_enabled;
            this.pulsesRespDiv10 = state.pulsesRespDiv10;
            this.searchModeSpeed = state.searchModeSpeed;
            this.rereadConfigFlag = state.rereadConfigFlag;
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
            for(int k=0;k<3;k++) {
                this.iThreshSound[k] = state.iThreshSound[k];
                this.dThreshSound[k] = state.dThreshSound[k];
                this.iLevel[k] = state.iLevel[k];
                this.dLevel[k] = state.dLevel[k];
                this.soundVibroFlags[k] = state.soundVibroFlags[k];
            }
        }
    }

    /**
     * Reconnects to the stored address when Bluetooth turns on and queues a disconnect when it
     * turns off. Other adapter states are ignored.
     */
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(LOG_TAG, "STATE ON");
                        final BluetoothDevice device = remoteDevice();
                        if (device != null) {
                            nrf.connect(device)
                                    .retry(retry_count, retry_delay)
                                    .timeout(connect_timeout)
                                    .fail(connectionFailedCallback)
                                    .enqueue();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        nrf.disconnect().enqueue();
                        break;
                }
            }
        }
    };

    /**
     * num is 0-based and char_config must hold at least ten bytes, which parseAnswer checks. The
     * floats are little-endian as in the writers, and byte 9 is decoded according to deviceType.
     */
    private void parseThresholdChar(int num, byte[] char_config){
        Log.d(LOG_TAG, "parseThresholdChar = "+num);
        System.arraycopy(char_config, 0, thresholdCharsValues[num], 0, Math.min(char_config.length, thresholdCharsValues[num].length));
        byte[] tmp={0,0,0,0};

        tmp[3] = char_config[0];
        tmp[2] = char_config[1];
        tmp[1] = char_config[2];
        tmp[0] = char_config[3];
        ByteBuffer buffer=ByteBuffer.wrap(tmp);
        state.dLevel[num]=buffer.getFloat();

        tmp[3] = char_config[4];
        tmp[2] = char_config[5];
        tmp[1] = char_config[6];
        tmp[0] = char_config[7];
        buffer=ByteBuffer.wrap(tmp);
        state.iLevel[num]=buffer.getFloat();

        state.soundVibroFlags[num] = char_config[9];
        // Type 1 starts both sounds at SOUND_VIBRO. Config soundFlags bits 0–2 disable dose
        // thresholds 1–3 and bits 3–5 disable intensity thresholds. Otherwise a two-bit field
        // value of 1 means SOUND; for example, 0x11 gives SOUND for both.
        if (deviceType == 1) {
            state.dThreshSound[num] = ThreshSound.SOUND_VIBRO;
            state.iThreshSound[num] = ThreshSound.SOUND_VIBRO;
            switch (num) {
                case 0:
                    if ((state.soundFlags & 1) == 1) {
                        state.dThreshSound[num] = ThreshSound.DISABLED;
                    } else {
                        if ((char_config[9] & 3) == 1) state.dThreshSound[num] = ThreshSound.SOUND;
                    }
                    break;
                case 1:
                    if ((state.soundFlags & 2) == 2) {
                        state.dThreshSound[num] = ThreshSound.DISABLED;
                    } else {
                        if ((char_config[9] & 3) == 1) state.dThreshSound[num] = ThreshSound.SOUND;
                    }
                    break;
                case 2:
                    if ((state.soundFlags & 4) == 4) {
                        state.dThreshSound[num] = ThreshSound.DISABLED;
                    } else {
                        if ((char_config[9] & 3) == 1) state.dThreshSound[num] = ThreshSound.SOUND;
                    }
                    break;
            }
            switch (num) {
                case 0:
                    if ((state.soundFlags & 8) == 8) {
                        state.iThreshSound[num] = ThreshSound.DISABLED;
                    } else {
                        if ((char_config[9] & 0x30) == 0x10)
                            state.iThreshSound[num] = ThreshSound.SOUND;
                    }
                    break;
                case 1:
                    if ((state.soundFlags & 16) == 16) {
                        state.iThreshSound[num] = ThreshSound.DISABLED;
                    } else {
                        if ((char_config[9] & 0x30) == 0x10)
                            state.iThreshSound[num] = ThreshSound.SOUND;
                    }
                    break;
                case 2:
                    if ((state.soundFlags & 32) == 32) {
                        state.iThreshSound[num] = ThreshSound.DISABLED;
                    } else {
                        if ((char_config[9] & 0x30) == 0x10)
                            state.iThreshSound[num] = ThreshSound.SOUND;
                    }
                    break;
            }
        }
        // The checks run in sequence, so a later match overrides an earlier one: 0x03 ends as
        // SOUND_VIBRO and 0x31 gives intensity SOUND_VIBRO.
        if (deviceType == 3) {
            if ((char_config[9] & 0x1) == 0) state.dThreshSound[num] = ThreshSound.DISABLED;
            if ((char_config[9] & 0x1) == 1) state.dThreshSound[num] = ThreshSound.SOUND;
            if ((char_config[9] & 0x2) == 2) state.dThreshSound[num] = ThreshSound.SOUND_VIBRO;

            if ((char_config[9] & 0x10) == 0) state.iThreshSound[num] = ThreshSound.DISABLED;
            if ((char_config[9] & 0x10) == 0x10) state.iThreshSound[num] = ThreshSound.SOUND;
            if ((char_config[9] & 0x20) == 0x20) state.iThreshSound[num] = ThreshSound.SOUND_VIBRO;
        }
        // These types report only on or off per nibble; any set bit 4 or bit 0 means SOUND.
        if (deviceType == 2 || deviceType == 4 || deviceType == 5) {
            state.iThreshSound[num] = ((char_config[9] & 0x10) != 0) ? ThreshSound.SOUND : ThreshSound.DISABLED;
            state.dThreshSound[num] = ((char_config[9] & 0x01) != 0) ? ThreshSound.SOUND : ThreshSound.DISABLED;
        }
        // Resyncing newState after a read drops pending values that the device did not apply.
        newState.set(state);
        // Because thresholds are queued 1, 2, 3, parsing the third is taken to mean all three are
        // known. This enables the alarm computation.
        if( num == 2 ) thresholds_was_read = true;
    }

    /**
     * Reads decode device data into state. Write acknowledgements (value null) copy the matching
     * pending fields from newState into state. Every call ends with a queue-change broadcast.
     */
    private void parseAnswer(final int status, final boolean write,
                             final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (status != 0) {
            return;
        }
        if (!write && value == null) {
            return;
        }
        if (GattAttributes.UUID_CONFIG.equals(characteristic.getUuid()) ) {
            if (!write) {
                // skip reads that only echo what was just written
                boolean ignore = true;
                // Only the common prefix is compared, so a read whose bytes all equal the last
                // written ones is treated as an echo and skipped. An empty read compares nothing
                // and is skipped too.
                for(int k=0;k<Math.min(value.length, configCharValuesWrite.length);k++){
                    if( value[k] != configCharValuesWrite[k] ){
                        ignore = false;
                        break;
                    }
                }
                if(!ignore && value.length >= configCharValues.length) {
                    char_config = value;
                    System.arraycopy(char_config, 0, configCharValues, 0, configCharValues.length);
                    byte[] tmp = {0, 0, 0, 0};

                    // Bytes 1–2 and 3–4 are little-endian 16-bit values with zero high bytes, so
                    // they are never negative. For example, bytes 0x14, 0x00 give a duration of
                    // 20, which is shown as BEEPS.
                    tmp[3] = char_config[1];
                    tmp[2] = char_config[2];
                    ByteBuffer buffer = ByteBuffer.wrap(tmp);
                    int sound_duration = buffer.getInt();

                    tmp[3] = char_config[3];
                    tmp[2] = char_config[4];
                    buffer = ByteBuffer.wrap(tmp);
                    int sound_tone = buffer.getInt();
                    state.soundFlags = char_config[7];

                    for(int k=0;k<char_config.length;k++) {
                        Log.d(LOG_TAG, "config char ["+k+"]="+Integer.toBinaryString(char_config[k] & 0xFF).replace(' ', '0'));
                    }

                    if (sound_duration == 0) {
                        state.pulsesResp = PulsesResp.NO_SOUND;
                    } else if (sound_duration > 0 && sound_duration <= 2) {
                        state.pulsesResp = PulsesResp.CLICKS;
                    } else if (sound_duration > 2) {
                        state.pulsesResp = PulsesResp.BEEPS;
                    }

                    // In the tone field, bit 4 is divide-by-10, bit 7 is the accelerometer and
                    // bits 5–6 are the search speed. For example, 0x50 gives divide-by-10 on,
                    // speed 2 and the accelerometer off. Silent mode is bit 7 of soundFlags.
                    state.pulsesRespDiv10 = (sound_tone & 0x10) != 0;
                    state.accel_enabled = (sound_tone & 0x80) != 0;
                    state.searchModeSpeed = (byte) ((sound_tone & 0x60) >> 5);
                    state.rereadConfigFlag = false;
                    state.silentModeActivated = ((state.soundFlags & 128) == 128) ? true : false;

                    if( !state.accel_enabled ) Log.d(LOG_TAG, "Accel not enabled");

                    newState.set(state);
                }
            } else {
                // A config write acknowledgement promotes exactly the fields that config setters
                // stage in newState.
                state.pulsesRespDiv10 = newState.pulsesRespDiv10;
                state.accel_enabled = newState.accel_enabled;
                state.pulsesResp = newState.pulsesResp;
                state.searchModeSpeed = newState.searchModeSpeed;
                state.soundFlags = newState.soundFlags;
                state.silentModeActivated = newState.silentModeActivated;
            }
        }
        for(int i=0;i<3;i++) {
            if (GattAttributes.THRESHOLD_CHARS_UUID[i].equals(characteristic.getUuid())) {
                if (!write) {
                    boolean ignore = true;
                    // The echo check works as for the config characteristic, using the slot's last
                    // written bytes. Reads shorter than ten bytes are ignored.
                    for (int k = 0; k < Math.min(value.length, thresholdCharValuesWrite[i].length); k++) {
                        if (value[k] != thresholdCharValuesWrite[i][k]) {
                            ignore = false;
                            break;
                        }
                    }
                    if(!ignore && value.length >= 10) {
                        parseThresholdChar(i, value);
                    }
                } else {
                    // A write acknowledgement commits the pending levels, flags and sound choices
                    // for this threshold only.
                    state.soundVibroFlags[i] = newState.soundVibroFlags[i];
                    state.iLevel[i] = newState.iLevel[i];
                    state.dLevel[i] = newState.dLevel[i];
                    state.iThreshSound[i] = newState.iThreshSound[i];
                    state.dThreshSound[i] = newState.dThreshSound[i];
                }
                break;
            }
        }
        if (!write && GattAttributes.UUID_FIRMWARE_REVISION.equals(characteristic.getUuid())) {
            // Uses the platform default charset with no trimming of trailing bytes.
            FirmwareRevisionString = new String(value);
        }
        if (GattAttributes.UUID_TEXT_DESCRIPTION.equals(characteristic.getUuid()) && !write) {
            // The name ends at the first zero byte. When the first byte is zero, or the value is
            // empty, k stays 0 and the whole decoded string is kept.
            int k = 0;
            while (k < value.length && value[k] != 0) k++;
            deviceName = new String(value, StandardCharsets.US_ASCII);
            if( k > 0 ) {
                deviceName = deviceName.substring(0, k);
            }
        }
        if (GattAttributes.UUID_CALIBRATION.equals(characteristic.getUuid())) {
            // Reads of at least 14 bytes decode sensitivity, background and dead time as
            // little-endian floats. Sensitivity feeds the pulse estimate, the automatic threshold
            // and the alarm check.
            if (!write && value.length >= 14) {
                char_config = value;
                byte[] tmp = {0, 0, 0, 0};
                tmp[3] = char_config[0];
                tmp[2] = char_config[1];
                tmp[1] = char_config[2];
                tmp[0] = char_config[3];
                ByteBuffer buffer = ByteBuffer.wrap(tmp);
                state.sensivity = buffer.getFloat();

                tmp[3] = char_config[4];
                tmp[2] = char_config[5];
                tmp[1] = char_config[6];
                tmp[0] = char_config[7];
                buffer = ByteBuffer.wrap(tmp);
                state.background_rad = buffer.getFloat();

                tmp[3] = char_config[8];
                tmp[2] = char_config[9];
                tmp[1] = char_config[10];
                tmp[0] = char_config[11];
                buffer = ByteBuffer.wrap(tmp);
                state.deadtime = buffer.getFloat();

                // Bytes 13 then 12 are put big-endian, turning the little-endian pair into a
                // signed short, so 0x3C, 0x00 give 60.
                buffer = ByteBuffer.allocate(2);
                buffer.put(char_config[13]);
                buffer.put(char_config[12]);
                ((Buffer) buffer).flip();
                state.doserate_mtime = buffer.getShort();
                newState.set(state);
            } else if (write) {
                // A calibration write acknowledgement copies the calibration fields from newState
                // into state.
                state.sensivity = newState.sensivity;
                state.background_rad = newState.background_rad;
                state.deadtime = newState.deadtime;
                state.doserate_mtime = newState.doserate_mtime;
            }
        }
        // Only types 2, 3 and 5 decode this characteristic. It needs at least 12 bytes: three
        // little-endian 16-bit constants at bytes 0–5 and the sub-version at byte 11.
        if (((deviceType == 2 || deviceType == 3 || deviceType == 5) && GattAttributes.UUID_MEASUREMENT2.equals(characteristic.getUuid()) && !write && value.length >= 12)) {
            char_config = value;
            byte[] tmp = {0, 0, 0, 0};
            tmp[2] = char_config[1];    // P_fast
            tmp[3] = char_config[0];
            ByteBuffer buffer = ByteBuffer.wrap(tmp);
            state.p_fast = buffer.getInt();
            tmp[2] = char_config[3];    // P_medium
            tmp[3] = char_config[2];
            buffer = ByteBuffer.wrap(tmp);
            state.p_medium = buffer.getInt();
            tmp[2] = char_config[5];    // P_slow
            tmp[3] = char_config[4];
            buffer = ByteBuffer.wrap(tmp);
            state.p_slow = buffer.getInt();
            // When the device reports exactly this triple, the medium and slow constants are
            // replaced with the fixed values shown. The fast constant is kept.
            if( state.p_fast == 20 && state.p_medium == 88 && state.p_slow == 120 ){
                state.p_medium = 1624;
                state.p_slow = 9080;
            }
            state.fr_ver = char_config[11];
        }
        // The broadcast goes out even for characteristics that matched no branch, so listeners
        // refresh the queue size after every answer.
        broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    /**
     * The pre-API-26 vibrate(long) overload lives here so the deprecation suppression covers only
     * this call.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    private void vibrateLegacy(Vibrator v, long ms) {
        v.vibrate(ms);
    }

    /**
     * API 31 and later get the default vibrator through VibratorManager, and older releases ask
     * for Vibrator directly. Either path can return null.
     */
    private Vibrator getVibrator(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = context.getSystemService(VibratorManager.class);
            return vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        } else {
            return context.getSystemService(Vibrator.class);
        }
    }
}
