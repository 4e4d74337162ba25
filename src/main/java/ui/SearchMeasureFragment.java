/*
 * Shows live readings from a connected measuring device on three swipeable pages: a search page
 * with dose rate, dose, a gauge and a time plot; a measure page for a timed measurement; and a
 * journal page. Data arrives as local broadcasts handled by mGattUpdateReceiver, which passes each
 * frame's extras to updateUI. synchronizeUi instead pulls the current state and plot history
 * straight from the IDevice. Display preferences are read by loadSettings and reloaded on any
 * preference change. The receiver is active only between onResume and onPause, and the preference
 * listener only between onStart and onStop.
 */
package ui;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitavio.scid.Const;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import custom_views.AntennaView;
import custom_views.BatteryView;
import custom_views.DotsPageIndicator;
import custom_views.LinearLogGauge;
import custom_views.TimePlot2;

import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import model.MeasureJournal;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.IDevice;

import utils.MyUtils;

/**
 * Implements the three dialog listener interfaces so that child dialogs shown through
 * getChildFragmentManager report their results back to this fragment.
 */
public class SearchMeasureFragment extends Fragment implements
        AlertDialogFragmentWithAction.Listener,
        JournalDatePickerDialogFragment.Listener,
        MeasureJournalEntryDialogFragment.Listener {

    /**
     * Incremented in onCreate and decremented in onDestroy. Being static, it counts across every
     * instance, not per fragment.
     */
    public static int instances = 0; // for debug - how many instances of this fragment exists

    public final static String TAG = SearchMeasureFragment.class.getSimpleName();

    /**
     * Obtained in onCreate, before onCreateView, because view setup and loadSettings read
     * preferences from it.
     */
    private SharedPreferences sp;
    private LocalBroadcastManager localBroadcastManager;

    private ViewPager viewPager;
    private DotsPageIndicator dotsPageIndicator;
    private MPagerAdapter pagerAdapter;

    private ViewGroup searchView;
    private ViewGroup measureView;

    private AutofitTextView doserateLabelSearch;
    private AutofitTextView doserateLabelMeasure;
    private AutofitTextView dose_labelSearch;
    private TextView cpmTextviewSearch;
    private TextView cpmTextviewMeasure;
    private TextView doserate_unitsLabelSearch;
    private TextView doserate_unitsLabelMeasure;
    private TextView errorLabelSearch;
    private TextView errorLabelMeasure;
    private AutofitTextView pulses_countMeasure;
    private AutofitTextView time_labelMeasure;
    private Button silent_mode_buttonSearch;
    private Button reset_btnMeasure;
    private Button resetDose;
    private LinearLogGauge linearLogGaugeSearch;
    private LinearLogGauge linearLogGaugeMeasure;
    private TextView temperature_label;
    private TextView ieee_addr_label;
    private TextView fwVersionTextView;
    private TextView battPercent;

    private TimePlot2 plot;

    private AntennaView rssiView;

    private BatteryView batteryView;

    /**
     * Read once in onCreateView and applied by setInitialValues as the starting colour of both
     * dose-rate labels.
     */
    private int normalMedColor;

    private Animation blink_animationMeasure;
    private Animation blink_animationSatIcon;

    private ImageView satIcon;
    private ProgressBar progressBar;
    private ProgressBar progressBarMeasure;
    private ProgressBar progressBarSearch;

    /**
     * Set only by loadSettings: units is either "urh" or "usvh", and doserate_unitsStr is the
     * matching label text appended to absolute error strings.
     */
    private String doserate_unitsStr;
    private String units;

    private TextView queueSizelabel;

    /**
     * Kept between frames so that a broadcast without the RSSI or temperature extra falls back to
     * the last known value instead of zero.
     */
    private int RSSI;
    private byte temperature;

    /**
     * Cached by updateUI so the CPS/CPM and relative/absolute error toggles can redraw their
     * labels at once, without waiting for the next data frame.
     */
    private float doserateSearchUsvh;
    private float doserateMeasureUsvh;
    private long counts_2s;

    private static final String RESET_DOSE_DIALOG_TAG = "reset_dose_dialog";
    private static final String JOURNAL_DELETE_DIALOG_TAG_PREFIX = "journal_delete_dialog_";

    /**
     * Index into the page array passed to setupPages: 0 is search, 1 is measure, 2 is the journal
     * view.
     */
    private static final int JOURNAL_PAGE = 2;

    private MeasureJournalPage journalPage;

    /**
     * Serves a fixed array of views that were inflated up front, not fragments. Each page view is
     * also the key object the pager tracks it by.
     */
    private class MPagerAdapter extends PagerAdapter {

        private View[] pages;

        public MPagerAdapter(FragmentManager fm) {

        }

        /**
         * Must be called before the adapter is set on the pager, because instantiateItem indexes
         * this array directly.
         */
        public void setupPages(View[] pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // do nothing
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Throws if position is outside the array. The array length must therefore equal
            // PAGES_COUNT.
            View v = pages[position];
            // Attach the page view to container.
            container.addView(v);
            // Return the page. This page
            // will also be used as an identification object passed to methods isViewFromObject
            // and destroyItem.
            return v;
        }

        @Override
        public int getCount() {
            // Also drives the number of dots in dotsPageIndicator. It must stay equal to the
            // length of the array given to setupPages.
            return PAGES_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page (view) is associated with object if they are equal
            return view.equals(object);
        }
    }

    private final int PAGES_COUNT = 3;

    /**
     * Set when a measurement starts. The next updateUI then leaves the measure gauge at the zero
     * that resetMeasureScreen drew, and clears the flag.
     */
    private boolean skipFrame = false;

    /**
     * showCPM and showRelErr mirror the show_cpm and show_rel_err preferences. show_dBm is re-read
     * from preferences on every updateUI.
     */
    private boolean  showCPM = true;
    private boolean  showRelErr = true;
    private boolean show_dBm = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
    }

    /**
     * A negative error_search blanks the search error label. error_measure is drawn only when it
     * is above zero, so the -1 default used for a missing extra leaves the measure label
     * unchanged.
     */
    private float error_search = 0; // in percent
    private float error_measure = 0; // in percent
    /**
     * Parsed from preference strings in loadSettings. A stop error of zero or less, the default
     * being -1, means no error-based stop, and the timer message is shown instead.
     */
    private int measure_stop_err = -1;
    private int measure_stop_timer = 0;

    /**
     * Together these detect the moment the device reports that a measurement has ended:
     * prev_measure_state remembers whether the previous frame was still running.
     */
    private boolean measure_started = false;
    private boolean prev_measure_state = false;

    private int PERMISSION_REQUEST_CODE_EXT_STORAGE = 105;

    public static SearchMeasureFragment newInstance() {
        SearchMeasureFragment fragment = new SearchMeasureFragment();

        return fragment;
    }

    /**
     * Requires the host activity to be MainActivitySingle. The device may be null, and most
     * callers check for that before using it.
     */
    private IDevice getDevice() {
        return ((MainActivitySingle) getActivity()).getDevice();
    }

    public SearchMeasureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "fragment created!");

        // Paired with the decrement in onDestroy.
        instances++;

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    private void showResetDoseDialog() {
        // The tag lookup stops a second reset dialog from being stacked when the button is tapped
        // again while one is already open.
        if (getChildFragmentManager().findFragmentByTag(RESET_DOSE_DIALOG_TAG) != null) return;
        AlertDialogFragmentWithAction.newInstance(getString(R.string.reset_dose),
                getString(R.string.fialog_reset_dose_msg)).show(getChildFragmentManager(), RESET_DOSE_DIALOG_TAG);
    }

    @Override
    public void onJournalDatePicked(String tag, long dayStart) {
        if (journalPage != null) {
            journalPage.onDatePicked(tag, dayStart);
        }
    }

    @Override
    public void onJournalEntryDeleteRequested(long id) {
        // The entry id is encoded in the dialog tag so the positive click can recover it. For
        // example, id 42 gives the tag "journal_delete_dialog_42".
        String tag = JOURNAL_DELETE_DIALOG_TAG_PREFIX + id;
        // Showing a dialog after the state is saved would fail on commit, and an existing tag
        // means a dialog for this entry is already open.
        if (getChildFragmentManager().isStateSaved() || getChildFragmentManager().findFragmentByTag(tag) != null) return;
        AlertDialogFragmentWithAction.newInstance(
                getString(R.string.delete),
                getString(R.string.journal_delete_question),
                R.string.delete,
                android.R.string.cancel,
                true
        ).show(getChildFragmentManager(), tag);
    }

    @Override
    public void onAlertDialogPositiveClick(String tag) {
        // Dispatches on the tag. Journal deletes are checked first and return early, so they never
        // fall through to the dose reset branch.
        if (tag != null && tag.startsWith(JOURNAL_DELETE_DIALOG_TAG_PREFIX)) {
            try {
                // Strips the prefix to get the id back, for example "journal_delete_dialog_42"
                // gives 42. A malformed suffix is ignored and nothing is deleted.
                long id = Long.parseLong(tag.substring(JOURNAL_DELETE_DIALOG_TAG_PREFIX.length()));
                MeasureJournal.instance(requireContext()).delete(id);
            } catch (NumberFormatException ignored) {
            }
            return;
        }
        if (RESET_DOSE_DIALOG_TAG.equals(tag)) {
            IDevice dev = getDevice();
            if (dev != null) {
                // resetDose returns false when the command could not be sent, which is reported as
                // no connection; true only confirms that the command is being sent.
                if (!dev.resetDose()) {
                    MyUtils.showRedSnackbar(getString(R.string.no_connection), getParentFragment(), false);
                } else {
                    MyUtils.showGreenSnackbar(getString(R.string.sending_command_to_device), getParentFragment(), false);
                }
            }
        }
    }

    // OnClick listener for CPS/CPM
    private View.OnClickListener cpsCpmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the stored value rather than the field. The apply also fires the preference
            // listener, which reloads all settings through loadSettings.
            showCPM = !sp.getBoolean("show_cpm", true);
            sp.edit().putBoolean("show_cpm", showCPM).apply();

            // Redraws at once from the cached dose rates, so the label switches without waiting
            // for a new frame.
            updateCpmLabel();
        }
    };

    private View.OnClickListener relAbsErrClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern as the CPS/CPM toggle: the stored preference is flipped, then the label
            // is redrawn from the cached error values.
            showRelErr = !sp.getBoolean("show_rel_err", true);
            sp.edit().putBoolean("show_rel_err", showRelErr).apply();

            updateErrLabel();
        }
    };

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Any key
     * change reloads every setting, not just the changed one.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mySharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            loadSettings();
        }
    };

    /**
     * Only writes the preference. The change listener then calls loadSettings, which applies
     * setLinear to both gauges, so one tap switches both.
     */
    private View.OnClickListener linearLogGaugeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean linear = sp.getBoolean("linear_gauge", false);

            if (linear)
                sp.edit().putBoolean("linear_gauge", false).apply();
            else
                sp.edit().putBoolean("linear_gauge", true).apply();
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.silent_mode_button) {
                IDevice dev = getDevice();
                if (dev != null) {
                    // Reads the mode back from the device after setting it, so the button shows
                    // whatever state the device reports.
                    dev.setSilentMode(!dev.isSilentModeActivated());
                    updateSilentModeButton(dev.isSilentModeActivated());
                }
            } else if (v.getId() == R.id.reset_btn) {
                IDevice dev = getDevice();
                if (dev != null) {

                    // Stopping clears prev_measure_state first, so updateMeasurementCondition
                    // treats this as a user stop and shows no auto-stop snackbar. The service's
                    // stopMeasure is used when the service is bound, otherwise the device's own.
                    if (dev.isMeasureStarted()) {
                        prev_measure_state = false;

                        AtomSwiftService s = ((MainActivitySingle) getActivity()).getService();
                        if (s != null)
                            s.stopMeasure();
                        else
                            dev.stopMeasure();

                        reset_btnMeasure.setText(getString(R.string.start_measure));

                    } else {
                        // Starting zeroes the cached error, marks the measurement as running for
                        // the edge detection, and sets skipFrame so the next frame does not redraw
                        // the gauge that resetMeasureScreen zeroes.
                        error_measure = 0;
                        dev.startMeasure();
                        measure_started = true;
                        prev_measure_state = true;

                        skipFrame = true;

                        resetMeasureScreen();

                        reset_btnMeasure.setText(getString(R.string.stop_measure));
                    }
                }
            }
        }
    };

    private View.OnClickListener iconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.satIcon) {
                // A blinking icon is how updateUI signals missing GPS fixes in "h" map mode, so
                // the click reports no signal instead of accuracy.
                if (satIcon.getAnimation() == blink_animationSatIcon) {
                    MyUtils.showRedSnackbar(getString(R.string.no_gps_signal), getParentFragment(), false);
                } else {
                    if (getDevice() != null && getDevice().isGpsReady() && sp.getBoolean("enable_gps", false)) {
                        AtomSwiftService s = ((MainActivitySingle) getActivity()).getService();
                        if (s != null) {
                            // Shows twice the accuracy reported by the map controller, and only
                            // when the device reports GPS ready and GPS is enabled in preferences.
                            float accuracy = 2*s.getMapController().getAccuracy();
                            MyUtils.showGreenSnackbar(getString(R.string.maps_min_accuracy) + " " + accuracy, getParentFragment(), true);
                        }
                    }
                }
            } else if (v.getId() == R.id.rssiView) {
                // Toggles the stored flag only. updateUI re-reads show_dBm on its next frame, so
                // the antenna switches display on the next data broadcast.
                sp.edit().putBoolean("show_dBm", !show_dBm).apply();
            }
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (dotsPageIndicator != null) dotsPageIndicator.selectDot(position);
            // Leaving the journal page hides its soft keyboard so it does not stay open over the
            // search or measure pages.
            if (position != JOURNAL_PAGE && journalPage != null) {
                journalPage.hideKeyboard();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Draws both error labels from the cached fields: as a percentage when showRelErr is set,
     * otherwise as an absolute dose-rate spread. Values above 100 are clamped in the fields
     * themselves, so later redraws see the clamped value too.
     */
    private void updateErrLabel() {
        if (getDevice() == null) return;
        if (showRelErr) {
            if (error_search < 0) {
                errorLabelSearch.setText("");
            } else {
                if (error_search > 100) error_search = 100;
                errorLabelSearch.setText(String.format(Locale.US, "%d%%", Math.round(error_search)));
            }
            // The measure label blinks while the error is above 10% and stops blinking once it
            // drops to 10% or below.
            if (error_measure > 0) {
                if (error_measure > 100) error_measure = 100;

                if (error_measure > 10) {
                    if (errorLabelMeasure.getAnimation() != blink_animationMeasure)
                        errorLabelMeasure.startAnimation(blink_animationMeasure);
                } else {
                    errorLabelMeasure.clearAnimation();
                }

                errorLabelMeasure.setText(String.format(Locale.US, "%.1f%%", error_measure));
            }
        } else {
            if (error_search < 0) {
                errorLabelSearch.setText("");
            } else {
                if (error_search > 100) error_search = 100;

                // Absolute error is the percentage rounded to a whole number times the rounded
                // rate, divided by 100. For example, in usvh with 12.4% and 0.15 µSv/h: 12 × 0.15
                // / 100 = 0.018, shown as "±0.02" followed by the units.
                if (units.equals("urh")) {
                    errorLabelSearch.setText(String.format(Locale.US, "±%.1f " + doserate_unitsStr, MyUtils.round(error_search,0)*MyUtils.round(doserateSearchUsvh*Const.K ,1)/100));

                } else{
                    errorLabelSearch.setText(String.format(Locale.US, "±%.2f " + doserate_unitsStr, MyUtils.round(error_search,0)*MyUtils.round(doserateSearchUsvh,2)/100));

                }
            }
            if (error_measure > 0) {
                if (error_measure > 100) error_measure = 100;

                if (error_measure > 10) {
                    if (errorLabelMeasure.getAnimation() != blink_animationMeasure)
                        errorLabelMeasure.startAnimation(blink_animationMeasure);
                } else {
                    errorLabelMeasure.clearAnimation();
                }

                // The measure page shows two more decimals than the search page in each unit
                // system, both for the rate and for its absolute error, with the error rounded to
                // one decimal first.
                if (units.equals("urh")) {
                    errorLabelMeasure.setText(String.format(Locale.US, "±%.2f " + doserate_unitsStr, MyUtils.round(error_measure, 1)*MyUtils.round(doserateMeasureUsvh*Const.K, 2)/100));

                } else{
                    errorLabelMeasure.setText(String.format(Locale.US, "±%.4f " + doserate_unitsStr, MyUtils.round(error_measure, 1)*MyUtils.round(doserateMeasureUsvh, 4)/100));

                }
            }
        }
    }

    /**
     * Edge detector run on each frame after measure_started has been updated. When a running
     * measurement turns into a stopped one, it resets the button text once and explains which stop
     * rule fired.
     */
    private void updateMeasurementCondition()
    {

        if (measure_started)
            prev_measure_state = true;
        else
        {
            if(prev_measure_state)
            {
                prev_measure_state = false;
                reset_btnMeasure.setText(getString(R.string.start_measure));

                // With a stop error of 5 and a final error of 4.96, rounding gives 5.0 ≤ 5, so the
                // error message is shown. Otherwise, including when the error rule is off, the
                // timer message is shown.
                if(measure_stop_err > 0 && (MyUtils.round(error_measure, 1) <= measure_stop_err))
                {
                    MyUtils.showGreenSnackbar(getString(R.string.measure_stop_text) + measure_stop_err + "%", getParentFragment(), false);
                }
                else
                {
                    MyUtils.showGreenSnackbar(getString(R.string.measure_stop_timer_text) + measure_stop_timer + " " + getString(R.string.second), getParentFragment(), false);
                }
            }
        }
    }

    /**
     * Converts the cached dose rate to a count rate as rate × (100 × sensitivity / 60). For
     * example, rate 0.2 with sensitivity 30 gives 0.2 × 50 = 10 ("CPM: 10"), and CPS is that
     * divided by 60, 0.17, shown as "CPS: 0.2".
     */
    private void updateCpmLabel()
    {
        if (getDevice() == null) return;
        if (showCPM) {
            cpmTextviewSearch.setText(String.format(Locale.US, "CPM: %.0f", doserateSearchUsvh*(100.0f*getDevice().getSensitivity()/60.0f)));
            cpmTextviewMeasure.setText(String.format(Locale.US, "CPM: %.0f", doserateMeasureUsvh*(100.0f*getDevice().getSensitivity()/60.0f)));
        } else {
            cpmTextviewSearch.setText(String.format(Locale.US, "CPS: %.1f", (doserateSearchUsvh*(100.0f*getDevice().getSensitivity()/60.0f))/60.0f));
            cpmTextviewMeasure.setText(String.format(Locale.US, "CPS: %.1f", (doserateMeasureUsvh*(100.0f*getDevice().getSensitivity()/60.0f))/60.0f));
        }
    }

    /**
     * Renders one full frame, called from the data broadcast and from synchronizeUi. Order
     * matters: the dose rates are cached before updateCpmLabel, the error fields are set before
     * updateErrLabel, and measure_started is set before updateMeasurementCondition reads it.
     */
    private void updateUI(float doserate_search_usvh, float dose, long cps, float error_search, boolean silentMode, float doserate_measure,long measure_time, float error_measure, long pulses, long RSSI,
                          byte temperature, byte batt, boolean gps_ready, boolean isbattChrg, boolean isOverload, String deviceAddr, String fwRevision, int connectionState, int qsize, boolean m_started)
    {

        // A non-empty device command queue shows its size next to a spinner. An empty queue hides
        // both.
        if(qsize == 0) {
            queueSizelabel.setVisibility(View.INVISIBLE);
            queueSizelabel.setText("");
            progressBar.setVisibility(View.INVISIBLE);
        }
        else{
            queueSizelabel.setText(Integer.toString(qsize));
            queueSizelabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Doserate
        String dr_search;
        String dr_measure;

        // In urh mode the rates are scaled by Const.K and the dose by 100 before formatting. In
        // usvh mode the raw values are shown.
        if (units.equals("urh")) {
            dr_search = String.format(Locale.US, "%.1f", doserate_search_usvh*Const.K);
            dose_labelSearch.setText(String.format(Locale.US, "%.3f %s", dose*100, getString(R.string.dose_units_ur)));
            dr_measure = String.format(Locale.US, "%.2f",doserate_measure*Const.K);
        } else {
            dr_search = String.format(Locale.US, "%.2f", doserate_search_usvh);
            dose_labelSearch.setText(String.format(Locale.US, "%.3f %s", dose, getString(R.string.dose_units_usv)));
            dr_measure = String.format(Locale.US, "%.4f", doserate_measure);
        }

        // Overload condition
        if (isOverload) {
            dr_search = getString(R.string.overload);
            dr_measure = getString(R.string.overload);
        }

        doserateLabelSearch.setText(dr_search);
        doserateLabelMeasure.setText(dr_measure);

        // The label turns red if the rate exceeds any of the three device levels. For example,
        // with levels 0.3, 1 and 10 and a rate of 0.5, the first check already matches and the
        // loop breaks. Only if no level is exceeded does it end on the accent colour.
        for (int i = 1; i <= 3; i++) {
            if ((doserate_search_usvh > getDevice().getILevel(i)) || isOverload) {
                doserateLabelSearch.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_500));
                break;
            } else
                doserateLabelSearch.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_accent));
        }

        // Set red color if doserate major than level
        for (int i = 1; i <= 3; i++) {
            if ((doserate_measure > getDevice().getILevel(i)) || isOverload) {
                doserateLabelMeasure.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_500));
                break;
            } else
                doserateLabelMeasure.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_accent));
        }

        // save for CPS<->CPM switch
        doserateMeasureUsvh = doserate_measure;
        doserateSearchUsvh = doserate_search_usvh;
        counts_2s = cps;
        updateCpmLabel();

        // The gauge takes the rate × 100. loadSettings sets its divider to 1 for urh or 100 for
        // usvh.
        linearLogGaugeSearch.setValueAnimate(doserate_search_usvh * 100);

        this.error_search = error_search;

        updateErrLabel();

        updateSilentModeButton(silentMode);

        // do not update measurement gauge if SKIP request received
        if(skipFrame)
            skipFrame = false;
        else
            linearLogGaugeMeasure.setValueAnimate(doserate_measure * 100);

        measure_started = m_started;

        // m_time
        // convert milliseconds to hours:minutes:seconds
        long m_time_sec = Math.round(measure_time / 1000.0);

        // Milliseconds are rounded to whole seconds, then split. For example, 3725400 ms gives
        // 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05". Hours are not wrapped at 24.
        int m_time_s = (int) (m_time_sec % 60);
        int m_time_m = (int) ((m_time_sec/60) % 60);
        int m_time_h = (int) (m_time_sec/3600);

        String m_time_str = String.format(Locale.US, "%d:%02d:%02d",m_time_h, m_time_m, m_time_s);
        this.error_measure = error_measure;

        updateErrLabel();
        updateMeasurementCondition();

        pulses_countMeasure.setText(Long.toString(pulses));
        time_labelMeasure.setText(m_time_str);

        fwVersionTextView.setText(fwRevision);

        // GPS icon
        if(sp.getBoolean("enable_gps", false)) {
            // The icon is red and blinking without a fix only in "h" map mode. With GPS enabled in
            // any other mode it is plain blue, and with GPS disabled it is grey. Each branch
            // clears a leftover blink.
            if ("h".equals(sp.getString("maps_mode", ""))) {
                if (gps_ready) {
                    satIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.app_accent));
                    if (satIcon.getAnimation() == blink_animationSatIcon) {
                        satIcon.clearAnimation();
                    }
                } else {
                    satIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.red_500));
                    if (satIcon.getAnimation() != blink_animationSatIcon)
                        satIcon.startAnimation(blink_animationSatIcon);
                }
            } else{
                satIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.blue_600));
                if (satIcon.getAnimation() == blink_animationSatIcon) {
                    satIcon.clearAnimation();
                }
            }
        }else{
            satIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.app_icon_disabled));
            if (satIcon.getAnimation() == blink_animationSatIcon) {
                satIcon.clearAnimation();
            }
        }

        // The data receiver passes -1 when the battery extra is missing, and a negative value or
        // charging state always shows the battery icon instead of the percentage.
        if (batt > 100)
            batt = 100;


        if(batt >=0 && !isbattChrg) {
            battPercent.setText(Integer.toString(batt) + "%");
            if(sp.getBoolean("batt_percent", false)) {
                showPercent();
            } else {
                showBatt();
            }
        }
        else {
            batteryView.setVisibility(View.VISIBLE);
            battPercent.setVisibility(View.INVISIBLE);
        }

        batteryView.showBattery(batt, isbattChrg);

        show_dBm = sp.getBoolean("show_dBm", false);

        // Device type 7 shows an app icon in place of the signal antenna. Every other type shows
        // the RSSI bars or the dBm value.
        if(getDevice().getDeviceType() == 7)
            rssiView.showAtomSpectraAppIcon();
        else
            rssiView.showAntenna(RSSI, show_dBm);

        // Fahrenheit is truncated by the int cast. For example, 25 °C gives 77 °F, and -1 °C gives
        // 30.2, shown as 30 °F.
        if ("c".equals(sp.getString("temp_units", "c")))
            temperature_label.setText(Integer.toString(temperature) + "°C");
        else
            temperature_label.setText(Integer.toString((int)(temperature*1.8f+32)) + "°F");

        // When connected or connecting, an empty or null address shows the connecting text until
        // the device address is known.
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            ieee_addr_label.setText(R.string.disconnected);
        } else {
            ieee_addr_label.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_text_tertiary));

            if ((deviceAddr == null) || (deviceAddr.length() == 0)) {
                ieee_addr_label.setText(R.string.connecting);
            } else {
                ieee_addr_label.setText(deviceAddr);
            }
        }
    }

    // Reset variables on measurement screen
    private void resetMeasureScreen(){
        // Zeroes the measure page at the start of a new measurement, using the same decimal count
        // as updateUI for the current units.
        if(units.equals("urh")) {
            doserateLabelMeasure.setText(String.format(Locale.US, "%.2f", 0.0f));
        } else {
            doserateLabelMeasure.setText(String.format(Locale.US, "%.4f", 0.0f));
        }

        pulses_countMeasure.setText("0");
        errorLabelMeasure.setText("");
        time_labelMeasure.setText("00:00:00");
        if(showCPM)
            cpmTextviewMeasure.setText("CPM: 0");
        else
            cpmTextviewMeasure.setText(String.format(Locale.US, "CPS: %.1f", 0.0f));
        linearLogGaugeMeasure.setValueAnimate(0);
    }

    /**
     * The colour and the text both reflect the passed state, so callers pass the state read back
     * from the device.
     */
    private void updateSilentModeButton(boolean silentModeEnabled)
    {
        silent_mode_buttonSearch.setTextColor(ContextCompat.getColor(requireContext(), silentModeEnabled ? R.color.app_accent : R.color.app_text_secondary));
        if (silentModeEnabled)
            silent_mode_buttonSearch.setText(R.string.disable_silent_mode);
        else
            silent_mode_buttonSearch.setText(R.string.enable_silent_mode);
    }

    /**
     * Disables the command buttons while the device command queue is non-empty, so no new command
     * is queued behind pending ones.
     */
    private void block_controls(boolean state)
    {
        silent_mode_buttonSearch.setEnabled(!state);
        resetDose.setEnabled(!state);
        reset_btnMeasure.setEnabled(!state);
    }

    /**
     * Builds the frame, then the search and measure pages in the layout for the current
     * orientation, then the journal page and the pager. loadSettings is called only after the
     * gauges, plot and unit labels exist, and setInitialValues runs last because it also touches
     * the status bar views found after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        normalMedColor = ContextCompat.getColor(requireContext(), R.color.app_accent);

        final View v = inflater.inflate(R.layout.dosimeter_fragment_frame, container, false);

        viewPager = v.findViewById(R.id.viewpager);
        dotsPageIndicator = v.findViewById(R.id.dotsindicator);

        if (dotsPageIndicator != null) {
            dotsPageIndicator.setPagesCount(PAGES_COUNT);
            dotsPageIndicator.selectDot(0);
        }

        // Inflated with the pager as parent but not attached. The adapter attaches it when the
        // pager instantiates page 0.
        searchView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.search_fragment_layout_withplot_vertical : R.layout.search_fragment_layout_withplot_horizontal, viewPager, false);

        cpmTextviewSearch = searchView.findViewById(R.id.cpm_textview);

        linearLogGaugeSearch = searchView.findViewById(R.id.log_gauge);
        linearLogGaugeSearch.setOnClickListener(linearLogGaugeClick);

        doserateLabelSearch = searchView.findViewById(R.id.med_label);

        dose_labelSearch = searchView.findViewById(R.id.dose_label);

        doserate_unitsLabelSearch = searchView.findViewById(R.id.units_label);

        errorLabelSearch = searchView.findViewById(R.id.error_label);

        silent_mode_buttonSearch = searchView.findViewById(R.id.silent_mode_button);
        silent_mode_buttonSearch.setOnClickListener(buttonListener);
        silent_mode_buttonSearch.setVisibility(View.VISIBLE);

        resetDose = searchView.findViewById(R.id.resetDose);
        resetDose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDoseDialog();
            }
        });

        progressBarSearch = searchView.findViewById(R.id.progressBar2);
        plot = searchView.findViewById(R.id.plot);
        // 90 points at a 2000 ms step span 180 seconds of search history on the plot.
        plot.setMaxPointCount(90);
        plot.setTimeStep(2000);

        measureView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.measure_fragment_layout_new_vertical : R.layout.measure_fragment_layout_new_horizontal, viewPager, false);

        cpmTextviewMeasure = measureView.findViewById(R.id.cpmMeasure);

        linearLogGaugeMeasure = measureView.findViewById(R.id.log_gauge);
        linearLogGaugeMeasure.setOnClickListener(linearLogGaugeClick);

        doserateLabelMeasure = measureView.findViewById(R.id.doserate_label);

        doserate_unitsLabelMeasure = measureView.findViewById(R.id.units_label);

        errorLabelMeasure = measureView.findViewById(R.id.error_label);

        reset_btnMeasure = measureView.findViewById(R.id.reset_btn);
        reset_btnMeasure.setOnClickListener(buttonListener);
        // Stays disabled until synchronizeUi finds a device and enables it.
        reset_btnMeasure.setEnabled(false);

        progressBarMeasure = measureView.findViewById(R.id.progressBar2);
        time_labelMeasure = measureView.findViewById(R.id.time_label);
        pulses_countMeasure = measureView.findViewById(R.id.pulses_count);

        blink_animationMeasure = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);

        // Receives the saved state so the journal can restore what it stored in
        // onSaveInstanceState.
        journalPage = new MeasureJournalPage(this, viewPager, savedInstanceState);

        // Fill pages of pager
        pagerAdapter = new MPagerAdapter(getChildFragmentManager());
        pagerAdapter.setupPages(new View[]{searchView, measureView, journalPage.getView()});

        // A limit of two with three pages keeps every page alive, which the adapter's no-op
        // destroyItem relies on.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.setAdapter(pagerAdapter);

        cpmTextviewMeasure.setOnClickListener(cpsCpmClick);
        cpmTextviewSearch.setOnClickListener(cpsCpmClick);
        errorLabelMeasure.setOnClickListener(relAbsErrClick);
        errorLabelSearch.setOnClickListener(relAbsErrClick);

        // Read user preferences for application
        loadSettings();

        // Read here before any frame arrives, so a disconnect broadcast draws the antenna in the
        // stored dBm mode.
        show_dBm = sp.getBoolean("show_dBm", false);
        rssiView = v.findViewById(R.id.rssiView);
        rssiView.setOnClickListener(iconListener);
        batteryView = v.findViewById(R.id.batteryView);
        temperature_label = v.findViewById(R.id.temperature);
        ieee_addr_label = v.findViewById(R.id.ieee_addr);
        satIcon = v.findViewById(R.id.satIcon);
        satIcon.setOnClickListener(iconListener);
        blink_animationSatIcon = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);
        fwVersionTextView = v.findViewById(R.id.fwVersionTextView);
        progressBar = v.findViewById(R.id.progressBar);
        queueSizelabel = v.findViewById(R.id.queue_size);

        battPercent = v.findViewById(R.id.batt_percent);

        fwVersionTextView.setText("");
        temperature_label.setText("");
        ieee_addr_label.setText("");
        queueSizelabel.setText("");

        battPercent.setText("??%");
        battPercent.setVisibility(View.INVISIBLE);

        if (sp.getBoolean("batt_percent", false)) {
            showPercent();
        } else {
            showBatt();
        }

        // Tapping switches between icon and percentage, except while charging, and stores the
        // choice so later frames and future views use it.
        v.findViewById(R.id.batteryBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (batteryView.isBattCharging())
                    return;
                if (batteryView.getVisibility() == View.INVISIBLE) {
                    showBatt();
                    sp.edit().putBoolean("batt_percent", false).apply();
                } else {
                    showPercent();
                    sp.edit().putBoolean("batt_percent", true).apply();
                }
            }
        });

        setInitialValues();

        return v;
    }

    private void showBatt() {
        battPercent.setVisibility(View.INVISIBLE);
        batteryView.setVisibility(View.VISIBLE);
    }

    private void showPercent() {
        battPercent.setVisibility(View.VISIBLE);
        batteryView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows placeholder values and hides both dose-rate numbers behind spinners. The data
     * broadcast later swaps the spinners for the labels.
     */
    private void setInitialValues() {

        if(showCPM)
        {
            cpmTextviewSearch.setText("CPM: 0");
            cpmTextviewMeasure.setText("CPM: 0");
        }else {
            cpmTextviewSearch.setText(String.format(Locale.US, "CPS: %.1f",0.0f));
            cpmTextviewMeasure.setText(String.format(Locale.US, "CPS: %.1f",0.0f));
        }

        // Reads the units from preferences directly. The zero uses one decimal in urh and two
        // otherwise, which differs from the four used by resetMeasureScreen.
        boolean isUrh = "urh".equals(sp.getString("units", "urh"));

        if (isUrh) {
            doserateLabelSearch.setText(String.format(Locale.US, "%.1f", 0.0f));
            doserateLabelMeasure.setText(String.format(Locale.US, "%.1f", 0.0f));
        }else {
            doserateLabelSearch.setText(String.format(Locale.US, "%.2f", 0.0f));
            doserateLabelMeasure.setText(String.format(Locale.US, "%.2f", 0.0f));
        }

        errorLabelSearch.setText("");
        linearLogGaugeSearch.setValueAnimate(1.0f);
        doserateLabelSearch.setTextColor(normalMedColor);
        linearLogGaugeSearch.setValue(1.0f);
        doserate_unitsLabelSearch.setText("");

        dose_labelSearch.setText("0");

        errorLabelMeasure.setText("");
        linearLogGaugeMeasure.setValueAnimate(1.0f);
        doserateLabelMeasure.setTextColor(normalMedColor);
        linearLogGaugeMeasure.setValue(1.0f);
        doserate_unitsLabelMeasure.setText("");
        time_labelMeasure.setText("00:00:00");
        pulses_countMeasure.setText("");

        satIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.app_icon_disabled));

        queueSizelabel.setText("");
        ieee_addr_label.setText("");
        fwVersionTextView.setText("");
        temperature_label.setText("");

        progressBarSearch.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.VISIBLE);

        doserateLabelSearch.setVisibility(View.GONE);
        doserateLabelMeasure.setVisibility(View.GONE);
    }

    /**
     * Applies display settings to the views and fields. It runs from onCreateView, from onStart
     * and on every preference change, so it must only touch views created before its first call.
     */
    private void loadSettings() {
        String _units = sp.getString("units", "urh");

        linearLogGaugeSearch.setLinear(sp.getBoolean("linear_gauge", false));
        linearLogGaugeMeasure.setLinear(sp.getBoolean("linear_gauge", false));

        if (_units.equals("urh")) {
            units = "urh";
            doserate_unitsStr = getString(R.string.units_urh);
            // Matches the × 100 scaling in updateUI: urh gauges divide by 1, usvh gauges by 100.
            linearLogGaugeSearch.setDivider(1.0f);
            linearLogGaugeMeasure.setDivider(1.0f);
            plot.uSvh(false);
        } else {
            units = "usvh";
            doserate_unitsStr = getString(R.string.units_usvh);
            linearLogGaugeSearch.setDivider(100.0f);
            linearLogGaugeMeasure.setDivider(100.0f);
            plot.uSvh(true);
        }

        showCPM = sp.getBoolean("show_cpm", true);
        showRelErr = sp.getBoolean("show_rel_err", true);

        doserate_unitsLabelSearch.setText(doserate_unitsStr);
        doserate_unitsLabelMeasure.setText(doserate_unitsStr);

        // Both values are stored as strings and parsed here. The defaults -1 and 0 leave the error
        // stop off and the timer at zero.
        measure_stop_err = Integer.parseInt(sp.getString("measure_stop_criteria", "-1"));
        measure_stop_timer = Integer.parseInt(sp.getString("measure_stop_timer", "0"));

        linearLogGaugeSearch.invalidate();
        linearLogGaugeMeasure.invalidate();
        // Lets the journal redraw in the new settings. The check covers the call from the
        // preference listener after the journal page is gone.
        if (journalPage != null) journalPage.onSettingsChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no broadcast reaches views while the
        // fragment is paused.
        localBroadcastManager.unregisterReceiver(mGattUpdateReceiver);
        linearLogGaugeSearch.onPause();
        linearLogGaugeMeasure.onPause();
        journalPage.onPause();
    }

    /**
     * Handles the device broadcasts and the "service_binded" action. Connection actions toggle
     * controls and spinners. The queue action updates the queue indicator and returns. The data
     * action reads every extra and hands them to updateUI and the plot.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops broadcasts that arrive while the fragment is detached, since getDevice and the
            // resource calls need the host activity.
            if (getActivity() == null || !isAdded()) return;

            final String action = intent.getAction();
            if("service_binded".equals(action)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread so a full redraw from device state happens once
                        // the service becomes available.
                        synchronizeUi();
                    }
                });
            }
            if ("com.mitavio.scid.ACTION_QUEUE_CHANGED".equals(action))  {
                IDevice dev = getDevice();
                if (dev != null) {
                    int qsize = dev.getQueueSize();
                    // While commands are pending, controls are locked. When the queue drains, the
                    // gauge level markers are refreshed from the device, scaled by Const.K.
                    if (qsize > 0) {
                        block_controls(true);
                        queueSizelabel.setText(Integer.toString(qsize));
                        queueSizelabel.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        block_controls(false);
                        float K = Const.K;
                        linearLogGaugeSearch.setMarker(dev.getILevel(1)*K, 0);
                        linearLogGaugeSearch.setMarker(dev.getILevel(2)*K, 1);
                        linearLogGaugeSearch.setMarker(dev.getILevel(3)*K, 2);
                        linearLogGaugeSearch.invalidate();

                        linearLogGaugeMeasure.setMarker(dev.getILevel(1)*K, 0);
                        linearLogGaugeMeasure.setMarker(dev.getILevel(2)*K, 1);
                        linearLogGaugeMeasure.setMarker(dev.getILevel(3)*K, 2);
                        linearLogGaugeMeasure.invalidate();

                        queueSizelabel.setVisibility(View.INVISIBLE);
                        queueSizelabel.setText("");
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }

            if ("com.mitavio.scid.ACTION_CONNECTED".equals(action)) {
                ieee_addr_label.setText(R.string.connected);
                silent_mode_buttonSearch.setEnabled(true);
                resetDose.setEnabled(true);
            } else if ("com.mitavio.scid.ACTION_DISCONNECTED".equals(action)) {
                ieee_addr_label.setText(R.string.disconnected);
                // -120 is drawn as the weakest signal after a disconnect.
                rssiView.showAntenna(-120, show_dBm);
            } else if ("com.mitavio.scid.ACTION_CONNECTING".equals(action)) {
                doserateLabelSearch.setVisibility(View.INVISIBLE);
                progressBarSearch.setVisibility(View.VISIBLE);
                doserateLabelMeasure.setVisibility(View.INVISIBLE);
                progressBarMeasure.setVisibility(View.VISIBLE);

                silent_mode_buttonSearch.setEnabled(false);
                resetDose.setEnabled(false);
            } else if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(action)) {
                progressBarSearch.setVisibility(View.GONE);
                doserateLabelSearch.setVisibility(View.VISIBLE);
                progressBarMeasure.setVisibility(View.GONE);
                doserateLabelMeasure.setVisibility(View.VISIBLE);

                // Each data frame hides the spinners and shows the numbers, and re-enables all
                // controls only when the command queue is empty.
                silent_mode_buttonSearch.setEnabled(false);
                resetDose.setEnabled(true);

                // Get Data from EXTRAS
                long cps = intent.getLongExtra("com.mitavio.scid.EXTRA_DATA_LONG_2S", 0);
                float doserate_search = intent.getFloatExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_INTENSITY", 0);
                float error_search = intent.getFloatExtra("com.mitavio.scid.EXTRA_SEARCH_ERROR", 0);
                float dose = intent.getFloatExtra("com.mitavio.scid.EXTRA_DATA_FLOAT_DOSE", 0);

                float doserate_measure = intent.getFloatExtra("com.mitavio.scid.EXTRA_DOSERATE_MEASURE", 0);
                // Defaults to -1, so a frame without a measure error leaves the measure error
                // label as it was.
                float error_measure = intent.getFloatExtra("com.mitavio.scid.EXTRA_ERROR_MEASURE", -1);

                long measure_time = intent.getLongExtra("com.mitavio.scid.EXTRA_MEASURE_TIME", 0);
                long pulses = intent.getLongExtra("com.mitavio.scid.EXTRA_PULSES_MEASURE", 0);
                boolean gps_ready = intent.getBooleanExtra("com.mitavio.scid.EXTRA_GPS_READY", false);

                byte batt = intent.getByteExtra("com.mitavio.scid.EXTRA_DATA_BYTE_BATTERY", (byte) -1);
                temperature = intent.getByteExtra("com.mitavio.scid.EXTRA_DATA_BYTE_TEMPERATURE", temperature);
                String deviceAddr = intent.getStringExtra("com.mitavio.scid.EXTRA_DATA_STRING_ADDRESS");
                boolean m_started = intent.getBooleanExtra("com.mitavio.scid.EXTRA_MEASURE_RUNNING", false);
                IDevice dev = getDevice();
                if (dev != null) {

                    int qsize = dev.getQueueSize();
                    if (qsize == 0)
                        block_controls(false);

                    if (dev.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                        dev.getRssi();
                    }

                    // The RSSI extra falls back to the stored field, keeping the last value when a
                    // frame omits it.
                    RSSI = intent.getIntExtra("com.mitavio.scid.EXTRA_DATA_RSSI", RSSI);

                    updateUI(doserate_search, dose, cps, error_search, dev.isSilentModeActivated(),
                            doserate_measure, measure_time, error_measure, pulses,
                            RSSI, temperature, batt, gps_ready,
                            dev.isBattCharging(), dev.isOverload(), deviceAddr, dev.getFirmwareRevision(), dev.getConnectionState(), dev.getQueueSize(), m_started);

                    // Each frame adds one plot point stamped with the phone's current time and the
                    // raw search rate.
                    plot.addPoint(java.lang.System.currentTimeMillis(), doserate_search);
                    plot.invalidate();
                }
            }
        }
    };

    /**
     * Rebuilds the whole screen from the device instead of broadcasts: button visibility by the
     * stored device type, measure button state, the plot from history, one updateUI frame and the
     * gauge markers. Called from onResume and when the service binds.
     */
    private void synchronizeUi()
    {
        final IDevice device = getDevice();
        int device_type = sp.getInt("lastdevicetype", 0);

        // the silent mode button is only shown for device type 1, the temperature is hidden for type 8
        if (device_type == 1) {
            silent_mode_buttonSearch.setVisibility(View.VISIBLE);
        } else {
            if (device_type == 8) {
                temperature_label.setVisibility(View.GONE);
            }
            silent_mode_buttonSearch.setVisibility(View.GONE);
        }

        if (device != null) {
            if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                if (!device.getSearchHistory().isEmpty()) {
                    progressBarSearch.setVisibility(View.GONE);
                    progressBarMeasure.setVisibility(View.GONE);
                }
            }

            resetDose.setVisibility(View.VISIBLE);

            reset_btnMeasure.setEnabled(true);
            if (device.isMeasureStarted()) {
                reset_btnMeasure.setText(getString(R.string.stop_measure));
            } else {
                reset_btnMeasure.setText(getString(R.string.start_measure));
            }

            List<Float> searchHistory = device.getSearchHistory();
            List<Long> searchHistoryX = device.getSearchHistoryX();
            // Only pairs present in both lists are plotted. For example, 90 rates and 88 times
            // give 88 points, and the plot is cleared only when there is at least one.
            int s = searchHistory.size();
            int sx = searchHistoryX.size();
            s = Math.min(s, sx);

            if (s > 0) {
                plot.clear();

                for (int i = 0; i < s; i++) {
                    plot.addPoint(searchHistoryX.get(i), searchHistory.get(i));
                }

                plot.invalidate();
            }

            // Both errors are multiplied by this preference, default 1. For example, a search
            // error of 8% with a value of 2 is shown as 16%.
            int confidence = Integer.parseInt(sp.getString("confidence_interval", "1"));

            // Without history there is no frame to show, so the placeholders from setInitialValues
            // stay until data arrives.
            if (!device.getSearchHistory().isEmpty()) {
                updateUI(device.getIntensity(), device.getDose(), device.getCounts2Sec(), device.getSearchError() * confidence, device.isSilentModeActivated(),
                        device.getDoserateMeasure(), device.getMeasureTime(), device.getErrorMeasure() * confidence, device.getPulsesMeasure(),
                        device.getRssi(), device.getTemperature(), device.getBatt(), device.isGpsReady(),
                        device.isBattCharging(), device.isOverload(), device.getDeviceAddr(), device.getFirmwareRevision(), device.getConnectionState(), device.getQueueSize(), device.isMeasureStarted());
            }

            float K = Const.K;
            linearLogGaugeSearch.setMarker(device.getILevel(1)*K, 0);
            linearLogGaugeSearch.setMarker(device.getILevel(2)*K, 1);
            linearLogGaugeSearch.setMarker(device.getILevel(3)*K, 2);
            linearLogGaugeSearch.invalidate();

            linearLogGaugeMeasure.setMarker(device.getILevel(1)*K, 0);
            linearLogGaugeMeasure.setMarker(device.getILevel(2)*K, 1);
            linearLogGaugeMeasure.setMarker(device.getILevel(3)*K, 2);
            linearLogGaugeMeasure.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Synchronizes from device state before registering the receiver, so the screen is current
        // even if no broadcast follows.
        synchronizeUi();

        IntentFilter filter = AtomSwiftService.makeGattUpdateIntentFilter();
        filter.addAction("service_binded");
        localBroadcastManager.registerReceiver(mGattUpdateReceiver, filter);
        linearLogGaugeSearch.onResume();
        linearLogGaugeMeasure.onResume();
        journalPage.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before loadSettings so a change made during this start is not missed. It is
        // removed again in onStop.
        sp.registerOnSharedPreferenceChangeListener(mySharedPreferenceChangeListener);

        loadSettings();
    }

    @Override
    public void onStop() {
        super.onStop();
        sp.unregisterOnSharedPreferenceChangeListener(mySharedPreferenceChangeListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the journal page store its own state. It is restored by passing the bundle to its
        // constructor in onCreateView.
        if (journalPage != null) journalPage.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (journalPage != null) journalPage.onDestroyView();
        // Cleared after the page tears down, so the null checks in the date-pick callback and in
        // loadSettings drop any later calls.
        journalPage = null;
    }
}
