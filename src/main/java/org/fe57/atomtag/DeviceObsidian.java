/*
 * Connects the app to an Obsidian Bluetooth LE dosimeter through the shared NRF connection
 * manager, reads its telemetry and republishes it to the rest of the app. start() loads the last
 * saved address and connects, and connection failures are retried on the main-looper handler until
 * stop() sets disableReconnections. Once the device is ready, an initial batch of reads is queued
 * and pollRunnable starts. Every 250 ms it reads one characteristic in round-robin order, and
 * about every 2 s it calls publish(). Each read or notification goes through parseRead into the
 * cached fields. publish() then updates the running measurement and the adaptive threshold, sends
 * a local broadcast, adds map markers and writes to the archive. ACTION_CONNECTED is sent once per
 * connection, either when all seven RX_ bits have arrived or after a 3 s fallback.
 */
package org.fe57.atomtag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import archive.ArchiveModel;

import com.mitavio.scid.Log;
import com.mitavio.scid.MyApplication;

import heatmap.MapController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

import utils.MyUtils;

/**
 * Methods of the device interface that have no matching Obsidian characteristic, such as renaming,
 * calibration or melody, just return false, zero or a fixed value.
 */
public class DeviceObsidian implements IDevice {
	public static final String LOG_TAG = DeviceObsidian.class.getSimpleName();

	/**
	 * The poll, connect, reconnect and announce runnables are all posted here, so they run one at
	 * a time on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Collects one RX_ bit for each telemetry value that parseRead accepts. It is cleared on every
	 * new connection and compared with RX_FULL to decide when the link is announced.
	 */
	private int receivedMask = 0;
	/**
	 * Ensures ACTION_CONNECTED is sent once per connection. pollRunnable also uses it to hold back
	 * publish() until the connection has been announced.
	 */
	private boolean connectionAnnounced = false;

	/**
	 * One bit per telemetry value that must arrive before announcing. The bits cover 0 to 6, so
	 * RX_FULL is 1+2+4+8+16+32+64 = 127.
	 */
	private static final int RX_DOSERATE  = 1 << 0;
	private static final int RX_CPS       = 1 << 1;
	private static final int RX_ERR       = 1 << 2;
	private static final int RX_STATUS    = 1 << 3;
	private static final int RX_BATTERY   = 1 << 5;
	private static final int RX_DOSE      = 1 << 4;
	private static final int RX_USER      = 1 << 6;
	private static final int RX_FULL = RX_DOSERATE | RX_CPS | RX_ERR | RX_STATUS | RX_BATTERY | RX_DOSE | RX_USER;

	/**
	 * Bit positions inside the 16-bit status word, tested as 1 << bit. For example, bit 9 gives
	 * the mask 0x200 used by isBattCharging.
	 */
	private static final int STATUS_BIT_DETECTOR_FAIL = 1;
	private static final int STATUS_BIT_DC_OVERLOAD = 7;
	private static final int STATUS_BIT_USB_POWER = 9;

	/**
	 * Bit positions inside the 16-bit flags word that the device reads and writes on
	 * OBSIDIAN_FLAGS. FLAG_BT is set on every write this class makes.
	 */
	private static final int FLAG_SOUND = 0;
	private static final int FLAG_VIBRO = 1;
	private static final int FLAG_MED1  = 4;
	private static final int FLAG_MED2  = 5;
	private static final int FLAG_DOSE  = 6;
	private static final int FLAG_BT    = 8;

	/**
	 * publish() cycles, each about 2 s, that must be summed before the adaptive threshold may be
	 * recalculated, so at least about 12 s of counts are used.
	 */
	private static final int AVERAGING_COUNT = 6;
	private static final long PUBLISH_PERIOD_MS = 2000L;

	/**
	 * Passed to every connect request as its timeout, retry count and retry spacing (30 tries, 600
	 * ms apart). After a failed request, a new attempt waits reconnect_after_failed_connect_delay.
	 */
	private static final long connect_timeout = 24000;
	private static final int retry_count = 30;
	private static final int retry_delay = 600;
	private static final long reconnect_after_failed_connect_delay = 3300;
	private static final long READ_TICK_MS = 250;

	private final Context context;
	private final MapController mapController;
	private final BluetoothAdapter bluetoothAdapter;
	private final NRF nrf;
	private final LocalBroadcastManager localBroadcastManager;
	private final SharedPreferences sp;
	private final PressureSensor pressureSensor;

	private BluetoothDevice device;
	private String deviceAddress;

	/**
	 * The following fields cache the last accepted device readings, and publish() and the getters
	 * read them.
	 */
	private float val_intensity;
	private float val_dose;
	/**
	 * -1 means no relative error is known yet, or the dose rate was zero when the error arrived.
	 */
	private float val_error_rel = -1f;
	private float cps;
	private int pulses_last_2sec = 0;
	/**
	 * -1 until the first battery read. After that it stays within 0..100 because of the clamp in
	 * parseRead.
	 */
	private byte valBattery = -1;
	private byte valTemperature = 0;
	private int statusWord = 0;
	/**
	 * 0x100 is 1 << FLAG_BT, so until the flags characteristic is read, sound counts as off and
	 * isSilentModeActivated() returns true.
	 */
	private int flagsWord = 0x100;
	/**
	 * Selects which dose characteristic nextReadUuid polls. Only 1 or 2 are ever stored.
	 */
	private int currentUser = 1;
	/**
	 * iLevel[0] and iLevel[1] cache the MED1 and MED2 intensity thresholds. dLevel[0] caches the
	 * dose threshold after the /1000 scaling used in parseRead.
	 */
	private final float[] iLevel = new float[3];
	private final float[] dLevel = new float[3];
	private byte deviceType = 8;
	private int connectionState = BluetoothGatt.STATE_DISCONNECTED;
	private String deviceName = "Obsidian";
	private String firmwareRevision = "";

	/**
	 * Starts at 1, and publish() only recalculates the adaptive threshold while this is above 1,
	 * so nothing is computed until parseRead has derived a real ratio.
	 */
	private float effectiveSensitivity = 1f;
	private boolean send_broadcasts = true;
	private boolean disableReconnections = false;
	private boolean location_enable = false;
	private int mapsMode = 0;
	/**
	 * Multiplier applied to the error percentages in broadcasts and in the measurement stop check.
	 */
	private int confidence = 1;
	/**
	 * Stop criteria from preferences. A non-positive error limit and a zero timer (in seconds)
	 * both leave the measurement running.
	 */
	private int measure_stop_err = -1;
	private int measure_stop_timer = 0;
	private boolean gps_ready = false;
	private boolean gps_green_state = false;
	private boolean bluetoothBroadcastReceiverRegistered = false;
	private boolean polling = false;

