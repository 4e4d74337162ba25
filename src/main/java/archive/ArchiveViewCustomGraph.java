/*
 * Shows one day of stored measurements as a time graph with a toolbar of display options, and
 * starts archive export. The lifecycle methods wire up views, preferences and broadcast receivers,
 * and ArchiveViewModel LiveData then drives the fragment. The UI state toggles the spinner, the
 * progress page, the snackbar and the alert dialog. getGraphData replaces the plotted series
 * through setGraphData, and getLatestData extends it through appendDataToGraph; both keep a
 * running max, min, sum and average of the metric picked by sp_arch_set_metric. Toolbar buttons
 * and volume-key broadcasts only write preferences, and the preference listener feeds those
 * changes back into labels and the formatter. Export goes through checkStoragePermission, which
 * may defer tryToExport to a permission callback or to onResume.
 */
package archive;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import custom_views.GraphViewMinimap;
import custom_views.LabelFormatter;
import custom_views.PointD;
import custom_views.ProgressView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import model.MeasureResult;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.IDevice;

import ui.MainActivitySingle;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import utils.MyUtils;

public class ArchiveViewCustomGraph extends Fragment {
    public static final String LOG_TAG = "ArchiveView";
    /** Значение по умолчанию и границы числа меток оси Y (настройка «ylabelcount»). */
    private static final int Y_LABELS_DEFAULT = 6;
    private static final int Y_LABELS_MIN = 2;
    private static final int Y_LABELS_MAX = 99;
    /**
     * Static count of live fragments in the process: onCreate increments it and onDestroy
     * decrements it.
     */
    public static int instances = 0;
    /**
     * Set when the user is sent to the all-files-access settings screen from
     * checkStoragePermission. onResume clears it and retries export only when it was set, so an
     * ordinary resume never starts an export.
     */
    private boolean waitingForManageStoragePermission = false;
    /**
     * Лаунчер запроса legacy-разрешений (READ/WRITE_EXTERNAL_STORAGE) — для API < 30.
     * Если хотя бы одно выдано → {@link ArchiveViewModel#tryToExport()}; на отказе просто ничего.
     */
    private final ActivityResultLauncher<String[]> legacyStoragePermissionsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // A key missing from the result map yields null, and Boolean.TRUE.equals
                        // treats null as not granted. Granting only one of the two permissions is
                        // enough to go on with export.
                        Boolean readGranted = result.get(Manifest.permission.READ_EXTERNAL_STORAGE);
                        Boolean writeGranted = result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (Boolean.TRUE.equals(readGranted) || Boolean.TRUE.equals(writeGranted)) {
                            this.archiveViewModel.tryToExport();
                        }
                    });
    public static final String TAG = ArchiveViewCustomGraph.class.getSimpleName();
    Locale appLocale;
    private GraphViewMinimap graphView;
    /**
     * The plotted points, passed to graphView once by setSeries in onCreateView. The field is
     * never reassigned, so setGraphData, appendDataToGraph and clearGraphData change the graph
     * data by mutating this same list.
     */
    private List<PointD> series = new ArrayList<>();
    private TextView currentGraph;
    private ImageView arch_settings;
    private LinearLayout arch_toolbar_layout;
    private View mainView;
    private ViewSwitcher viewSwitcher;
    private CheckBox fixedDx;
    private MaterialShowcaseView showcaseView;
    /**
     * Started from setGraphData on every data load. Its item listener stores the shown view in
     * showcaseView so that onDestroy can hide it.
     */
    private MaterialShowcaseSequence sequence;
    /**
     * Main-thread handler that delays show_progressbar. Removing all of its callbacks cancels a
     * show that is still pending.
     */
    private Handler spinner_handler;
    private TextView infoText;
    private TextView average_intensity_textview;
    private TextView unitsLabel;
    private TextView searchModeText;
    private Button i13button;
    private Button x14button;
    private Button medbutton;
    private Button minmaxbutton;
    private Button decimbutton;
    private Button yscalebutton;
    private Button metric_button;
    /**
     * Text colors for the on and off states of the toggle buttons. They are resolved in
     * onCreateView before setToolbarButtonsState and the click handlers use them.
     */
    private int highlight_color;
    private int normal_button_color;
    /**
     * Format and multiplier used by labelFormatter.Y. setUnits overwrites both for the chosen
     * metric and unit, so these initial values only hold until the first setUnits call.
     */
    private String units_format = "%.1f";
    private float urh_k = 100.0f;
    private ProgressBar progressBar;
    private ProgressView progressView;
    private TextView pointsCountLabel;
    private IDevice device;
    private AlertDialog alertDialog;
    private LocalBroadcastManager localBroadcastManager;
    private ArchiveViewModel archiveViewModel;
    /**
     * True from showProgressDialog until the UI state hides the progress dialog. While it is set,
     * buttonClick will not open the archive list.
     */
    private boolean ignoreClicks = false;
    /**
     * Cached copy of sp_arch_set_metric: 0 DR, 1 cps, 2 temperature, 3 pressure. It picks which
     * MeasureResult field setGraphData and appendDataToGraph plot, and how
     * display_average_intensity formats its value. It is loaded in onCreateView and refreshed by
     * the preference listener.
     */
    private int metric_id = 0;
    /**
     * Which statistic the average label shows: 0 average, 1 max, 2 min. It is persisted as
     * sp_arch_set_intensity_sw.
     */
    private int average_intencity_switch = 0;

    private final LabelFormatter labelFormatter = new LabelFormatter() {
        @Override
        public String X(double x) {
            // The offset is taken for the instant itself, so daylight saving is respected.
            // Example: x = 3,600,000 with a +3 h offset (10,800,000) gives 14,400 s, which splits
            // into 0 s, 0 min and 4 h, shown as 04:00:00. The % 24 drops the day part.
            long gmt_offset = TimeZone.getDefault().getOffset((long) x);
            long time = ((long) x + gmt_offset) / 1000;
            long s = time % 60;
            time /= 60;
            long min = time % 60;
            time /= 60;
            long h = time % 24;
            return String.format("%02d:%02d:%02d", h, min, s);
        }

        @Override
        public String Y(double y) {
            // Locale.US keeps a dot as the decimal separator. Example: y = 0.15 with urh_k 100 and
            // format %.2f gives 15.00.
            return String.format(Locale.US, units_format, y * urh_k);
        }

        @Override
        public String xLongestString() {
            // Template string of the same width as the hh:mm:ss labels that X produces.
            return "88:88:88";
        }

        @Override
        public int xlabelsCount() {
            return 6;
        }

        @Override
        public int ylabelsCount() {
            // Example: a preference of 6 gives 6 labels in portrait and 3 otherwise. A preference
            // of 3 halves to 1, which is raised back to Y_LABELS_MIN, 2.
            int count = getYLabelsCount();
            // вне портретной ориентации рисуем вдвое меньше меток
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                return count;
            }
            return Math.max(Y_LABELS_MIN, count / 2);
        }

        @Override
        public int xlabelstextSize() {
            return 10;
        }
    };
    /**
     * Receives ListArchiveDialogFragment.ACTION_EXPORT. The chosen days are stored in the view
     * model before the permission check. When permission is missing, tryToExport is called later,
     * from the legacy launcher or from onResume, and by then the days are already set.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            archiveViewModel.setSelectedDaysToExport(intent.getLongArrayExtra("days"));

            if (checkStoragePermission())
                archiveViewModel.tryToExport();
        }
    };
    /**
     * Runs after each layout of the toolbar, when its measured height is known, and reapplies the
     * sp_arch_set_enabled state. Enabled gives full icon alpha and the real height; disabled gives
     * a dimmed icon and zero height. INVISIBLE keeps the toolbar laid out, so its height stays
     * measurable.
     */
    private final View.OnLayoutChangeListener arch_settings_listener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            boolean arch_settings_enabled = sp.getBoolean("sp_arch_set_enabled", false);
            if (arch_settings_enabled) {
                arch_settings.setImageAlpha(255);
                arch_toolbar_layout.setVisibility(View.VISIBLE);
                graphView.setToolbarHeight(arch_toolbar_layout.getHeight());
            } else {
                arch_settings.setImageAlpha(100);
                arch_toolbar_layout.setVisibility(View.INVISIBLE);
                graphView.setToolbarHeight(0);
            }
        }
    };
    /**
     * Reacts to preference writes, including those made by this fragment's own buttons and
     * volume-key handling. It is registered in onCreateView and removed in onDestroyView.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("units".equals(key)) {
                // A unit change alters the axis label, the formatter scale and the average text,
                // but not the plotted values.
                setUnits();
                display_average_intensity();
            } else if ("sp_arch_set_metric".equals(key)) {
                // metric_id must be updated before the two calls below. setUnits reads the
                // preference itself, but display_average_intensity reads this field.
                metric_id = sp.getInt("sp_arch_set_metric", 0);
                setUnits();
                display_average_intensity();
            } else if ("ylabelcount".equals(key)) {
                // переустанавливаем форматтер, чтобы применилось новое число меток
                graphView.setLabelFormatter(labelFormatter);
            }
        }

    };
    private SharedPreferences sp;
    /**
     * Posted 200 ms after the UI state asks for the spinner, so a load that finishes sooner never
     * shows it.
     */
    private final Runnable show_progressbar = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Registered in onResume and removed in onStop. Device updates refresh the search-mode letter
     * and the intensity levels drawn on the graph. Volume-key actions step the plotted metric only
     * when the matching preference is set to switchpointsource.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive while the fragment is detached, and getActivity, getString
            // and the views below need an attached fragment.
            if (getActivity() == null) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            String action = intent.getAction();
            if ("com.mitavio.scid.ACTION_QUEUE_CHANGED".equals(action) || "com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(action)) {
                MainActivitySingle mainActivitySingle = (MainActivitySingle) getActivity();

                IDevice d = mainActivitySingle.getDevice();
                if (d == null) {
                    return;
                }

                // Devices with an empty firmware revision are skipped, which leaves the search
                // mode and levels unchanged.
                if (d.getFirmwareRevision().length() == 0) {
                    return;
                }
                setSearchMode(d);
                graphView.setIntencities(d.getILevel(1), d.getILevel(2), d.getILevel(3), d.getSensitivity());
                graphView.invalidate();
            } else if (MainActivitySingle.ARCH_ACTION_VOLUME_DOWN.equals(action)) {
                String action_pref = sp.getString("arch_volume_binding", "off");
                if (action_pref.equals("switchpointsource")) {
                    int m = sp.getInt("sp_arch_set_metric", 0);
                    //0 - DR, 1 - cps, 2 - temp, 3 - pressure
                    switch (m) {
                        case 0:
                            m = 1;
                            break;
                        case 1:
                            m = 2;
                            break;
                        case 2:
                            m = 3;
                            break;
                        case 3:
                            m = 0;
                            break;
                    }

                    // The write also reaches onSharedPreferenceChangeListener, which updates
                    // metric_id and the units. The intent that arrived is reused: its action is
                    // replaced and it is sent back out on the local bus.
                    sp.edit().putInt("sp_arch_set_metric", m).apply();
                    intent.setAction(GraphViewMinimap.ACTION_RELOAD_CURRENT_DAY);
                    localBroadcastManager.sendBroadcast(intent);
                    metric_button.setText(getMetricName(m));
                }
            } else if (MainActivitySingle.ARCH_ACTION_VOLUME_UP.equals(action)) {
                // Volume up has its own binding key, arch_volume_binding1, separate from the
                // volume-down one.
                String action_pref = sp.getString("arch_volume_binding1", "off");
                if (action_pref.equals("switchpointsource")) {
                    int m = sp.getInt("sp_arch_set_metric", 0);
                    //0 - DR, 1 - cps, 2 - temp, 3 - pressure
                    switch (m) {
                        case 0:
                            m = 3;
                            break;
                        case 1:
                            m = 0;
                            break;
                        case 2:
                            m = 1;
                            break;
                        case 3:
                            m = 2;
                            break;
                    }
                    sp.edit().putInt("sp_arch_set_metric", m).apply();
                    intent.setAction(GraphViewMinimap.ACTION_RELOAD_CURRENT_DAY);
                    localBroadcastManager.sendBroadcast(intent);
                    metric_button.setText(getMetricName(m));
                }
            }
        }
    };
    /**
     * Uses the device captured in onCreateView, not one from later broadcasts. It does nothing
     * when no device was available at that time.
     */
    private View.OnClickListener searchModeDesc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (device != null) {
                byte ss = device.getSearchSpeed();
                String speed = MyUtils.getSearchMode(ss);
                String message = String.format(Locale.US, "%s %s", getString(R.string.searchModeText), speed);
                MyUtils.showGreenSnackbar(message, getParentFragment(), true);
            }

        }
    };
    private View.OnClickListener avg_textview_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cycles 0, 1, 2 (average, max, min), saves the choice and redraws the label at once.
            // A stored value outside 0..2 matches no case and stays.
            switch (average_intencity_switch) {
                case 0:
                    average_intencity_switch = 1;
                    sp.edit().putInt("sp_arch_set_intensity_sw", 1).apply();
                    break;
                case 1:
                    average_intencity_switch = 2;
                    sp.edit().putInt("sp_arch_set_intensity_sw", 2).apply();
                    break;
                case 2:
                    average_intencity_switch = 0;
                    sp.edit().putInt("sp_arch_set_intensity_sw", 0).apply();
                    break;
            }
            display_average_intensity();
        }
    };
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both the list button and the clickable day block open the archive list for the
            // currently selected day. Clicks are ignored while the progress page is pending or
            // shown.
            if ((id == R.id.clickable_block || id == R.id.list_button) && !ignoreClicks) {
                // Open archive
                ListArchiveDialogFragment.instance(archiveViewModel.getSelectedDay())
                        .show(getChildFragmentManager(), ListArchiveDialogFragment.TAG);
            }
        }
    };
    /**
     * Set when the progress page should no longer appear. The delayed runnable in
     * showProgressDialog checks it, so a hide that comes before the delay ends wins.
     */
    private boolean progressDialogCanceled;
    private Handler handler = new Handler(Looper.getMainLooper()); // for delayed showing of progressView
    /**
     * max starts at the lowest double, so any first value replaces it. min is not a running value:
     * after each load it is recomputed as 0, or for temperature as the smaller of 0 and
     * metric_min.
     */
    private double max = -Double.MAX_VALUE;
    private double min = Double.MAX_VALUE;
    /**
     * Sum over all kept points since the last setGraphData. appendDataToGraph keeps adding to it,
     * so average_metric covers the whole series.
     */
    private double average_metric_sum = 0.0;
    private float average_metric = 0.0f;
    private float metric_max = 0.0f;
    private float metric_min = Float.MAX_VALUE;
    /**
     * False until the first setGraphData finishes. That first call leaves the graph's Y range
     * alone, and later calls pass min and max to setYMinMax.
     */
    private boolean update_max_min = false;
    // Memory monitoring
    private int memoryCheckCounter = 0;

    /**
     * Returns a new instance of this fragment.
     */
    public static ArchiveViewCustomGraph newInstance() {
        ArchiveViewCustomGraph fragment = new ArchiveViewCustomGraph();
        return fragment;
    }

    /**
     * Число меток по оси Y — берём из настройки «ylabelcount». Если значение не
     * парсится — берём дефолт; результат ограничен [Y_LABELS_MIN, Y_LABELS_MAX].
     */
    private int getYLabelsCount() {
        // The preference is stored as a string, hence the parse. Examples: "abc" fails to parse
        // and gives 6, "150" is capped to 99, and "1" is raised to 2.
        int n = Y_LABELS_DEFAULT;
        try {
            n = Integer.parseInt(sp.getString("ylabelcount", String.valueOf(Y_LABELS_DEFAULT)));
        } catch (NumberFormatException ignored) {
            Log.d(LOG_TAG, "Bad ylabelcount preference value, using the default one");
        }
        return Math.max(Y_LABELS_MIN, Math.min(Y_LABELS_MAX, n));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances++;
        Log.d(LOG_TAG, "### ArchiveViewCustomGraph created");
        // Scoped to this fragment, so the view model survives view recreation but not the fragment
        // itself.
        archiveViewModel = new ViewModelProvider(this)
                .get(ArchiveViewModel.class);
        // sp, the locale, spinner_handler and localBroadcastManager are created here, before
        // onCreateView, because the view setup and the receivers use them.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        appLocale = MyUtils.getLocale(getActivity());
        spinner_handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.archive_fragment_newgraph, container, false);
        average_intensity_textview = v.findViewById(R.id.avg_intensity);
        average_intensity_textview.setOnClickListener(avg_textview_click);
        searchModeText = v.findViewById(R.id.searchModeText);
        searchModeText.setOnClickListener(searchModeDesc);
        progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        viewSwitcher = v.findViewById(R.id.viewswitcher);
        currentGraph = v.findViewById(R.id.current_day);
        currentGraph.setText("");

        mainView = v.findViewById(R.id.main_view);
        progressView = v.findViewById(R.id.progress_view);
        infoText = v.findViewById(R.id.info);
        infoText.setVisibility(View.GONE);

        Button listArchiveButton = v.findViewById(R.id.list_button);
        listArchiveButton.setOnClickListener(buttonClick);
        v.findViewById(R.id.clickable_block).setOnClickListener(buttonClick);

        unitsLabel = v.findViewById(R.id.unitsLabel);

        graphView = v.findViewById(R.id.chart1);
        graphView.setWindowSize(1.0);
        arch_settings = v.findViewById(R.id.arch_settings);

        arch_toolbar_layout = v.findViewById(R.id.archive_buttons_layout);
        // Toolbar visibility is reapplied on every layout by arch_settings_listener. onDestroyView
        // removes the listener again.
        arch_toolbar_layout.addOnLayoutChangeListener(arch_settings_listener);

        i13button = v.findViewById(R.id.i13button);
        x14button = v.findViewById(R.id.x14button);
        medbutton = v.findViewById(R.id.medbutton);
        minmaxbutton = v.findViewById(R.id.minmaxbutton);
        decimbutton = v.findViewById(R.id.decimbutton);
        yscalebutton = v.findViewById(R.id.yscalebutton);
        metric_button = v.findViewById(R.id.drbutton);

        highlight_color = ContextCompat.getColor(requireContext(), R.color.app_accent);
        normal_button_color = ContextCompat.getColor(requireContext(), R.color.app_text_primary);

        // Needs the buttons found and the colors resolved above, since it writes labels and colors
        // from the stored preferences.
        setToolbarButtonsState();

        i13button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles and saves the value. Only the preference and the button color change
                // here.
                boolean draw_i13 = sp.getBoolean("sp_arch_set_show_i13", false);
                draw_i13 = !draw_i13;
                sp.edit().putBoolean("sp_arch_set_show_i13", draw_i13).apply();
                i13button.setTextColor(draw_i13 ? highlight_color : normal_button_color);
            }
        });

        x14button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 1, 2, 3, 4 and back to 1, labelled X1 to X4. A stored value outside 1..4
                // is left as it is and shown as it is.
                int points_max_mul = sp.getInt("sp_arch_set_points_decim", 1);
                switch (points_max_mul) {
                    case 1:
                        points_max_mul = 2;
                        sp.edit().putInt("sp_arch_set_points_decim", 2).apply();
                        break;
                    case 2:
                        points_max_mul = 3;
                        sp.edit().putInt("sp_arch_set_points_decim", 3).apply();
                        break;
                    case 3:
                        points_max_mul = 4;
                        sp.edit().putInt("sp_arch_set_points_decim", 4).apply();
                        break;
                    case 4:
                        points_max_mul = 1;
                        sp.edit().putInt("sp_arch_set_points_decim", 1).apply();
                        break;
                }
                x14button.setText("X" + points_max_mul);
            }
        });
        medbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0..3 and back, labelled by medianTypeText. Out-of-range values stay
                // unchanged.
                int median_type = sp.getInt("sp_arch_set_median_type", 0);
                switch (median_type) {
                    case 0:
                        median_type = 1;
                        sp.edit().putInt("sp_arch_set_median_type", 1).apply();
                        break;
                    case 1:
                        median_type = 2;
                        sp.edit().putInt("sp_arch_set_median_type", 2).apply();
                        break;
                    case 2:
                        median_type = 3;
                        sp.edit().putInt("sp_arch_set_median_type", 3).apply();
                        break;
                    case 3:
                        median_type = 0;
                        sp.edit().putInt("sp_arch_set_median_type", 0).apply();
                        break;
                }
                medbutton.setText(medianTypeText(median_type));
            }
        });

        minmaxbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean draw_min_max = sp.getBoolean("sp_arch_set_show_min_max", false);
                draw_min_max = !draw_min_max;
                sp.edit().putBoolean("sp_arch_set_show_min_max", draw_min_max).apply();
                minmaxbutton.setTextColor(draw_min_max ? highlight_color : normal_button_color);
            }
        });

        decimbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 1..4 and back, labelled by decimAlgText. Out-of-range values stay
                // unchanged.
                int decim_alg = sp.getInt("sp_arch_set_decim_alg", 1);
                switch (decim_alg) {
                    case 1:
                        decim_alg = 2;
                        sp.edit().putInt("sp_arch_set_decim_alg", 2).apply();
                        break;
                    case 2:
                        decim_alg = 3;
                        sp.edit().putInt("sp_arch_set_decim_alg", 3).apply();
                        break;
                    case 3:
                        decim_alg = 4;
                        sp.edit().putInt("sp_arch_set_decim_alg", 4).apply();
                        break;
                    case 4:
                        decim_alg = 1;
                        sp.edit().putInt("sp_arch_set_decim_alg", 1).apply();
                        break;
                }
                decimbutton.setText(decimAlgText(decim_alg));
            }
        });
        yscalebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default for autoscale is true, unlike the other toggles. The current toolbar
                // height is also passed to the graph on each click.
                boolean autoscale = sp.getBoolean("sp_arch_set_autoscale", true);
                autoscale = !autoscale;
                graphView.setToolbarHeight(arch_toolbar_layout.getHeight());
                sp.edit().putBoolean("sp_arch_set_autoscale", autoscale).apply();
                yscalebutton.setTextColor(autoscale ? highlight_color : normal_button_color);
            }
        });
        metric_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same forward cycle as the volume-down action, but here a new intent
                // is built for the reload broadcast. The preference listener picks up the write
                // and updates metric_id and the units.
                int m = sp.getInt("sp_arch_set_metric", 0);
                //0 - DR, 1 - cps, 2 - temp, 3 - pressure
                switch (m) {
                    case 0:
                        m = 1;
                        break;
                    case 1:
                        m = 2;
                        break;
                    case 2:
                        m = 3;
                        break;
                    case 3:
                        m = 0;
                        break;
                }
                sp.edit().putInt("sp_arch_set_metric", m).apply();
                Intent intent = new Intent();
                intent.setAction(GraphViewMinimap.ACTION_RELOAD_CURRENT_DAY);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                metric_button.setText(getMetricName(m));
            }
        });
        // Loads the cached metric and statistic choice before setUnits runs and before any data
        // arrives.
        metric_id = sp.getInt("sp_arch_set_metric", 0);
        average_intencity_switch = sp.getInt("sp_arch_set_intensity_sw", 0);

        arch_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the value read before the write, so when it was off the toolbar is
                // shown now. updateGraph then redraws with the new toolbar height.
                boolean arch_settings_enabled = sp.getBoolean("sp_arch_set_enabled", false);
                sp.edit().putBoolean("sp_arch_set_enabled", !arch_settings_enabled).apply();

                if (!arch_settings_enabled) {
                    arch_settings.setImageAlpha(255);
                    arch_toolbar_layout.setVisibility(View.VISIBLE);
                    graphView.setToolbarHeight(arch_toolbar_layout.getHeight());
                } else {
                    arch_settings.setImageAlpha(100);
                    arch_toolbar_layout.setVisibility(View.INVISIBLE);
                    graphView.setToolbarHeight(0);
                }
                graphView.updateGraph(false, false);
            }
        });

        fixedDx = v.findViewById(R.id.fixed_dx);
        // Defaults to checked. The same value goes to the graph here and on every click, and each
        // click also saves it.
        fixedDx.setChecked(sp.getBoolean("fixed_dx", true));
        graphView.fixedStepEnabled(fixedDx.isChecked());
        fixedDx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putBoolean("fixed_dx", fixedDx.isChecked()).apply();
                graphView.fixedStepEnabled(fixedDx.isChecked());
            }
        });

        graphView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.app_background));
        graphView.setGridColor(ContextCompat.getColor(requireContext(), R.color.plot_grid));
        graphView.setCurveColor(ContextCompat.getColor(requireContext(), R.color.plot_curve_secondary));
        graphView.setAlertColor(ContextCompat.getColor(requireContext(), R.color.red_500));
        graphView.setAlertBGColor(ContextCompat.getColor(requireContext(), R.color.plot_alert_bg));
        graphView.setCurveHighlightColor(ContextCompat.getColor(requireContext(), R.color.plot_curve_primary));
        graphView.setMinimapViewportColor(ContextCompat.getColor(requireContext(), R.color.plot_viewport));
        // Set before the first data load. The preference listener sets it again when ylabelcount
        // changes.
        graphView.setLabelFormatter(labelFormatter);
        graphView.setSeries(series);

        pointsCountLabel = v.findViewById(R.id.points_count);
        pointsCountLabel.setText(String.format(Locale.US, "%d %s", 0, getString(R.string.points_text)));

        // Starts on the graph page. The progress page appears only through showProgressDialog.
        if (viewSwitcher.getCurrentView() != mainView) {
            viewSwitcher.showNext();
        }
        // Shows or hides the low-space notice once at view creation. After that, appendDataToGraph
        // repeats the check periodically.
        getAvailableInternalMemorySize();

        // ExportDialog closing broadcast receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter(ListArchiveDialogFragment.ACTION_EXPORT));


        archiveViewModel.getUIState().observe(getViewLifecycleOwner(), uiState -> {
            setCurrentDay(uiState.selectedDay);

            if (uiState.isProgressBarVisible) {
                // The spinner appears only if the state is still visible after 200 ms. The else
                // branch drops every pending show, including repeats queued by several visible
                // states.
                spinner_handler.postDelayed(show_progressbar, 200);
            } else {
                spinner_handler.removeCallbacksAndMessages(null);
                progressBar.setVisibility(View.INVISIBLE);
            }

            // Progress dialog
            if (uiState.isProgressDialogVisible) {
                showProgressDialog(uiState.progressDialogTitle, uiState.progressDialogMessage,
                        true);
            } else {
                // Hiding sets the cancel flag, so any pending delayed switch in showProgressDialog
                // does nothing. It also re-enables list clicks and returns to the graph page.
                progressDialogCanceled = true;
                ignoreClicks = false;
                if (viewSwitcher.getCurrentView() != mainView) {
                    viewSwitcher.showNext();
                }
            }

            // Snackbar
            if (uiState.isSnackbarVisibled) {
                MyUtils.showGreenSnackbar(uiState.snackbarMessage,getParentFragment(), false);
                // The flag is cleared on the state object itself, so when LiveData delivers the
                // same state again, for example to a new view after recreation, the snackbar is
                // not shown twice.
                uiState.isSnackbarVisibled = false;
            }

            if (uiState.isAlertDialogVisible) {
                // Graph drawing stays off while the alert is open and is turned back on from the
                // OK button or when the alert is cancelled. Any earlier dialog is dismissed before
                // this one replaces it.
                graphView.setWillNotDraw(true);
                if (alertDialog != null) alertDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog);
                builder.setMessage(uiState.alertDialogMessage)
                        .setTitle(uiState.alertDialogTitle)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                graphView.setWillNotDraw(false);
                                uiState.isAlertDialogVisible = false;
                                uiState.showOpenFolderButton = false;
                            }
                        })
                        .setOnCancelListener(dialog -> {
                            graphView.setWillNotDraw(false);
                            uiState.isAlertDialogVisible = false;
                            uiState.showOpenFolderButton = false;
                        });

                // Kept in alertDialog so a later state or onDestroyView can dismiss it.
                alertDialog = builder.create();
                alertDialog.show();
            } else {
                if (alertDialog != null) alertDialog.dismiss();
            }
        });

        archiveViewModel.getGraphData().observe(getViewLifecycleOwner(), measureResults -> {
            setGraphData(measureResults);
        });

        archiveViewModel.getLatestData().observe(getViewLifecycleOwner(), measureResults -> {
            // The batch is cleared after being appended, so a repeated delivery of the same list
            // adds nothing. appendDataToGraph returns at once for an empty list.
            appendDataToGraph(measureResults);
            measureResults.clear();
        });

        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        setUnits();
        // Captured once here. searchModeDesc keeps using this device, while mGattUpdateReceiver
        // reads a fresh one on each broadcast.
        device = ((MainActivitySingle) getActivity()).getDevice();
        if (device != null) {
            setSearchMode(device);
        }

        archiveViewModel.loadArchiveDates();

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500);
        // Built here and started from setGraphData. The item listener stores the shown view so
        // that onDestroy can hide it.
        sequence = new MaterialShowcaseSequence(getActivity(), "GraphShowcase");
        sequence.setConfig(config);
        sequence.addSequenceItem(fixedDx, getString(R.string.fixed_dx_checkbox_help), getString(R.string.got_it))
                .setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {

            // Called on every item shown in this sequence
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {

                showcaseView = itemView;
            }
        });
        return v;
    }

    /**
     * Labels for sp_arch_set_decim_alg 1..4. Any other value shows Dxxx.
     */
    private String decimAlgText(int decim_alg) {
        switch (decim_alg) {
            case 1:
                return "dAVG";
            case 2:
                return "dMAX";
            case 3:
                return "dMIN";
            case 4:
                return "dMED";
        }
        return "Dxxx";
    }

    /**
     * Labels for sp_arch_set_median_type 0..3. Any other value shows xxx.
     */
    private String medianTypeText(int median_type) {
        switch (median_type) {
            case 0:
                return "Off";
            case 1:
                return "Bez";
            case 2:
                return "SMA";
            case 3:
                return "Med";
        }
        return "xxx";
    }

    /**
     * Reads every toolbar preference with the same defaults as the click handlers and shows their
     * states. The local metric_id shadows the field, which onCreateView assigns separately.
     */
    private void setToolbarButtonsState() {
        // toolbar button states
        boolean draw_i13 = sp.getBoolean("sp_arch_set_show_i13", false);
        int points_max_mul = sp.getInt("sp_arch_set_points_decim", 1);
        int median_type = sp.getInt("sp_arch_set_median_type", 0);
        boolean draw_min_max = sp.getBoolean("sp_arch_set_show_min_max", false);
        int decim_alg = sp.getInt("sp_arch_set_decim_alg", 1);
        boolean autoscale = sp.getBoolean("sp_arch_set_autoscale", true);
        int metric_id = sp.getInt("sp_arch_set_metric", 0);


        x14button.setText("X" + points_max_mul);
        medbutton.setText(medianTypeText(median_type));
        decimbutton.setText(decimAlgText(decim_alg));
        metric_button.setText(getMetricName(metric_id));

        i13button.setTextColor(draw_i13 ? highlight_color : normal_button_color);
        minmaxbutton.setTextColor(draw_min_max ? highlight_color : normal_button_color);
        yscalebutton.setTextColor(autoscale ? highlight_color : normal_button_color);
    }

    /**
     * Short label for metric ids 0..3, and ? for any other value.
     */
    private String getMetricName(int metric_id) {
        //0 - DR, 1 - cps, 2 - temp, 3 - pressure
        switch (metric_id) {
            case 0:
                return "DR";
            case 1:
                return "cps";
            case 2:
                return "T";
            case 3:
                return "P";
            default:
                return "?";
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView. mGattUpdateReceiver is handled by
        // onResume and onStop instead.
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        arch_toolbar_layout.removeOnLayoutChangeListener(arch_settings_listener);
        if (alertDialog != null) alertDialog.dismiss();
    }

    /**
     * Проверка разрешения на запись во «внешнюю» директорию для экспорта
     * архива. При неудаче запрашивает разрешение и возвращает false.
     */
    private boolean checkStoragePermission() {
        // Without an activity no permission can be checked or requested, so export does not start.
        if (getActivity() == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 30) {
            // до API 30 запрашиваем WRITE_EXTERNAL_STORAGE (и READ) через registerForActivityResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Returns false at once. The launcher callback calls tryToExport later if either
                // permission is granted.
                legacyStoragePermissionsLauncher.launch(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return false;
            }
            return true;
        } else {
            // API 30+: проверяем MANAGE_EXTERNAL_STORAGE, иначе диалог с переходом
            // в settings. При возврате — onResume переоценит разрешение.
            if (android.os.Environment.isExternalStorageManager()) {
                return true;
            }
            // The dialog cannot be closed by back or an outside touch, and it has only the grant
            // button.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.grant_external_storage_permission)
                    .setMessage(getString(R.string.grant_external_storage_permission_desc))
                    .setPositiveButton(R.string.grant, (dialog1, which) -> {
                        waitingForManageStoragePermission = true;
                        // If the per-app settings screen cannot be started, it falls back to the
                        // general all-files-access screen.
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + requireActivity().getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivity(intent);
                        }
                    }).setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = AtomSwiftService.makeGattUpdateIntentFilter();
        filter.addAction("service_binded");
        filter.addAction(MainActivitySingle.ARCH_ACTION_VOLUME_UP);
        filter.addAction(MainActivitySingle.ARCH_ACTION_VOLUME_DOWN);
        // Unregistering first keeps repeated resumes from adding the same receiver twice. onStop
        // removes it again.
        localBroadcastManager.unregisterReceiver(mGattUpdateReceiver);
        localBroadcastManager.registerReceiver(mGattUpdateReceiver, filter);
        arch_toolbar_layout.addOnLayoutChangeListener(arch_settings_listener);

        // API 30+: вернулись из settings после запроса разрешения
        // — пере-проверяем MANAGE_EXTERNAL_STORAGE и двигаем экспорт дальше.
        if (Build.VERSION.SDK_INT >= 30 && waitingForManageStoragePermission) {
            // Cleared before the check, so export is retried at most once per settings visit,
            // whether or not access was granted.
            waitingForManageStoragePermission = false;
            if (android.os.Environment.isExternalStorageManager()) {
                archiveViewModel.tryToExport();
            }
        }
    }


    /**
     * Method to check that minimum size of memory for archive is available
     */
    private void getAvailableInternalMemorySize(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes on the data partition are divided by criticalSize in integer math, and the
        // result must reach 14, meaning at least 14 × 1,252,800 = 17,539,200 bytes. Example:
        // 4096-byte blocks with 4000 free give 16,384,000 bytes; 16,384,000 / 1,252,800 = 13, so
        // the warning shows.
        long criticalSize = 1252800L; // 86400 * 14.5
        if ((blockSize * availableBlocks / criticalSize) < 14){
            infoText.setText(R.string.archive_need_more_space);
            infoText.setVisibility(View.VISIBLE);
        } else if (infoText.getVisibility() != View.GONE) {
            infoText.setVisibility(View.GONE);
        }
    }

    public void setCurrentDay(long selectedDay) {
        // Zero or negative means no day is selected: the title is blanked and the plotted series
        // is emptied.
        if (selectedDay <= 0) {
            currentGraph.setText("");
            clearGraphData();
            return;
        }

        // selectedDay is the day's key, the UTC midnight of its local date, so it is formatted in
        // UTC to show that date in the app locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, appLocale);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String df1 = df.format(new Date(selectedDay));
        currentGraph.setText(df1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resetting to 0 makes the first appended batch after a restart run the free-space check
        // at once.
        memoryCheckCounter = 0;
        archiveViewModel.onStart();
    }

    /**
     * Blocks list clicks immediately but switches to the progress page only after a delay: 1 ms
     * when cancel is true, 300 ms otherwise. The only call passes true.
     */
    private void showProgressDialog(final String title, final String message, boolean cancel) {
        ignoreClicks = true;
        progressDialogCanceled = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A hide during the delay set this flag. The runnable stays queued on handler and
                // simply does nothing.
                if (progressDialogCanceled) return;
                progressView.setTitleMessage(title, message);
                if (viewSwitcher.getCurrentView() != progressView) {
                    viewSwitcher.showNext();
                }
            }
        }, cancel ? 1 : 300);

    }

    public void setProgressMessage(String message) {
        progressView.setMessage(message);
    }

    private void display_average_intensity() {
        float avg_mul = 1.0f;
        String formatString = "%s: %.2f";
        // Если выбраны цпс, то формат ниже
        // Если температура или давление, то также
        // А вот если DR, то уже зависит от настроек
        if (metric_id != 1 && metric_id != 2 && metric_id != 3) {
            String uom = sp.getString("units", "urh"); //default: urh
            switch (uom) {
                case "urh":
                    avg_mul = 100.0f;
                    formatString = "%s: %.2f";
                    break;
                default:
                    avg_mul = 1.0f;
                    formatString = "%s: %.4f";
                    break;
            }
        }

        // Values outside 0..2 leave the label text unchanged.
        switch (average_intencity_switch) {
            case 0:
                average_intensity_textview.setText(String.format(Locale.US, formatString, getString(R.string.avg), average_metric * avg_mul));
                break;
            case 1:
                average_intensity_textview.setText(String.format(Locale.US, formatString, getString(R.string.max), metric_max * avg_mul));
                break;
            case 2:
                average_intensity_textview.setText(String.format(Locale.US, formatString, getString(R.string.min), metric_min * avg_mul));
                break;
        }
    }

    public void setGraphData(List<MeasureResult> data) {
        // The sequence is started again on every data load.
        sequence.start();
        List<PointD> gdata = new ArrayList<>();
        // Keeps only points whose timestamp is strictly later than the last kept one. For
        // timestamps 10, 20, 20, 15 and 30, the points at 10, 20 and 30 are kept. max, metric_min
        // and the sum cover only the kept points.
        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
        metric_min = Float.MAX_VALUE;
        long last_point = 0;
        average_metric_sum = 0.0f;
        // An empty day sets max and min to 0. metric_min stays at Float.MAX_VALUE, which still
        // yields a min of 0 below.
        if (data.size() == 0) {
            max = 0.0f;
            min = 0.0f;
        } else {
            switch (metric_id) {
                case 0:
                    for (MeasureResult m : data) {
                        if (m.timestamp > last_point) {
                            gdata.add(new PointD(m.timestamp, m.intensity, m.alert_flag));
                            if (m.intensity > max) max = m.intensity;
                            if (m.intensity < metric_min) metric_min = m.intensity;
                            average_metric_sum += m.intensity;
                            last_point = m.timestamp;
                        }
                    }
                    break;
                case 1:
                    for (MeasureResult m : data) {
                        if (m.timestamp > last_point) {
                            gdata.add(new PointD(m.timestamp, m.cps, m.alert_flag));
                            if (m.cps > max) max = m.cps;
                            if (m.cps < metric_min) metric_min = m.cps;
                            average_metric_sum += m.cps;
                            last_point = m.timestamp;
                        }
                    }
                    break;
                case 2:
                    for (MeasureResult m : data) {
                        if (m.timestamp > last_point) {
                            gdata.add(new PointD(m.timestamp, m.temperature, m.alert_flag));
                            if (m.temperature > max) max = m.temperature;
                            if (m.temperature < metric_min) metric_min = m.temperature;
                            average_metric_sum += m.temperature;
                            last_point = m.timestamp;
                        }
                    }
                    break;
                case 3:
                    for (MeasureResult m : data) {
                        if (m.timestamp > last_point) {
                            gdata.add(new PointD(m.timestamp, m.pressure, m.alert_flag));
                            if (m.pressure > max) max = m.pressure;
                            if (m.pressure < metric_min) metric_min = m.pressure;
                            average_metric_sum += m.pressure;
                            last_point = m.timestamp;
                        }
                    }
                    break;
            }
        }

        // Divides by the number of kept points, not the input size, and gives 0 when none were
        // kept.
        average_metric = gdata.isEmpty() ? 0.0f : (float) (average_metric_sum / gdata.size());
        metric_max = (float) max;
        // The Y floor is 0 for every metric except temperature, where it drops to metric_min when
        // that is below zero. Example: a lowest temperature of -5 gives -5, and a lowest of 12
        // gives 0.
        min = metric_id == 2 ? Math.min(0.0f, metric_min) : 0.0; // если температура, то сделаем диапазон от нуля
        // Cleared and refilled in place, so graphView keeps the same list object it got from
        // setSeries.
        series.clear();
        series.addAll(gdata);
        // The first load after the fragment is created skips this. Every later setGraphData passes
        // the new range to the graph.
        if (update_max_min) {
            graphView.setYMinMax(min, max);
        }
        update_max_min = true;
        graphView.updateGraph(false, false);
        pointsCountLabel.setText(String.format(Locale.US, "%d %s", gdata.size(), getString(R.string.points_text)));

        if (gdata.size() > 0) {
            display_average_intensity();
        } else {
            average_intensity_textview.setText("");
        }
    }

    public void appendDataToGraph(List<MeasureResult> data) {
        // Extends the series with a newer batch. max, metric_min and the sum carry on from
        // setGraphData, and, unlike setGraphData, setYMinMax is not called here.
        if (data == null || data.size() == 0) return;
        // While positive, the counter drops by one per appended batch. On reaching 0 the
        // free-space check runs and the count restarts at 5000. onStart sets it to 0, so the
        // first batch after it runs the check at once.
        if (memoryCheckCounter > 0) {
            memoryCheckCounter--;
        }
        // Runs the free-space check on the first batch after onStart and then on every 5000th
        // batch.
        if (memoryCheckCounter == 0) {
            getAvailableInternalMemorySize();
            memoryCheckCounter = 5000;
        }

        List<PointD> gdata = new ArrayList<>();
        long last_point = 0;
        if (series.size() > 0) {
            // The last plotted x is an epoch time in milliseconds. Only timestamps after it are
            // kept, so points that overlap the existing series are dropped.
            last_point = (long) series.get(series.size() - 1).x;
        }

        switch (metric_id) {
            case 0:
                for (MeasureResult m : data) {
                    if (m.timestamp > last_point) {
                        gdata.add(new PointD(m.timestamp, m.intensity, m.alert_flag));
                        if (m.intensity > max) max = m.intensity;
                        if (m.intensity < metric_min) metric_min = m.intensity;
                        average_metric_sum += m.intensity;
                        last_point = m.timestamp;
                    }
                }
                break;
            case 1:
                for (MeasureResult m : data) {
                    if (m.timestamp > last_point) {
                        gdata.add(new PointD(m.timestamp, m.cps, m.alert_flag));
                        if (m.cps > max) max = m.cps;
                        if (m.cps < metric_min) metric_min = m.cps;
                        average_metric_sum += m.cps;
                        last_point = m.timestamp;
                    }
                }
                break;
            case 2:
                for (MeasureResult m : data) {
                    if (m.timestamp > last_point) {
                        gdata.add(new PointD(m.timestamp, m.temperature, m.alert_flag));
                        if (m.temperature > max) max = m.temperature;
                        if (m.temperature < metric_min) metric_min = m.temperature;
                        average_metric_sum += m.temperature;
                        last_point = m.timestamp;
                    }
                }
                break;
            case 3:
                for (MeasureResult m : data) {
                    if (m.timestamp > last_point) {
                        gdata.add(new PointD(m.timestamp, m.pressure, m.alert_flag));
                        if (m.pressure > max) max = m.pressure;
                        if (m.pressure < metric_min) metric_min = m.pressure;
                        average_metric_sum += m.pressure;
                        last_point = m.timestamp;
                    }
                }
                break;
        }

        // Same floor rule as in setGraphData: 0, or the negative metric_min for temperature.
        min = metric_id == 2 ? Math.min(0.0f, metric_min) : 0.0f; // если температура, то сделаем диапазон от нуля
        series.addAll(gdata);
        // Averages over the whole series, old and new points alike, using the carried-over sum.
        average_metric = (float) (average_metric_sum / series.size());
        metric_max = (float) max;

        graphView.updateGraph(false, false);
        pointsCountLabel.setText(String.format(Locale.US, "%d %s", series.size(), getString(R.string.points_text)));

        if (series.size() > 0) {
            display_average_intensity();
        } else {
            average_intensity_textview.setText("");
        }
    }

    /**
     * Empties the plotted list and resets max and min to their start values. The running sum,
     * metric_min and the average label stay until the next setGraphData resets them.
     */
    public void clearGraphData() {
        series.clear();
        graphView.updateGraph(false, false);
        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
        pointsCountLabel.setText(String.format(Locale.US, "%d %s", 0, getString(R.string.points_text)));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart. The device receiver registered in onResume is removed here.
        archiveViewModel.onStop();
        localBroadcastManager.unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
        // Hiding is best effort, and any exception from the showcase view is swallowed.
        try {
            if (showcaseView != null) {
                showcaseView.hide();
            }
        } catch (Exception e) {
            // nothing
        }
    }

    public void setUnits() {
        String uom = sp.getString("units", "urh"); //default: urh
        // Reads the metric from the preference rather than from metric_id. For DR, urh scales
        // values by 100 with two decimals, and any other unit keeps them as stored with three
        // decimals. An id outside 0..3 changes nothing.
        switch (sp.getInt("sp_arch_set_metric", 0)) {
            case 0:
                if ("urh".equals(uom)) {
                    unitsLabel.setText(getString(R.string.units_urh));
                    units_format = "%.2f";
                    urh_k = 100.0f;
                } else {
                    unitsLabel.setText(getString(R.string.units_usvh));
                    units_format = "%.3f";
                    urh_k = 1.0f;
                }
                break;
            case 1:
                unitsLabel.setText(getString(R.string.units_cps));
                units_format = "%.2f";
                urh_k = 1.0f;
                break;
            case 2:
                unitsLabel.setText("\u00b0\u0421");
                units_format = "%.2f";
                urh_k = 1.0f;
                break;
            case 3:
                unitsLabel.setText(getString(R.string.units_pressure_mmHg));
                units_format = "%.2f";
                urh_k = 1.0f;
                break;

        }
        // Redraws the graph so axis labels pick up the new format and scale through
        // labelFormatter.
        graphView.invalidate();
    }

    public void setSearchMode(IDevice d) {
        byte ss = d.getSearchSpeed();
        String split_mode = MyUtils.getSearchMode(ss);

        // Shows only the first character, upper-cased, of the text MyUtils.getSearchMode gives for
        // the device's search speed.
        searchModeText.setText(split_mode.toUpperCase().substring(0, 1));
    }
}
