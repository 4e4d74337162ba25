/*
 * Runs a foreground service that owns one dose-rate device object (IDevice) and turns its state
 * into notifications, reconnection sounds and vibration. init() reads preferences to pick a demo,
 * spectra or BLE device implementation, configures and starts it, then posts the foreground
 * notification; a preference listener later pushes setting changes into the same device. Device
 * events arrive as local broadcasts that call updateNotification(), which checks battery,
 * connection and alarm state in that order. Stop requests from broadcasts or callers go through
 * stopService(), which tears everything down in stop_actions(), closes the BLE link if it is
 * connected and then stops the service; initComplete keeps init from running twice.
 */
package org.fe57.atomtag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitavio.scid.Const;
import com.mitavio.scid.Log;
import com.mitavio.scid.MyApplication;
import com.mitavio.scid.R;

import heatmap.MapController;

import java.util.Locale;

import model.CupboardSQLiteOpenHelper;

import no.nordicsemi.android.ble.callback.SuccessCallback;

import utils.MyUtils;

public class AtomSwiftServiceNew extends Service
{
    public final static String LOG_TAG = AtomSwiftServiceNew.class.getSimpleName();

    /**
     * Static so it can be set before the service is created; init reads it to choose the demo
     * device, and stop_actions clears it.
     */
    public static boolean demo_mode  = false;
    /**
     * Set true in onCreate and false in stop_actions.
     */
    public static boolean  serviceRunning = false;

    /**
     * True when the "units" preference equals "urh"; it chooses μR/h (intensity times Const.K, one
     * decimal) over μSv/h (two decimals) in notification texts.
     */
    public boolean notify_in_uRh = false;
    /**
     * Once stop_actions sets this, updateNotification returns at once, so late device broadcasts
     * cannot post notifications after teardown.
     */
    public boolean ignoreNotif = false;

    private SharedPreferences sp = null;

    /**
     * Created in init and set to null in stop_actions; getPressureSensor checks for the null case.
     */
    public IDevice atomDevice = null;

    private NotificationManager notificationManager;
    private INotificationProvider notificationProvider;

    Resources localizedResources;
    Context localizedContext;


    /**
     * Compared against both IDevice.getConnectionState() and NRF.getConnectionState().
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Lets onCreate, onStartCommand and onBind run init at most once per start; stop_actions
     * resets it.
     */
    private boolean initComplete = false;

    private String deviceName = "";

    /**
     * reconnectionSounds, reconnectionSoundsVolume and reconnectionVibro are all derived by
     * loadReconnSoundsSetting from one preference string.
     */
    private boolean reconnectionSounds = false;
    private boolean broadcastReceiverRegistered = false;
    private float reconnectionSoundsVolume = 1.0f;

    private boolean reconnectionVibro = false;


    /**
     * Battery level at or below which the low-battery notification is sent; the default of -1
     * disables the check, because updateNotification requires a value of 0 or more.
     */
    private int battTreshold = -1;

    private boolean local_broadcasts_registered = false;

    /**
     * Applies setting changes to the running device without restarting the service; each key
     * repeats the matching step in init.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
                {
                    if ("auto_threshold".equals(key))
                    {
                        atomDevice.enable_auto_threshold(sharedPreferences.getBoolean(key, false));
                    }
                    else if ("auto_sigma".equals(key))
                    {
                        atomDevice.set_auto_threshold(sharedPreferences.getInt(key, 4));
                    }
                    else if ("autoconnect_param".equals(key))
                    {

                    }
                    else if ("enable_gps".equals(key))
                    {
                        atomDevice.location_enable(sharedPreferences.getBoolean(key, true));
                        updateNotification();
                    }
                    else if ("units".equals(key))
                    {
                        notify_in_uRh = sharedPreferences.getString(key, "urh").equals("urh");
                    }
                    else if ("sync_settings_".equals(key))
                    {
                        if (atomDevice != null)
                            atomDevice.setSyncSettings(sharedPreferences.getBoolean(key, false));
                    }
                    else if ("confidence_interval".equals(key))
                    {
                        atomDevice.setConfidenceInterval(Integer.parseInt(sharedPreferences.getString(key, "1")));
                    }
                    else if ("reconnection_sounds_volume".equals(key))
                    {
                        loadReconnSoundsSetting();
                    }
                    else if ("maps_mode".equals(key))
                    {
                        // The string "h" becomes update mode 0 and any other value mode 1; both
                        // the map controller and the device get it so they agree, and init uses
                        // the same rule.
                        int mode = ("h".equals(sharedPreferences.getString(key, "h"))) ? 0 : 1;
                        mapController.setUpdateMode(mode);
                        atomDevice.setMapsMode(mode);
                    }
                    else if ("low_batt_threshold".equals(key))
                    {
                        // A value that fails to parse leaves the previous threshold in place.
                        try
                        {
                            battTreshold = Integer.parseInt(sharedPreferences.getString(key, "-1"));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else if ("disp_doserate".equals(key))
                    {
                        updateNotification();
                    }
                    else if ("lang".equals(key))
                    {
                        // Rebuilds the localized context and resources so later status texts use
                        // the new language.
                        localizedContext = MyUtils.getLocalizedContext(getApplicationContext());
                        localizedResources = localizedContext.getResources();
                    }
                }
            };

    /**
     * Checked by process_exit; when true, the service stops once the device is disconnected or its
     * queue is empty.
     */
    private boolean  exitRequest = false;