	/**
	 * Parallel histories of intensity (Y) and timestamp (X), one entry per publish() and capped at
	 * 90 entries each. The synchronized wrappers guard single calls, but code iterating the lists
	 * returned by the getters must synchronize on them.
	 */
	private final Integer SEARCH_HISTORY_SIZE = 90;
	private final List<Float> searchHistoryY = Collections.synchronizedList(new ArrayList<>(SEARCH_HISTORY_SIZE));
	private final List<Long> searchHistoryX = Collections.synchronizedList(new ArrayList<>(SEARCH_HISTORY_SIZE));
	private boolean auto_threshold_enabled = false;
	/**
	 * Sigma multiplier N in threshold = mean + N·sqrt(mean), set through set_auto_threshold.
	 */
	private int auto_thresh_N = 4;
	private float auto_thresh = 0;
	private boolean auto_threshold_ready = false;
	/**
	 * Absolute wall-clock time in ms before which no recalculation happens. The _default field
	 * holds the period length in ms, taken from the auto_thresh_timer preference in seconds.
	 */
	private long auto_thresh_recalc_timer;
	private long auto_thresh_recalc_timer_default;
	/**
	 * Running sum of 2 s pulse counts and the number of publish() cycles in it. Both are cleared
	 * only after a recalculation or a new connection.
	 */
	private int sum_counts = 0;
	private int average_counter = 0;
	/**
	 * In one-shot mode, the first recalculation sets is_auto_thresh_oneshot_reached, which blocks
	 * further automatic threshold writes until the preference changes again.
	 */
	private boolean auto_thresh_oneshot = false;
	private boolean is_auto_thresh_oneshot_reached = false;

	private boolean measure_started = false;
	/**
	 * When true, the next updateMeasure call takes a new baseline from the current dose and time.
	 */
	private boolean initMeasure = true;
	private float startDose;
	private long startTime;
	private long elapsedTime;
	private float doserateMeasure;
	private long pulsesMeasure;
	private float errorMeasure;
	/**
	 * Fractional pulse total integrated from cps over wall time since lastAccumMs. It is rounded
	 * into pulsesMeasure.
	 */
	private double pulsesAccumulated = 0;
	private long lastAccumMs = 0;

	/**
	 * Applies preference changes while the listener is registered. A stored string that is not
	 * numeric makes Integer.parseInt throw.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
			(sp, key) -> {
				if ("auto_thresh_timer".equals(key)) {
					long newTimer = Integer.parseInt(sp.getString("auto_thresh_timer", "30")) * 1000L;
					// Moves the pending deadline by the change in period, so the current period
					// keeps its start. For example, with a period of 30000 and a deadline 10000 ms
					// away, a new period of 60000 puts the deadline 40000 ms away.
					auto_thresh_recalc_timer = auto_thresh_recalc_timer - auto_thresh_recalc_timer_default + newTimer;
					auto_thresh_recalc_timer_default = newTimer;
				} else if ("auto_thresh_oneshot".equals(key)) {
					auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
					// Clearing the reached flag lets one-shot mode write a threshold again.
					is_auto_thresh_oneshot_reached = false;
				} else if ("measure_stop_criteria".equals(key)) {
					measure_stop_err = Integer.parseInt(sp.getString("measure_stop_criteria", "-1"));
				} else if ("measure_stop_timer".equals(key)) {
					measure_stop_timer = Integer.parseInt(sp.getString("measure_stop_timer", "0"));
				}
			};
	
	/**
	 * The context must be the MyApplication instance because it is cast to get the shared NRF and
	 * the delay flag. The preference listener is registered here so changes apply even before
	 * start().
	 */
	public DeviceObsidian(Context context, MapController mapCtrl) {
		Log.d(LOG_TAG, "New instance of " + DeviceObsidian.class.getSimpleName() + " created!");
		this.context = context;
		mapController = mapCtrl;

		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		nrf = ((MyApplication) context).getNRF();
		nrf.setCallbacks(nrfCallbacks);

		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		pressureSensor = new PressureSensor(context);

		auto_thresh_oneshot = sp.getBoolean("auto_thresh_oneshot", false);
		auto_thresh_recalc_timer_default = Integer.parseInt(sp.getString("auto_thresh_timer", "30")) * 1000L;
		measure_stop_err = Integer.parseInt(sp.getString("measure_stop_criteria", "-1"));
		measure_stop_timer = Integer.parseInt(sp.getString("measure_stop_timer", "0"));
		// The first adaptive threshold may not be computed until one full period after
		// construction.
		auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
		sp.registerOnSharedPreferenceChangeListener(prefListener);
	}

	/**
	 * Returns the cached BluetoothDevice while its address matches deviceAddress
	 * (case-insensitive), otherwise asks the adapter for a new one. Returns null when no address
	 * or adapter exists.
	 */
	private BluetoothDevice remoteDevice() {
		if (deviceAddress == null || bluetoothAdapter == null) return null;
		if (device != null && deviceAddress.equalsIgnoreCase(device.getAddress())) return device;
		device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		return device;
	}
	
	@Override
	public void start() {
		// With no saved address, start() connects nothing and waits for an explicit connect().
		deviceAddress = sp.getString("lastuseddeviceaddr", null);
		if (!bluetoothBroadcastReceiverRegistered) {
			context.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			bluetoothBroadcastReceiverRegistered = true;
		}
		if (deviceAddress != null) {
			// connect() runs before delay_before_connect is set, so this first attempt is
			// immediate. Later connect() calls take the 5 s delayed path while the flag stays set.
			connect(deviceAddress);
			((MyApplication) context).delay_before_connect = true;
		}
		pressureSensor.start();
		// Re-registers the listener that stop() removed.
		sp.registerOnSharedPreferenceChangeListener(prefListener);
	}
	
