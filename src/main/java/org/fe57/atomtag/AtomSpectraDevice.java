/*
 * Turns spectra data that arrives as a global broadcast into an IDevice, so the rest of the
 * program can treat the source like a connected detector. start() registers the receiver and a
 * health-check thread. Each data broadcast marks the source connected and updates intensity,
 * accumulated dose, sensitivity, the running measurement, the auto threshold and the alarm. It
 * then rebroadcasts the values locally and feeds map markers, the search history and the archive.
 * The receiver and the health thread share lastSeenTimeStamp, and more than 8 s of silence
 * switches the state to disconnected.
 */
package org.fe57.atomtag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.MyUtils;

/**
 * No hardware link exists, so many setters return false without storing anything, and several
 * getters report fixed values or values derived from the broadcasts.
 */
public class AtomSpectraDevice implements IDevice {
    public static final String TAG = AtomSpectraDevice.class.getSimpleName();

    /**
     * The health thread polls every 2 s, so a disconnect is declared roughly 8 to 10 s after the
     * last sample.
     */
    private final int ATOMSPECTRA_READ_DELAY_DISCONNECT = 8 * 1000; //8 secs
    /**
     * Volatile because stop() clears it on the caller's thread while the health-check loop reads
     * it on its own thread.
     */
    volatile boolean healthCheckThrRunning = false;
    private final Context context;
    private boolean initMeasure;
    private boolean measure_started;
    private float startDose;
    private long startTime, elapsedTime;
    private final MapController mapController;
    private final LocalBroadcastManager localBroadcastManager;
    private final SharedPreferences sp;
    /**
     * Reported as the battery extra; each sample sets it back to -1.
     */
    private byte valBattery = -1;
    private byte valTemperature;
    /**
     * Counts in the last 2 s window, taken from the CP2S extra; halving it gives counts per
     * second.
     */
    private int pulses_last_2sec = 0;
    private float val_intensity, val_dose;
    private long pulsesMeasure;
    private float doserateMeasure;
    private float errorMeasure;
    /**
     * The minimum number of samples summed before an auto threshold can be computed; the sum keeps
     * growing past this until the recalculation deadline has also passed.
     */
    private static final int AVERAGING_COUNT = 6;
    /**
     * gps_green_state remembers that GPS was ready, so the loss vibration fires once per
     * ready-to-lost transition rather than on every sample.
     */
    private boolean gps_ready = false, gps_green_state = false;
    public boolean ignoreNotif = false;
    private boolean alarm_flag = false;
    private boolean send_broadcasts = true;
    private boolean location_enable = false;
    private final Integer SEARCH_HISTORY_SIZE = 90;
    /**
     * searchHistoryY and searchHistoryX are parallel lists holding the intensity and time of the
     * last 90 samples. They are synchronized because the receiver appends while other code reads
     * them, and callers iterating them must synchronize on the list.
     */
    private final List<Float> searchHistoryY = Collections.synchronizedList(new ArrayList<>(SEARCH_HISTORY_SIZE)); //X time, Y intensity
    private final List<Long> searchHistoryX = Collections.synchronizedList(new ArrayList<>(SEARCH_HISTORY_SIZE)); //X time, Y intensity
    /**
     * The receiver writes it and the health thread reads it; it also marks the start of the
     * interval over which the next sample's dose is added.
     */
    private long lastSeenTimeStamp = System.currentTimeMillis();
    private byte deviceType = 0;

    //==========CONFIGURATION=============
    private int confidence = 1, measure_stop_err, measure_stop_timer, mapsMode = 0;
    /**
     * use_raw_cps adds a counts-per-second test to the alarm; auto_thresh_oneshot lets the auto
     * threshold write iLevel 1 only once until that preference changes.
     */
    private boolean use_raw_cps, auto_thresh_oneshot;
    //====================================

    private boolean thresholds_was_read = false;
    private final String deviceAddress = "00:00:00:00:00:00";
    private final State state;
    private boolean is_auto_thresh_oneshot_reached = false;
    /**
     * Guards start() against registering twice and stop() against unregistering a receiver that is
     * not registered, which would throw IllegalArgumentException.
     */
    private boolean broadcastReceiverRegistered;