    /**
     * Preference key that stop_actions sets true to record that the service was stopped.
     */
    public static final String SERVICE_WAS_STOPPED = "GOTO_INTRO";

    public static final String ACTION_START_ON_BOOT = "com.mitavio.scid.start_on_boot";
    /**
     * Actions handled by broadcastReceiver: ACTION_STOP stops directly, while
     * ACTION_STOP_FROM_NOTIFICATION first tells the app to close through INTENT_CLOSE_APP.
     */
    public static final String ACTION_STOP = "stopAtomService";
    public static final String ACTION_STOP_FROM_NOTIFICATION = "stopAtomServiceFromNotif";

    public static final String INTENT_CLOSE_APP = "com.mitavio.scid.closeapp";

    /**
     * Counts the instance, marks the service running and writes start_on_boot with commit(), which
     * writes synchronously, then runs init unless it already ran.
     */
    @Override
    public void onCreate()
    {

        super.onCreate();
        serviceRunning = true;
        ignoreNotif = false;

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        instances++;

        Log.d(LOG_TAG, "oncreate! instances: " + instances);

        sp.edit().putBoolean("start_on_boot", true).commit();

        if (!initComplete)
        {
            Log.d(LOG_TAG, "oncreate init");
            init();
        }

    }

    /**
     * Order matters here: mapController must exist before the device objects that take it, and the
     * receivers and preference listener are registered before atomDevice.start() so its first
     * events are not missed. startForeground runs last, after the device has started.
     */
    public void init()
    {
        // Last device type stored in preferences, or 0 if none; 7 selects AtomSpectraDevice below
        // and also gets its own name in getDeviceName.
        byte deviceType = (byte) sp.getInt("lastdevicetype", 0);

        localizedContext = MyUtils.getLocalizedContext(getApplicationContext());
        localizedResources = localizedContext.getResources();

        // The player that playBeep reuses.
        mp = new MediaPlayer();

        mapController = new MapController(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter(ACTION_STOP_FROM_NOTIFICATION);
        intentFilter.addAction(ACTION_STOP);
        // PROVIDERS_CHANGED lets broadcastReceiver tell the map controller when GPS is switched
        // off.
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");

        // Registered on the application context, so stop_actions() must unregister on that same
        // context. From API 33 it is not exported, so it takes these actions only from this app or
        // the system.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            getApplicationContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);

        // Receives the device's in-process update actions, which localBroadcastReceiver handles.
        IntentFilter filter = AtomDeviceNRF.makeGattUpdateIntentFilter();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(localBroadcastReceiver, filter);

        local_broadcasts_registered = true;

        broadcastReceiverRegistered = true;

        // init db over application context
        CupboardSQLiteOpenHelper.getInstance(getApplicationContext());


        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        notify_in_uRh = sp.getString("units", "urh").equals("urh");

        if (!demo_mode)
        {
            Log.d(LOG_TAG, "Service ReInit");
            // Any type other than 7, including the default 0, uses the BLE device class.
            if (deviceType == 7)
                atomDevice = new AtomSpectraDevice(getApplicationContext(), mapController);
            else
                atomDevice = new AtomDeviceNRF(getApplicationContext(), mapController);
        }
        else
        {
            atomDevice = new AtomDeviceDemo(getApplicationContext());
        }

        loadReconnSoundsSetting();

        atomDevice.setConfidenceInterval(Integer.parseInt(sp.getString("confidence_interval", "1")));

        int mode = ("h".equals(sp.getString("maps_mode", "h"))) ? 0 : 1;
        mapController.setUpdateMode(mode);
        atomDevice.setMapsMode(mode);

        atomDevice.setSyncSettings(sp.getBoolean("sync_settings_", false));
        atomDevice.setDeviceType(deviceType);

        atomDevice.location_enable(sp.getBoolean("enable_gps", true));

        atomDevice.enable_auto_threshold(sp.getBoolean("auto_threshold", false));
        atomDevice.set_auto_threshold(sp.getInt("auto_sigma", 4));

        // Computed once from the type set just above and reused in every notification.
        deviceName = getDeviceName(atomDevice.getDeviceType());

        atomDevice.start();

        try
        {
            // Same parse rule as the listener: a bad value keeps -1, which disables low-battery
            // alerts.
            battTreshold = Integer.parseInt(sp.getString("low_batt_threshold", "-1"));
        }
        catch (Exception e)
        {
        }

        // Clears notifications left from an earlier run before the foreground one is posted.
        notify_cancel_all();

        notificationProvider = new CompactNotifications(localizedContext);

        Notification notification = notificationProvider.createEstablishConnectionNotification(deviceName);

        // ID 102 is shared with the notify call in updateNotification, so the connection-status
        // notification replaces this one rather than adding a second.
        startForeground(102, notification);

        initComplete = true;
    }

    /**
     * One number holds three choices. From 0 to 1 it is a plain volume with no vibration. Above 1
     * and below 10 it means vibration only, at volume 0. From 10 up it is a volume in percent plus
     * vibration, so "50" gives 0.5. A negative or unparsable value turns the cues off.
     */
    private void loadReconnSoundsSetting()
    {
        try
        {
            reconnectionSoundsVolume = Float.parseFloat(sp.getString("reconnection_sounds_volume", "1.0"));

            if (reconnectionSoundsVolume > 1.0 && reconnectionSoundsVolume < 10.0)
            {
                reconnectionSoundsVolume = 0;
                reconnectionVibro = true;
            }
            else if (reconnectionSoundsVolume > 2.0)
            {
                reconnectionSoundsVolume /= 100.0f;
                reconnectionVibro = true;
            }
            else
            {
                reconnectionVibro = false;
            }
        }
        catch(Exception e)
        {
            reconnectionSoundsVolume = -1.0f;
            reconnectionSounds = false;
        }

        // A parsed volume of 0 still counts as enabled, so the vibration-only setting keeps
        // reconnectionSounds true.
        if(reconnectionSoundsVolume < 0.0f)
            reconnectionSounds = false;
        else
            reconnectionSounds = true;
    }

    public boolean isInitComplete()
    {
        return initComplete;
    }

    /**
     * The system passes a null intent when it restarts a START_STICKY service after killing it;
     * init runs here only in that case and only if onCreate has not already run it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        sp.edit().putBoolean("start_on_boot", true).commit();
        if ((intent == null) && (!initComplete))
        {
            init();
        }
        return START_STICKY;
    }

    public void safeStop()
    {
        stopService();
    }


    /**
     * Incremented in onCreate, decremented in onDestroy, and only logged.
     */
    static int instances;

    public PressureSensor getPressureSensor()
    {
        if (atomDevice == null)
            return null;

        return atomDevice.getPressureSensor();
    }

    /**
     * Builds the ongoing status text: a leading space, the dose rate in the chosen units, then
     * markers_on when enable_gps is on. For example, 0.123 μSv/h with GPS off gives " 0.12 "
     * followed by the units_usvh string.
     */
    private String makeStatusNotificationContextText()
    {
        String rate;

        if (notify_in_uRh)
        {
            rate = " ";
            rate += String.format(Locale.US, "%.1f", atomDevice.getIntensity() * Const.K) + " ";
            rate += localizedResources.getString(R.string.units_urh);
        }
        else
        {
            rate = " ";
            rate += String.format(Locale.US, "%1.2f", atomDevice.getIntensity()) + " ";
            rate += localizedResources.getString(R.string.units_usvh);
        }
        boolean gps_en = sp.getBoolean("enable_gps", true);

        String ctxt;
        if (gps_en)
        {
            ctxt = rate + " " + localizedResources.getString(R.string.markers_on);
        }
        else
            ctxt = rate;

        return ctxt;
    }

    /**
     * Alarm text variant with the unit symbols written inline instead of taken from resources.
     */
    private String makeAlarmContentText()
    {
        if (notify_in_uRh)
            return String.format(Locale.US, "%.1f \u03bcR/h", atomDevice.getIntensity() * Const.K);
        else
            return String.format(Locale.US, "%1.2f \u03bcSv/h", atomDevice.getIntensity());
    }

    /**
     * alarm_cnt throttles repeated alarm notifications and max_doserate holds the highest
     * intensity notified in the current alarm; updateNotification resets both when the alarm ends.
     */
    private int alarm_cnt = 0;
    private float max_doserate = 0;


    /**
     * Edge flags so each connect or disconnect cue plays once per transition; because
     * playConnectedSound starts true the first connection is audible, while a service that starts
     * disconnected stays silent.
     */
    private boolean playConnectedSound      = true;
    private boolean playDisconnectedSound   = false;

    /**
     * Keeps the low-battery notification to one per drop below the threshold.
     */
    private boolean lowBatteryNotificationWasSent = false;

    /**
     * Called by localBroadcastReceiver on data, connect and disconnect events and by the
     * preference listener. Each call reads atomDevice's current state afresh, and any exception is
     * logged and ends that call.
     */
    private void updateNotification()
    {
        if(ignoreNotif)
            return;
        try
        {
            // Example with threshold 20: battery 15 sends once, later readings of 15 or 10 only
            // keep the flag set, and 25 cancels and re-arms it. A negative reading takes the
            // cancel branch.
            if ((battTreshold >= 0) && (atomDevice.getBatt() <= battTreshold) && (atomDevice.getBatt() >= 0))
            {
                if(!lowBatteryNotificationWasSent)
                {
                    notificationProvider
                            .sendLowBatteryNotification(deviceName, atomDevice.isSilentModeActivated());
                }
                lowBatteryNotificationWasSent = true;
            }
            else
            {
                notificationProvider.cancelLowBatteryNotification();
                lowBatteryNotificationWasSent = false;
            }

            // Disconnected and connecting share the establish-connection notification, and both
            // arm the connected cue for the next connection.
            if (atomDevice.getConnectionState() == STATE_DISCONNECTED || atomDevice.getConnectionState() == STATE_CONNECTING)
            {
                playConnectedSound = true;

                // The flag is cleared only inside this branch, so in silent mode the cue stays
                // armed and plays on a later call once silent mode is off.
                if(playDisconnectedSound && ! atomDevice.isSilentModeActivated())
                {
                    if(reconnectionSounds)
                    {
                        if(reconnectionVibro)
                        {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                            if (v != null)
                            v.vibrate(1000); //vibrate one second
                        }
                        // playBeep also returns without sound while headphones are connected; the
                        // vibration above still happens.
                        playBeep("disconnected_2f.wav", reconnectionSoundsVolume);
                    }

                    playDisconnectedSound = false;
                }

                notificationManager.notify(102, notificationProvider.createEstablishConnectionNotification(deviceName));
            }

            if (atomDevice.getConnectionState() == STATE_CONNECTED)
            {
                // Arms the disconnect cue for the next loss of connection.
                playDisconnectedSound = true;

                if(playConnectedSound && ! atomDevice.isSilentModeActivated())
                {
                    if (reconnectionSounds)
                    {
                        if(reconnectionVibro)
                        {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                            if (v != null)
                                v.vibrate(new long[]{0, 250, 500, 250}, -1);
                        }
                        playBeep("connected_2f.wav", reconnectionSoundsVolume);
                    }

                    playConnectedSound = false;
                }

                String ctxt = makeStatusNotificationContextText();
                notificationProvider
                        .sendReadingUpdateNotification(deviceName, ctxt, atomDevice.getIntensity(),
                                sp.getBoolean("disp_doserate", true), notify_in_uRh);
            }

            // Alarm notifications need both the device alarm and the phone_sounds_on preference;
            // otherwise the counters reset so the next alarm starts fresh.
            if (atomDevice.isAlarm() && sp.getBoolean("phone_sounds_on", true))
            {
                // In this mode a notification goes out only when the intensity beats the highest
                // value notified during this alarm; readings of 1.0, 0.8 and 1.2 notify at 1.0 and
                // at 1.2.
                if (sp.getBoolean("notif_alert_max_doserate", false))
                {
                    if (atomDevice.getIntensity() > max_doserate)
                    {
                        max_doserate = atomDevice.getIntensity();
                        notificationProvider
                        .sendAlarmNotification(
                                atomDevice.isSilentModeActivated(),
                                sp.getBoolean("disp_doserate", false),
                                atomDevice.getIntensity(),
                                notify_in_uRh,
                                makeAlarmContentText());
                    }
                }
                else
                {
                    // Otherwise every fourth call during an alarm notifies: alarm_cnt 0 sends, 1
                    // to 3 skip, 4 sends again.
                    if (alarm_cnt % 4 == 0)
                    {
                        notificationProvider.sendAlarmNotification(
                                atomDevice.isSilentModeActivated(),
                                sp.getBoolean("disp_doserate", false),
                                atomDevice.getIntensity(),
                                notify_in_uRh,
                                makeAlarmContentText());
                    }
                    alarm_cnt++;
                }
            }
            else
            {
                alarm_cnt = 0;
                max_doserate = 0;
            }

        }
        catch(Exception e)
        {
            android.util.Log.e(LOG_TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Maps the stored device type byte to a display name; 7 uses a fixed string, and 0, 6 or any
     * other value give "Unknown device".
     */
    public String getDeviceName(byte deviceType)
    {
        String deviceName = "Unknown device";
        switch(deviceType)
        {
            case 3:
            {
                deviceName = getString(R.string.device_atomfast);
                break;
            }
            case 2:
            {
                deviceName = getString(R.string.device_atomswift);
                break;
            }
            case 1:
            {
                deviceName = getString(R.string.device_atomtag);
                break;
            }
            case 4:
            {
                deviceName = getString(R.string.device_atomstart);
                break;
            }
            case 5:
            {
                deviceName = getString(R.string.device_atomgamma);
                break;
            }
            case 7:
            {
                deviceName = "AtomSpectra App";
                break;
            }
            default:
            {
                break;
            }
        }

        return deviceName;
    }

    /**
     * Created in init, released and nulled in stop_actions; playBeep creates a new one when it is
     * null.
     */
    private MediaPlayer mp;

    private MapController mapController;

    /**
     * Set by stop_actions so that onDestroy does not repeat the teardown after stopService.
     */
    private boolean stoppedManual = false;

    /**
     * Stops the device, frees the player, then removes both receivers and the preference listener;
     * the receivers are guarded by their flags and the device and player by null checks, so a
     * second call skips them.
     */
    private void stop_actions()
    {
        stoppedManual = true;

        // Records in preferences that the service was stopped and should not start on boot.
        sp.edit().putBoolean("start_on_boot", false).commit();
        sp.edit().putBoolean(SERVICE_WAS_STOPPED, true).commit();

        if (null != atomDevice)
        {
            atomDevice.stop();
            atomDevice = null;
        }

        if (mp != null)
        {
            mp.release();
            mp = null;
        }

        if (broadcastReceiverRegistered)
        {
            getApplicationContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiverRegistered = false;
        }

        if (local_broadcasts_registered)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localBroadcastReceiver);
            local_broadcasts_registered = false;
        }

        System.gc();

        sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // initComplete false lets init run again on the next create, start or bind.
        ignoreNotif = true;
        serviceRunning = false;

        initComplete = false;

        demo_mode = false;
    }

    /**
     * Teardown runs first, then the BLE link held by the application's NRF object is closed if
     * connected. In that case stopForeground, clearing notifications and stopSelf wait for the
     * disconnect request to complete; otherwise they run at once.
     */
    public void stopService()
    {
        stop_actions();

        NRF nrf = ((MyApplication)getApplicationContext()).getNRF();
        if(nrf.getConnectionState() == STATE_CONNECTED)
        {
            nrf.disconnect().done(new SuccessCallback()
            {
                @Override
                public void onRequestCompleted(BluetoothDevice device)
                {
                    stopForeground(true);
                    notify_cancel_all();

                    stopSelf();
                }
            }).enqueue();
        }
        else
        {
            stopForeground(true);
            notify_cancel_all();

            stopSelf();
        }
    }

    /**
     * Covers destruction without stopService: teardown runs only if stop_actions has not already
     * run.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(!stoppedManual)
            stop_actions();
        instances--;
        Log.d(LOG_TAG, "onDestroy! instances = " + instances);
    }


    /**
     * Data and disconnect events refresh the notification and then check for a pending exit; a
     * connect event only refreshes, and a queue change only checks the exit.
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver()
    {
        // Stops only when an exit was requested and either the device is not connected or its
        // queue is empty, so a connected device empties its queue first.
        private void process_exit()
        {
            if (!exitRequest)
                return;
            if ((atomDevice.getConnectionState() != STATE_CONNECTED) || (atomDevice.getQueueSize() == 0))
                stopService();
        }

        public void onReceive(Context context, Intent intent)
        {
            if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(intent.getAction()))
            {
                updateNotification();
                process_exit();
            }
            else if ("com.mitavio.scid.ACTION_CONNECTED".equals(intent.getAction()))
            {
                updateNotification();
            }
            else if ("com.mitavio.scid.ACTION_DISCONNECTED".equals(intent.getAction()))
            {
                updateNotification();
                process_exit();
            }
            else if ("com.mitavio.scid.ACTION_QUEUE_CHANGED".equals(intent.getAction()))
                process_exit();
        }
    };


    /**
     * Handles the global actions registered in init.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (ACTION_STOP.equals(intent.getAction()))
            {
                stopService();
            }
            else if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction()))
            {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only the disabled case is passed on; turning GPS back on needs no action here.
                boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (mapController != null && !gpsIsEnabled)
                {
                    mapController.locationDisabled();
                }
            }
            else if (ACTION_STOP_FROM_NOTIFICATION.equals(intent.getAction()))
            {
                // Tells the app's screens to close through a local broadcast before the service
                // stops.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INTENT_CLOSE_APP));
                safeStop();
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();

    /**
     * Returned by onBind so in-process clients can call the service directly through getService.
     */
    public class LocalBinder extends Binder
    {
        public AtomSwiftServiceNew getService()
        {
            return AtomSwiftServiceNew.this;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        Log.d(LOG_TAG, "onTaskRemoved");
    }

    /**
     * A bind can arrive before init has run, or after a stop has reset initComplete, so init runs
     * here too.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        if (!initComplete)
            init();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(LOG_TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Returns true when no AudioManager is available, so playBeep stays silent in that case. Below
     * API 23 it uses the older wired and A2DP checks; from 23 on it scans the output devices for
     * wired headphones, A2DP or SCO.
     */
    private boolean isHeadsetOn()
    {
        AudioManager audioManager= (AudioManager) getSystemService(AUDIO_SERVICE);

        if(audioManager == null)
            return true;

        if (Build.VERSION.SDK_INT < 23)
        {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        }
        else
        {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices)
            {
                final int type = device.getType();

                if(type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        )
                    return true;
            }
            return false;
        }
    }

    /**
     * Reuses one player: it stops it if playing and resets it to the idle state that setDataSource
     * requires, then loads the asset by offset and length, prepares it synchronously and plays it
     * once at volume vol on the notification stream. On any error the stack trace is printed and
     * the beep is skipped.
     */
    private void playBeep(String beepFileName, float vol)
    {
        if (isHeadsetOn())
        {
            return;
        }

        try
        {
            if (mp != null)
            {
                if (mp.isPlaying())
                {
                    mp.stop();
                }
                mp.reset();
            }
            else
            {
                mp = new MediaPlayer();
            }

            AssetFileDescriptor fd = getAssets().openFd(beepFileName);

            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();

            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
            mp.setVolume(vol, vol);
            mp.setLooping(false);
            mp.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every notification this app has posted through NotificationManager.
     */
    public void notify_cancel_all()
    {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Created in init and not cleared by stop_actions.
     */
    public MapController getMapController()
    {
        return mapController;
    }

}
