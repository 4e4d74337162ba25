/*
 * Runs a foreground service that owns the connected dosimeter device object, listens to its local
 * broadcasts, and turns readings into status, low-battery and alarm notifications, with optional
 * reconnection sounds and vibration. onCreate must first enter the foreground; only then does init
 * build the map controller, choose the device class from the stored device type, register the
 * receivers and the preference listener, and push the saved settings into the device. Each data
 * broadcast runs trackMeasureForJournal before updateNotification, so a finished measurement is
 * written to the measurement journal once. Teardown goes through stop_actions, which releases
 * everything and nulls the device, while stopService waits for a Bluetooth disconnect before
 * stopping itself.
 */
package org.fe57.atomtag;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.Const;
import com.mitavio.scid.Log;
import com.mitavio.scid.MyApplication;
import com.mitavio.scid.R;

import heatmap.MapController;

import java.io.IOException;
import java.util.Locale;

import model.MeasureJournal;
import model.MeasureJournalEntry;

import no.nordicsemi.android.ble.callback.SuccessCallback;

import utils.MyUtils;

public class AtomSwiftService extends Service {

	/**
	 * True when the "units" preference is "urh"; values are then multiplied by Const.K and shown
	 * in μR/h, otherwise they are shown unscaled in μSv/h.
	 */
	public boolean notify_in_uRh = false;
	/**
	 * Incremented in onCreate on both the success and the refused-foreground paths, so that the
	 * decrement in onDestroy balances it; it is only logged.
	 */
	static int instances = 0;
	/**
	 * Set by stop_actions so that updateNotification does nothing after teardown; cleared again in
	 * onCreate.
	 */
	public boolean ignoreNotif = false;
	private NotificationManager notificationManager;
    private INotificationProvider notificationProvider;
	private SharedPreferences sp = null;
	public IDevice atomDevice = null;
	/**
	 * Keeps init from running twice on the same instance; stop_actions clears it so a later
	 * onCreate initialises again.
	 */
	private boolean initComplete = false;
	/**
	 * Stays empty until init resolves it from the device type; startForegroundSafely shows the
	 * "connecting" string while it is empty.
	 */
	private String deviceName = "";

	private boolean reconnectionSounds = false;
	private float reconnectionSoundsVolume = 1.0f;
	private boolean reconnectionVibro = false;
	/**
	 * A value of -1 turns off low-battery notifications, because updateNotification requires a
	 * threshold of 0 or more.
	 */
	private int battTreshold = -1;
	private boolean broadcastReceiverRegistered = false;
	private boolean local_broadcasts_registered = false;
	/**
	 * True while the device reports a running measurement; the first data broadcast after the
	 * measurement ends clears it by writing a journal entry.
	 */
	private boolean journalMeasureRunning = false;
	/**
	 * Wall-clock time of the last data broadcast during a measurement; stopMeasure uses it as the
	 * completion time.
	 */
	private long journalLastDataTime = 0;

	/**
	 * Rebuilt when "lang" changes so that notification texts follow the in-app language rather
	 * than the system locale.
	 */
	Resources localizedResources;
	Context localizedContext;