    /**
     * Holds settings the way a hardware driver would. In this class only sensitivity,
     * searchModeSpeed and iLevel are changed; the other fields keep these defaults and only feed
     * the getters.
     */
    static class State {
        int p_fast, p_medium, p_slow;
        PulsesResp pulsesResp = PulsesResp.NO_SOUND;
        ThreshSound[] iThreshSound = new ThreshSound[]{ThreshSound.DISABLED, ThreshSound.DISABLED, ThreshSound.DISABLED};
        ThreshSound[] dThreshSound = new ThreshSound[]{ThreshSound.DISABLED, ThreshSound.DISABLED, ThreshSound.DISABLED};
        /**
         * Starts at 1 and is recomputed from each sample with nonzero intensity; while it is 1 or
         * less the alarm stays off.
         */
        private float sensitivity = 1f;
        /**
         * Thresholds 1 to 3 sit at indexes 0 to 2. The auto threshold overwrites index 0, and the
         * smallest of the three drives the alarm.
         */
        float[] iLevel = {(float) 0.4, (float) 1.2, (float) 1.8};
        float[] dLevel = {(float) 10, (float) 20, (float) 30};
        byte searchModeSpeed = 1;
        boolean pulsesRespDiv10 = false;
        boolean accel_enabled = false;
        boolean rereadConfigFlag = false;
        private final float background_rad = 0f;
        private final float deadtime = 0f;
        private final short doserate_mtime = 0;
        private final boolean silentModeActivated = false;
    }

    //==========AUTO THRESHOLD=============
    private float auto_thresh, search_error = 0;
    private boolean auto_threshold_ready = false;
    /**
     * sum_counts and average_counter build the mean count rate for the auto threshold; both reset
     * only after a threshold is computed.
     */
    private int average_counter = 0, sum_counts;
    /**
     * Multiplier of the square-root term in the auto threshold, set through set_auto_threshold.
     */
    private int auto_thresh_N = 4;
    /**
     * auto_thresh_recalc_timer is an absolute deadline in ms. The default is the interval:
     * preference "30" gives 30000 ms.
     */
    private long auto_thresh_recalc_timer_default, auto_thresh_recalc_timer;
    private boolean auto_threshold_enabled;
    //=====================================

    private int connectionState = 0;
    /**
     * 0, 1 and 2 stand for the F, M and S search modes. A sample without a known mode leaves the
     * last value in place.
     */
    private byte searchModeSpeed = 0;
    private final PressureSensor pressureSensor;

    /**
     * Reads settings before start(). initMeasure is true only when no measurement was saved as
     * running, so a measurement carried over keeps its stored start dose and start time. The
     * preference listener is registered here and removed in stop(). Non-numeric string preferences
     * make Integer.parseInt throw NumberFormatException.
     */
    public AtomSpectraDevice(Context context, MapController mapController) {

        Log.i(TAG, "New instance of AtomSpectraDevice created");

        state = new State();

        this.context = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        this.mapController = mapController;
        measure_stop_err = Integer.parseInt(sp.getString("measure_stop_criteria", "-1"));
        measure_stop_timer = Integer.parseInt(sp.getString("measure_stop_timer", "0"));
        measure_started = sp.getBoolean("measure_started", false);
        initMeasure = !sp.getBoolean("measure_started", false);
        startDose = sp.getFloat("measure_startDose", 0.0f);
        startTime = sp.getLong("measure_startTime", 0);
        use_raw_cps = sp.getBoolean("raw_cps_threshold", false);
        auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
        auto_thresh_recalc_timer_default = Integer.parseInt(sp.getString("auto_thresh_timer", "30")) * 1000L;

        pressureSensor = new PressureSensor(context);

    }