	@Override
	public void stop() {
		// Blocks every automatic reconnect path, both the failure retries and the reconnect in
		// onDeviceDisconnected, until connect() clears it.
		disableReconnections = true;
		stopPolling();
		// Removes all pending timed work so that nothing connects or announces after stop().
		handler.removeCallbacks(delayed_connection);
		handler.removeCallbacks(reconnectAfterFailedConnect);
		handler.removeCallbacks(announceFallback);
		if (bluetoothBroadcastReceiverRegistered) {
			context.unregisterReceiver(broadcastReceiver);
			bluetoothBroadcastReceiverRegistered = false;
		}
		searchHistoryY.clear();
		searchHistoryX.clear();
		if (mapController != null) mapController.stop();
		pressureSensor.stop();
		sp.unregisterOnSharedPreferenceChangeListener(prefListener);
	}
	
	@Override
	public boolean connect(final String address) {
		// Re-enables reconnections and drops any pending retry, so only one connect attempt is in
		// flight. If the state is not DISCONNECTED, only the ACTION_CONNECTING broadcast is sent,
		// and the method returns true either way.
		deviceAddress = address;
		disableReconnections = false;
		handler.removeCallbacks(reconnectAfterFailedConnect);
		if (send_broadcasts) localBroadcastManager.sendBroadcast(new Intent("com.mitavio.scid.ACTION_CONNECTING"));

		if (getConnectionState() == BluetoothAdapter.STATE_DISCONNECTED) {
			// Refreshes the cached device for the new address. delayed_connection reads this field
			// when it runs.
			device = bluetoothAdapter.getRemoteDevice(deviceAddress);
			nrf.low_level_disconnect();
			if (((MyApplication) context).delay_before_connect) {
				// Delay the connection by 5 seconds
				handler.postDelayed(delayed_connection, 5000);
			} else {
				// A request that fails after all its retries hands over to
				// scheduleReconnectAfterFailedConnect.
				nrf.connect(device)
						.retry(retry_count, retry_delay)
						.timeout(connect_timeout)
						.fail((d, s) -> scheduleReconnectAfterFailedConnect())
						.enqueue();
			}
		}
		return true;
	}
	
	@Override
	public int getConnectionState() {
		return connectionState;
	}

	/**
	 * The polling flag makes this idempotent, so a repeated onDeviceReady does not start a second
	 * poll chain.
	 */
	private void startPolling() {
		if (polling) return;
		polling = true;
		handler.post(pollRunnable);
	}

	private void stopPolling() {
		polling = false;
		handler.removeCallbacks(pollRunnable);
	}

	private final Runnable pollRunnable = new Runnable() {
		@Override public void run() {
			// Stops a run that was already posted before stopPolling cleared the flag.
			if (!polling) return;
			if (getConnectionState() == BluetoothAdapter.STATE_CONNECTED) {
				long now = System.currentTimeMillis();
				// Publishes at most once per 2000 ms. With 250 ms ticks that is about every eighth
				// tick, and never before the connection is announced.
				if (connectionAnnounced && now - lastPublishMs >= PUBLISH_PERIOD_MS) {
					publish();
					lastPublishMs = now;
				}
				// read-only polling: one characteristic per tick, only when queue is empty
				if (nrf.getQueueSize() == 0) {
					// One read per tick through the 8-entry cycle in nextReadUuid takes about 2 s
					// when the queue keeps draining. Ticks with pending requests (such as writes)
					// skip the read so reads do not pile up.
					nrf.readChar(nextReadUuid());
				}
			}
			// Reschedules even while not connected, so the chain only ends through stopPolling.
			handler.postDelayed(this, READ_TICK_MS);
		}
	};

	/**
	 * Connects to the device field set by connect(), so that call must run before this is posted.
	 */
	private final Runnable delayed_connection = new Runnable() {
		@Override
		public void run() {
			nrf.connect(device)
					.retry(retry_count, retry_delay)
					.timeout(connect_timeout)
					.fail((d, s) -> scheduleReconnectAfterFailedConnect())
					.enqueue();
		}
	};

	/**
	 * Removing before posting keeps at most one retry pending, even when several failure paths
	 * fire close together.
	 */
	private void scheduleReconnectAfterFailedConnect() {
		if (disableReconnections) return;
		handler.removeCallbacks(reconnectAfterFailedConnect);
		handler.postDelayed(reconnectAfterFailedConnect, reconnect_after_failed_connect_delay);
	}

	private final Runnable reconnectAfterFailedConnect = new Runnable() {
		@Override public void run() {
			// A null address or adapter ends the retry chain, but a disabled adapter keeps
			// rescheduling every 3.3 s until Bluetooth returns or stop() is called.
			if (disableReconnections || deviceAddress == null || bluetoothAdapter == null) return;
			if (!bluetoothAdapter.isEnabled()) {
				scheduleReconnectAfterFailedConnect();
				return;
			}
			BluetoothDevice reconnectDevice = remoteDevice();
			if (reconnectDevice == null) return;
			nrf.connect(reconnectDevice)
					.retry(retry_count, retry_delay)
					.timeout(connect_timeout)
					.fail((d, s) -> scheduleReconnectAfterFailedConnect())
					.enqueue();
		}
	};

	// round-robin index for fast telemetry reads
	private int fastIndex = 0;
	/**
	 * 0 lets the first tick after the connection is announced publish at once. lastQueueChangedMs
	 * throttles ACTION_QUEUE_CHANGED in onCharacteristicRead.
	 */
	private long lastPublishMs = 0;
	private long lastQueueChangedMs = 0;

	/**
	 * Cycles through eight characteristics on fastIndex % 8. For example, fastIndex 12 gives case
	 * 4, which reads OBSIDIAN_DOSE_U1 while currentUser is 1.
	 */
	private UUID nextReadUuid() {
		int i = fastIndex % 8;
		fastIndex++;
		switch (i) {
			case 0: return GattAttributes.OBSIDIAN_DOSERATE;
			case 1: return GattAttributes.OBSIDIAN_CPS;
			case 2: return GattAttributes.OBSIDIAN_DOSERATE_ERR;
			case 3: return GattAttributes.OBSIDIAN_STATUS;
			case 4: return currentUser == 2 ? GattAttributes.OBSIDIAN_DOSE_U2 : GattAttributes.OBSIDIAN_DOSE_U1;
			case 5: return GattAttributes.OBSIDIAN_BATTERY;
			case 6: return GattAttributes.OBSIDIAN_FLAGS;
			default: return GattAttributes.OBSIDIAN_CURRENT_USER;
		}
	}