	/**
	 * Copies individual preference changes into the device and service state without running init
	 * again; it is registered in init and unregistered in stop_actions.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if ("auto_threshold".equals(key)) {
				atomDevice.enable_auto_threshold(sharedPreferences.getBoolean(
						key, false));
			} else if ("auto_sigma".equals(key)) {
				atomDevice.set_auto_threshold(sharedPreferences.getInt(key, 4));
			} else if ("autoconnect_param".equals(key)) {

			} else if ("enable_gps".equals(key)) {
				atomDevice.location_enable(sharedPreferences.getBoolean(key,
						true));
				updateNotification();
			} else if ("units".equals(key)) {
				notify_in_uRh = sharedPreferences.getString("units", "urh")
						.equals("urh");
			} else if ("sync_settings_".equals(key)) {
				if (atomDevice != null) {
					atomDevice.setSyncSettings(sharedPreferences.getBoolean(key,
							false));
				}
			} else if ("confidence_interval".equals(key)) {
				atomDevice.setConfidenceInterval(Integer
						.parseInt(sharedPreferences.getString(key, "1")));
			} else if ("reconnection_sounds_volume".equals(key)) {
				loadReconnSoundsSetting();
			} else if ("maps_mode".equals(key)) {
				// "h" or a missing value gives mode 0 and any other string gives 1 (for example
				// "x" gives 1); the same mode goes to both the map controller and the device so
				// the two agree.
				int maps_mode = (!"h".equals(sharedPreferences.getString(
						"maps_mode", "h")) ? 1 : 0);

				mapController.setUpdateMode(maps_mode);
				atomDevice.setMapsMode(maps_mode);
			} else if ("low_batt_threshold".equals(key)) {
				// A value that cannot be parsed leaves the previous threshold in place.
				try {
					battTreshold = Integer.parseInt(sharedPreferences
							.getString(key, "-1"));
				} catch (Exception e) {
				}
			} else if ("disp_doserate".equals(key)) {
				updateNotification();
			} else if ("lang".equals(key)) {
				// Both the context and the resources are refreshed, because
				// makeStatusNotificationContextText reads its unit labels from localizedResources.
				localizedContext = MyUtils
						.getLocalizedContext(getApplicationContext());
				localizedResources = localizedContext.getResources();
			}
		}
	};

	/**
	 * process_exit acts only when this flag is set.
	 */
	private boolean exitRequest = false;