    @Override
    public void start() {
        if (!broadcastReceiverRegistered) {
            // From API 33 the flag form is used, and RECEIVER_EXPORTED lets broadcasts from
            // outside this app be delivered.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(broadcastReceiver, new IntentFilter("org.fe57.atomtag.atomspectradata"), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, new IntentFilter("org.fe57.atomtag.atomspectradata"));
            }
            broadcastReceiverRegistered = true;
        }
        // 1 means connecting; the first data broadcast moves the state to 2 through
        // stateConnected.
        connectionState = 1;
        connect(deviceAddress);
        ((MyApplication) context).delay_before_connect = true;
        startHealthCheck();
        // Loads the persisted thresholds before any sample arrives, so the alarm and auto
        // threshold compare against saved values.
        readiLevels();
        pressureSensor.start();
    }

    @Override
    public void stop() {
        if (broadcastReceiverRegistered) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiverRegistered = false;
        }
        // Clearing the history keeps samples from the previous session out of the graph after a
        // restart.
        searchHistoryY.clear();
        searchHistoryX.clear();

        ignoreNotif = true;
        stateDisconnected();
        stopHealthCheck();
        pressureSensor.stop();
        sp.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Posts a bare action on the in-process LocalBroadcastManager, so only receivers inside this
     * app see it; nothing is sent while send_broadcasts is false.
     */
    private void broadcastUpdate(final String action) {
        if (send_broadcasts) {
            final Intent intent = new Intent(action);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each call starts a new thread. While no sample has arrived within 8 s, every 2 s pass calls
     * stateDisconnected again, re-sending the disconnect broadcast until data returns or stop()
     * clears the flag.
     */
    private void startHealthCheck() {

        final Thread healthCheckThr = new Thread(new Runnable() {
            public void run() {
                long currentTimeStamp;
                healthCheckThrRunning = true;
                while (healthCheckThrRunning) {
                    currentTimeStamp = System.currentTimeMillis();
                    if (currentTimeStamp - lastSeenTimeStamp > ATOMSPECTRA_READ_DELAY_DISCONNECT) {
                        stateDisconnected();
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (final InterruptedException ignored) {
                    }
                }
            }
        });
        healthCheckThr.start();
    }

    private void stopHealthCheck() {
        healthCheckThrRunning = false;
    }

    /**
     * Called for every data broadcast, in range or not. Refreshing the timestamp holds off the
     * health thread, and the flag lets the alarm be evaluated from then on.
     */
    private void updateHealthCheck() {
        lastSeenTimeStamp = System.currentTimeMillis();
        thresholds_was_read = true;
    }

    /**
     * Runs on the first sample after a disconnect. It restarts the auto-threshold deadline and
     * averaging so counts from before the gap are not mixed in. The map starts only in maps mode 0
     * with location enabled.
     */
    private void stateConnected() {
        Log.i(TAG, "STATE_CONNECTED Recieved");
        connectionState = 2;
        auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
        auto_threshold_ready = false;
        sum_counts = 0;
        average_counter = 0;
        thresholds_was_read = false;
        broadcastUpdate("com.mitavio.scid.ACTION_CONNECTED");
        if (mapsMode == 0 && location_enable)
            mapController.start();
    }

    /**
     * Reached from the health thread and from stop(). Clearing thresholds_was_read forces the
     * alarm off for any sample handled before updateHealthCheck runs again.
     */
    private void stateDisconnected() {
        Log.i(TAG, "STATE_DISCONNECTED Recieved");
        connectionState = 0;

        if (mapController != null)
            mapController.stop();

        thresholds_was_read = false;
        broadcastUpdate("com.mitavio.scid.ACTION_DISCONNECTED");
    }


    /**
     * Reads the same keys setIntensityThresh writes, so thresholds survive restarts; missing keys
     * fall back to the State defaults.
     */
    private void readiLevels() {
        state.iLevel[0] = sp.getFloat("AtomSpectra_App_iLevel1", 0.4f);
        state.iLevel[1] = sp.getFloat("AtomSpectra_App_iLevel2", 1.2f);
        state.iLevel[2] = sp.getFloat("AtomSpectra_App_iLevel3", 1.8f);
    }

    @Override
    public void resetAutoTreshStats() {
        auto_threshold_ready = false;
        auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
    }

    @Override
    public int getAutoTreshTimer() {
        // Whole seconds left until recalculation. A deadline 12.5 s ahead gives 12, and a passed
        // deadline gives 0.
        return auto_thresh_recalc_timer < System.currentTimeMillis() ? 0 : (int) ((auto_thresh_recalc_timer - System.currentTimeMillis()) / 1000);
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
    public void set_auto_threshold(int n) {
        auto_thresh_N = n;
    }

    @Override
    public int[] getFMSconstants() {
        // Nothing in this class assigns these fields, so the array holds their default zeros.
        return new int[]{state.p_fast, state.p_medium, state.p_slow};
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
        val_dose = 0.0f;
        broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
        return true;
    }

    @Override
    public PressureSensor getPressureSensor() {
        return pressureSensor;
    }

    @Override
    public boolean setAutoThreshold() {
        return setIntensityThresh(1, auto_thresh);
    }

    @Override
    public long getCounts2Sec() {
        return pulses_last_2sec;
    }

    @Override
    public float getCPSPer2Sec() {
        // For example, 30 counts in the window give 15.0 cps.
        return pulses_last_2sec / 2f;
    }

    @Override
    public float getSearchError() {
        return search_error;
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

    // No real link is opened; data arrives by broadcast, so only the connecting state is announced
    @Override
    public boolean connect(final String address) {
        if (send_broadcasts) {
            localBroadcastManager.sendBroadcast(new Intent("com.mitavio.scid.ACTION_CONNECTING"));
        }
        return true;
    }

    @Override
    public int getConnectionState() {
        // 0 means disconnected, 1 connecting after start(), and 2 after the first data broadcast.
        return connectionState;
    }

    private void readTextCharacteristic() {
    }

    @Override
    public void readCallibCharacteristic() {
        broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
    }

    @Override
    public int getQueueSize() {
        return 0;
    }

    @Override
    public List<Float> getSearchHistory() {
        // Returns the live synchronized list, not a copy, so it changes as samples arrive.
        return searchHistoryY;
    }

    @Override
    public List<Long> getSearchHistoryX() {
        return searchHistoryX;
    }

    @Override
    public void location_enable(boolean flag) {
        // Returning before the flag is stored keeps location_enable false, which also keeps
        // stateConnected from starting a map controller that does not exist.
        if (mapController == null)
            return;

        location_enable = flag;
        if (location_enable && mapsMode == 0)
            mapController.start();
        else
            mapController.stop();

    }

    @Override
    public void broadcasts_enable(boolean flag) {
        send_broadcasts = true;
    }

    @Override
    public float getIntensity() {
        return val_intensity;
    }

    @Override
    public byte getTemperature() {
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
        return true;
    }

    @Override
    public boolean isOverload() {
        return false;
    }

    @Override
    public boolean isBadBattery() {
        return false;
    }

    @Override
    public boolean isGpsReady() {
        return gps_ready;
    }

    @Override
    public boolean isAutoThreshReady() {
        return auto_threshold_ready;
    }

    @Override
    public int getRssi() {
        return -1;
    }

    @Override
    public String getDeviceAddr() {
        return deviceAddress;
    }

    @Override
    public float getILevel(int num) {
        // num is 1-based and must be 1 to 3. Unlike getIThreshSound, this has no range check, so
        // other values throw ArrayIndexOutOfBoundsException.
        return state.iLevel[num - 1];
    }

    @Override
    public float getDLevel(int num) {
        return state.dLevel[num - 1];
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
        return state.sensitivity;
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
        return false;
    }

    @Override
    public boolean writeCallibChar(float sensitivity, float background, float deadtime, short doserate_mtime, int password) {
        return false;
    }

    @Override
    public String getFirmwareRevision() {
        return " ";
    }

    @Override
    public boolean setSilentMode(boolean enable) {
        return false;
    }

    @Override
    public boolean isSilentModeActivated() {
        return state.silentModeActivated;
    }

    @Override
    public boolean setPulsesSoundResp(PulsesResp pulsesResp) {
        return false;
    }

    @Override
    public PulsesResp getPulsesSoundResp() {
        return state.pulsesResp;
    }

    @Override
    public boolean enableThreshSoundVibro(boolean iDose, int thrNum, ThreshSound snd) {
        // Only validates the threshold number; nothing is stored, so the sound getters keep
        // returning DISABLED.
        return thrNum >= 1 && thrNum <= 3;
    }

    @Override
    public boolean setDoseThresh(int num, float val) {
        return false;
    }

    @Override
    public ThreshSound getDThreshSound(int num) {
        // Numbers outside 1 to 3 give null, which callers must handle.
        return (num >= 1 && num <= 3) ? state.dThreshSound[num - 1] : null;
    }

    @Override
    public ThreshSound getIThreshSound(int num) {
        return (num >= 1 && num <= 3) ? state.iThreshSound[num - 1] : null;
    }

    @Override
    public boolean playMelody() {
        return false;
    }

    @Override
    public boolean turnOffDevice() {
        return false;
    }

    @Override
    public void setConfidenceInterval(int confidence) {
        // Multiplies the search error and measurement error in broadcasts and in the stop test. An
        // error of 2.5 with confidence 2 is reported as 5.0.
        this.confidence = confidence;
    }

    @Override
    public void setSyncSettings(boolean enable) {
    }

    @Override
    public void readTextChar() {
        readTextCharacteristic();
    }

    @Override
    public boolean setDeviceName(String name) {
        return true;
    }

    @Override
    public String getDeviceName() {
        return "AtomSpectra App";
    }

    @Override
    public void setDeviceType(byte type) {
        deviceType = type;
    }

    @Override
    public boolean setReconnectionSound(boolean enable) {
        return false;
    }

    @Override
    public boolean setIntensityThresh(int num, float val) {
        // Updates memory and persists under AtomSpectra_App_iLevel plus num, the keys readiLevels
        // reads. A num outside 1 to 3 changes nothing and returns false.
        if (num >= 1 && num <= 3) {
            state.iLevel[num - 1] = val;
            sp.edit().putFloat("AtomSpectra_App_iLevel" + num, val).apply();
            return true;
        }
        return false;
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * held nowhere else could be garbage collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("measure_stop_criteria")) {
                measure_stop_err = Integer.parseInt(AtomSpectraDevice.this.sp.getString("measure_stop_criteria", "-1"));
            } else if (key.equals("measure_stop_timer")) {
                measure_stop_timer = Integer.parseInt(AtomSpectraDevice.this.sp.getString("measure_stop_timer", "0"));
            } else if (key.equals("auto_thresh_timer")) {
                final long new_timer = Integer.parseInt(AtomSpectraDevice.this.sp.getString("auto_thresh_timer", "30")) * 1000L;
                // Moves the pending deadline by the change in interval. Going from 30 s to 60 s
                // pushes the current deadline 30 s later instead of restarting it.
                auto_thresh_recalc_timer = auto_thresh_recalc_timer - auto_thresh_recalc_timer_default + new_timer;
                auto_thresh_recalc_timer_default = new_timer;
            } else if (key.equals("raw_cps_threshold")) {
                use_raw_cps = AtomSpectraDevice.this.sp.getBoolean("raw_cps_threshold", false);
            } else if (key.equals("auto_thresh_oneshot")) {
                auto_thresh_oneshot = AtomSpectraDevice.this.sp.getBoolean("auto_thresh_oneshot", false);
                // Changing the one-shot setting allows one more automatic threshold write.
                is_auto_thresh_oneshot_reached = false;
            }
        }
    };

    private void vibrateLegacy(final Vibrator vibrator, final long milliseconds) {
        // Uses the millisecond form of vibrate, called only below API 26 where VibrationEffect is
        // unavailable.
        vibrator.vibrate(milliseconds);
    }

    private Vibrator getVibrator(Context context) {
        // From API 31 the default vibrator comes through VibratorManager, and null is returned
        // when the manager is missing.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager mgr = context.getSystemService(VibratorManager.class);
            return (mgr != null) ? mgr.getDefaultVibrator() : null;
        } else {
            return context.getSystemService(Vibrator.class);
        }
    }

    @Override
    public boolean setPulseRespDIV10(boolean enable) {
        return false;
    }

    @Override
    public boolean isPulsesRespDIV10() {
        return state.pulsesRespDiv10;
    }

    @Override
    public boolean accelEnabled(boolean enable) {
        return false;
    }

    @Override
    public boolean isAccelEnabled() {
        return state.accel_enabled;
    }

    @Override
    public boolean setSearchSpeed(byte speed) {
        return false;
    }

    @Override
    public byte getSearchSpeed() {
        // This is the instance field parsed from the latest sample; it is copied into
        // state.searchModeSpeed only for samples that pass the range check.
        return searchModeSpeed;
    }

    /**
     * Handles each data broadcast on the main thread in this order: connect, parse, range check,
     * dose, sensitivity, measurement, auto threshold, alarm, local broadcast, map, history,
     * archive. The early returns skip everything that follows them.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent atomSpectraIntent) {
            if ("org.fe57.atomtag.atomspectradata".equals(atomSpectraIntent.getAction())) {
                // Captured before stateConnected runs, so the first sample after a gap adds no
                // dose for the silent interval.
                final boolean wasConnected = connectionState == 2;
                if (!wasConnected)
                    stateConnected();

                // Missing extras read as 0, so a bare broadcast gives zero counts and zero
                // intensity.
                pulses_last_2sec = atomSpectraIntent.getIntExtra("CP2S", 0);
                val_intensity = (float) atomSpectraIntent.getDoubleExtra("DR", 0d);
                search_error = (float) atomSpectraIntent.getDoubleExtra("DR_ERROR", 0d);

                String search_mode = atomSpectraIntent.getStringExtra("SEARCH_MODE");
                // A missing mode becomes an empty string, which matches no case and keeps the
                // previous speed.
                if (search_mode == null) {
                    search_mode = "";
                }
                switch (search_mode) {
                    case "F":
                        searchModeSpeed = 0;
                        break;
                    case "M":
                        searchModeSpeed = 1;
                        break;
                    case "S":
                        searchModeSpeed = 2;
                        break;
                }
                // Out-of-range intensity only refreshes the timestamp. Because the timestamp
                // moves, the interval up to this sample is never added to the dose, while the
                // fields assigned above keep the rejected values.
                if (val_intensity > 1000 || val_intensity < 0) {
                    updateHealthCheck();
                    return;
                }
                // Dose grows by seconds since the last sample times intensity, divided by 3600 and
                // by 1000. For 2 s at 0.2 that adds 2 × 0.2 / 3600 / 1000 ≈ 1.11e-7.
                if (wasConnected)
                    val_dose += ((System.currentTimeMillis() - lastSeenTimeStamp) / 1000f) * val_intensity / 3600f / 1000f;
                updateHealthCheck();

                state.searchModeSpeed = searchModeSpeed;

                final float cps = pulses_last_2sec / 2f;
                // Sensitivity is counts per second per unit of intensity, scaled by 3600 /
                // Const.K. For 15 cps at 0.2 it becomes 270000 / Const.K. A zero intensity keeps
                // the previous value, which avoids dividing by zero.
                if (val_intensity != 0)
                    state.sensitivity = 3600 * cps / (val_intensity * Const.K);

                long currentTimeMs = System.currentTimeMillis();

                gps_ready = mapController.isReady();
                valBattery = -1;
                valTemperature = 0;

                if (measure_started) {
                    // The baseline is taken again when a measurement was just started, or when the
                    // dose has fallen below the start dose, for example after resetDose.
                    if (initMeasure || val_dose < startDose) {
                        startDose = val_dose;
                        startTime = currentTimeMs;
                        elapsedTime = 0L;
                        doserateMeasure = 0f;
                        pulsesMeasure = 0L;
                        sp.edit().putFloat("measure_startDose", startDose).putLong("measure_startTime", startTime).apply();
                        initMeasure = false;
                    }
                    elapsedTime = currentTimeMs - startTime;
                    // A negative elapsed time means the clock moved back, so the measurement
                    // restarts from the current dose.
                    if (elapsedTime < 0L) {
                        startDose = val_dose;
                        startTime = currentTimeMs;
                        sp.edit().putFloat("measure_startDose", startDose).putLong("measure_startTime", startTime).apply();
                        elapsedTime = 0L;
                        doserateMeasure = 0f;
                        pulsesMeasure = 0L;
                    }
                    // This local shadows the field. Until more than 1 s has elapsed, the field
                    // keeps its previous value, and the field is what the broadcast below sends.
                    float errorMeasure = 100f;
                    if (elapsedTime > 1000) {
                        // The dose delta is scaled by 1000 and divided by elapsed hours. A delta
                        // of 0.0001 over 3600000 ms gives 0.1 / 1 = 0.1.
                        doserateMeasure = (float) ((val_dose - startDose) * 1000 / ((double) elapsedTime / (60 * 60 * 1000)));
                        // A rate above 1000 ends handling of this sample: no auto threshold,
                        // alarm, broadcast, marker, history or archive entry.
                        if (doserateMeasure > 1000) return;

                        float deltaDose = (val_dose - startDose) * 1000;
                        // N is the estimated pulse count and the error is 100 / √N percent. N =
                        // 10000 gives 1 % and pulsesMeasure 10000.
                        float N = deltaDose * Const.K * state.sensitivity;
                        if (N > 0) {
                            errorMeasure = 100f / (float) Math.sqrt(N);
                            pulsesMeasure = (long) Math.ceil(N);
                        }
                        AtomSpectraDevice.this.errorMeasure = errorMeasure;

                        // The stop test runs only when at least one criterion is positive. The
                        // default err of -1 can never be met, since the rounded error is at least
                        // 0. An error of 2.04 with confidence 1 rounds to 2.0 and stops a run set
                        // to 2, and a timer of 600 stops at about 600 s.
                        if (AtomSpectraDevice.this.errorMeasure > 0 && (measure_stop_err > 0 || measure_stop_timer > 0)) {
                            if (MyUtils.round(AtomSpectraDevice.this.errorMeasure * confidence, 1) <= measure_stop_err ||
                                    (measure_stop_timer != 0 && Math.round(elapsedTime / 1000.0f) >= measure_stop_timer)) {
                                measure_started = false;
                                sp.edit().putBoolean("measure_started", false).apply();
                            }
                        }
                    }
                }

                // Counts keep accumulating across samples until a threshold is computed, so after
                // a long timer the mean covers more than six samples.
                sum_counts += pulses_last_2sec;
                average_counter++;

                if (average_counter >= AVERAGING_COUNT) {
                    if (auto_thresh_recalc_timer < System.currentTimeMillis()) {
                        auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;

                        // The mean cps is the total counts over counter × 2 s, and the threshold
                        // adds N standard deviations. For 120 counts over 6 samples, the mean is
                        // 10 cps; with N = 4 that gives 10 + 4√10 ≈ 22.65 cps, and dividing by
                        // sensitivity 100 and multiplying by 36 gives about 8.15.
                        final float med_cps = sum_counts / (average_counter * 2f);
                        final float auto_thresh_cps = (auto_thresh_N * (float) Math.sqrt(med_cps)) + med_cps;
                        auto_thresh = auto_thresh_cps * 36 / state.sensitivity;
                        auto_threshold_ready = true;

                        if (auto_threshold_enabled && !is_auto_thresh_oneshot_reached) {
                            int mul;
                            // The write tolerance depends on units. For "urh", a change is written
                            // once it rounds to at least 0.001 (about 0.0005 or more); for other
                            // units the step is 0.01.
                            if (sp.getString("units", "urh").equals("urh")) {
                                mul = 1000;
                            } else {
                                mul = 100;
                            }

                            if (Math.round(Math.abs(auto_thresh - state.iLevel[0]) * mul) >= 1)
                                setIntensityThresh(1, auto_thresh);

                            if (auto_thresh_oneshot) {
                                is_auto_thresh_oneshot_reached = true;
                            }
                        }

                        // Counters reset only after a computation, which is why they can run well
                        // past AVERAGING_COUNT while waiting for the deadline.
                        average_counter = 0;
                        sum_counts = 0;
                    }
                }
                // The alarm compares against the smallest threshold. In raw mode that threshold is
                // also converted to cps, the inverse of the auto-threshold conversion: 0.4 with
                // sensitivity 90 gives 0.4 × 90 / 36 = 1.0 cps.
                if (thresholds_was_read && state.sensitivity > 1) {
                    float min_iLevel = Math.min(state.iLevel[0], Math.min(state.iLevel[1], state.iLevel[2]));
                    if (use_raw_cps) {
                        float min_i2cLevel = min_iLevel * state.sensitivity / 36f;
                        alarm_flag = val_intensity > min_iLevel || cps > min_i2cLevel;
                    } else {
                        alarm_flag = val_intensity > min_iLevel;
                    }
                } else {
                    alarm_flag = false;
                }

                if (send_broadcasts) {
                    Intent intent = new Intent("com.mitavio.scid.ACTION_DATA_AVAILABLE");
                    intent.putExtra("com.mitavio.scid.EXTRA_SEARCH_ERROR", search_error * confidence);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE", val_dose);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY", val_intensity);
                    // Flags, RSSI and the address are fixed values here, and the 32S extra is
                    // derived from intensity × Const.K rather than counted.
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_FLAGS", 1);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_32S", (long) (val_intensity * Const.K));
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_2S", (long) pulses_last_2sec);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY", valBattery);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE", valTemperature);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_PRESSURE", pressureSensor.getPressure());
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_RSSI", 0);
                    intent.putExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS", deviceAddress);
                    intent.putExtra("com.mitavio.scid.EXTRA_GPS_READY", gps_ready);
                    intent.putExtra("com.mitavio.scid.EXTRA_PULSES_MEASURE", pulsesMeasure);
                    intent.putExtra("com.mitavio.scid.EXTRA_ERROR_MEASURE", errorMeasure * confidence);
                    intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_RUNNING", measure_started);
                    intent.putExtra("com.mitavio.scid.EXTRA_DOSERATE_MEASURE", doserateMeasure);
                    intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_TIME", elapsedTime);
                    intent.putExtra("com.mitavio.scid.EXTRA_REREAD_CONFIG", state.rereadConfigFlag);
                    localBroadcastManager.sendBroadcast(intent);
                }

                // Maps mode 0 records a marker for every sample while GPS is ready. Other modes
                // record a single-location marker only while the alarm is on.
                if (mapsMode == 0) {
                    if (gps_ready) {
                        gps_green_state = true;
                        mapController.addMarker(val_intensity, 2, (int) state.sensitivity, state.searchModeSpeed,
                                search_error, deviceType, getCPSPer2Sec(), mapController.get_magnetic(),
                                mapController.getMagnetAccuracy(), valTemperature, pressureSensor.getPressure());
                    } else {
                        if (gps_green_state) {
                            // The vibration fires on the sample where GPS goes from ready to lost,
                            // and only when both GPS and loss vibration are enabled.
                            if (sp.getBoolean("vibro_on_gps_loss", false) && sp.getBoolean("enable_gps", false)) {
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
                    }
                } else if (alarm_flag) {
                    mapController.addMarkerSingleLocationUpdate(val_intensity, 2, (int) state.sensitivity, state.searchModeSpeed,
                            search_error, deviceType, getCPSPer2Sec(), mapController.get_magnetic(),
                            mapController.getMagnetAccuracy(), valTemperature, pressureSensor.getPressure());
                }

                // Both lists grow by one and are trimmed from the front, so they stay aligned at
                // 90 entries.
                searchHistoryY.add(val_intensity);
                searchHistoryX.add(currentTimeMs);
                if (searchHistoryY.size() > SEARCH_HISTORY_SIZE) {
                    searchHistoryY.remove(0);
                }
                if (searchHistoryX.size() > SEARCH_HISTORY_SIZE) {
                    searchHistoryX.remove(0);
                }
                // Every sample that gets this far is archived, including ones taken while
                // disconnected from GPS.
                ArchiveModel.insert(context, currentTimeMs, val_intensity, cps, alarm_flag, valTemperature, pressureSensor.getPressure());
            }
        }
    };
}
