/*
 * Simulates a radiation detector behind the IDevice interface. A main-looper Handler runs
 * measure_complete_event every 2 seconds, which draws a random pulse count, derives intensity,
 * accumulated dose and statistical error from it, and publishes them in one local broadcast. Each
 * tick also records the search history, archives the reading, sets the alarm flag from the
 * intensity thresholds and, when the map controller is ready, adds a map marker. startMeasure and
 * stopMeasure toggle a measurement session whose start dose and time are captured on the next
 * tick, and stop cancels the repeating task.
 */
package org.fe57.atomtag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import archive.ArchiveModel;

import com.mitavio.scid.Const;

import heatmap.MapController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AtomDeviceDemo implements IDevice {
	private final static String LOG_TAG = "AtomDeviceDemo";

	/**
	 * Divisor that turns summed pulses into dose; it is the same value getSensitivity reports.
	 */
	private final static float K = 1560.0f;
	
	private MapController mapController;

	// Measurement session state
	private float doserateMeasure;
	private boolean gps_ready;
	private long elapsedTime;
	private float errorMeasure;
	private long pulsesMeasure;
	/**
	 * startDose and startTime are captured on the first tick after initMeasure is set, and all
	 * session figures are deltas from them.
	 */
	private float startDose;
	private long startTime;
	/**
	 * True from construction and after startMeasure; cleared by the first tick that runs while a
	 * session is started.
	 */
	private boolean initMeasure;

	// App settings
	private boolean silentMode = false;

	// Measurement data
	private long counts_2sec = 0;
	private float val_intensity = 0;
	private float val_dose = 0;
	private float search_error = 0;  //  (in percents)
	private int confidence = 1;

	private byte valBattery = 30;
	private byte valTemperature = 23;

	private String mBluetoothDeviceAddress = "63:74:86:FE:00:01";
	private PulsesResp pulsesResp = PulsesResp.NO_SOUND;

	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	public final static int STATE_ALARM = 3;

	/**
	 * Holds the last 16 two-second pulse counts, a 32 s window that matches the 32 returned by
	 * getDoserate_mtime.
	 */
	private ArrayList<Integer> buffer = new ArrayList<>();
	private float dose32_usv = 0;

	//  thresholds
	private float ILevel1 = 0.4f, DLevel1 = 20f, ILevel2 = 0.5f, DLevel2 = 40f, ILevel3 = 0.7f, DLevel3 = 60f;

	//  thresholds vibro settings
	private ThreshSound IT[] = {ThreshSound.DISABLED, ThreshSound.DISABLED, ThreshSound.DISABLED};
	private ThreshSound DT[] = {ThreshSound.DISABLED, ThreshSound.DISABLED, ThreshSound.DISABLED};


	/**
	 * At one entry per 2 s tick, 90 entries cover the last 180 seconds.
	 */
	private final Integer SEARCH_HISTORY_SIZE = 90; //length of search history

	/**
	 * Synchronized because the lists are handed out by getSearchHistory; under
	 * Collections.synchronizedList rules, callers that iterate must lock on the list themselves.
	 */
	private List<Float> searchHistoryY; //intensity variation history for search history visualization
	private List<Long> searchHistoryX; //intensity variation history for search history visualization
	private boolean alarm_flag = false;
	private boolean send_broadcasts = true;


	/*
	 * Set after the first measurement, which also sends a queue update
	 */
	private boolean startup;
	private boolean measure_started = false;
	private int mapsMode = 0; //0 - nonstop, 1 - alarms only
	//  references
	private Context context;
	private LocalBroadcastManager localBroadcastManager;
	private Handler h;
	private SharedPreferences sp;

	/**
	 * Re-posts itself after each run, so ticks are 2000 ms apart plus the run time, and
	 * measure_complete_event always executes on the main thread.
	 */
	private Runnable periodicTask = new Runnable() {
		@Override
		public void run() {
			measure_complete_event();
			h.postDelayed(this, 2000);
		}
	};

	/**
	 * map must be non-null, because start is called on it without a check; the first tick is
	 * posted at once, so the first reading is broadcast on the next main-loop pass.
	 */
	public AtomDeviceDemo(Context context, MapController map) {
		this.searchHistoryY = Collections.synchronizedList(new ArrayList<Float>(SEARCH_HISTORY_SIZE) );
		this.searchHistoryX = Collections.synchronizedList(new ArrayList<Long>(SEARCH_HISTORY_SIZE) );
		this.context = context;
		mapController = map;
		mapController.start();
		initMeasure = true;
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		sp = PreferenceManager.getDefaultSharedPreferences(context);

		h = new Handler(Looper.getMainLooper());
		h.post(periodicTask);
	}
	
	private boolean st_flag = true;
	
	/**
	 * The first call returns 12. Later calls use rand = U1 + 0.5*U2, which lies in [0, 1.5) and is
	 * clamped to 1, so the result is 0..16, and 16 only when the clamp applies. For example, 0.4 +
	 * 0.5*0.3 = 0.55 gives 16*0.55 = 8.8, truncated to 8.
	 */
	public int calc_pulses()
	{
		if(st_flag)
		{
			st_flag = false;
			return 12;
		}
		int pulses = 16;
		double rand = Math.random();
		rand += Math.random()*0.5;
		if(rand>1.0) rand = 1.0;
		return (int)(pulses*rand);
	}

	private void measure_complete_event() {
		int pulses =  calc_pulses();

		// Dropping the oldest entry once the list passes 16 keeps the sum below over at most 32
		// seconds of counts.
		buffer.add(pulses);
		if (buffer.size() > 16)
			buffer.remove(0);
		int pulses_32s = 0;
		for (Integer p : buffer)
			pulses_32s += p;

		// The intensity divides by the actual window length (size*2 seconds), so it is already
		// correct before the buffer fills. On the first tick, 12 pulses give 12/156000 = 7.69e-5,
		// and 3600*7.69e-5/2 = 0.138. A full buffer of sixteen 8s gives 128/156000*3600/32 =
		// 0.092.
		dose32_usv = (float)pulses_32s / (K * 100);
		// 3600 s per hour
		val_intensity = 3600 * dose32_usv / (buffer.size() * 2);

		// Dose accumulates from this tick's pulses on every tick since construction; it does not
		// depend on the buffer window.
		val_dose += pulses / (Const.K * K * 1e03f);
		counts_2sec = pulses;

		// Relative error in percent is 100/sqrt(pulses); 16 pulses give 25 and 4 give 50. Zero
		// pulses give -1, which the next line turns into -confidence.
		search_error = pulses > 0 ? (float) Math.sqrt(10000.0 / (float) pulses) : -1;
		search_error *= confidence;

		Intent intent = new Intent("com.mitavio.scid.ACTION_DATA_AVAILABLE");
		intent.putExtra("com.mitavio.scid.EXTRA_SEARCH_ERROR", search_error); //0.0 ... 100.0 (0 = max)
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_2S", counts_2sec);
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE", val_dose);
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY", val_intensity);		
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_32S", (long)(val_intensity*Const.K));
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY", valBattery);
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE", valTemperature);
		intent.putExtra("com.mitavio.scid.EXTRA_DATA_RSSI", (int)-56);

		// X and Y are appended and trimmed in the same tick, so index i of both lists describes
		// the same reading.
		searchHistoryY.add(val_intensity);
		if (searchHistoryY.size() > SEARCH_HISTORY_SIZE)
			searchHistoryY.remove(0);

		searchHistoryX.add(System.currentTimeMillis());
		if (searchHistoryX.size() > SEARCH_HISTORY_SIZE)
			searchHistoryX.remove(0);

		if (mBluetoothDeviceAddress != null)
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS", mBluetoothDeviceAddress);
		else
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS", "");

		gps_ready = mapController.isReady();
		intent.putExtra("com.mitavio.scid.EXTRA_GPS_READY", gps_ready);

		// Reset on each tick, then set when any positive intensity threshold is exceeded; a
		// threshold of 0 or less disables that level. With the default 0.4, an intensity of 0.45
		// raises the alarm.
		alarm_flag = false;

		if (ILevel1 > 0 && val_intensity > ILevel1)
			alarm_flag = true;
		if (ILevel2 > 0 && val_intensity > ILevel2)
			alarm_flag = true;
		if (ILevel3 > 0 && val_intensity > ILevel3)
			alarm_flag = true;

		// Markers are added only when the map reports ready: on every tick in mode 0, and only on
		// alarm ticks in any other mode.
		if (gps_ready)
			if (mapsMode == 0)
				mapController.addMarker(val_intensity, 2, 0, 0, search_error, -1, getCPSPer2Sec(), mapController.get_magnetic(), mapController.getMagnetAccuracy(), valTemperature, 0);
			else {
				if (alarm_flag)
					mapController.addMarker(val_intensity, 2, 0, 0, search_error, -1, getCPSPer2Sec(), mapController.get_magnetic(), mapController.getMagnetAccuracy(), valTemperature, 0);
			}

		// The reading is archived on every tick, whatever the map state or mode.
		ArchiveModel.insert(context, System.currentTimeMillis(), val_intensity, pulses,
				alarm_flag, 0, 0);

		//  engine measurement starts here
		if (measure_started) {
			// The first tick of a session zeroes the outputs and captures the baseline, so earlier
			// session values are not carried over.
			if (initMeasure) {
				this.startDose = val_dose;
				this.startTime = System.currentTimeMillis();
				elapsedTime = 0;
				doserateMeasure = 0;
				errorMeasure = 0;
				pulsesMeasure = 0;
				initMeasure = false;
			}
			long currentTime = System.currentTimeMillis();
			elapsedTime = currentTime - startTime;
			// Results wait until more than 1 s has passed. The dose rate is the dose delta times
			// 1000 per elapsed hour: a delta of 0.001 over 7200000 ms (2 h) gives 0.5.
			if (elapsedTime > 1000) {
				doserateMeasure = (float) ((val_dose - startDose) * 1000.0f /
						(elapsedTime / 3.6E06));
				float conf = 100.0f;
				float N = ((val_dose - startDose) * 1000 * Const.K * 78f * 20f);
				// The error is 100/sqrt(N), so N = 10000 gives 1 percent. When N is not positive,
				// the error stays at 100 and pulsesMeasure keeps its previous value.
				if (N > 0) {
					conf = 100.0f / (float) Math.sqrt(N);
					pulsesMeasure = (long) N;
				}
				errorMeasure = conf;
			}
		}

		// The session extras are sent on every tick, even when no session runs, and then carry the
		// last computed values. Only the broadcast error is scaled by confidence; getErrorMeasure
		// returns the unscaled value.
		intent.putExtra("com.mitavio.scid.EXTRA_PULSES_MEASURE", pulsesMeasure);
		intent.putExtra("com.mitavio.scid.EXTRA_ERROR_MEASURE", errorMeasure * confidence);
		intent.putExtra("com.mitavio.scid.EXTRA_DOSERATE_MEASURE", doserateMeasure);
		intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_TIME", elapsedTime);
		intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_RUNNING", measure_started);

		send_broadcast(intent);

		// The queue-changed broadcast is sent once, after the first reading of this instance.
		if (!startup) {
			startup = true;
			Intent queue_update = new Intent("com.mitavio.scid.ACTION_QUEUE_CHANGED");
			send_broadcast(queue_update);
		}
	}

	@Override
	public boolean isAlarm() {
		return alarm_flag;
	}

	/**
	 * Every broadcast from this class passes through here, so broadcasts_enable(false) silences
	 * the data, queue and threshold intents alike.
	 */
	private void send_broadcast(Intent intent) {
		if (send_broadcasts) {
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void setConfidenceInterval(int interval) {
		confidence = interval;
	}

	@Override
	public void resetAutoTreshStats() {
	}

	@Override
	public int getAutoTreshTimer() {
		return 0;
	}

	@Override
	public void setSyncSettings(boolean value) {
	}

	@Override
	public PressureSensor getPressureSensor() {
		return null;
	}

	@Override
	public void readTextChar() {
	}

	@Override
	public String getDeviceName() {
		return "Demo";
	}

	@Override
	public boolean setDeviceName(String value) {
		return true;
	}

	@Override
	public void setDeviceType(byte deviceType) {
	}

	@Override
	public boolean setReconnectionSound(boolean enable) {
		return true;
	}


	/**
	 * A thresh_num outside 1..3 changes nothing, yet the queue-changed broadcast is still sent and
	 * true is returned.
	 */
	@Override
	public boolean setIntensityThresh(int thresh_num, float value) {
		switch (thresh_num) {
			case 1:
				ILevel1 = value;
				break;
			case 2:
				ILevel2 = value;
				break;
			case 3:
				ILevel3 = value;
				break;
		}
		Intent queue_update = new Intent("com.mitavio.scid.ACTION_QUEUE_CHANGED");
		send_broadcast(queue_update);
		return true;
	}

	@Override
	public boolean setDoseThresh(int thresh_num, float value) {
		switch (thresh_num) {
			case 1:
				DLevel1 = value;
				break;
			case 2:
				DLevel2 = value;
				break;
			case 3:
				DLevel3 = value;
				break;
		}
		Intent queue_update = new Intent("com.mitavio.scid.ACTION_QUEUE_CHANGED");
		send_broadcast(queue_update);
		return true;
	}

	@Override
	public boolean setSilentMode(boolean enable) {
		silentMode = enable;
		return true;
	}

	@Override
	public boolean setPulsesSoundResp(PulsesResp resp) {
		pulsesResp = resp;
		return true;
	}

	@Override
	public PulsesResp getPulsesSoundResp() {
		return pulsesResp;
	}

	@Override
	public boolean enableThreshSoundVibro(boolean intensity_not_dose, int thresh_num, ThreshSound ts) {
		if (intensity_not_dose)
			IT[thresh_num - 1] = ts;
		else
			DT[thresh_num - 1] = ts;
		return true;
	}

	@Override
	public boolean writeCallibChar(float sensivity, float background_rad, float deadtime, short doserate_mtime, int passwd) {
		return true;
	}

	@Override
	public int[] getFMSconstants() {
		return new int[]{0, 0, 0};
	}

	@Override
	public boolean saveCallibCharToFlash() {
		return true;
	}

	@Override
	public float getIntensity() {
		return (float) val_intensity;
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
		return false;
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
		return false;
	}

	@Override
	public boolean isAutoThreshReady() {
		return false;
	}

	@Override
	public int getRssi() {
		return 0;
	}

	@Override
	public String getDeviceAddr() {
		return mBluetoothDeviceAddress;
	}

	/**
	 * Same 1..3 precondition as enableThreshSoundVibro; getDThreshSound below follows it too.
	 */
	@Override
	public ThreshSound getIThreshSound(int thresh_num) {
		return IT[thresh_num - 1];
	}

	@Override
	public ThreshSound getDThreshSound(int thresh_num) {
		return DT[thresh_num - 1];
	}

	/**
	 * Levels other than 1..3 return 0, the value the alarm check treats as disabled.
	 */
	@Override
	public float getILevel(int num) {
		switch (num) {
			case 1:
				return ILevel1;
			case 2:
				return ILevel2;
			case 3:
				return ILevel3;
		}
		return 0;
	}

	@Override
	public float getDLevel(int num) {
		switch (num) {
			case 1:
				return DLevel1;
			case 2:
				return DLevel2;
			case 3:
				return DLevel3;
		}
		return 0;
	}

	@Override
	public float getBackground_rad() {
		return 0;
	}

	@Override
	public float getSensitivity() {
		return 1560;
	}

	@Override
	public float getDeadtime() {
		return 0;
	}

	@Override
	public short getDoserate_mtime() {
		return 32;
	}

	@Override
	public boolean isSilentModeActivated() {
		return silentMode;
	}

	@Override
	public String getFirmwareRevision() {
		return "v.1.0.3";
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
	public boolean turnOffDevice() {
		return true;
	}

	@Override
	public boolean playMelody() {
		return true;
	}

	@Override
	public boolean connect(String addr) {
		return true;
	}

	@Override
	public void readCallibCharacteristic() {
	}

	@Override
	public int getConnectionState() {
		return STATE_CONNECTED;
	}

	@Override
	public void start() {
	}

	/**
	 * Removing the pending callback ends the self-reposting loop; without it, ticks and broadcasts
	 * continue after stop.
	 */
	@Override
	public void stop() {
		h.removeCallbacks(periodicTask);
		if(mapController != null) {
			mapController.stop();
		}
	}

	@Override
	public int getQueueSize() {
		return 0;
	}

	@Override
	public List<Float> getSearchHistory() {
		return searchHistoryY;
	}

	@Override
	public List<Long> getSearchHistoryX() {
		return searchHistoryX;
	}

	/**
	 * Starts or stops the map controller only; the periodic readings keep running either way.
	 */
	@Override
	public void location_enable(boolean enable) {

		if (mapController == null)
			return;
		if (enable)
			mapController.start();
		else
			mapController.stop();
	}

	@Override
	public void broadcasts_enable(boolean enable) {
		send_broadcasts = enable;
	}

	@Override
	public boolean setPulseRespDIV10(boolean enable) {
		return false;
	}

	@Override
	public boolean isPulsesRespDIV10() {
		return false;
	}

	@Override
	public boolean accelEnabled(boolean state) {
		return true;
	}

	@Override
	public boolean isAccelEnabled() {
		return true;
	}


	@Override
	public boolean setSearchSpeed(byte speed) {
		return true;
	}

	@Override
	public byte getSearchSpeed() {
		return 1;
	}

	@Override
	public boolean getRereadConfigFlag() {
		return false;
	}

	@Override
	public void set_auto_threshold(int sigma) {

	}

	@Override
	public void enable_auto_threshold(boolean enable) {

	}

	@Override
	public byte getDeviceType() {
		return 2;
	}

	@Override
	public boolean resetDose() {
		return true;
	}

	@Override
	public long getCounts2Sec() {
		return 0;
	}

	@Override
	public float getCPSPer2Sec() {
		return 0;
	}

	@Override
	public float getSearchError() {
		return 0;
	}

	/**
	 * Setting initMeasure makes the next tick capture a new baseline, so a second start restarts
	 * the session from zero.
	 */
	@Override
	public void startMeasure() {
		initMeasure = true;
		measure_started = true;
	}

	/**
	 * Stopping keeps the last session values, which getters and later broadcasts still report
	 * until the next startMeasure.
	 */
	@Override
	public void stopMeasure() {
		measure_started = false;
	}

	@Override
	public boolean isMeasureStarted() {
		return measure_started;
	}

	@Override
	public void setMapsMode(int mode) {

	}

	@Override
	public boolean setAutoThreshold() {
		return false;
	}

}