	/**
	 * Posted 3 s after connecting, so ACTION_CONNECTED is still sent if some RX_ bit never
	 * arrives.
	 */
	private final Runnable announceFallback = new Runnable() {
		@Override public void run() { announceConnected(); }
	};

	@Override
	public void readTextChar() {
	}

	// ---------- encoding helpers ----------
	private static float floatLE(byte[] v) {
		// Reads the first four bytes as a little-endian IEEE float, so 00 00 80 3F gives 1.0. Null
		// or shorter input gives 0.
		if (v == null || v.length < 4) return 0f;
		return ByteBuffer.wrap(v, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	/**
	 * Masking with 0xFF stops byte sign extension. For example, {0x34, 0x12} gives 0x1234 = 4660,
	 * and null or short input gives 0.
	 */
	private static int uint16LE(byte[] v) {
		if (v == null || v.length < 2) return 0;
		return (v[0] & 0xFF) | ((v[1] & 0xFF) << 8);
	}

	/**
	 * Inverse of floatLE, used when writing threshold characteristics.
	 */
	private static byte[] floatToLE(float f) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
	}

	/**
	 * Inverse of uint16LE. Bits above 16 are dropped.
	 */
	private static byte[] uint16ToLE(int v) {
		return new byte[]{ (byte) (v & 0xFF), (byte) ((v >> 8) & 0xFF) };
	}

	/**
	 * The device has a single sound and vibration setting, so every threshold reports the same
	 * mode. Vibration with sound off reports DISABLED.
	 */
	private ThreshSound obsidianGlobalSound() {
		boolean sound = (flagsWord & (1 << FLAG_SOUND)) != 0;
		boolean vibro = (flagsWord & (1 << FLAG_VIBRO)) != 0;
		if (!sound) return ThreshSound.DISABLED;
		return vibro ? ThreshSound.SOUND_VIBRO : ThreshSound.SOUND;
	}

	public boolean isSoundEnabled() {
		return (flagsWord & (1 << FLAG_SOUND)) != 0;
	}

	public boolean isVibroEnabled() {
		return (flagsWord & (1 << FLAG_VIBRO)) != 0;
	}

	/**
	 * Builds the new word from the cached flagsWord, so the flags read should have completed
	 * first. The three alarm bits follow the switches: all are set if either switch is on and
	 * cleared if both are off. For example, 0x100 with sound only gives 0x171. The cache changes
	 * only when writeChar returns true.
	 */
	public boolean setSoundVibro(boolean sound, boolean vibro) {
		if (getConnectionState() != BluetoothAdapter.STATE_CONNECTED) return false;
		int w = flagsWord | (1 << FLAG_BT);
		if (sound) w |= 1 << FLAG_SOUND;
		else w &= ~(1 << FLAG_SOUND);
		if (vibro) w |= 1 << FLAG_VIBRO;
		else w &= ~(1 << FLAG_VIBRO);
		if (!sound && !vibro) {
			w &= ~(1 << FLAG_MED1);
			w &= ~(1 << FLAG_MED2);
			w &= ~(1 << FLAG_DOSE);
		} else {
			w |= 1 << FLAG_MED1;
			w |= 1 << FLAG_MED2;
			w |= 1 << FLAG_DOSE;
		}
		if (nrf.writeChar(GattAttributes.OBSIDIAN_FLAGS, uint16ToLE(w))) {
			flagsWord = w;
			return true;
		}
		return false;
	}

	/**
	 * Routes each value by characteristic UUID into the cached fields. Unknown UUIDs change
	 * nothing except the sensitivity check and the announce check below.
	 */
	private void parseRead(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (characteristic == null || value == null) return;
		UUID uuid = characteristic.getUuid();

		if (GattAttributes.OBSIDIAN_DOSERATE.equals(uuid)) {
			float v = floatLE(value);
			// Readings outside 0..1000 are ignored and do not set RX_DOSERATE.
			if (v >= 0f && v <= 1000f) {
				val_intensity = v;
				receivedMask |= RX_DOSERATE;
			}
		} else if (GattAttributes.OBSIDIAN_DOSERATE_ERR.equals(uuid)) {
			// half of the reported spread, relative to the dose rate, in percent
			float errAbs = floatLE(value) / 2f;
			// Uses whatever intensity was read last. For example, a spread of 0.04 at 0.2 gives
			// errAbs 0.02, which is 10 %, and an intensity of 0 gives -1.
			val_error_rel = val_intensity > 0f ? (errAbs * 100f / val_intensity) : -1f;
			receivedMask |= RX_ERR;
		} else if (GattAttributes.OBSIDIAN_DOSE_U1.equals(uuid) || GattAttributes.OBSIDIAN_DOSE_U2.equals(uuid)) {
			float doseUsv = floatLE(value);
			if (doseUsv >= 0) {
				// Negative readings are dropped. Accepted ones are stored divided by 1000, and
				// setDoseThresh multiplies by 1000 to match.
				val_dose = doseUsv / 1000f;
				receivedMask |= RX_DOSE;
			}
		} else if (GattAttributes.OBSIDIAN_CURRENT_USER.equals(uuid)) {
			// Any value other than 1 or 2 leaves currentUser unchanged but still sets RX_USER.
			int u = value[0] & 0xFF;
			if (u == 1 || u == 2) currentUser = u;
			receivedMask |= RX_USER;
		} else if (GattAttributes.OBSIDIAN_CPS.equals(uuid)) {
			float v = floatLE(value);
			if (v >= 0) {
				cps = v;
				// A 2 s count derived from the rate, so 7.3 cps becomes round(14.6) = 15.
				pulses_last_2sec = Math.round(cps * 2f);
				receivedMask |= RX_CPS;
			}
		} else if (GattAttributes.OBSIDIAN_BATTERY.equals(uuid)) {
			int b = uint16LE(value);
			// Clamps before the byte cast, so a reading of 250 is stored as 100 and never wraps.
			valBattery = (byte) Math.max(0, Math.min(100, b));
			receivedMask |= RX_BATTERY;
		} else if (GattAttributes.OBSIDIAN_STATUS.equals(uuid)) {
			statusWord = uint16LE(value);
			receivedMask |= RX_STATUS;
		} else if (GattAttributes.OBSIDIAN_FLAGS.equals(uuid)) {
			// Flags, thresholds and firmware are not part of RX_FULL, so the announcement does not
			// wait for them.
			flagsWord = uint16LE(value);
		} else if (GattAttributes.OBSIDIAN_THRESH_MED1.equals(uuid)) {
			iLevel[0] = floatLE(value);
		} else if (GattAttributes.OBSIDIAN_THRESH_MED2.equals(uuid)) {
			iLevel[1] = floatLE(value);
		} else if (GattAttributes.OBSIDIAN_THRESH_DOSE.equals(uuid)) {
			dLevel[0] = floatLE(value) / 1000f;
		} else if (GattAttributes.UUID_FIRMWARE_REVISION.equals(uuid)) {
			firmwareRevision = new String(value, StandardCharsets.US_ASCII).trim();
		}

		// The lower bounds keep near-zero readings out of the ratio. For example, 10 cps at 0.2
		// gives 10·36/0.2 = 1800.
		if (val_intensity > 0.005f && cps > 0.05f) {
			// sensitivity derived from the measured count rate and dose rate
			effectiveSensitivity = cps * 36f / val_intensity;
		}

		// Any value parsed here may be the one that completes the mask.
		maybeAnnounceConnected();
	}

	private void maybeAnnounceConnected() {
		if (!connectionAnnounced && (receivedMask & RX_FULL) == RX_FULL) {
			announceConnected();
		}
	}

	/**
	 * Idempotent, so the fallback and the mask path cannot both broadcast. It also cancels the
	 * fallback once the mask path wins.
	 */
	private void announceConnected() {
		if (connectionAnnounced) return;
		connectionAnnounced = true;
		handler.removeCallbacks(announceFallback);
		broadcastUpdate("com.mitavio.scid.ACTION_CONNECTED");
	}

	/**
	 * Runs from pollRunnable about every 2 s while connected, and is the only place that feeds the
	 * threshold sums, history, map and archive.
	 */
	private void publish() {
		long currentTimeMs = System.currentTimeMillis();
		gps_ready = mapController != null && mapController.isReady();

		// Runs before the broadcast so the measurement extras reflect this cycle.
		updateMeasure(currentTimeMs);

		// adaptive threshold on the 2s sums
		sum_counts += pulses_last_2sec;
		average_counter++;
		// All three conditions must hold. If the timer has not expired after six cycles, counts
		// keep adding up, so the mean covers the whole period.
		if ((average_counter >= AVERAGING_COUNT) &&
				(auto_thresh_recalc_timer < currentTimeMs) &&
				(getSensitivity() > 1)) {
			auto_thresh_recalc_timer = auto_thresh_recalc_timer_default + currentTimeMs;
			// Each summed entry is a 2 s count. For example, six entries totalling 120 give 10
			// cps. With N = 4 the limit is 4·sqrt(10)+10 ≈ 22.65 cps, which at sensitivity 1800
			// becomes 36·22.65/1800 ≈ 0.453.
			float med_cps = sum_counts / (average_counter * 2f);
			float auto_thresh_cps = auto_thresh_N * (float) Math.sqrt(med_cps) + med_cps;
			auto_thresh = 36f * auto_thresh_cps / getSensitivity();
			auto_threshold_ready = true;
			if (auto_threshold_enabled && !is_auto_thresh_oneshot_reached) {
				final float mul = sp.getString("units", "urh").equals("urh") ? 1000f : 100f;
				// Writes only with an empty queue and when the change is at least one display
				// step. With "urh" units, a difference of 0.0004 scales to 0.4, rounds to 0 and is
				// skipped.
				if (getQueueSize() == 0 && (Math.round(Math.abs(auto_thresh - iLevel[0]) * mul)) >= 1) {
					setIntensityThresh(1, auto_thresh);
				}
				// In one-shot mode this is marked even when no write was needed.
				if (auto_thresh_oneshot) is_auto_thresh_oneshot_reached = true;
			}
			average_counter = 0;
			sum_counts = 0;
		}

		// Read once so the broadcast and the map marker report the same error.
		final float search_error = val_error_rel;

		if (send_broadcasts) {
			Intent intent = new Intent("com.mitavio.scid.ACTION_DATA_AVAILABLE");
			intent.putExtra("com.mitavio.scid.EXTRA_SEARCH_ERROR", confidence * search_error);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE", val_dose);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY", val_intensity);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_FLAGS", buildFlagsByte());
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_32S", (long) pulses_last_2sec);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_LONG_2S", (long) pulses_last_2sec);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY", valBattery);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE", valTemperature);
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_PRESSURE", pressureSensor.getPressure());
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_RSSI", nrf.readRemoteRssi());
			intent.putExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS", deviceAddress != null ? deviceAddress : "");
			intent.putExtra("com.mitavio.scid.EXTRA_GPS_READY", gps_ready);
			intent.putExtra("com.mitavio.scid.EXTRA_PULSES_MEASURE", pulsesMeasure);
			intent.putExtra("com.mitavio.scid.EXTRA_ERROR_MEASURE", errorMeasure * confidence);
			intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_RUNNING", measure_started);
			intent.putExtra("com.mitavio.scid.EXTRA_DOSERATE_MEASURE", doserateMeasure);
			intent.putExtra("com.mitavio.scid.EXTRA_MEASURE_TIME", elapsedTime);
			intent.putExtra("com.mitavio.scid.EXTRA_REREAD_CONFIG", false);
			localBroadcastManager.sendBroadcast(intent);
		}

		// Markers are added only in maps mode 0 and only while the location controller reports
		// ready.
		if (mapController != null && mapsMode == 0) {
			if (gps_ready) {
				gps_green_state = true;
				mapController.addMarker(val_intensity, 2,
						(int) getSensitivity(), getSearchSpeed(), search_error, deviceType, getCPSPer2Sec(),
						mapController.get_magnetic(), mapController.getMagnetAccuracy(),
						valTemperature, pressureSensor.getPressure());
			} else {
				gps_green_state = false;
			}
		}

		searchHistoryY.add(val_intensity);
		searchHistoryX.add(currentTimeMs);
		// Drops the oldest entry once 91 are held, keeping each list at 90.
		if (searchHistoryY.size() > SEARCH_HISTORY_SIZE) searchHistoryY.remove(0);
		if (searchHistoryX.size() > SEARCH_HISTORY_SIZE) searchHistoryX.remove(0);

		// Every published cycle is archived, whether or not the map or the broadcasts are active.
		ArchiveModel.insert(context, currentTimeMs, val_intensity, getCPSPer2Sec(), isAlarm(),
				valTemperature, pressureSensor.getPressure());
	}

	/**
	 * Bit 6 is charging, bit 4 overload and bit 7 the isBadBattery status. Charging plus overload
	 * gives 0x50.
	 */
	private byte buildFlagsByte() {
		// event-flags byte for EXTRA_DATA_BYTE_FLAGS
		byte flags = 0;
		if (isBattCharging()) flags |= 1 << 6;
		if (isOverload()) flags |= 1 << 4;
		if (isBadBattery()) flags |= 1 << 7;
		return flags;
	}

	/**
	 * Does nothing until startMeasure. The baseline is taken again after startMeasure, or when the
	 * dose drops below the start value, for example after resetDose.
	 */
	private void updateMeasure(long currentTimeMs) {
		if (!measure_started) return;
		if (initMeasure || val_dose < startDose) {
			startDose = val_dose;
			startTime = currentTimeMs;
			elapsedTime = 0;
			doserateMeasure = 0;
			pulsesMeasure = 0;
			pulsesAccumulated = 0;
			lastAccumMs = currentTimeMs;
			initMeasure = false;
		}
		long dt = currentTimeMs - lastAccumMs;
		if (dt > 0) {
			// Integrates the rate over real elapsed time, so 10 cps across 2000 ms adds 20 pulses.
			pulsesAccumulated += cps * (dt / 1000.0);
			lastAccumMs = currentTimeMs;
		}
		elapsedTime = currentTimeMs - startTime;
		// Waits for more than 1 s so the rate is not divided by a near-zero time.
		if (elapsedTime > 1000) {
			// Dose gained, times 1000, per hour elapsed. For example, 0.001 gained over 3600000 ms
			// gives 1.0.
			doserateMeasure = (float) (((val_dose - startDose) * 1000f) / (elapsedTime / 3600000.0));
			pulsesMeasure = Math.round(pulsesAccumulated);
			// Counting error of 100/sqrt(N) percent, so 400 pulses give 5 %. With no pulses it is
			// -1, which skips the stop check.
			errorMeasure = pulsesMeasure > 0 ? 100f / (float) Math.sqrt((double) pulsesMeasure) : -1f;
			if (errorMeasure > 0 && (measure_stop_err > 0 || measure_stop_timer > 0)) {
				// Stops when the rounded, confidence-scaled error reaches the limit or the elapsed
				// seconds reach the timer. Stopping is saved to the "measure_started" preference.
				if (MyUtils.round(errorMeasure * confidence, 1) <= measure_stop_err ||
						(measure_stop_timer != 0 && Math.round(elapsedTime / 1000f) >= measure_stop_timer)) {
					measure_started = false;
					sp.edit().putBoolean("measure_started", false).apply();
				}
			}
		}
	}

	@Override public float getIntensity() { return val_intensity; }
	@Override public float getDose() { return val_dose; }
	@Override public byte getBatt() { return valBattery; }
	@Override public byte getTemperature() { return valTemperature; }
	@Override public long getCounts2Sec() { return pulses_last_2sec; }
	@Override public float getCPSPer2Sec() { return cps; }
	@Override public float getSearchError() { return val_error_rel; }
	@Override public boolean isBattCharging() { return (statusWord & (1 << STATUS_BIT_USB_POWER)) != 0; }
	@Override public boolean isOverload() { return (statusWord & (1 << STATUS_BIT_DC_OVERLOAD)) != 0; }
	@Override public boolean isBadBattery() { return (statusWord & (1 << STATUS_BIT_DETECTOR_FAIL)) != 0; }
	@Override public boolean isGpsReady() { return gps_ready; }
	@Override public int getRssi() { return nrf.readRemoteRssi(); }
	@Override public String getDeviceAddr() { return deviceAddress; }

	/**
	 * Uses the lowest positive MED threshold and ignores thresholds of zero or below. With 0.3 and
	 * 0, the alarm compares against 0.3, and overload alarms in every case.
	 */
	@Override
	public boolean isAlarm() {
		float minThresh = Float.MAX_VALUE;
		if (iLevel[0] > 0) minThresh = Math.min(minThresh, iLevel[0]);
		if (iLevel[1] > 0) minThresh = Math.min(minThresh, iLevel[1]);
		if (minThresh == Float.MAX_VALUE) return isOverload();
		return val_intensity > minThresh || isOverload();
	}

	/**
	 * initMeasure makes the next publish take a new baseline instead of continuing the old one.
	 */
	@Override public void startMeasure() { measure_started = true; initMeasure = true; }
	@Override public void stopMeasure() { measure_started = false; }
	@Override public boolean isMeasureStarted() { return measure_started; }
	@Override public float getDoserateMeasure() { return doserateMeasure; }
	@Override public float getErrorMeasure() { return errorMeasure; }
	@Override public long getMeasureTime() { return elapsedTime; }
	@Override public long getPulsesMeasure() { return pulsesMeasure; }

	@Override
	public boolean resetDose() {
		if (getConnectionState() != BluetoothAdapter.STATE_CONNECTED) return false;
		// Writes the single byte 0x01 to the reset characteristic. updateMeasure then sees the
		// dose drop and restarts any running measurement.
		return nrf.writeChar(GattAttributes.OBSIDIAN_RESET_DOSE, new byte[]{ 0x01 });
	}

	@Override public void setConfidenceInterval(int interval) { confidence = interval; }
	@Override public void setMapsMode(int mode) { mapsMode = mode; }
	@Override public byte getDeviceType() { return deviceType; }
	@Override public void setDeviceType(byte deviceType) { this.deviceType = deviceType; }
	@Override public String getDeviceName() { return deviceName; }
	@Override public int getQueueSize() { return nrf.getQueueSize(); }
	@Override public void setSyncSettings(boolean enable) { }
	@Override public List<Float> getSearchHistory() { return searchHistoryY; }
	@Override public List<Long> getSearchHistoryX() { return searchHistoryX; }
	@Override public PressureSensor getPressureSensor() { return pressureSensor; }

	@Override
	public boolean setDeviceName(String name) {
		return false;
	}

	@Override
	public boolean writeCallibChar(float sensivity, float background_rad, float deadtime, short doserate_mtime, int password) {
		return false;
	}

	@Override
	public boolean saveCallibCharToFlash() {
		return false;
	}

	@Override public void readCallibCharacteristic() { /* nothing to read */ }
	@Override public boolean isAutoThreshReady() { return auto_threshold_ready; }
	/**
	 * Restarts the full wait before the next threshold may be computed. The running sums are not
	 * cleared.
	 */
	@Override public void resetAutoTreshStats() {
		auto_threshold_ready = false;
		auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
	}

	@Override
	public int getAutoTreshTimer() {
		long now = System.currentTimeMillis();
		// Whole seconds left, truncated, or 0 once the deadline has passed.
		return (auto_thresh_recalc_timer < now) ? 0 : (int) ((auto_thresh_recalc_timer - now) / 1000);
	}

	@Override public boolean setReconnectionSound(boolean enabled) { return false; }

	/**
	 * Only thresholds 1 and 2 map to characteristics. The cache is updated only when writeChar
	 * returns true.
	 */
	@Override
	public boolean setIntensityThresh(int num, float value) {
		if (getConnectionState() != BluetoothAdapter.STATE_CONNECTED) return false;
		switch (num) {
			case 1:
				if (nrf.writeChar(GattAttributes.OBSIDIAN_THRESH_MED1, floatToLE(value))) { iLevel[0] = value; return true; }
				return false;
			case 2:
				if (nrf.writeChar(GattAttributes.OBSIDIAN_THRESH_MED2, floatToLE(value))) { iLevel[1] = value; return true; }
				return false;
			default:
				return true;
		}
	}

	@Override
	public boolean setDoseThresh(int num, float value) {
		if (getConnectionState() != BluetoothAdapter.STATE_CONNECTED) return false;
		if (num == 1) {
			// Multiplies by 1000 to undo the /1000 applied when parseRead reads
			// OBSIDIAN_THRESH_DOSE, so dLevel stays in one unit.
			if (nrf.writeChar(GattAttributes.OBSIDIAN_THRESH_DOSE, floatToLE(value * 1000f))) {
				dLevel[0] = value;
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean setSilentMode(boolean enabled) {
		if (getConnectionState() != BluetoothAdapter.STATE_CONNECTED) return false;
		// Changes only the sound bit, leaving vibration and the alarm bits as cached.
		int w = flagsWord | (1 << FLAG_BT);
		if (enabled) w &= ~(1 << FLAG_SOUND);
		else w |= 1 << FLAG_SOUND;
		if (nrf.writeChar(GattAttributes.OBSIDIAN_FLAGS, uint16ToLE(w))) {
			flagsWord = w;
			return true;
		}
		return false;
	}

	@Override public boolean setPulsesSoundResp(PulsesResp pulsesResp) { return false; }
	@Override public PulsesResp getPulsesSoundResp() { return PulsesResp.NO_SOUND; }

	@Override
	public boolean enableThreshSoundVibro(boolean intensity, int thresh_num, ThreshSound sound) {
		if (getConnectionState() != BluetoothAdapter.STATE_CONNECTED) return false;
		// Works on the device's single flags word, so intensity and thresh_num do not change the
		// result.
		int w = flagsWord | (1 << FLAG_BT);
		if (sound == ThreshSound.DISABLED) {
			w &= ~(1 << FLAG_SOUND);
			w &= ~(1 << FLAG_VIBRO);
			w &= ~(1 << FLAG_MED1);
			w &= ~(1 << FLAG_MED2);
			w &= ~(1 << FLAG_DOSE);
		} else {
			w |= 1 << FLAG_SOUND;
			if (sound == ThreshSound.SOUND_VIBRO) w |= 1 << FLAG_VIBRO;
			else w &= ~(1 << FLAG_VIBRO);
			w |= 1 << FLAG_MED1;
			w |= 1 << FLAG_MED2;
			w |= 1 << FLAG_DOSE;
		}
		if (nrf.writeChar(GattAttributes.OBSIDIAN_FLAGS, uint16ToLE(w))) {
			flagsWord = w;
			return true;
		}
		return false;
	}

	@Override public ThreshSound getIThreshSound(int thresh_num) { return obsidianGlobalSound(); }
	@Override public ThreshSound getDThreshSound(int thresh_num) { return obsidianGlobalSound(); }
	@Override public float getILevel(int num) {
		switch (num) {
			case 1: return iLevel[0];
			case 2: return iLevel[1];
			case 3: return iLevel[1]; // mirrors MED2
			default: return 0;
		}
	}
	/**
	 * The device has one dose threshold, so numbers 1 to 3 all return it.
	 */
	@Override public float getDLevel(int num) { return (num >= 1 && num <= 3) ? dLevel[0] : 0; }
	@Override public float getBackground_rad() { return 0; }
	@Override public float getSensitivity() { return effectiveSensitivity; }
	@Override public float getDeadtime() { return 0; }
	@Override public short getDoserate_mtime() { return 0; }
	@Override public int[] getFMSconstants() { return new int[]{ 0, 0, 0 }; }
	@Override public boolean setPulseRespDIV10(boolean div10) { return false; }
	@Override public boolean isPulsesRespDIV10() { return false; }
	@Override public boolean setSearchSpeed(byte speed) { return false; }
	@Override public byte getSearchSpeed() { return 0x01; }
	/**
	 * Silent exactly when the sound bit is clear, which is also the state before flags are read.
	 */
	@Override public boolean isSilentModeActivated() { return (flagsWord & (1 << FLAG_SOUND)) == 0; }
	@Override public String getFirmwareRevision() { return firmwareRevision; }
	@Override public boolean turnOffDevice() { return false; }
	@Override public boolean playMelody() { return false; }
	@Override public boolean accelEnabled(boolean state) { return false; }
	@Override public boolean isAccelEnabled() { return false; }
	@Override public boolean getRereadConfigFlag() { return false; }

	@Override
	public void broadcasts_enable(boolean state) {
		send_broadcasts = true;
	}

	@Override
	public void location_enable(boolean state) {
		// Without a map controller the requested state is not stored. Tracking starts only in maps
		// mode 0, and any other combination stops it.
		if (mapController == null) return;
		location_enable = state;
		if (state && mapsMode == 0) mapController.start();
		else mapController.stop();
	}

	@Override
	public void set_auto_threshold(int sigma) {
		auto_thresh_N = sigma;
	}

	@Override
	public void enable_auto_threshold(boolean enabled) {
		auto_threshold_enabled = enabled;
	}

	@Override
	public boolean setAutoThreshold() { // manual threshold setting
		if (getConnectionState() == BluetoothAdapter.STATE_CONNECTED) {
			setIntensityThresh(1, auto_thresh);
			return true;
		}
		return false;
	}

	/**
	 * When the adapter turns off, a disconnect is queued. When it turns back on, the cached device
	 * is reconnected with the usual retry and failure handling.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (btState == BluetoothAdapter.STATE_OFF) {
					nrf.disconnect().enqueue();
				} else if (btState == BluetoothAdapter.STATE_ON) {
					BluetoothDevice btDevice = remoteDevice();
					if (btDevice != null) {
						nrf.connect(btDevice)
								.retry(retry_count, retry_delay)
								.timeout(connect_timeout)
								.fail((d, s) -> scheduleReconnectAfterFailedConnect())
								.enqueue();
					}
				}
			}
		}
	};

	/**
	 * Connection events from the NRF manager drive connectionState, which every write and poll
	 * checks.
	 */
	private final AtomCallbacks nrfCallbacks = new AtomCallbacks() {
		@Override
		public void onDeviceConnecting(BluetoothDevice device) {
			connectionState = BluetoothGatt.STATE_CONNECTING;
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device) {
			connectionState = BluetoothGatt.STATE_CONNECTED;
			// Clears per-connection state so the threshold averages and the RX_ mask start fresh
			// on every link.
			auto_thresh_recalc_timer = System.currentTimeMillis() + auto_thresh_recalc_timer_default;
			auto_threshold_ready = false;
			sum_counts = 0;
			average_counter = 0;
			receivedMask = 0;
			connectionAnnounced = false;
			handler.removeCallbacks(announceFallback);
			// Arms the 3 s fallback announcement, which announceConnected cancels.
			handler.postDelayed(announceFallback, 3000);
			// Posted so the map controller is started on the main looper.
			handler.post(() -> {
				// Start location tracking when it is enabled and maps mode is 0
				if (mapsMode == 0 && location_enable && mapController != null) {
					mapController.start();
				}
			});
		}

		@Override
		public void onDeviceDisconnecting(BluetoothDevice device) {
			// Treated as disconnected at once, so writes and poll reads stop before the link is
			// fully closed.
			connectionState = BluetoothGatt.STATE_DISCONNECTED;
		}

		@Override
		public void onDeviceDisconnected(BluetoothDevice device, int reason) {
			// Ignore disconnects from a device other than the current one
			if (deviceAddress == null || !deviceAddress.equalsIgnoreCase(device.getAddress())) {
				Log.d(LOG_TAG, "Ignoring stale disconnect from " + device.getAddress());
				return;
			}
			// State changes, polling and reconnects apply only to the current address. Polling
			// restarts on the next onDeviceReady.
			connectionState = BluetoothGatt.STATE_DISCONNECTED;
			stopPolling();
			handler.removeCallbacks(announceFallback);
			handler.post(() -> {
				if (mapController != null) mapController.stop();
			});
			broadcastUpdate("com.mitavio.scid.ACTION_DISCONNECTED");
			// Reconnects at once while the adapter is on, otherwise falls back to the delayed
			// retry loop.
			if (!disableReconnections && deviceAddress != null) {
				if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
					scheduleReconnectAfterFailedConnect();
				} else {
					nrf.connect(device)
							.retry(retry_count, retry_delay)
							.timeout(connect_timeout)
							.fail((d, s) -> scheduleReconnectAfterFailedConnect())
							.enqueue();
				}
			}
		}

		@Override
		public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
		}

		@Override
		public void onBondingRequired(BluetoothDevice device) {
		}

		@Override
		public void onBonded(BluetoothDevice device) {
		}

		@Override
		public void onBondingFailed(BluetoothDevice device) {
		}

		@Override
		public void onDeviceReady(BluetoothDevice device) {
			// Queues the initial reads. Thresholds and firmware revision are read only here,
			// because the poll cycle never reads them.
			broadcastUpdate("com.mitavio.scid.ACTION_SERVICES_DISCOVERED");
			if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				nrf.readChar(GattAttributes.OBSIDIAN_THRESH_MED1);
				nrf.readChar(GattAttributes.OBSIDIAN_THRESH_MED2);
				nrf.readChar(GattAttributes.OBSIDIAN_DOSERATE);
				nrf.readChar(GattAttributes.OBSIDIAN_CURRENT_USER);
				nrf.readChar(GattAttributes.OBSIDIAN_CPS);
				nrf.readChar(GattAttributes.OBSIDIAN_DOSERATE_ERR);
				nrf.readChar(GattAttributes.OBSIDIAN_STATUS);
				nrf.readChar(GattAttributes.OBSIDIAN_BATTERY);
				nrf.readChar(GattAttributes.OBSIDIAN_THRESH_DOSE);
				nrf.readChar(GattAttributes.OBSIDIAN_FLAGS);
				nrf.readChar(GattAttributes.UUID_FIRMWARE_REVISION);
				// Starts after the batch is queued, and the empty-queue check in pollRunnable lets
				// the batch finish first.
				startPolling();
			}
		}

		@Override
		public void onNotificationReceived(BluetoothGattCharacteristic characteristic, Data data) {
			parseRead(characteristic, data.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Data data) {
			parseRead(characteristic, data.getValue());
			long now = System.currentTimeMillis();
			// Broadcasts at most once per 900 ms, and only when the queue is almost empty.
			if (nrf.getQueueSize() <= 1 && now - lastQueueChangedMs >= 900) {
				lastQueueChangedMs = now;
				broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
			// Writes are not throttled, so each nearly-empty write queue sends a broadcast.
			if (nrf.getQueueSize() <= 1) {
				broadcastUpdate("com.mitavio.scid.ACTION_QUEUE_CHANGED");
			}
		}
	};

	/**
	 * Every status broadcast in this class is sent only while send_broadcasts is true.
	 */
	private void broadcastUpdate(final String action) {
		if (send_broadcasts) localBroadcastManager.sendBroadcast(new Intent(action));
	}
}