	/**
	 * Receives device events sent through LocalBroadcastManager; init registers it with
	 * AtomDeviceNRF's filter.
	 */
	private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
		private void process_exit() {
			if (exitRequest) {
				// Stops unless the device is connected with requests still queued, so pending
				// queue items can finish first; a disconnected device, or a connected one with an
				// empty queue, allows the stop.
				if (!(atomDevice.getConnectionState() == BluetoothProfile.STATE_CONNECTED && atomDevice
						.getQueueSize() != 0)) {
					stopService();
				}
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each data packet first checks whether a measurement has just ended, then refreshes
			// the notification, and then checks for a pending exit.
			if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
				trackMeasureForJournal();
				updateNotification();

				process_exit();
			} else if ("com.mitavio.scid.ACTION_CONNECTED".equals(intent.getAction())) {
				updateNotification();
			} else if ("com.mitavio.scid.ACTION_DISCONNECTED".equals(intent
					.getAction())) {
				updateNotification();
				process_exit();
			} else if ("com.mitavio.scid.ACTION_QUEUE_CHANGED".equals(intent
					.getAction())) {
				process_exit();
			}
		}
	};

	/**
	 * Handles the system GPS-provider change and the app-wide control actions; it is registered on
	 * the application context and is not exported on API 33 and later.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("stopAtomService".equals(intent.getAction())) {
				stopService();
			} else if ("android.location.PROVIDERS_CHANGED".equals(intent
					.getAction())) {
				@SuppressWarnings("static-access")
				LocationManager locationManager = (LocationManager) context
						.getSystemService(context.LOCATION_SERVICE);

				boolean isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// Only the switch to disabled is forwarded; turning GPS back on causes no call.
				if (mapController != null && !isGPSEnabled)
					mapController.locationDisabled();

			} else if ("stopAtomServiceFromNotif".equals(intent.getAction())) {
				// The stop action in the notification tells the UI to close through a local
				// broadcast before the service shuts down.
				LocalBroadcastManager
						.getInstance(getApplicationContext())
						.sendBroadcast(new Intent("com.mitavio.scid.closeapp"));
				safeStop();
			} else if ("com.mitavio.scid.gotBtPermissions".equals(intent.getAction())) {
				// Starts the device that init created but could not start without Bluetooth
				// permissions.
				if (atomDevice != null)
					atomDevice.start();
			}

		}
	};

	private boolean stoppedManual = false;

	/**
	 * Builds a filter for six device-state actions; localBroadcastReceiver reacts only to data,
	 * connected, disconnected and queue-changed.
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
	 * Static flag other classes can read; it is set in onCreate and cleared in stop_actions.
	 */
	public static boolean serviceRunning = false;
	

	public static final String LOG_TAG = AtomSwiftService.class
			.getSimpleName();

	/**
	 * Lets clients bound in the same process get the service instance directly and then reach
	 * atomDevice, the map controller and the public control methods.
	 */
	public class LocalBinder extends Binder {
		public AtomSwiftService getService() {
			return AtomSwiftService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before the foreground check; the failure path clears it again through stop_actions.
		serviceRunning = true;
		ignoreNotif = false;

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		localizedContext = MyUtils.getLocalizedContext(getApplicationContext());
		notificationProvider = new CompactNotifications(localizedContext);

		// If the foreground start is refused, the instance is still counted so that onDestroy's
		// decrement balances it, and then the partial state is torn down.
		if (!startForegroundSafely()) {
			instances++;
			stop_actions();
			stopSelf();
			return;
		}

		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		instances++;
		Log.d(LOG_TAG, "oncreate! instances: " + instances);

		// Set on every successful create and start command; stop_actions sets it back to false.
		sp.edit().putBoolean("start_on_boot", true).apply();

		if (!initComplete) {
			Log.d(LOG_TAG, "oncreate init");
			init();
		}

	}

	public void init() {
		byte lastDeviceType;

		// Stored as an int and narrowed to a byte; the default 0 selects the NRF branch below.
		lastDeviceType = (byte) sp.getInt("lastdevicetype", 0);

		localizedContext = MyUtils.getLocalizedContext(getApplicationContext());
		localizedResources = localizedContext.getResources();

		// Created before the device because each device constructor receives mapController.
		mediaPlayer = new MediaPlayer();
		mapController = new MapController(getApplicationContext());

		IntentFilter filter = new IntentFilter("stopAtomServiceFromNotif");
		filter.addAction("stopAtomService");
		filter.addAction("android.location.PROVIDERS_CHANGED");
		filter.addAction("com.mitavio.scid.gotBtPermissions");
		// From API 33 a dynamically registered receiver needs an explicit export flag.
		if (android.os.Build.VERSION.SDK_INT >= 33)
			getApplicationContext().registerReceiver(broadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		else
			getApplicationContext().registerReceiver(broadcastReceiver, filter);

		IntentFilter localFilter = AtomDeviceNRF.makeGattUpdateIntentFilter();
		LocalBroadcastManager
				.getInstance(getApplicationContext())
				.registerReceiver(localBroadcastReceiver, localFilter);
		local_broadcasts_registered = true;

		// stop_actions checks this flag before unregistering, so it never unregisters a receiver
		// that was not registered.
		broadcastReceiverRegistered = true;
		sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		notify_in_uRh = sp.getString("units", "urh").equals("urh");

		if (!Constants.demo_mode) {
			Log.d(LOG_TAG, "Service ReInit");

			// 7 - AtomSpectra, 8 - Obsidian, anything else - NRF based device
			if (lastDeviceType == 7) {
				atomDevice = new AtomSpectraDevice(getApplicationContext(),
						mapController);
			} else if (lastDeviceType == 8) {
				atomDevice = new DeviceObsidian(getApplicationContext(),
						mapController);
			} else {
				atomDevice = new AtomDeviceNRF(getApplicationContext(),
						mapController);
			}

		} else {
			atomDevice = new AtomDeviceDemo(getApplicationContext(),
					mapController);
		}

		journalMeasureRunning = false;

		loadReconnSoundsSetting();

		atomDevice.setConfidenceInterval(Integer.parseInt(sp.getString(
				"confidence_interval", "1")));

		int maps_mode = (!"h".equals(sp.getString("maps_mode", "h")) ? 1 : 0);
		mapController.setUpdateMode(maps_mode);
		atomDevice.setMapsMode(maps_mode);

		atomDevice.setSyncSettings(sp.getBoolean("sync_settings_", false));

		// The type is stored on the device first, and the display name is then read back through
		// getDeviceType.
		atomDevice.setDeviceType(lastDeviceType);
		atomDevice.location_enable(sp.getBoolean("enable_gps", true));
		atomDevice.enable_auto_threshold(sp.getBoolean("auto_threshold", false));
		atomDevice.set_auto_threshold(sp.getInt("auto_sigma", 4));
		deviceName = getDeviceName(atomDevice.getDeviceType());

		try {
			battTreshold = Integer.parseInt(sp.getString("low_batt_threshold",
					"-1"));
		} catch (Exception e) {
		}

		// Clears notifications left from an earlier run before the device starts producing new
		// ones.
		notify_cancel_all();
		// Without Bluetooth permissions the device stays unstarted until the gotBtPermissions
		// broadcast arrives.
		if (MyUtils.appHasBluetoothPermissions(this)) {
			atomDevice.start();
		}

		initComplete = true;
	}

    /**
     * Returns false when Bluetooth permission is missing or, on API 31 and later, when the system
     * throws ForegroundServiceStartNotAllowedException; any other runtime exception is rethrown.
     * On API 29 and later it asks for CONNECTED_DEVICE and adds LOCATION only when location can be
     * used. If a start that includes LOCATION throws SecurityException, it retries with
     * CONNECTED_DEVICE alone. A SecurityException without LOCATION is rethrown and is not turned
     * into false.
     */
    private boolean startForegroundSafely() {
        if (!canUseConnectedDeviceForegroundServiceType()) {
            Log.w(LOG_TAG, "Refusing to start foreground service without Bluetooth permissions required for CONNECTED_DEVICE type.");
            return false;
        }

        try {
            // deviceName is still empty during onCreate, so the first notification shows the
            // "connecting" text.
            if (deviceName.equals("")) {
                deviceName = getString(R.string.connecting);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                if (canUseLocationForegroundServiceType()) {
                    foregroundServiceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                } else {
                    Log.w(LOG_TAG, "Starting foreground service without LOCATION type until location permission is available in foreground.");
                }
                try {
                    startForeground(
                            102,
                            notificationProvider.createEstablishConnectionNotification(deviceName),
                            foregroundServiceType);
                } catch (SecurityException e) {
                    if ((foregroundServiceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0) {
                        throw e;
                    }
                    Log.w(LOG_TAG, "Falling back to CONNECTED_DEVICE foreground service type after LOCATION start was rejected: " + e.getMessage());
                    startForeground(
                            102,
                            notificationProvider.createEstablishConnectionNotification(deviceName),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                }
            } else {
                startForeground(
                        102,
                        notificationProvider.createEstablishConnectionNotification(deviceName));
            }
            return true;
        } catch (RuntimeException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && e instanceof ForegroundServiceStartNotAllowedException) {
                Log.e(LOG_TAG, e.getMessage(), e);
                return false;
            }
            throw e;
        }
    }

    private boolean canUseConnectedDeviceForegroundServiceType() {
        return MyUtils.appHasBluetoothPermissions(this);
    }

    /**
     * Stricter than the foreground start, which needs only Bluetooth; onStartCommand stops the
     * service when either permission is missing.
     */
    private boolean canRemainRunning() {
        return MyUtils.appHasBluetoothPermissions(this) && MyUtils.appHasLocationPermissions(this);
    }

    /**
     * Location type is allowed only while this process is at IMPORTANCE_VISIBLE or more important
     * (lower numbers are more important); if the process is not in the list, the answer is false.
     */
    private boolean canUseLocationForegroundServiceType() {
        if (!MyUtils.appHasLocationPermissions(this)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo != null && processInfo.pid == android.os.Process.myPid()) {
                return processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }

	/**
	 * One string encodes both volume and vibration. "1.0" gives volume 1.0 with no vibration. "5"
	 * falls in (1, 10) and gives volume 0 with vibration only. "50" is above 2 and outside (1,
	 * 10), so it gives 0.5 with vibration. "-1" gives no vibration and disables sounds. A parse
	 * failure disables sounds and leaves the other fields unchanged.
	 */
	private void loadReconnSoundsSetting() {
		try {
			reconnectionSoundsVolume = Float.parseFloat(sp.getString("reconnection_sounds_volume",
					"1.0"));
			if ((reconnectionSoundsVolume > 1.0) && (reconnectionSoundsVolume < 10.0))
			{
				reconnectionSoundsVolume = 0.0f;
				reconnectionVibro = true;
			} else if (reconnectionSoundsVolume > 2.0) {
				reconnectionSoundsVolume = (float) reconnectionSoundsVolume / 100f;
				reconnectionVibro = true;
			} else
				reconnectionVibro = false;
		} catch (Exception e) {
			reconnectionSounds = false;
			return;
		}

		// Only a negative volume disables the reconnection feedback; volume 0 with vibration still
		// counts as enabled.
		reconnectionSounds = (reconnectionSoundsVolume < 0) ? false : true;
	}

	public boolean isInitComplete() {
		return initComplete;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("start_on_boot", true).apply();

		if (!canRemainRunning()) {
			Log.w(LOG_TAG, "Stopping service because mandatory runtime permissions were revoked.");
			stop_actions();
			stopSelf();
			return START_NOT_STICKY;
		}

		return START_STICKY;
	}

	public void safeStop() {
		stopService();
	};

	public PressureSensor getPressureSensor() {
		if (atomDevice == null)
			return null;
		else
			return atomDevice.getPressureSensor();
	}

	/**
	 * A measurement stopped by the user is recorded with reason 0 and stamped with the time of its
	 * last data, not with the current time.
	 */
	public void stopMeasure() {
		if (atomDevice == null)
			return;

		atomDevice.stopMeasure();
		if (journalMeasureRunning) {
			// stop reason 0: stopped without a criterion
			addMeasureToJournal(0, 0,
					journalLastDataTime);
		}
	}

	/**
	 * Called for each data broadcast. While the device measures, it only marks the run and stamps
	 * the time. The first broadcast after the run ends picks the stop reason, checking the error
	 * criterion first. With a criterion of 10, confidence 2 and error 4, the product 8 is at most
	 * 10, which gives reason 1 with value 10. Otherwise, with a timer of 60 and a measure time of
	 * 59600 ms, Math.round(59.6) = 60 ≥ 60 gives reason 2.
	 */
	private void trackMeasureForJournal() {
		if (atomDevice == null)
			return;

		if (atomDevice.isMeasureStarted()) {
			journalMeasureRunning = true;
			journalLastDataTime = System.currentTimeMillis();
			return;
		}

		if (!journalMeasureRunning)
			return;

		int confidence = getConfidence();
		int stopByError = parseIntPref("measure_stop_criteria", -1);
		int stopByTime = parseIntPref("measure_stop_timer", 0);

		// stop reasons: 1 - error criterion, 2 - timer, 0 - other
		if ((stopByError > 0)
				&& (MyUtils.round(atomDevice.getErrorMeasure() * confidence, 1) <= stopByError)) {
			addMeasureToJournal(1, stopByError,
					System.currentTimeMillis());
		} else if ((stopByTime > 0)
				&& (Math.round((float) atomDevice.getMeasureTime() / 1000f) >= stopByTime)) {
			addMeasureToJournal(2, stopByTime,
					System.currentTimeMillis());
		} else {
			addMeasureToJournal(0, 0,
					System.currentTimeMillis());
		}
	}

	/**
	 * Clears the running flag before any early return, so the same run is never recorded twice;
	 * runs shorter than 1000 ms are dropped.
	 */
	private void addMeasureToJournal(int stopReason, int stopValue,
			long completionTime) {
		journalMeasureRunning = false;

		long measureTime = atomDevice.getMeasureTime();
		if (measureTime < 1000)
			return;

		int confidence = getConfidence();
		MeasureJournalEntry entry = new MeasureJournalEntry();
		entry.endTime = completionTime;
		entry.duration = measureTime;
		// For example, completion 100000 with duration 60000 gives start 40000.
		entry.startTime = completionTime - measureTime;
		entry.doserate = atomDevice.getDoserateMeasure();
		entry.error = atomDevice.getErrorMeasure() * confidence;
		entry.sigma = confidence;
		entry.pulses = atomDevice.getPulsesMeasure();
		// CPM is derived from dose rate and device sensitivity, scaled by 100/60.
		entry.cpm = entry.doserate * atomDevice.getSensitivity() * 100f / 60f;
		entry.alarm = atomDevice.isOverload();
		// The entry is marked as an alarm on overload or when the dose rate exceeds any of the
		// three alarm levels.
		for (int i = 1; i <= 3; i++) {
			if (entry.doserate > atomDevice.getILevel(i))
				entry.alarm = true;
		}
		entry.stopReason = stopReason;
		entry.stopValue = stopValue;
		entry.deviceType = atomDevice.getDeviceType();
		String deviceAddress = atomDevice.getDeviceAddr();
		entry.deviceAddress = (deviceAddress == null) ? "" : deviceAddress;
		String firmwareRevision = atomDevice.getFirmwareRevision();
		entry.firmware = (firmwareRevision == null) ? "" : firmwareRevision;
		// Obsidian (type 8) provides no temperature
		if (entry.deviceType != 8) {
			entry.hasTemperature = true;
			entry.temperature = atomDevice.getTemperature();
		}

		// Pressure is stored only when a sensor exists and it reports a positive value.
		PressureSensor pressureSensor = atomDevice.getPressureSensor();
		if (pressureSensor != null
				&& pressureSensor.isSensorExists()
				&& pressureSensor.getPressure() > 0) {
			entry.hasPressure = true;
			entry.pressure = pressureSensor.getPressure();
		}

		Location location = null;
		if (mapController != null)
			location = mapController.getLastLocation();

		if (location != null) {
			entry.hasLocation = true;
			entry.latitude = location.getLatitude();
			entry.longitude = location.getLongitude();
			entry.accuracy = location.getAccuracy();
		}

		MeasureJournal.instance(this).add(entry);
	}

	private int getConfidence() {
		return parseIntPref("confidence_interval", 1);
	}

	/**
	 * Numeric settings are stored as strings; a non-numeric value, or a value stored under another
	 * type (which makes getString throw), falls back to the default.
	 */
	private int parseIntPref(String key, int defaultValue) {
		try {
			return Integer.parseInt(sp.getString(key, Integer.toString(defaultValue)));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * In μSv/h mode, an intensity of 0.1234 gives " 0.12 " followed by the localized unit, with
	 * the markers label appended when GPS is enabled.
	 */
	private String makeStatusNotificationContextText() {
		String ctxt;

		if (notify_in_uRh) {
			ctxt = " "
					+ String.format(Locale.US, "%.1f",
							(atomDevice.getIntensity() * Const.K)) + " "
					+ localizedResources.getString(R.string.units_urh);
		} else {
			ctxt = " "
					+ String.format(Locale.US, "%1.2f",
							(atomDevice.getIntensity())) + " "
					+ localizedResources.getString(R.string.units_usvh);
		}

		if (sp.getBoolean("enable_gps", true))
			ctxt += (" " + localizedResources.getString(R.string.markers_on));

		return ctxt;
	}

	/**
	 * Uses fixed unit labels rather than localized resources.
	 */
	private String makeAlarmContentText() {
		if (notify_in_uRh) {
			return String.format(Locale.US, "%.1f \u03BCR/h",
					atomDevice.getIntensity() * Const.K);
		} else {
			return String.format(Locale.US, "%1.2f \u03BCSv/h",
					atomDevice.getIntensity());
		}
	}

	/**
	 * Makes sure only one low-battery notification is sent per drop below the threshold; it is
	 * rearmed when the battery recovers.
	 */
	private boolean lowBatteryNotificationWasSent = false;

	private void updateNotification() {

		if (ignoreNotif)
			return;

		if (atomDevice == null)
			return;

		try {

			// A negative battery value counts as unknown. With threshold 20, a reading of 15 sends
			// once, and a later reading of 25 cancels the notification and rearms it.
			if ((battTreshold >= 0) && (atomDevice.getBatt() <= battTreshold)
					&& (atomDevice.getBatt() >= 0)) {

				if (lowBatteryNotificationWasSent == false) {
					notificationProvider.sendLowBatteryNotification(
							deviceName, atomDevice.isSilentModeActivated());
				}
				lowBatteryNotificationWasSent = true;

			} else {
				notificationProvider.cancelLowBatteryNotification();
				lowBatteryNotificationWasSent = false;
			}

		// Disconnected or connecting arms the connected sound and plays the disconnected sound
		// once if it is armed; the two flags alternate, so each transition sounds only once.
		if ((atomDevice.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) ||
				(atomDevice.getConnectionState() == BluetoothProfile.STATE_CONNECTING)) {
				playConnectedSound = true;
				if (playDisconnectedSound && atomDevice.isSilentModeActivated() == false) {
					if (reconnectionSounds) {
						if (reconnectionVibro) {
							vibrateOneShot(1000L);
						}
						playBeep("disconnected_2f.wav",
								reconnectionSoundsVolume);
					}
					playDisconnectedSound = false;
				}

				// Reuses foreground id 102, replacing the ongoing notification with the connecting
				// one.
				notificationManager.notify(
						102,
						notificationProvider
								.createEstablishConnectionNotification(deviceName));
			}

			if (atomDevice.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				playDisconnectedSound = true;
				if (playConnectedSound && atomDevice.isSilentModeActivated() == false) {
					if (reconnectionSounds) {
						if (reconnectionVibro) {
							vibrateWaveform(new long[] { 0L, 250L, 500L, 250L });
						}
						playBeep("connected_2f.wav",
								reconnectionSoundsVolume);
					}
					playConnectedSound = false;
				}

				notificationProvider.sendReadingUpdateNotification(deviceName,
						makeStatusNotificationContextText(),
						atomDevice.getIntensity(),
						sp.getBoolean("disp_doserate", true), notify_in_uRh);
			}

			// With notif_alert_max_doserate, a notification is sent only when the intensity rises
			// above the highest value seen in this alarm episode. Otherwise one is sent on every
			// fourth update (counts 0, 4, 8 …). Leaving the alarm state resets both counters.
			if (atomDevice.isAlarm()
					&& sp.getBoolean("phone_sounds_on", true)) {
				
				if (sp.getBoolean("notif_alert_max_doserate", false)) {
					if (atomDevice.getIntensity() > max_doserate) {
						max_doserate = atomDevice.getIntensity();

						notificationProvider.sendAlarmNotification(
								atomDevice.isSilentModeActivated(),
								sp.getBoolean("disp_doserate", false),
								atomDevice.getIntensity(), notify_in_uRh,
								makeAlarmContentText());
					}
				} else {

					if ((alarm_cnt % 4) == 0) {
						notificationProvider.sendAlarmNotification(
								atomDevice.isSilentModeActivated(),
								sp.getBoolean("disp_doserate", false),
								atomDevice.getIntensity(), notify_in_uRh,
								makeAlarmContentText());
					}
					alarm_cnt++;
				}

			} else {
				alarm_cnt = 0;
				max_doserate = 0;
			}
		} catch (Exception e) {
			// Exceptions are logged so that a failed notification cannot escape into the broadcast
			// receiver.
			android.util.Log
					.e(LOG_TAG, android.util.Log.getStackTraceString(e));
		}

	}

	private int alarm_cnt = 0;
	private float max_doserate = 0;

	private boolean playConnectedSound = true;
	/**
	 * Starts false, so no disconnect sound plays before the first connection.
	 */
	private boolean playDisconnectedSound = false;

	/**
	 * Maps device type codes to display names; any code not listed gives "Unknown device".
	 */
	public String getDeviceName(byte dtype) {

		switch (dtype) {
		case 2:
			return getString(R.string.device_atomswift);
		case 1:
			return getString(R.string.device_atomtag);
		case 4:
			return getString(R.string.device_atomstart);
		case 5:
			return getString(R.string.device_atomgamma);
		case 7:
			return "AtomSpectra App";
		case 8:
			return getString(R.string.device_obsidian);
		case 3:
			return getString(R.string.device_atomfast);
		}

		return "Unknown device";
	}

	/**
	 * Releases the device, the player, both receivers and the preference listener. Null checks and
	 * registration flags make a second call skip what is already released. It also sets
	 * stoppedManual so that onDestroy does not repeat the teardown.
	 */
	private void stop_actions() {
		stoppedManual = true;

		sp.edit().putBoolean("start_on_boot", false).apply();
		sp.edit().putBoolean("GOTO_INTRO", true).apply();

		if (atomDevice != null)
		{
			atomDevice.stop();
			atomDevice = null;
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (broadcastReceiverRegistered) {
			getApplicationContext().unregisterReceiver(broadcastReceiver);
			broadcastReceiverRegistered = false;
		}

		if (local_broadcasts_registered) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(localBroadcastReceiver);
			local_broadcasts_registered = false;
		}

		System.gc();
		sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		ignoreNotif = true;
		serviceRunning = false;
		initComplete = false;
		// Demo mode is cleared, so the next init creates a real device unless demo mode is turned
		// on again.
		Constants.demo_mode = false;
	}

	/**
	 * When the shared NRF connection is up, the foreground notification is removed and the service
	 * stopped only in the disconnect-completion callback; otherwise this happens immediately.
	 */
	public void stopService() {
		stop_actions();
		final NRF nrf = ((MyApplication) getApplicationContext()).getNRF();
		if (nrf.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {

			nrf.disconnect()
					.done(new SuccessCallback() {
						@Override
						public void onRequestCompleted(BluetoothDevice device) {
							stopForegroundAndRemoveNotification();
							notify_cancel_all();
							AtomSwiftService.this.stopSelf();
						}
					}).enqueue();

			return;
		}

		stopForegroundAndRemoveNotification();
		notify_cancel_all();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs teardown only if no stop path has already done it.
		if (!stoppedManual)
			stop_actions();

		instances--;
		Log.d(LOG_TAG, "onDestroy! instances = " + instances);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Sounds are suppressed when audio is routed to headphones or a Bluetooth output; a missing
	 * AudioManager counts as a headset, so no beep plays.
	 */
	private boolean isHeadsetOn() {
		final AudioManager mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mAudioMgr == null)
		{		
			return true;
		}

		AudioDeviceInfo[] devices = mAudioMgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (int i = 0; i < devices.length; i++) {
			AudioDeviceInfo device = devices[i];
			if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
					|| device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == 7
					)//AudioDeviceInfo.TYPE_BLUETOOTH_SCO
			{
					return true;
			}
		}

		return false;
	}

	private MediaPlayer mediaPlayer;

	/**
	 * Reuses the single MediaPlayer, stopping and resetting it so that a new beep replaces one
	 * still playing, and creates a new player if stop_actions released it. Errors are printed and
	 * simply result in no sound.
	 */
	private void playBeep(String filename, float vol) {

		if (isHeadsetOn()) {
			return;
		}

		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();

				mediaPlayer.reset();
			} else {
				mediaPlayer = new MediaPlayer();

			}

			AssetFileDescriptor descriptor = getAssets().openFd(filename);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor can be closed once setDataSource has taken it.
			descriptor.close();

			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(
							AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			// Synchronous prepare, which is acceptable for short local asset files.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(vol, vol);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The provider is checked for null because teardown paths may call this.
     */
    public void notify_cancel_all() {
        if (notificationProvider != null) {
            notificationProvider.cancelServiceNotifications();
        }
    }

	/**
	 * From API 31 the default vibrator comes from VibratorManager; earlier versions get the
	 * Vibrator service directly.
	 */
	private Vibrator getAppVibrator() {
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			VibratorManager vibratorManager = getSystemService(VibratorManager.class);
			return (vibratorManager != null) ? vibratorManager.getDefaultVibrator() : null;
		}
		return getSystemService(Vibrator.class);
	}

	private void vibrateOneShot(long durationMs) {
		Vibrator vibrator = getAppVibrator();
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			vibrator.vibrate(VibrationEffect.createOneShot(durationMs,
					VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vibrateOneShotLegacy(vibrator, durationMs);
		}
	}

	private void vibrateWaveform(long[] timings) {
		Vibrator vibrator = getAppVibrator();
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			// Repeat index -1 plays the pattern once; {0, 250, 500, 250} means no delay, 250 ms
			// on, 500 ms off, 250 ms on.
			vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
		} else {
			vibrateWaveformLegacy(vibrator, timings);
		}
	}

	@SuppressWarnings("deprecation")
	private void vibrateOneShotLegacy(Vibrator vibrator, long durationMs) {
		vibrator.vibrate(durationMs);
	}

	@SuppressWarnings("deprecation")
	private void vibrateWaveformLegacy(Vibrator vibrator, long[] timings) {
		vibrator.vibrate(timings, -1);
	}

	/**
	 * Both branches stop the foreground state and remove the notification; the int-flag form
	 * exists from API 24.
	 */
	@SuppressWarnings("deprecation")
	private void stopForegroundAndRemoveNotification() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			stopForeground(STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(true);
		}
	}

	/**
	 * Created in init and still null before init runs; bound clients read it through
	 * getMapController.
	 */
	private MapController mapController;

	public MapController getMapController() {
		return mapController;
	}

	/**
	 * Only logs; the shown code does not stop the service when the task is removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d(LOG_TAG, "onTaskRemoved");
	}

}
