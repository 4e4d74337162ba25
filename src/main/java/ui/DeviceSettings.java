/*
 * Builds and drives the device settings page: it inflates one layout, shows or hides blocks by the
 * resolved device type, copies device state into the widgets, and turns user edits into device
 * commands. Most commands are followed by a red or green snackbar that reflects the command's
 * boolean result. Device state comes from the hosting activity's getDevice(), user options go to
 * the default SharedPreferences, and local broadcasts drive refreshes and the blocking of
 * controls. loadSettings must run before readSettings or any threshold parse, because it sets the
 * units field they depend on. Listeners are detached while widgets are set from device state, so a
 * refresh does not echo commands back to the device.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.R;

import custom_views.CustomSwitchCompat;
import custom_views.MySpinner;

import java.util.Locale;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.Constants;
import org.fe57.atomtag.DeviceObsidian;
import org.fe57.atomtag.IDevice;

import utils.MyUtils;

/**
 * Fragment that lives as a page inside a pager, receiving onPageOpened and onPageClosed, and that
 * also listens to its own confirmation dialogs, whose positive clicks return through
 * onAlertDialogPositiveClick keyed by dialog tag.
 */
public class DeviceSettings extends Fragment implements
        AlertDialogFragmentWithAction.Listener,
        ViewpagerOnPageChanged {
    public static final String TAG = DeviceSettings.class.getSimpleName();
    /**
     * Count of live instances: onCreate increments it and onDestroy decrements it, so it counts
     * fragments created and not yet destroyed.
     */
    public static int instances = 0;
    private static final String RESET_AUTO_THRESH_STATS_DIALOG_TAG = "reset_auto_thresh_stats_dialog";
    private static final String RESET_DOSE_DIALOG_TAG = "reset_dose_dialog";
    private static final String TURN_OFF_DIALOG_TAG = "turn_off_dialog";
    private SharedPreferences sp;
    /**
     * Prevents mGattUpdateReceiver from being registered twice; onResume sets it and onPause
     * clears it.
     */
    private boolean gattRcvRegistered = false;
    /**
     * True between onViewCreated and onDestroyView; page callbacks and broadcast refreshes check
     * it before they touch any view.
     */
    private boolean viewCreated = false;
    /**
     * Device type the current view was built for; recreateIfDeviceTypeChanged compares a freshly
     * resolved type against it to decide whether the layout is stale.
     */
    private int currentUiDeviceType = 0;
    /**
     * Set once a rebuild has been requested from the parent, so later checks do not request it
     * again; the next onCreateView clears it.
     */
    private boolean deviceSettingsRecreationPending = false;
    private CheckBox auto_thresh;
    private MySpinner sigma_spinner;
    private MySpinner spinner;
    private EditText deviceNameText;
    private Button turnOffButton, rescanButton, reconnButtonOn, reconnButtonOff, finddeviceButton;
    private EditText doserateThresh1, doseThresh1, doserateThresh2, doseThresh2, doserateThresh3, doseThresh3;
    private TextView doseUnits1, doserateUnits1, doseUnits2, doserateUnits2, doseUnits3, doserateUnits3;
    /**
     * units is either "urh" or "usvh", as chosen in loadSettings, and stays null until
     * loadSettings first runs. In "urh" mode the fields show device values multiplied by 100.
     */
    private String doserate_unitsStr, dose_unitsStr, units;
    private ProgressBar progressBarThresh;
    private TextView auto_thresh_progress_text;
    private ImageButton autoThreshManual, auto_thresh_resetButton, autoThreshAbout;
    private CustomSwitchCompat isw1, isw2, isw3, dsw1, dsw2, dsw3;
    private CustomSwitchCompat isw1v, isw2v, isw3v, dsw1v, dsw2v, dsw3v;
    private CustomSwitchCompat dev10Switch, accelSwitch;
    private RadioButton fastCheckbox, mediumCheckbox, slowCheckbox;
    private CheckBox phoneSoundsAlwaysOn;

    private LocalBroadcastManager localBroadcastManager;

    public DeviceSettings() {
    }

    public static DeviceSettings newInstance() {
        return new DeviceSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances++;
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.device_settings, container, false);
        // Resolved once per view; the visibility rules below and the stale-layout check in
        // recreateIfDeviceTypeChanged both use this value.
        currentUiDeviceType = resolveDeviceType();
        deviceSettingsRecreationPending = false;

        phoneSoundsAlwaysOn = (CheckBox) root.findViewById(R.id.phoneNotificationAlwaysOn);
        // The phone sound option lives only in preferences and defaults to on; no device command
        // is ever sent for it.
        phoneSoundsAlwaysOn.setChecked(sp.getBoolean("phone_sounds_on", true));
        phoneSoundsAlwaysOn.setOnCheckedChangeListener(checkboxListener);

        auto_thresh = (CheckBox) root.findViewById(R.id.autothresh);
        sigma_spinner = (MySpinner) root.findViewById(R.id.sigma_spinner);
        spinner = (MySpinner) root.findViewById(R.id.spinner);
        deviceNameText = (EditText) root.findViewById(R.id.dev_name);

        turnOffButton = (Button) root.findViewById(R.id.turnoff);
        rescanButton = (Button) root.findViewById(R.id.rescan);
        reconnButtonOn = (Button) root.findViewById(R.id.reconn_on);
        reconnButtonOff = (Button) root.findViewById(R.id.reconn_off);
        finddeviceButton = (Button) root.findViewById(R.id.finddevice);

        doserateThresh1 = (EditText) root.findViewById(R.id.doserate1);
        doseThresh1 = (EditText) root.findViewById(R.id.dose1);

        doserateThresh2 = (EditText) root.findViewById(R.id.doserate2);
        doseThresh2 = (EditText) root.findViewById(R.id.dose2);

        doserateThresh3 = (EditText) root.findViewById(R.id.doserate3);
        doseThresh3 = (EditText) root.findViewById(R.id.dose3);

        doseUnits1 = (TextView) root.findViewById(R.id.dose_units1);
        doserateUnits1 = (TextView) root.findViewById(R.id.doserate_units1);

        doseUnits2 = (TextView) root.findViewById(R.id.dose_units2);
        doserateUnits2 = (TextView) root.findViewById(R.id.doserate_units2);

        doseUnits3 = (TextView) root.findViewById(R.id.dose_units3);
        doserateUnits3 = (TextView) root.findViewById(R.id.doserate_units3);

        resetDoseButton = (Button) root.findViewById(R.id.resetDose);
        resetDoseButton.setOnClickListener(buttonClickListener);

        autoThreshManual = (ImageButton) root.findViewById(R.id.auto_thresh_manual);
        autoThreshManual.setOnClickListener(buttonClickListener);

        progressBarThresh = (ProgressBar) root.findViewById(R.id.auto_thresh_progress);
        auto_thresh_progress_text = (TextView) root.findViewById(R.id.auto_thresh_progress_text);

        auto_thresh_resetButton = (ImageButton) root.findViewById(R.id.auto_thresh_reset);
        auto_thresh_resetButton.setOnClickListener(buttonClickListener);
        auto_thresh_resetButton.setVisibility(View.INVISIBLE);

        autoThreshAbout = (ImageButton) root.findViewById(R.id.auto_thresh_about);
        autoThreshAbout.setOnClickListener(buttonClickListener);

        isw1 = (CustomSwitchCompat) root.findViewById(R.id.isw1);
        isw2 = (CustomSwitchCompat) root.findViewById(R.id.isw2);
        isw3 = (CustomSwitchCompat) root.findViewById(R.id.isw3);
        dsw1 = (CustomSwitchCompat) root.findViewById(R.id.dsw1);
        dsw2 = (CustomSwitchCompat) root.findViewById(R.id.dsw2);
        dsw3 = (CustomSwitchCompat) root.findViewById(R.id.dsw3);

        isw1v = (CustomSwitchCompat) root.findViewById(R.id.isw1v);
        isw2v = (CustomSwitchCompat) root.findViewById(R.id.isw2v);
        isw3v = (CustomSwitchCompat) root.findViewById(R.id.isw3v);
        dsw1v = (CustomSwitchCompat) root.findViewById(R.id.dsw1v);
        dsw2v = (CustomSwitchCompat) root.findViewById(R.id.dsw2v);
        dsw3v = (CustomSwitchCompat) root.findViewById(R.id.dsw3v);

        accelSwitch = (CustomSwitchCompat) root.findViewById(R.id.accel_switch);
        dev10Switch = (CustomSwitchCompat) root.findViewById(R.id.dev10switch);

        fastCheckbox = (RadioButton) root.findViewById(R.id.searchFast);
        slowCheckbox = (RadioButton) root.findViewById(R.id.searchSlow);
        mediumCheckbox = (RadioButton) root.findViewById(R.id.searchMedium);

        rescanButton.setOnClickListener(buttonClickListener);
        turnOffButton.setOnClickListener(buttonClickListener);
        finddeviceButton.setOnClickListener(buttonClickListener);
        reconnButtonOff.setOnClickListener(buttonClickListener);
        reconnButtonOn.setOnClickListener(buttonClickListener);
        // Caps the device name at 20 characters; saveDeviceName trims it before comparing it with
        // the device's current name.
        deviceNameText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        deviceNameText.setOnEditorActionListener(deviceNameEditorActionListener);

        doserateThresh1.setOnEditorActionListener(onEditorActionListener);
        doserateThresh2.setOnEditorActionListener(onEditorActionListener);
        doserateThresh3.setOnEditorActionListener(onEditorActionListener);
        doseThresh1.setOnEditorActionListener(onEditorActionListener);
        doseThresh2.setOnEditorActionListener(onEditorActionListener);
        doseThresh3.setOnEditorActionListener(onEditorActionListener);

        spinner.setTag(0);
        // The pulse response spinner and the sigma spinner share onItemCLick, which tells them
        // apart by view id.
        spinner.setOnItemSelectedEvenIfUnchangedListener(onItemCLick);
        auto_thresh.setOnCheckedChangeListener(checkboxListener);
        sigma_spinner.setOnItemSelectedEvenIfUnchangedListener(onItemCLick);


        View div10_block = root.findViewById(R.id.div10_block);
        View accel_block = root.findViewById(R.id.accel_block);
        View vibroicon = root.findViewById(R.id.vibroicon);
        View searchSpeedBlock = root.findViewById(R.id.search_speed_block);


        int deviceType = currentUiDeviceType;

        // The vibration switches and their column icon are shown for types 1, 3, 5 and 8 and
        // hidden for types 2 and 4; any other type keeps the layout's default visibility.
        if (deviceType == 1 || deviceType == 3 || deviceType == 5 || deviceType == 8) {
            vibroicon.setVisibility(View.VISIBLE);
            isw1v.setVisibility(View.VISIBLE);
            isw2v.setVisibility(View.VISIBLE);
            isw3v.setVisibility(View.VISIBLE);
            dsw1v.setVisibility(View.VISIBLE);

            dsw2v.setVisibility(View.VISIBLE);
            dsw3v.setVisibility(View.VISIBLE);

        }
        if (deviceType == 2 || deviceType == 4) {
            vibroicon.setVisibility(View.GONE);
            isw1v.setVisibility(View.GONE);
            isw2v.setVisibility(View.GONE);
            isw3v.setVisibility(View.GONE);
            dsw1v.setVisibility(View.GONE);

            dsw2v.setVisibility(View.GONE);
            dsw3v.setVisibility(View.GONE);
        }

        // The accelerometer, DIV10 and search speed blocks follow the same scheme: shown for types
        // 2, 3 and 5, hidden for types 1 and 4.
        if (deviceType == 2 || deviceType == 3 || deviceType == 5) {
            accel_block.setVisibility(View.VISIBLE);
            div10_block.setVisibility(View.VISIBLE);
            searchSpeedBlock.setVisibility(View.VISIBLE);
        }

        if (deviceType == 1 || deviceType == 4) {
            searchSpeedBlock.setVisibility(View.GONE);
            accel_block.setVisibility(View.GONE);
            div10_block.setVisibility(View.GONE);

        }

        // Type 7 hides the dose fields and labels, every sound and vibration switch, the pulse
        // spinner, the option blocks, the device buttons and the name editor, leaving the
        // intensity threshold fields in place.
        if (deviceType == 7) {
            root.findViewById(R.id.textView2).setVisibility(View.GONE);
            root.findViewById(R.id.imageView2).setVisibility(View.GONE);
            root.findViewById(R.id.textView6).setVisibility(View.GONE);
            root.findViewById(R.id.dose1_label).setVisibility(View.GONE);
            root.findViewById(R.id.dose_units1).setVisibility(View.GONE);
            root.findViewById(R.id.dose2_label).setVisibility(View.GONE);
            root.findViewById(R.id.dose_units2).setVisibility(View.GONE);
            root.findViewById(R.id.dose3_label).setVisibility(View.GONE);
            root.findViewById(R.id.dose_units3).setVisibility(View.GONE);
            root.findViewById(R.id.delimiter1).setVisibility(View.GONE);
            root.findViewById(R.id.devname_label).setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            searchSpeedBlock.setVisibility(View.GONE);
            accel_block.setVisibility(View.GONE);
            div10_block.setVisibility(View.GONE);
            vibroicon.setVisibility(View.GONE);
            doseThresh1.setVisibility(View.GONE);
            doseThresh2.setVisibility(View.GONE);
            doseThresh3.setVisibility(View.GONE);
            isw1.setVisibility(View.GONE);
            isw2.setVisibility(View.GONE);
            isw3.setVisibility(View.GONE);
            isw1v.setVisibility(View.GONE);
            isw2v.setVisibility(View.GONE);
            isw3v.setVisibility(View.GONE);
            dsw1.setVisibility(View.GONE);
            dsw2.setVisibility(View.GONE);
            dsw3.setVisibility(View.GONE);
            dsw1v.setVisibility(View.GONE);
            dsw2v.setVisibility(View.GONE);
            dsw3v.setVisibility(View.GONE);
            turnOffButton.setVisibility(View.GONE);
            finddeviceButton.setVisibility(View.GONE);
            reconnButtonOff.setVisibility(View.GONE);
            reconnButtonOn.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.GONE);

        }

        // Type 8 received vibration switches above and here loses the name editor, pulse spinner,
        // option blocks and device buttons, plus three whole threshold rows.
        if (deviceType == 8) {
            root.findViewById(R.id.devname_label).setVisibility(View.GONE);
            deviceNameText.setVisibility(View.GONE);
            root.findViewById(R.id.textView2).setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            div10_block.setVisibility(View.GONE);
            searchSpeedBlock.setVisibility(View.GONE);
            accel_block.setVisibility(View.GONE);
            turnOffButton.setVisibility(View.GONE);
            finddeviceButton.setVisibility(View.GONE);
            root.findViewById(R.id.textView6).setVisibility(View.GONE);
            reconnButtonOn.setVisibility(View.GONE);
            reconnButtonOff.setVisibility(View.GONE);
            root.findViewById(R.id.thresh_row_i3).setVisibility(View.GONE);
            root.findViewById(R.id.thresh_row_d2).setVisibility(View.GONE);
            root.findViewById(R.id.thresh_row_d3).setVisibility(View.GONE);
        }

        // Controls start out disabled. lastState is false for a new view, so this call really
        // applies. onStart, onPageOpened, a data broadcast or a queue broadcast enables them
        // later, once the device is ready.
        block_controls(true);

        return root;
    }

    /**
     * Handles the two plain checkboxes. The phone sound box only writes a preference. The
     * auto-threshold box writes its preference and then, if a device is present, either snapshots
     * or restores intensity threshold 1.
     */
    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.phoneNotificationAlwaysOn) {
                sp.edit().putBoolean("phone_sounds_on", phoneSoundsAlwaysOn.isChecked()).apply();
            } else if (buttonView.getId() == R.id.autothresh) {
                sp.edit().putBoolean("auto_threshold", auto_thresh.isChecked()).apply();
                if (getDevice() == null) return;
                // Turning auto threshold on saves the current level and sound mode of intensity
                // threshold 1, with the mode stored as an enum ordinal, so they can be restored
                // when auto threshold is turned off.
                if (auto_thresh.isChecked()) {
                    float ilevel = getDevice().getILevel(1);
                    int isoundvibro = getDevice().getIThreshSound(1).ordinal();
                    sp.edit().putFloat("thresh_ilevel_1", ilevel).apply();
                    sp.edit().putInt("thresh_sv_1", isoundvibro).apply();
                } else {
                    // Turning it off restores the saved pair. With nothing saved, the level falls
                    // back to 0.4 (shown as 40.0 in urh mode) and the mode to ordinal 0. The mode
                    // is resent only if it differs from the device's, while the level is always
                    // sent.
                    float ilevel = sp.getFloat("thresh_ilevel_1", (float) 0.4);
                    int isoundvibro = sp.getInt("thresh_sv_1", 0);
                    // Maps the stored ordinal back to a mode: DISABLED and SOUND_VIBRO match
                    // directly, and any other ordinal is sent as SOUND.
                    if (isoundvibro != getDevice().getIThreshSound(1).ordinal()) {
                        if (isoundvibro == IDevice.ThreshSound.DISABLED.ordinal()) {
                            getDevice().enableThreshSoundVibro(true, 1, IDevice.ThreshSound.DISABLED);
                        } else {
                            if (isoundvibro == IDevice.ThreshSound.SOUND_VIBRO.ordinal()) {
                                getDevice().enableThreshSoundVibro(true, 1, IDevice.ThreshSound.SOUND_VIBRO);
                            } else
                                getDevice().enableThreshSoundVibro(true, 1, IDevice.ThreshSound.SOUND);
                        }
                    }
                    if (!getDevice().setIntensityThresh(1, ilevel)) {
                        MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), true);
                    } else {
                        MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), true);
                    }
                }
            }
        }
    };

    /**
     * Makes the three search speed radio buttons exclusive by hand and sends speed 0, 1 or 2 for
     * fast, medium or slow. Uncheck events return at once, so the setChecked(false) calls below
     * send nothing. A successful send also resets the auto-threshold statistics.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) return;
            final IDevice device = getDevice();
            if (device == null)
                return;
            boolean result = false;
            int viewId = buttonView.getId();
            if (viewId == R.id.searchFast) {
                if (!fastCheckbox.isChecked()) return;
                result = device.setSearchSpeed((byte) 0);
                mediumCheckbox.setChecked(false);
                slowCheckbox.setChecked(false);
            } else if (viewId == R.id.searchMedium) {
                if (!mediumCheckbox.isChecked()) return;
                result = device.setSearchSpeed((byte) 1);
                fastCheckbox.setChecked(false);
                slowCheckbox.setChecked(false);
            } else if (viewId == R.id.searchSlow) {
                if (!slowCheckbox.isChecked()) return;
                result = device.setSearchSpeed((byte) 2);
                mediumCheckbox.setChecked(false);
                fastCheckbox.setChecked(false);
            }
            if (!result)
                MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
            else {
                device.resetAutoTreshStats();
                MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            }
        }
    };


    /**
     * Reacts to device broadcasts while the fragment is resumed. It first needs the fragment
     * attached to an activity, because getDevice() casts the activity.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || !isAdded()) return;
            final String action = intent.getAction();
            // A disconnect only hides and disables the auto-threshold reset button; the other
            // controls keep their state until a later event.
            if ("com.mitavio.scid.ACTION_DISCONNECTED".equals(action)) {
                auto_thresh_resetButton.setEnabled(false);
                auto_thresh_resetButton.setVisibility(View.INVISIBLE);
            } else if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(action)) {
                final IDevice device = getDevice();
                if (device == null)
                    return;
                // A queue of at most one entry counts as idle, so the controls are re-enabled; a
                // longer queue leaves them as they are here.
                if (device.getQueueSize() <= 1)
                    block_controls(false);
                // Same auto-threshold display as in readSettings. When ready, the manual button
                // shows and the progress bar hides, and otherwise the reverse. A nonzero timer is
                // shown as text and a zero timer hides it. The sigma spinner is usable only when
                // ready.
                if (device.isAutoThreshReady()) {
                    autoThreshManual.setVisibility(View.VISIBLE);
                    progressBarThresh.setVisibility(View.INVISIBLE);
                    if (device.getAutoTreshTimer() == 0) {
                        auto_thresh_progress_text.setVisibility(View.INVISIBLE);
                        auto_thresh_progress_text.setText("");
                    } else {
                        auto_thresh_progress_text.setVisibility(View.VISIBLE);
                        auto_thresh_progress_text.setText(String.valueOf(device.getAutoTreshTimer()));
                    }
                    sigma_spinner.setEnabled(true);
                } else {
                    autoThreshManual.setVisibility(View.INVISIBLE);
                    progressBarThresh.setVisibility(View.VISIBLE);
                    if (device.getAutoTreshTimer() == 0) {
                        auto_thresh_progress_text.setVisibility(View.INVISIBLE);
                        auto_thresh_progress_text.setText("");
                    } else {
                        auto_thresh_progress_text.setVisibility(View.VISIBLE);
                        auto_thresh_progress_text.setText(String.valueOf(device.getAutoTreshTimer()));
                    }
                    sigma_spinner.setEnabled(false);
                }
                auto_thresh_resetButton.setEnabled(true);
                auto_thresh_resetButton.setVisibility(View.VISIBLE);
                auto_thresh.setEnabled(true);
            } else if ("com.mitavio.scid.ACTION_QUEUE_CHANGED".equals(action)) {
                final IDevice device = getDevice();
                if (device == null)
                    return;
                // More than one queued entry blocks the controls unless the device's reread flag
                // is set, while an idle queue unblocks them and reloads the widgets. Example: a
                // size of 3 with the flag false blocks the controls, and a size of 1 enables them
                // and calls readSettings.
                int queueSize = device.getQueueSize();
                if (queueSize > 1) {
                    if (!device.getRereadConfigFlag())
                        block_controls(true);
                } else {
                    block_controls(false);
                    readSettings();
                }
            } else if (DeviceScanFragment.ACTION_DEVICE_SELECTED.equals(action)) {
                // Device selection and service binding are handled on the UI thread. Both first
                // check whether the layout belongs to another device type; if a rebuild is
                // requested nothing else runs, because these views are about to be replaced.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recreateIfDeviceTypeChanged())
                            return;
                        // Preferences and units are reloaded before the device is read, because
                        // readSettings formats the thresholds according to units.
                        if (viewCreated) {
                            loadSettings();
                            readSettings();
                        }

                    }
                });
            } else if ("service_binded".equals(action)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recreateIfDeviceTypeChanged())
                            return;
                        block_controls(!isDeviceReadyForControls());
                        if (viewCreated)
                            readSettings();
                    }
                });
            }
        }
    };

    /**
     * When Done is pressed in any threshold field, all three rows are compared with the device,
     * and only values that moved beyond the tolerance are sent, dose before intensity in each row.
     */
    private EditText.OnEditorActionListener onEditorActionListener = new EditText.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                for (int i = 1; i < 4; i++)
                    try {
                        // The tolerances absorb display rounding, so pressing Done does not resend
                        // thresholds the user left alone. In urh mode, an intensity of 0.1234 is
                        // shown as "12.3" and parses back to 0.123; the gap of 0.0004 is under
                        // 0.001, so nothing is sent. A dose of 0.12345 is shown with two decimals,
                        // and the gap of about 0.00005 is under 0.0001.
                        // In usvh mode each shown step is ten times larger in device units, so the
                        // tolerances are too.
                        if (Math.abs(parseDThresh(i) - getDevice().getDLevel(i)) > (units.equals("urh") ? 0.0001F : 0.001F)) {
                            saveDoseThresh(i);
                        }
                        if (Math.abs(parseIThresh(i) - getDevice().getILevel(i)) > (units.equals("urh") ? 0.001F : 0.01F)) {
                            saveIntensityThresh(i);
                        }
                    } catch (Exception ex) {
                        // Any exception ends the scan. An empty field fails inside the parse
                        // helpers, unparsable text fails in Float.parseFloat, and a null device
                        // fails on its first call. Rows already sent stay sent, and later rows are
                        // skipped.
                        return false;
                    }
            }
            // Returning false leaves the Done action unconsumed, so the editor still runs its
            // default handling.
            return false;
        }
    };

    /**
     * The name is sent only when Done is pressed, not on each keystroke or when focus is lost.
     */
    private final TextView.OnEditorActionListener deviceNameEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveDeviceName();
            }
            return false;
        }
    };

    /**
     * Shared by the twelve threshold switches and the two option switches. For threshold rows, a
     * type 8 device gets one combined sound and vibration command from the row that changed. Other
     * devices keep the rule that vibration needs sound and get a per-threshold mode from
     * calcSoundMode.
     */
    private CompoundButton.OnCheckedChangeListener swListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton swHide, boolean isChecked) {
            final IDevice device = getDevice();
            int viewId = swHide.getId();
            if (viewId == R.id.isw1v || viewId == R.id.isw1) {
                if (isObsidianDevice()) {
                    applyObsidianSoundVibro(isw1.isChecked(), isw1v.isChecked());
                    return;
                }
                // Example: switching isw1v on while isw1 is off also turns isw1 on, and switching
                // isw1 off also turns isw1v off. The resulting pair is then sent for intensity
                // threshold 1.
                if (viewId == R.id.isw1v && isw1v.isChecked())
                    isw1.setCheckedSilent(true, this);
                if (!isw1.isChecked()) isw1v.setCheckedSilent(false, this);
                enableThreshSound(true, 1, isw1.isChecked(), isw1v.isChecked());
            } else if (viewId == R.id.isw2v || viewId == R.id.isw2) {
                if (isObsidianDevice()) {
                    applyObsidianSoundVibro(isw2.isChecked(), isw2v.isChecked());
                    return;
                }
                if (viewId == R.id.isw2v && isw2v.isChecked())
                    isw2.setCheckedSilent(true, this);
                if (!isw2.isChecked()) isw2v.setCheckedSilent(false, this);
                enableThreshSound(true, 2, isw2.isChecked(), isw2v.isChecked());
            } else if (viewId == R.id.isw3v || viewId == R.id.isw3) {
                if (isObsidianDevice()) {
                    applyObsidianSoundVibro(isw3.isChecked(), isw3v.isChecked());
                    return;
                }
                if (viewId == R.id.isw3v && isw3v.isChecked())
                    isw3.setCheckedSilent(true, this);
                if (!isw3.isChecked()) isw3v.setCheckedSilent(false, this);
                enableThreshSound(true, 3, isw3.isChecked(), isw3v.isChecked());
            } else if (viewId == R.id.dsw1v || viewId == R.id.dsw1) {
                if (isObsidianDevice()) {
                    applyObsidianSoundVibro(dsw1.isChecked(), dsw1v.isChecked());
                    return;
                }
                if (viewId == R.id.dsw1v && dsw1v.isChecked())
                    dsw1.setCheckedSilent(true, this);
                if (!dsw1.isChecked()) dsw1v.setCheckedSilent(false, this);
                enableThreshSound(false, 1, dsw1.isChecked(), dsw1v.isChecked());
            } else if (viewId == R.id.dsw2v || viewId == R.id.dsw2) {
                if (isObsidianDevice()) {
                    applyObsidianSoundVibro(dsw2.isChecked(), dsw2v.isChecked());
                    return;
                }
                if (viewId == R.id.dsw2v && dsw2v.isChecked())
                    dsw2.setCheckedSilent(true, this);
                if (!dsw2.isChecked()) dsw2v.setCheckedSilent(false, this);
                enableThreshSound(false, 2, dsw2.isChecked(), dsw2v.isChecked());
            } else if (viewId == R.id.dsw3v || viewId == R.id.dsw3) {
                if (isObsidianDevice()) {
                    applyObsidianSoundVibro(dsw3.isChecked(), dsw3v.isChecked());
                    return;
                }
                if (viewId == R.id.dsw3v && dsw3v.isChecked())
                    dsw3.setCheckedSilent(true, this);
                if (!dsw3.isChecked()) dsw3v.setCheckedSilent(false, this);
                enableThreshSound(false, 3, dsw3.isChecked(), dsw3v.isChecked());
            } else if (viewId == R.id.dev10switch) {
                // The option switches need a device; without one the change stays on screen only
                // and no snackbar appears.
                if (device == null)
                    return;
                if (!device.setPulseRespDIV10(dev10Switch.isChecked()))
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                else
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            } else if (viewId == R.id.accel_switch) {
                if (device == null)
                    return;
                if (!device.accelEnabled(accelSwitch.isChecked()))
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                else
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            }
        }
    };

    /**
     * Dispatches every button by view id. Resetting the dose, turning off the device and resetting
     * auto-threshold statistics only open a confirmation dialog, and onAlertDialogPositiveClick
     * sends the command.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final IDevice device = getDevice();
            int viewId = v.getId();
            if (viewId == R.id.auto_thresh_about) {
                // The string resource contains literal backslash-n sequences, which are turned
                // into real line breaks before display.
                AlertDialogFragment.newInstance(getString(R.string.auto_thresh), getString(R.string.auto_thresh_about).replace("\\n", "\n"))
                        .show(getChildFragmentManager(), AlertDialogFragment.TAG);
            } else if (viewId == R.id.auto_thresh_manual) {
                if (device == null)
                    return;
                if (!device.setAutoThreshold()) {
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                } else {
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
                }
            } else if (viewId == R.id.rescan) {
                // In demo mode the rescan button does nothing. Otherwise the remember_last_device
                // preference is cleared before the activity is switched to screen 3.
                if (!Constants.demo_mode) {
                    sp.edit().putBoolean("remember_last_device", false).apply();
                    ((MainActivitySingle) getActivity()).setScreen(3);
                }
            } else if (viewId == R.id.turnoff) {
                turnOffDevice();
            } else if (viewId == R.id.finddevice) {
                if (device == null)
                    return;
                if (!device.playMelody())
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                else
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            } else if (viewId == R.id.reconn_on) {
                if (device == null)
                    return;
                if (!device.setReconnectionSound(true))
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                else
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            } else if (viewId == R.id.reconn_off) {
                if (device == null)
                    return;
                if (!device.setReconnectionSound(false))
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                else
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            } else if (viewId == R.id.resetDose) {
                showResetDoseDialog();
            } else if (viewId == R.id.auto_thresh_reset) {
                // The statistics reset dialog is offered only when a device is present, and the
                // dialog's action checks for the device again.
                if (device == null)
                    return;
                showResetAutoTreshStatsDialog();
            }
        }
    };
    /**
     * Pulse spinner positions 0, 1 and 2 send NO_SOUND, CLICKS and BEEPS, and any other position
     * is ignored. The sigma spinner stores its choice one-based, so position 5 saves auto_sigma 6.
     * With no device, neither spinner acts, and the preference is not written either.
     */
    private AdapterView.OnItemSelectedListener onItemCLick = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final IDevice device = getDevice();
            if (device == null)
                return;
            if (parent.getId() == R.id.spinner) {
                boolean result = false;
                switch (position) {
                    case 0:
                        result = device.setPulsesSoundResp(IDevice.PulsesResp.NO_SOUND);
                        break;
                    case 1:
                        result = device.setPulsesSoundResp(IDevice.PulsesResp.CLICKS);
                        break;
                    case 2:
                        result = device.setPulsesSoundResp(IDevice.PulsesResp.BEEPS);
                        break;
                    default:
                        return;
                }
                if (!result) {
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                } else {
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
                }
            } else if (parent.getId() == R.id.sigma_spinner) {
                sp.edit().putInt("auto_sigma", position + 1).apply();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Detaching the radio listeners lets readSettings set the search speed buttons without sending
     * commands.
     */
    private void checkbox_lisneters_enable(boolean state) {
        if (state) {
            fastCheckbox.setOnCheckedChangeListener(checkedChangeListener);
            slowCheckbox.setOnCheckedChangeListener(checkedChangeListener);
            mediumCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            fastCheckbox.setOnCheckedChangeListener(null);
            slowCheckbox.setOnCheckedChangeListener(null);
            mediumCheckbox.setOnCheckedChangeListener(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the view as usable; onStart runs after this and performs the first load.
        viewCreated = true;
    }

    /**
     * Prefers the stored lastdevicetype when it is set and disagrees with the connected device,
     * and otherwise uses the device's own type. Examples: stored 3 with a type 5 device gives 3;
     * stored 0 gives 5; no device gives the stored value, or 0 if nothing was stored.
     */
    private int resolveDeviceType() {
        int selectedDeviceType = sp.getInt("lastdevicetype", 0);
        IDevice device = getDevice();
        if (device == null)
            return selectedDeviceType;
        if (selectedDeviceType != 0 && selectedDeviceType != device.getDeviceType())
            return selectedDeviceType;
        return device.getDeviceType();
    }

    /**
     * Asks the parent SettingsFragmentCombined to rebuild this page when the resolved type differs
     * from the one the view was built for. Returns true only when that request was made, and
     * callers then stop, because these widgets will be replaced. Without that parent, or while a
     * request is pending, it returns false and the current layout stays.
     */
    private boolean recreateIfDeviceTypeChanged() {
        int resolvedDeviceType = resolveDeviceType();
        if (deviceSettingsRecreationPending || resolvedDeviceType == currentUiDeviceType)
            return false;
        Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof SettingsFragmentCombined))
            return false;
        deviceSettingsRecreationPending = true;
        ((SettingsFragmentCombined) parentFragment).recreateDeviceSettingsPage();
        return true;
    }

    /**
     * Passing false detaches swListener from all fourteen switches, so readSettings can set them
     * without sending commands.
     */
    private void enableSwListeners(boolean state) {
        CompoundButton.OnCheckedChangeListener listener = state ? swListener : null;
        isw1.setOnCheckedChangeListener(listener);
        isw2.setOnCheckedChangeListener(listener);
        isw3.setOnCheckedChangeListener(listener);
        dsw1.setOnCheckedChangeListener(listener);
        dsw2.setOnCheckedChangeListener(listener);
        dsw3.setOnCheckedChangeListener(listener);
        isw1v.setOnCheckedChangeListener(listener);
        isw2v.setOnCheckedChangeListener(listener);
        isw3v.setOnCheckedChangeListener(listener);
        dsw1v.setOnCheckedChangeListener(listener);
        dsw2v.setOnCheckedChangeListener(listener);
        dsw3v.setOnCheckedChangeListener(listener);
        accelSwitch.setOnCheckedChangeListener(listener);
        dev10Switch.setOnCheckedChangeListener(listener);
    }

    /**
     * Reads the intensity field of row i and converts it to device units. A comma counts as the
     * decimal point, and one trailing point is dropped. In urh mode the value is divided by 100,
     * so "25,5" becomes 25.5 and then 0.255. An empty field, or an i outside 1 to 3, makes charAt
     * throw, and the Done handler catches that.
     */
    private float parseIThresh(int i) {
        String text = "";
        switch (i) {
            case 1:
                text = doserateThresh1.getText().toString();
                break;
            case 2:
                text = doserateThresh2.getText().toString();
                break;
            case 3:
                text = doserateThresh3.getText().toString();
                break;
        }
        text = text.replace(',', '.');
        if (text.charAt(text.length() - 1) == '.') {
            text = text.substring(0, text.length() - 1);
        }
        float val = Float.parseFloat(text);
        return units.equals("urh") ? val / 100 : val;
    }

    /**
     * Same conversion for the dose field of row d; in urh mode "1.50" becomes 0.015.
     */
    private float parseDThresh(int d) {
        String text = "";
        switch (d) {
            case 1:
                text = doseThresh1.getText().toString();
                break;
            case 2:
                text = doseThresh2.getText().toString();
                break;
            case 3:
                text = doseThresh3.getText().toString();
                break;
        }
        text = text.replace(',', '.');
        if (text.charAt(text.length() - 1) == '.') {
            text = text.substring(0, text.length() - 1);
        }
        float val = Float.parseFloat(text.replace(',', '.'));
        return units.equals("urh") ? val / 100 : val;
    }

    private void showResetAutoTreshStatsDialog() {
        showActionDialog(RESET_AUTO_THRESH_STATS_DIALOG_TAG,
                getString(R.string.reset_autothresh_stats),
                getString(R.string.reset_autothresh_stats_message));
    }

    private void showResetDoseDialog() {
        showActionDialog(RESET_DOSE_DIALOG_TAG,
                getString(R.string.reset_dose),
                getString(R.string.fialog_reset_dose_msg));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the service's GATT update actions, plus service binding and device
        // selection, only while resumed; onPause removes the receiver, so broadcasts sent while
        // paused are not delivered.
        if (!gattRcvRegistered) {
            IntentFilter intentFilter = AtomSwiftService.makeGattUpdateIntentFilter();
            intentFilter.addAction("service_binded");
            intentFilter.addAction(DeviceScanFragment.ACTION_DEVICE_SELECTED);
            localBroadcastManager.registerReceiver(mGattUpdateReceiver, intentFilter);
            gattRcvRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gattRcvRegistered) {
            localBroadcastManager.unregisterReceiver(mGattUpdateReceiver);
            gattRcvRegistered = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full refresh each time the fragment starts. It checks that the layout still fits the
        // device type, sets the blocked state from device readiness, and loads preferences before
        // reading device values, because readSettings needs units.
        if (recreateIfDeviceTypeChanged())
            return;
        block_controls(!isDeviceReadyForControls());
        loadSettings();
        readSettings();
    }

    @Override
    public void onPageOpened() {
        // Same refresh as onStart when the pager shows this page, but only once the view exists.
        if (!viewCreated)
            return;
        if (recreateIfDeviceTypeChanged())
            return;
        block_controls(!isDeviceReadyForControls());
        loadSettings();
        readSettings();
    }

    @Override
    public void onPageClosed() {
        if (!viewCreated) return;
        // The keyboard is hidden first, while a field may still hold focus, and focus is then
        // cleared so the next readSettings can overwrite the fields.
        closeKeyboard();
        removeFocus();
    }

    @Override
    public void onPageChanged(int position) {
    }

    private void loadSettings() {
        // Any stored units value other than "urh" is treated as "usvh", both for the labels and
        // for conversion.
        String _units = sp.getString("units", "urh");

        if (_units.equals("urh")) {
            units = "urh";
            doserate_unitsStr = getString(R.string.units_urh);
            dose_unitsStr = getString(R.string.dose_units_ur);
        } else {
            units = "usvh";
            doserate_unitsStr = getString(R.string.units_usvh);
            dose_unitsStr = getString(R.string.dose_units_usv);
        }

        doserateUnits1.setText(doserate_unitsStr);
        doserateUnits2.setText(doserate_unitsStr);
        doserateUnits3.setText(doserate_unitsStr);
        doseUnits1.setText(dose_unitsStr);
        doseUnits2.setText(dose_unitsStr);
        doseUnits3.setText(dose_unitsStr);

        // The listener is detached so that restoring the stored checkbox state neither rewrites
        // the preference nor sends threshold commands.
        auto_thresh.setOnCheckedChangeListener(null);
        auto_thresh.setChecked(sp.getBoolean("auto_threshold", false));
        auto_thresh.setOnCheckedChangeListener(checkboxListener);
        // The reset button stays disabled until a data broadcast enables it.
        auto_thresh_resetButton.setEnabled(false);

        sigma_spinner.setOnItemSelectedEvenIfUnchangedListener(null);
        // auto_sigma is stored one-based with a default of 6, so the spinner starts at position 5.
        sigma_spinner.setSelection(sp.getInt("auto_sigma", 6) - 1);
        sigma_spinner.setOnItemSelectedEvenIfUnchangedListener(onItemCLick);
        // Editable only while auto threshold is checked; readSettings and data broadcasts later
        // set it from the device's readiness instead.
        sigma_spinner.setEnabled(auto_thresh.isChecked());
    }

    /**
     * Last value passed to block_controls. It starts false to match a freshly inflated layout,
     * where every control is enabled.
     */
    private boolean lastState = false;

    /**
     * true disables the device-bound controls and false enables them. Nothing is done when the
     * state matches the previous call, so repeated broadcasts cost nothing. The auto-threshold
     * controls, rescan button and name editor are not touched here.
     */
    private void block_controls(boolean state) {
        if (state != lastState) {
            boolean enabled = !state;
            dev10Switch.setEnabled(enabled);
            accelSwitch.setEnabled(enabled);
            fastCheckbox.setEnabled(enabled);
            mediumCheckbox.setEnabled(enabled);
            slowCheckbox.setEnabled(enabled);
            spinner.setEnabled(enabled);
            isw1.setEnabled(enabled);
            isw2.setEnabled(enabled);
            isw3.setEnabled(enabled);
            dsw1.setEnabled(enabled);
            dsw2.setEnabled(enabled);
            dsw3.setEnabled(enabled);
            isw1v.setEnabled(enabled);
            isw2v.setEnabled(enabled);
            isw3v.setEnabled(enabled);
            dsw1v.setEnabled(enabled);
            dsw2v.setEnabled(enabled);
            dsw3v.setEnabled(enabled);
            doserateThresh1.setEnabled(enabled);
            doseThresh1.setEnabled(enabled);
            doserateThresh2.setEnabled(enabled);
            doseThresh2.setEnabled(enabled);
            doserateThresh3.setEnabled(enabled);
            doseThresh3.setEnabled(enabled);
            turnOffButton.setEnabled(enabled);
            finddeviceButton.setEnabled(enabled);
            reconnButtonOn.setEnabled(enabled);
            reconnButtonOff.setEnabled(enabled);
            resetDoseButton.setEnabled(enabled);
        }
        lastState = state;
    }

    /**
     * Turns a switch pair into a device mode. For type 2, sound on gives SOUND and anything else
     * gives DISABLED, matching the hidden vibration switches for that type. Otherwise, sound with
     * vibration gives SOUND_VIBRO, sound alone gives SOUND, and no sound gives DISABLED whatever
     * the vibration switch shows.
     */
    private IDevice.ThreshSound calcSoundMode(boolean snd, boolean vib) {
        if (resolveDeviceType() == 2) {
            if (snd) return IDevice.ThreshSound.SOUND;
        } else if (!snd && vib) return IDevice.ThreshSound.DISABLED;
        else if (snd && !vib) return IDevice.ThreshSound.SOUND;
        else if (vib) return IDevice.ThreshSound.SOUND_VIBRO;
        return IDevice.ThreshSound.DISABLED;
    }

    /**
     * A type 8 device takes one sound and vibration setting through DeviceObsidian instead of a
     * per-threshold mode.
     */
    private boolean isObsidianDevice() {
        IDevice device = getDevice();
        return device != null && device.getDeviceType() == 8;
    }

    private void applyObsidianSoundVibro(boolean sound, boolean vibro) {
        IDevice device = getDevice();
        // A device that reports type 8 but is not a DeviceObsidian instance gets no command and no
        // snackbar.
        if (!(device instanceof DeviceObsidian)) return;
        if (!((DeviceObsidian) device).setSoundVibro(sound, vibro)) {
            MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
        } else {
            MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
        }
    }

    /**
     * type_icom true addresses intensity threshold thresh_num and false addresses the dose
     * threshold, as swListener uses it.
     */
    private void enableThreshSound(boolean type_icom, int thresh_num, boolean snd, boolean vib) {
        IDevice device = getDevice();
        if (device == null) return;
        if (!device.enableThreshSoundVibro(type_icom, thresh_num, calcSoundMode(snd, vib))) {
            MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
        } else {
            MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
        }
    }

    /**
     * Parses the field again, with a comma as the decimal point, and sends it in device units,
     * divided by 100 in urh mode, so "40" sends 0.4. A thresh_num outside 1 to 3 sends nothing and
     * leaves ok false, which gives the no-connection snackbar. A parse failure throws to the
     * caller.
     */
    private void saveIntensityThresh(int thresh_num) {
        final IDevice device = getDevice();
        if (device == null) return;
        boolean ok = false;
        switch (thresh_num) {
            case 1:
                float il = Float.parseFloat(doserateThresh1.getText().toString().replace(',', '.'));
                if (units.equals("urh")) {
                    il /= 100;
                }
                ok = device.setIntensityThresh(1, il);
                break;
            case 2:
                il = Float.parseFloat(doserateThresh2.getText().toString().replace(',', '.'));
                if (units.equals("urh")) {
                    il /= 100;
                }
                ok = device.setIntensityThresh(2, il);
                break;
            case 3:
                il = Float.parseFloat(doserateThresh3.getText().toString().replace(',', '.'));
                if (units.equals("urh")) {
                    il /= 100;
                }
                ok = device.setIntensityThresh(3, il);
                break;
        }
        if (!ok) {
            MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
        } else {
            MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
        }
    }

    /**
     * Same steps for the dose threshold: in urh mode "2.50" sends 0.025, and in usvh mode the
     * value is sent as typed.
     */
    private void saveDoseThresh(int thresh_num) {
        final IDevice device = getDevice();
        if (device == null) return;
        float dl = 0;
        boolean ok = false;
        switch (thresh_num) {
            case 1:
                dl = Float.parseFloat(doseThresh1.getText().toString().replace(',', '.'));
                if (units.equals("urh")) {
                    dl /= 100;
                }
                ok = device.setDoseThresh(1, dl);
                break;
            case 2:
                dl = Float.parseFloat(doseThresh2.getText().toString().replace(',', '.'));
                if (units.equals("urh")) {
                    dl /= 100;
                }
                ok = device.setDoseThresh(2, dl);
                break;
            case 3:
                dl = Float.parseFloat(doseThresh3.getText().toString().replace(',', '.'));
                if (units.equals("urh")) {
                    dl /= 100;
                }
                ok = device.setDoseThresh(3, dl);
                break;
        }
        if (!ok) {
            MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
        } else {
            MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
        }
    }

    /**
     * Copies device state into the widgets. Radio and switch listeners are detached around the
     * updates, and threshold and name fields are skipped while focused, so a refresh neither
     * echoes commands nor overwrites text being typed.
     */
    private void readSettings() {
        final IDevice device = getDevice();
        if (device == null)
            return;
        if (device.isAutoThreshReady()) {
            autoThreshManual.setVisibility(View.VISIBLE);
            progressBarThresh.setVisibility(View.INVISIBLE);
            if (device.getAutoTreshTimer() == 0) {
                auto_thresh_progress_text.setVisibility(View.INVISIBLE);
                auto_thresh_progress_text.setText("");
            } else {
                auto_thresh_progress_text.setVisibility(View.VISIBLE);
                auto_thresh_progress_text.setText(String.valueOf(device.getAutoTreshTimer()));
            }
            sigma_spinner.setEnabled(true);
            auto_thresh.setEnabled(true);
        } else {
            autoThreshManual.setVisibility(View.INVISIBLE);
            progressBarThresh.setVisibility(View.VISIBLE);
            if (device.getAutoTreshTimer() == 0) {
                auto_thresh_progress_text.setVisibility(View.INVISIBLE);
                auto_thresh_progress_text.setText("");
            } else {
                auto_thresh_progress_text.setVisibility(View.VISIBLE);
                auto_thresh_progress_text.setText(String.valueOf(device.getAutoTreshTimer()));
            }
            sigma_spinner.setEnabled(false);
            auto_thresh.setEnabled(true);
        }

        // Maps the device's pulse response to spinner positions 0 to 2, the inverse of the mapping
        // in onItemCLick.
        int spinnerSelection = 0;
        switch (device.getPulsesSoundResp()) {
            case NO_SOUND:
                spinnerSelection = 0;
                break;
            case CLICKS:
                spinnerSelection = 1;
                break;
            case BEEPS:
                spinnerSelection = 2;
                break;
        }
        checkbox_lisneters_enable(false);
        switch (device.getSearchSpeed()) {
            case 0:
                fastCheckbox.setChecked(true);
                slowCheckbox.setChecked(false);
                mediumCheckbox.setChecked(false);
                break;
            case 1:
                mediumCheckbox.setChecked(true);
                slowCheckbox.setChecked(false);
                fastCheckbox.setChecked(false);
                break;
            case 2:
                slowCheckbox.setChecked(true);
                fastCheckbox.setChecked(false);
                mediumCheckbox.setChecked(false);
                break;
        }
        checkbox_lisneters_enable(true);
        // Show the device's current pulse response once the spinner is laid out
        final int finalSpinnerSelection = spinnerSelection;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setTag(finalSpinnerSelection);
                spinner.setSelection(finalSpinnerSelection, false);
            }
        });
        // The DIV10 and accelerometer switches are read for every device type, even where their
        // blocks are hidden.
        enableSwListeners(false);
        dev10Switch.setChecked(device.isPulsesRespDIV10());
        accelSwitch.setChecked(device.isAccelEnabled());
        // DeviceObsidian has one sound flag and one vibration flag, so every row shows the same
        // pair. Other devices show sound for SOUND or SOUND_VIBRO and vibration only for
        // SOUND_VIBRO.
        if (device instanceof DeviceObsidian) {
            boolean soundOn = ((DeviceObsidian) device).isSoundEnabled();
            boolean vibroOn = ((DeviceObsidian) device).isVibroEnabled();
            isw1.setChecked(soundOn);
            isw2.setChecked(soundOn);
            isw3.setChecked(soundOn);
            dsw1.setChecked(soundOn);
            dsw2.setChecked(soundOn);
            dsw3.setChecked(soundOn);
            isw1v.setChecked(vibroOn);
            isw2v.setChecked(vibroOn);
            isw3v.setChecked(vibroOn);
            dsw1v.setChecked(vibroOn);
            dsw2v.setChecked(vibroOn);
            dsw3v.setChecked(vibroOn);
        } else {
            isw1.setChecked((device.getIThreshSound(1) == IDevice.ThreshSound.SOUND || device.getIThreshSound(1) == IDevice.ThreshSound.SOUND_VIBRO));
            isw2.setChecked((device.getIThreshSound(2) == IDevice.ThreshSound.SOUND || device.getIThreshSound(2) == IDevice.ThreshSound.SOUND_VIBRO));
            isw3.setChecked((device.getIThreshSound(3) == IDevice.ThreshSound.SOUND || device.getIThreshSound(3) == IDevice.ThreshSound.SOUND_VIBRO));
            dsw1.setChecked((device.getDThreshSound(1) == IDevice.ThreshSound.SOUND || device.getDThreshSound(1) == IDevice.ThreshSound.SOUND_VIBRO));

            dsw2.setChecked((device.getDThreshSound(2) == IDevice.ThreshSound.SOUND || device.getDThreshSound(2) == IDevice.ThreshSound.SOUND_VIBRO));
            dsw3.setChecked((device.getDThreshSound(3) == IDevice.ThreshSound.SOUND || device.getDThreshSound(3) == IDevice.ThreshSound.SOUND_VIBRO));
            isw1v.setChecked((device.getIThreshSound(1) == IDevice.ThreshSound.SOUND_VIBRO));
            isw2v.setChecked((device.getIThreshSound(2) == IDevice.ThreshSound.SOUND_VIBRO));
            isw3v.setChecked((device.getIThreshSound(3) == IDevice.ThreshSound.SOUND_VIBRO));
            dsw1v.setChecked((device.getDThreshSound(1) == IDevice.ThreshSound.SOUND_VIBRO));
            dsw2v.setChecked((device.getDThreshSound(2) == IDevice.ThreshSound.SOUND_VIBRO));
            dsw3v.setChecked((device.getDThreshSound(3) == IDevice.ThreshSound.SOUND_VIBRO));

        }
        enableSwListeners(true);
        // All six thresholds are skipped if any one of their fields has focus. In urh mode values
        // are multiplied by 100, with one decimal for intensity and two for dose, so 0.255 shows
        // as "25.5". Locale.US keeps a point as the separator, which the parsers accept.
        if (!anyThreshFieldFocused()) {
            if (units.equals("urh")) {
                doserateThresh1.setText(String.format(Locale.US, "%.1f", device.getILevel(1) * 100));
                doseThresh1.setText(String.format(Locale.US, "%.2f", device.getDLevel(1) * 100));
                doserateThresh2.setText(String.format(Locale.US, "%.1f", device.getILevel(2) * 100));
                doseThresh2.setText(String.format(Locale.US, "%.2f", device.getDLevel(2) * 100));
                doserateThresh3.setText(String.format(Locale.US, "%.1f", device.getILevel(3) * 100));
                doseThresh3.setText(String.format(Locale.US, "%.2f", device.getDLevel(3) * 100));
            } else {
                doserateThresh1.setText(String.format(Locale.US, "%.2f", device.getILevel(1)));
                doseThresh1.setText(String.format(Locale.US, "%.3f", device.getDLevel(1)));
                doserateThresh2.setText(String.format(Locale.US, "%.2f", device.getILevel(2)));
                doseThresh2.setText(String.format(Locale.US, "%.3f", device.getDLevel(2)));
                doserateThresh3.setText(String.format(Locale.US, "%.2f", device.getILevel(3)));
                doseThresh3.setText(String.format(Locale.US, "%.3f", device.getDLevel(3)));
            }

            // A negative device level is shown as "0" instead of its formatted value.
            if (device.getILevel(1) < 0) {
                doserateThresh1.setText("0");
            }
            if (device.getILevel(2) < 0) {
                doserateThresh2.setText("0");
            }
            if (device.getILevel(3) < 0) {
                doserateThresh3.setText("0");
            }

            if (device.getDLevel(1) < 0) {
                doseThresh1.setText("0");
            }
            if (device.getDLevel(2) < 0) {
                doseThresh2.setText("0");
            }
            if (device.getDLevel(3) < 0) {
                doseThresh3.setText("0");
            }

        }

        // The name follows the device unless the user is editing it.
        if (!deviceNameText.hasFocus())
            deviceNameText.setText(device.getDeviceName());
    }

    private boolean anyThreshFieldFocused() {
        return doserateThresh1.hasFocus() || doserateThresh2.hasFocus() || doserateThresh3.hasFocus()
                || doseThresh1.hasFocus() || doseThresh2.hasFocus() || doseThresh3.hasFocus();
    }

    private void turnOffDevice() {
        showTurnOffDialog();
    }

    private void showTurnOffDialog() {
        showActionDialog(TURN_OFF_DIALOG_TAG,
                getString(R.string.dialog_about_title),
                getString(R.string.dialog_turn_off_message));
    }

    /**
     * Nothing is shown if a dialog with this tag already exists, so repeated taps give a single
     * dialog. The tag also tells onAlertDialogPositiveClick which action to run.
     */
    private void showActionDialog(String tag, String title, String message) {
        if (getChildFragmentManager().findFragmentByTag(tag) != null)
            return;
        AlertDialogFragmentWithAction.newInstance(title, message).show(getChildFragmentManager(), tag);
    }

    /**
     * Runs the action confirmed in the dialog with the given tag; with no device, nothing is sent.
     * Resetting auto-threshold statistics shows no snackbar, unlike resetting the dose and turning
     * off the device.
     */
    @Override
    public void onAlertDialogPositiveClick(String tag) {
        IDevice device = getDevice();
        if (RESET_AUTO_THRESH_STATS_DIALOG_TAG.equals(tag)) {
            if (device != null)
                device.resetAutoTreshStats();
            return;
        }
        if (RESET_DOSE_DIALOG_TAG.equals(tag)) {
            if (device != null) {
                if (!device.resetDose()) {
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                } else {
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
                }
            }
            return;
        }
        if (TURN_OFF_DIALOG_TAG.equals(tag) && device != null) {
            if (!device.turnOffDevice()) {
                MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
            } else {
                MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
            }
        }
    }

    private void removeFocus() {
        deviceNameText.clearFocus();
        doserateThresh1.clearFocus();
        doseThresh1.clearFocus();
        doserateThresh2.clearFocus();
        doseThresh2.clearFocus();
        doserateThresh3.clearFocus();
        doseThresh3.clearFocus();

    }

    private void closeKeyboard() {
        // Takes the window token from whichever view has focus in the activity; with no focused
        // view it returns without doing anything.
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() == null)
            return;
        IBinder token = getActivity().getCurrentFocus().getWindowToken();
        if (token != null)
            inputManager.hideSoftInputFromWindow(token, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same cleanup as onPageClosed: the keyboard is hidden while focus still exists, and then
        // focus is cleared.
        closeKeyboard();
        removeFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, page callbacks and broadcast refreshes skip the views, because they are
        // gone.
        viewCreated = false;
        // A new view starts with every control enabled.
        lastState = false;
    }

    private Button resetDoseButton;

    private IDevice getDevice() {
        // Expects the fragment to be attached to MainActivitySingle; the cast fails with any other
        // activity.
        return ((MainActivitySingle) getActivity()).getDevice();
    }

    private boolean isDeviceReadyForControls() {
        IDevice device = getDevice();
        // Ready means a device exists, its connection state is 2 and its queue holds at most one
        // entry; otherwise callers block the controls.
        return device != null && device.getConnectionState() == 2 && device.getQueueSize() <= 1;
    }

    /**
     * Sends the trimmed name only when it differs from the device's name, with a null device name
     * counting as empty, so pressing Done without edits sends nothing. An empty trimmed name is
     * sent whenever the device name is not empty.
     */
    private void saveDeviceName() {
        final IDevice device = getDevice();
        if (device == null) return;
        String new_name = deviceNameText.getText().toString().trim();
        String device_name = device.getDeviceName();
        if (device_name == null) {
            device_name = "";
        }
        if (new_name.equals(device_name)) {
            return;
        }
        if (!device.setDeviceName(new_name)) {
            MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
        } else {
            MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
        }
    }

}
