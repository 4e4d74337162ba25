/*
 * Hosts the settings screen: it inflates the preference XML, checks and summarizes edited values,
 * and wires action entries that open dialogs, activities and the app-update check. Values reach
 * onPreferenceChange through bindPreferenceSummaryToValue, which hands each preference its current
 * stored value once and then receives later edits. Backup and restore each run on a worker thread
 * that zips or unzips the app's files directory. That thread reports progress and results through
 * static volatile fields and main-thread posts, so a recreated fragment can redisplay the progress
 * dialog and any missed snackbar in onResume. Both actions need storage permission and a
 * confirmation dialog, and they reach this fragment again through the dialog listener callbacks it
 * implements.
 */
package ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import dorvano.api.API;

import com.mitavio.scid.BuildConfig;
import com.mitavio.scid.Const;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;
import com.mitavio.scid.ThemeManager;

import heatmap.MapController;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import model.MeasureJournal;

import org.fe57.atomtag.IDevice;
import org.fe57.atomtag.PressureSensor;

import utils.FileDialog;
import utils.MyUtils;

/**
 * Assumes the hosting activity is MainActivitySingle, since the service, device and sensor lookups
 * cast getActivity() to it without checking.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, AlertDialogFragmentWithAction.Listener,
        SensorInfoDialogFragment.Listener, BackupRestoreProgressDialogFragment.Listener {
    /**
     * Live instance count: incremented in onCreate and decremented in onDestroy, so it counts
     * created fragments that have not yet been destroyed.
     */
    public static int instances = 0;
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Request code handed to ActivityCompat.requestPermissions on Android versions below 11, so
     * the permission result can be matched to this request.
     */
    private final int PERMISSION_REQUEST_CODE_EXT_STORAGE = 789;
    private static final String BACKUP_DIALOG_TAG = "backup_dialog";
    private static final String RESTORE_DIALOG_TAG = "restore_dialog";
    private static final String BACKUP_PROGRESS_DIALOG_TAG = "backup_progress_dialog";
    private static final String RESTORE_PROGRESS_DIALOG_TAG = "restore_progress_dialog";
    private static final String ABOUT_DEVICE_DIALOG_TAG = "about_device_dialog";
    private static final String ABOUT_MAGNETOMETER_DIALOG_TAG = "about_magnetometer_dialog";
    private static final String ABOUT_PRESSURESENSOR_DIALOG_TAG = "about_pressuresensor_dialog";
    /**
     * Bundle key under which the pending backup file-name suffix survives fragment recreation
     * while the confirmation dialog is open.
     */
    private static final String STATE_PENDING_BACKUP_SUFFIX = "pending_backup_suffix";

    /**
     * Main-thread handler that worker threads use to post snackbars, and that defers theme
     * application out of the change callback.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and volatile because the worker thread writes them and may outlive this instance; a
     * newly created fragment reads them in onResume to reopen the matching progress dialog.
     */
    private static volatile boolean backupInProgress = false;
    private static volatile boolean restoreInProgress = false;
    private static volatile int backupProgressPercent = 0;
    private static volatile int restoreProgressPercent = 0;
    /**
     * A result message that arrived while the fragment was detached is parked here and shown by
     * the next onResume; text null means nothing is pending.
     */
    private static volatile boolean pendingSnackbarError = false;
    private static volatile String pendingSnackbarText = null;
    private File backupfile;
    /**
     * Time-stamp suffix chosen when the backup confirmation opens and used as the zip name once
     * the user confirms; cleared after the positive click.
     */
    private String pendingBackupSuffix;
    /**
     * Set when the device info dialog is requested and cleared only once the dialog is shown or
     * found already showing, so a request made while state is saved is retried on resume.
     */
    private boolean pendingAboutDeviceDialog;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * anonymous listener with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
          @Override
          public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
              // Synchronize status Enable GPS Pref with TwoStatePreference
              if("enable_gps".equals(key))
              {
                  // The switch is removed from the screen in release builds, so this lookup can
                  // return null there.
                  TwoStatePreference enableGpsSwitch = findPreference("enable_gps");
                  if (enableGpsSwitch != null) {
                      enableGpsSwitch.setChecked(sharedPreferences.getBoolean(key, false));
                  }
              }
          }
      };

    public SettingsFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that onCreatePreferences registered, so the preference store no
        // longer calls back into a destroyed fragment.
        instances--;
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume because the last connected device type may have changed while
        // another screen was in front.
        updateRawCpsPrefVisibility();
        showPendingAboutDeviceDialogIfNeeded();
        // If a worker thread is still running from an earlier instance (for example after
        // rotation), the progress dialog is reattached to this one; the show methods skip it when
        // a dialog with that tag already exists.
        if (backupInProgress) {
            showBackupProgressDialog();
        }
        if (restoreInProgress) {
            showRestoreProgressDialog();
        }
        // Shows any result message that postSnackbar could not deliver while the fragment was
        // detached.
        showPendingSnackbarIfNeeded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instances++;
        // Restores the backup suffix so a confirmation dialog recreated after a configuration
        // change still has a file name to back up to.
        if (savedInstanceState != null) {
            pendingBackupSuffix = savedInstanceState.getString(STATE_PENDING_BACKUP_SUFFIX);
        }
    }

    /**
     * Hooks view creation to style the list once, right after the base class builds the
     * RecyclerView.
     */
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                             Bundle savedInstanceState) {
        RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        applyPreferenceListStyling(recyclerView);
        return recyclerView;
    }

    /**
     * Hides the raw CPS threshold entry when the stored "lastdevicetype" is 8; a missing value
     * reads as 0, which keeps it visible.
     */
    private void updateRawCpsPrefVisibility() {
        Preference rawCpsPref = findPreference("raw_cps_threshold");
        if (rawCpsPref == null) {
            return;
        }
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int lastDeviceType = mSharedPrefs.getInt("lastdevicetype", 0);
        // device type 8 has no raw CPS threshold
        rawCpsPref.setVisible(lastDeviceType != 8);
    }

    /**
     * Runs once per creation; the summary bindings here rely on the preferences existing, and the
     * release-build removals happen after those bindings.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // inflate preferences from XML resource
        setPreferencesFromResource(R.xml.dosimetr_prefs, rootKey);
        // Clears the reserved icon gutter across the whole tree, recursing through categories, so
        // rows without icons are not indented.
        removePreferenceIconSpacing(getPreferenceScreen());

        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        updateRawCpsPrefVisibility();

        // Entries and entry values are the same list of allowed base URLs, so the list shows the
        // URL itself as both label and stored value.
        ListPreference atomfastUrlPreference = findPreference("atomfast_url");
        if (atomfastUrlPreference != null) {
            CharSequence[] allowedUrls = API.getAllowedBaseUrls();
            atomfastUrlPreference.setEntries(allowedUrls);
            atomfastUrlPreference.setEntryValues(allowedUrls);
        }
        // A stored URL that the sanitizer rewrites is saved back, so the list preference holds a
        // value that matches one of its entries.
        String savedBaseUrl = mSharedPrefs.getString("atomfast_url", API.DEFAULT_BASE_URL_VALUE);
        String sanitizedBaseUrl = API.sanitizeBaseUrlValue(savedBaseUrl);
        if (!sanitizedBaseUrl.equals(savedBaseUrl)) {
            mSharedPrefs.edit().putString("atomfast_url", sanitizedBaseUrl).apply();
        }

        // bind Preference summary to value
        bindPreferenceSummaryToValue(atomfastUrlPreference);
        bindPreferenceSummaryToValue(findPreference("dist_between_markers"));
        bindPreferenceSummaryToValue(findPreference("lang"));
        bindPreferenceSummaryToValue(findPreference("app_theme"));
        bindPreferenceSummaryToValue(findPreference("units"));
        bindPreferenceSummaryToValue(findPreference("maps_mode"));
        bindPreferenceSummaryToValue(findPreference("temp_units"));
        bindPreferenceSummaryToValue(findPreference("map_tile_source"));
        bindPreferenceSummaryToValue(findPreference("heat_scale_type"));
        bindPreferenceSummaryToValue(findPreference("maps_circle_size"));
        bindPreferenceSummaryToValue(findPreference("confidence_interval"));
        bindPreferenceSummaryToValue(findPreference("low_batt_threshold"));
        bindPreferenceSummaryToValue(findPreference("max_markers_on_tile"));
        bindPreferenceSummaryToValue(findPreference("measure_stop_criteria"));
        bindPreferenceSummaryToValue(findPreference("measure_stop_timer"));
        bindPreferenceSummaryToValue(findPreference("ylabelcount"));
        bindPreferenceSummaryToValue(findPreference("volume_binding"));
        bindPreferenceSummaryToValue(findPreference("volume_binding1"));
        bindPreferenceSummaryToValue(findPreference("max_accuracy_shown_on_map"));
        bindPreferenceSummaryToValue(findPreference("location_mode"));
        bindPreferenceSummaryToValue(findPreference("marker_downsampling_strategy"));
        bindPreferenceSummaryToValue(findPreference("auto_thresh_timer"));
        bindPreferenceSummaryToValue(findPreference("tile_cache_size"));

        bindPreferenceSummaryToValue(findPreference("addmarker_window"));
        bindPreferenceSummaryToValue(findPreference("addmarker_sound"));

        bindPreferenceSummaryToValue(findPreference("map_color"));
        bindPreferenceSummaryToValue(findPreference("units_magnetometer"));
        bindPreferenceSummaryToValue(findPreference("magnetic_units"));
        bindPreferenceSummaryToValue(findPreference("arch_volume_binding"));
        bindPreferenceSummaryToValue(findPreference("arch_volume_binding1"));
        bindPreferenceSummaryToValue(findPreference("app_updates_channel"));

        // remove Pref "enable Doserate" for OS < 8.0
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The dose-rate display option is removed from the root screen on Android versions
            // below 8.0.
            Preference tmp;
            tmp = findPreference("disp_doserate");
            if(tmp != null) getPreferenceScreen().removePreference(tmp);
        }


        // Opens the privacy policy page through an ACTION_VIEW intent in whatever app handles web
        // links.
        findPreference("pref_privacy_policy")
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String url = "https://vendor.example/dosimeters/atom-swift-4730-for-android/";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return false;
                }
            });


        // Backup flow: check permission, build a time-stamp suffix, then ask for confirmation; the
        // actual backup starts in onAlertDialogPositiveClick when the positive button reports
        // BACKUP_DIALOG_TAG.
        findPreference("pref_backup_content")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Context context = getContext();

                        if(context == null) return false;

                        // When permission is missing, checkStoragePermission has already asked for
                        // it, so the user must tap the entry again after granting.
                        if(!checkStoragePermission()) return false;

                        // Pattern "dd_MM_yyyy_HH_mm_ss" with Locale.US keeps the digits ASCII, so
                        // the name is usable as a file name; the question shows the final "backup"
                        // + suffix + ".zip" name.
                        pendingBackupSuffix = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.US).format(new Date());
                        AlertDialogFragmentWithAction.newInstance(
                                getString(R.string.backup),
                                getString(R.string.backup_question) + pendingBackupSuffix + ".zip")
                                .show(getChildFragmentManager(), BACKUP_DIALOG_TAG);
                        return false;
                    }
                });

        // Restore flow: permission check, confirmation, and then doRestore's file picker once the
        // positive button reports RESTORE_DIALOG_TAG.
        findPreference("pref_restore_content")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Context context = getContext();

                        if(context == null) return false;

                        if(!checkStoragePermission()) return false;

                        AlertDialogFragmentWithAction.newInstance(
                                getString(R.string.restore),
                                getString(R.string.restore_question))
                                .show(getChildFragmentManager(), RESTORE_DIALOG_TAG);
                        return false;
                    }
                });


        // The version summary is built as versionName, three spaces, the long version code, then
        // the build-type label in parentheses; if the package lookup fails it becomes "unknown
        // (label)".
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The label depends only on BuildConfig.DEBUG: the test-channel string for debug builds
        // and the release string otherwise.
        String buildTypeLabel = getString(BuildConfig.DEBUG
                ? R.string.app_update_channel_test
                : R.string.app_update_channel_release);
        String version;
        if (pInfo != null) {
            version = pInfo.versionName + "   " + PackageInfoCompat.getLongVersionCode(pInfo)
                    + " (" + buildTypeLabel + ")";
        } else {
            version = "unknown (" + buildTypeLabel + ")";
        }

        findPreference("pref_app_version").setSummary(version);

        // Tapping the version opens WhatsNewActivity with no extras; the help entry below opens
        // the same activity with extras selecting other assets and title.
        findPreference("pref_app_version")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Context context = getContext();

                        if (context == null) return false;
                        startActivity(new Intent(context, WhatsNewActivity.class));

                        return true;
                    }
                });

        findPreference("pref_help")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Context context = getContext();

                        if (context == null) return false;
                        Intent intent = new Intent(context, WhatsNewActivity.class);
                        // These extras make WhatsNewActivity read assets prefixed "help_" and use
                        // the help title in place of its defaults.
                        intent.putExtra("asset_prefix", "help_");
                        intent.putExtra("title_res_id", R.string.help_title);
                        startActivity(intent);

                        return true;
                    }
                });

        findPreference("pref_opensource_licenses")
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LicensesDialogFragment.newInstance()
                            .show(getChildFragmentManager(), "licensesdialog");
                    return false;
                }
            });

        // The update check only runs when the host is MainActivitySingle; this fragment is passed
        // along to the check.
        findPreference("pref_check_updates_now")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivitySingle) {
                            ((MainActivitySingle) getActivity()).checkAppUpdatesNow(SettingsFragment.this);
                        }
                        return true;
                    }
                });

        // The three "about" entries each open their own info dialog; the device one goes through
        // the pending-flag path so it can wait until the fragment state allows showing.
        findPreference("about_device")
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    show_about_device();
                    return false;
                }
            });

        findPreference("about_magnetometer")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        show_about_magnetometer();
                        return false;
                    }
                });

        findPreference("about_presuresensor")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        show_about_pressuresensor();
                        return false;
                    }
                });

        // Debug builds get a password-gated developer entry; release builds drop the developer,
        // sync and GPS entries from the root screen.
        if (BuildConfig.DEBUG) {
            findPreference("pref_fordev")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            passwordDialog();
                            return false;
                        }
                    });
        } else {
            Preference tmp;

            tmp = findPreference("pref_fordev");
            if (tmp != null) getPreferenceScreen().removePreference(tmp);

            tmp = findPreference("sync_settings_");
            if (tmp != null) getPreferenceScreen().removePreference(tmp);

            tmp = findPreference("enable_gps");
            if (tmp != null) getPreferenceScreen().removePreference(tmp);

        }

        // Registered after the bindings, so it only reacts to later writes, such as changes to
        // "enable_gps" made elsewhere while this screen is open.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

    }

    /**
     * Adds bottom padding and turns off clipToPadding, so the last rows can scroll up out of the
     * padded area instead of being cut off there; the scrollbar is drawn over that padding.
     */
    private void applyPreferenceListStyling(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        int bottomPadding = getResources()
                .getDimensionPixelSize(R.dimen.preference_fragment_padding_bottom);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                bottomPadding);
        recyclerView.setClipToPadding(false);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * Depth-first walk: each preference loses its icon space, and groups recurse into every child.
     */
    private void removePreferenceIconSpacing(Preference preference) {
        if (preference == null) {
            return;
        }
        preference.setIconSpaceReserved(false);
        if (!(preference instanceof PreferenceGroup)) {
            return;
        }

        PreferenceGroup group = (PreferenceGroup) preference;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            removePreferenceIconSpacing(group.getPreference(i));
        }
    }

    /**
     * Saves the suffix so that a backup confirmed after recreation still writes to the same file
     * name shown in the dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PENDING_BACKUP_SUFFIX, pendingBackupSuffix);
    }

    /**
     * Makes this fragment the change listener, then calls onPreferenceChange once with the stored
     * string, so summaries are filled before any edit. The return value of that first call is
     * ignored.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        if (preference == null) {
            return;
        }
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);

        // List preferences get the stock summary provider, which shows the selected entry.
        // "location_mode" is left out because its summary is set by hand with a prefix, and
        // androidx rejects setSummary while a summary provider is set.
        if (preference instanceof ListPreference && !"location_mode".equals(preference.getKey())) {
            ((ListPreference) preference).setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        }

        // A key with no stored value reads as "" except "location_mode", which falls back to
        // "best_accuracy".
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String defaultValue = "";
        if ("location_mode".equals(preference.getKey())) {
            defaultValue = "best_accuracy";
        }

        // Trigger the listener immediately with the preference's current value.
        onPreferenceChange(preference,
                sharedPrefs.getString(preference.getKey(), defaultValue));
    }

    /**
     * Returning false rejects the edit, so the new value is not stored. Each key-specific branch
     * either returns or falls through to the generic summary code at the end; for example
     * "ylabelcount" with "5" passes its check and gets "5" as summary.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Called both for real edits and for the initial bind; in either case value is the String
        // form of the value.
        String stringValue = value.toString();
        if ("app_theme".equals(preference.getKey())) {
            final String themeValue = stringValue;
            // Theme application is posted instead of run inline, so it happens after this callback
            // returns true and the new value is stored; the summary comes from the list summary
            // provider.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThemeManager.apply(themeValue);
                }
            });
            return true;
        }

        if (preference.getKey().equals("measure_stop_timer")) {
            try {
                int val = Integer.parseInt(stringValue);
                // Only 0 gets a special "disabled" summary; other integers fall through to the
                // generic handling below.
                if (val == 0) {
                    preference.setSummary(getString(R.string.disabled));
                    return true;
                }
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " 0 ..", getParentFragment(), true);
                return false;
            }
        }

        // Accepts 0..99: "0" gives the summary plus "disabled", "15" gives the summary, 15 and the
        // seconds unit, and "120" or "abc" shows the red snackbar and is rejected.
        if (preference.getKey().equals("addmarker_window")) {
            try {
                int val = Integer.parseInt(stringValue);
                if (val < 0 || val > 99) {
                    throw new NumberFormatException("out of range");
                }

                if (val == 0) {
                    preference.setSummary(getString(R.string.addmarker_window_summary) + " " + getString(R.string.disabled));
                }
                else {
                    preference.setSummary(getString(R.string.addmarker_window_summary) + " " + val + " " + getString(R.string.second));
                }

                return true;

            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " 0 .. 99", getParentFragment(), true);
                return false;
            }
        }

        if (preference.getKey().equals("addmarker_sound")) {
            return true;
        }

        // Only positive integers are accepted; the summary is the label text with the number
        // appended directly.
        if (preference.getKey().equals("max_accuracy_shown_on_map")) {
            try {
                int val = Integer.parseInt(stringValue);
                if (val <= 0) throw new Exception("bad number");

                preference.setSummary(getString(R.string.max_accuracy_shown_on_map_summary) + val);
                return true;
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " > 0 ..", getParentFragment(), true);
                return false;
            }
        }

        // Check count y axes label, must be int between 2 and 99
        if (preference.getKey().equals("ylabelcount")) {
            // Values from 2 to 99 fall through to the generic summary; anything else, for example
            // "1" or "100", is rejected with a snackbar.
            try {
                int val = Integer.parseInt(stringValue);
                if (val < 2 || val > 99) throw new NumberFormatException("out of range");
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " 2 .. 99", getParentFragment(), true);
                return false;
            }
        }

        // Check tile cache size (must > 0)
        if (preference.getKey().equals("tile_cache_size")) {
            // Parsed as a long and required to be at least 1; for "200" the summary becomes label,
            // 200 and the megabyte unit.
            try {
                long val = Long.parseLong(stringValue);
                if (val < 1) throw new NumberFormatException("out of range");
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " 1 ..", getParentFragment(), true);
                return false;
            }
            preference.setSummary(getString(R.string.tile_cache_size_summary) + " " + stringValue + " " + getString(R.string.MB));
            return true;
        }

        // Check auto_thresh_timer (must be at least 30)
        if (preference.getKey().equals("auto_thresh_timer")) {
            // The lowest accepted value is 30; for example "45" gives the summary with 45 seconds,
            // and "20" is rejected.
            try {
                int val = Integer.parseInt(stringValue);
                if (val < 30) throw new Exception("bad number");

                preference.setSummary(getString(R.string.auto_thresh_timer_summary) + " " + val + " " + getString(R.string.second));
                return true;
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " > 30 ..", getParentFragment(), true);
                return false;
            }
        }

        // Builds the summary from the display label of the selected value; a value not in the
        // entry values (index -1) shows the raw string instead.
        if(preference.getKey().equals("location_mode"))
        {
            if (!(preference instanceof ListPreference)) return false;
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            CharSequence[] entries = listPreference.getEntries();
            CharSequence entry = (entries != null && index >= 0 && index < entries.length)
                    ? entries[index] : stringValue;
            preference.setSummary(getString(R.string.location_mode_summary)
                    + " " + entry);
            return true;
        }

        // This key and "addmarker_sound" return early with no checks, so their summaries come only
        // from the list summary provider if they are lists.
        if(preference.getKey().equals("marker_downsampling_strategy")) {
            return true;
        }

        // Distance between markers is int, not float
        if(preference.getKey().equals("dist_between_markers")) {
            try {
                int val = Integer.parseInt(stringValue);
                if (val < 1) {
                    // A value below 1 stores "1" directly in the preferences and then still
                    // rejects the typed value, so what remains stored is "1".
                    getPreferenceManager().getSharedPreferences().edit().putString("dist_between_markers", "1").apply();
                    throw new Exception();
                }
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " 1 ..", getParentFragment(), true);
                return false;
            }
        }

        // Check only valid int
        if (preference.getKey().equals("max_markers_on_tile")) {
            // Only checks that the text parses as an int; the range in the message is not enforced
            // here.
            try {
                Integer.parseInt(stringValue);
            } catch (Exception e) {
                // Error. not number
                MyUtils.showRedSnackbar(getString(R.string.error_number_from_x_expected) + " 1 ..", getParentFragment(), true);
                return false;
            }
        }

        // List preferences return here without setSummary, since their summary provider owns the
        // summary; a second setSummary on them would throw.
        if (preference instanceof ListPreference) {
            // List preferences show their summary through the summary provider.
            return true;
        }

        // For other preferences, set the summary to the value's simple string representation.
        preference.setSummary(stringValue);
        return true;
    }

    /**
     * Shows a dialog with a masked single-line text field; OK opens ForDevActivity only when the
     * text matches a fixed value and otherwise shows a snackbar, and Cancel just closes the
     * dialog.
     */
    private void passwordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.enter_password));

        // Set up the input
        final EditText input = new EditText(getActivity());
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if("amber".equals(input.getText().toString()))
                    startActivity(new Intent(getActivity(), ForDevActivity.class));
                else
                    MyUtils.showGreenSnackbar("Access denied", getParentFragment(), false);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    // show dialog "about pressuresensor"
    private void show_about_pressuresensor()
    {
        // The tag check keeps repeated taps from stacking a second dialog; the dialog fetches its
        // title and text back through getSensorInfoDialogTitle and getSensorInfoDialogMessage with
        // this tag.
        if (getChildFragmentManager().findFragmentByTag(ABOUT_PRESSURESENSOR_DIALOG_TAG) != null) {
            return;
        }
        SensorInfoDialogFragment.newInstance()
                .show(getChildFragmentManager(), ABOUT_PRESSURESENSOR_DIALOG_TAG);
    }

    // start show dialog "about magnetometer"
    private void show_about_magnetometer() {
        if (getChildFragmentManager().findFragmentByTag(ABOUT_MAGNETOMETER_DIALOG_TAG) != null) {
            return;
        }
        SensorInfoDialogFragment.newInstance()
                .show(getChildFragmentManager(), ABOUT_MAGNETOMETER_DIALOG_TAG);
    }

    // create string with current MagnetSensor info
    private String getSensorInfoText(MapController mapController)
    {
        // Returns "" when detached because every line needs getString.
        if (getContext() == null) return "";
        String text = "";
        String mag_unit_str;

        Sensor sensor = mapController.getMagnetSensor();
        float coeff;
        // Casts without checking, so "magnetic_units" must be a ListPreference with a non-null
        // value.
        Preference mag_units = findPreference("magnetic_units");
        boolean isnT = ((ListPreference) mag_units).getValue().equals("nt");

        // coeff scales resolution and range from microtesla into the chosen unit. The current
        // field value is divided by 1000/coeff, so a reading of 50000 shows as 50000 nT (divided
        // by 1) or 50 µT (divided by 1000).
        if (isnT) {
            coeff = 1000;
            mag_unit_str = getString(R.string.magnetic_units_nt);
        }
        else {
            coeff = 1;
            mag_unit_str = getString(R.string.magnetic_units_ut);
        }

        text += "\r\n";

        // resolution
        text += "\t\t" + getString(R.string.mag_resolution) + ": " + sensor.getResolution()*coeff + " " + mag_unit_str + "\r\n";

        // power consumption
        text += "\t\t" + getString(R.string.mag_power_consumption) + ": " + sensor.getPower() + " mA\r\n";

        // max range
        text += "\t\t" + getString(R.string.mag_max_range) + ": " + Math.round(sensor.getMaximumRange()*coeff) + " " + mag_unit_str + "\r\n";

        // accuracy
        text += "\t\t" + getString(R.string.accuracy) + ": " + mapController.getMagnetAccuracyToStr() + "\r\n";

        // current value
        long cur = Math.round(mapController.get_magnetic()/(1000/coeff));
        text += "\t\t" + getString(R.string.mag_current_b) + ": " + cur + " " + mag_unit_str;
        return text;
    }

    /**
     * Readings are converted from hPa to mmHg with Const.hPaTommHg; the current pressure is shown
     * exactly as getPressure returns it, unscaled.
     */
    private String getSensorInfoText(PressureSensor pressureSensor)
    {
        if (getContext() == null) return "";

        String text = "";
        String pressure_unit;

        Sensor sensor = pressureSensor.getSensor();
        float pressure = pressureSensor.getPressure();

        pressure_unit = getString(R.string.units_pressure_mmHg);

        String strAccuracy = pressureSensor.getMagnetAccuracyToStr();

        text += "\r\n";

        // resolution
        text += "\t\t" + getString(R.string.mag_resolution) + ": " + sensor.getResolution()*Const.hPaTommHg + " " + pressure_unit + "\r\n";

        // power consumption
        text += "\t\t" + getString(R.string.mag_power_consumption) + ": " + sensor.getPower() + " mA\r\n";

        // max range
        text += "\t\t" + getString(R.string.mag_max_range) + ": " + sensor.getMaximumRange()*Const.hPaTommHg + " " + pressure_unit + "\r\n";

        text += "\t\t" + getString(R.string.accuracy) + ": " + strAccuracy + "\r\n";

        text += "\t\t" + getString(R.string.current_value) + ": " + pressure + " " + pressure_unit;

        return text;
    }


    // start show dialog "about device"
    private void show_about_device()
    {
        // Records the request first, so if the dialog cannot be shown now, onResume shows it
        // later.
        pendingAboutDeviceDialog = true;
        showPendingAboutDeviceDialogIfNeeded();
    }

    /**
     * Shows the device dialog only when a request is pending, the fragment is attached with a
     * view, state is not saved and no dialog with the tag exists; in every case but the last the
     * flag stays set for a later retry.
     */
    private void showPendingAboutDeviceDialogIfNeeded() {
        if (!pendingAboutDeviceDialog || !isAdded() || getView() == null) {
            return;
        }
        // Committing a DialogFragment after onSaveInstanceState throws IllegalStateException, so
        // the request waits for the next resume.
        if (getChildFragmentManager().isStateSaved()) {
            return;
        }
        if (getChildFragmentManager().findFragmentByTag(ABOUT_DEVICE_DIALOG_TAG) != null) {
            pendingAboutDeviceDialog = false;
            return;
        }

        // Deferred to the view's next message-loop turn; the same checks are repeated inside
        // because the fragment may detach or save state in between.
        getView().post(() -> {
            if (!pendingAboutDeviceDialog || !isAdded()) {
                return;
            }
            if (getChildFragmentManager().isStateSaved()) {
                return;
            }
            if (getChildFragmentManager().findFragmentByTag(ABOUT_DEVICE_DIALOG_TAG) != null) {
                pendingAboutDeviceDialog = false;

                return;
            }

            // Cleared right before show, so a second post queued meanwhile finds the tag or the
            // cleared flag and does nothing.
            pendingAboutDeviceDialog = false;

            AboutDeviceDialogFragment.newInstance(
                    getAboutDeviceTitle(),
                    getAboutDeviceMessage())
                    .show(getChildFragmentManager(), ABOUT_DEVICE_DIALOG_TAG);
        });
    }

    /**
     * Dispatches by dialog tag: backup needs the suffix stored when the dialog opened, and restore
     * opens the file picker.
     */
    @Override
    public void onAlertDialogPositiveClick(String tag) {
        if (BACKUP_DIALOG_TAG.equals(tag)) {
            Context context = getContext();
            if (context != null && pendingBackupSuffix != null) {
                doBackup(pendingBackupSuffix, context);
            }
            // Cleared even if the backup was skipped, so an old suffix cannot be reused by a later
            // confirmation.
            pendingBackupSuffix = null;
        } else if (RESTORE_DIALOG_TAG.equals(tag)) {
            doRestore();
        }
    }

    /**
     * Adds the sensor vendor to the title when the sensor exists; otherwise, and for unknown tags,
     * it returns the plain "about device" title.
     */
    @Override
    public String getSensorInfoDialogTitle(String tag) {

        if (ABOUT_MAGNETOMETER_DIALOG_TAG.equals(tag)) {
            MapController mapController = getMapController();
            if (mapController != null
                    && mapController.getMagnetSensor() != null) {
                return getString(R.string.about_device)
                        + ": " + mapController.getMagnetSensor().getVendor();
            }
        } else if (ABOUT_PRESSURESENSOR_DIALOG_TAG.equals(tag)) {
            PressureSensor pressureSensor = getPressureSensor();
            if (pressureSensor != null
                    && pressureSensor.isSensorExists()) {
                return getString(R.string.about_device)
                        + ": " + pressureSensor.getSensor().getVendor();
            }
        }
        return getString(R.string.about_device);
    }

    @Override
    public String getSensorInfoDialogMessage(String tag) {

        if (ABOUT_MAGNETOMETER_DIALOG_TAG.equals(tag)) {
            MapController mapController = getMapController();
            if (mapController != null
                    && mapController.getMagnetSensor() != null) {
                // Starts the controller first if it is not ready, so the accuracy and current
                // field values read below come from a running controller.
                if (!mapController.isReady()) {
                    mapController.start();
                }
                return getSensorInfoText(mapController);
            }
            return getNoDeviceMessage();
        }

        if (ABOUT_PRESSURESENSOR_DIALOG_TAG.equals(tag)) {
            PressureSensor pressureSensor = getPressureSensor();
            if (pressureSensor != null
                    && pressureSensor.isSensorExists()) {
                return getSensorInfoText(pressureSensor);
            }
            return getNoDeviceMessage();
        }

        // Unrecognized tags produce an empty message.
        return "";
    }

    /**
     * Progress dialog callbacks read the static flags, so a dialog reattached after recreation
     * sees the worker's current state.
     */
    @Override
    public boolean isProgressDialogActive(String tag) {
        if (BACKUP_PROGRESS_DIALOG_TAG.equals(tag)) {
            return backupInProgress;
        }
        if (RESTORE_PROGRESS_DIALOG_TAG.equals(tag)) {
            return restoreInProgress;
        }
        return false;
    }

    /**
     * Percent ranges from 0 to 100; unknown tags read 0.
     */
    @Override
    public int getProgressDialogPercent(String tag) {
        if (BACKUP_PROGRESS_DIALOG_TAG.equals(tag)) {
            return backupProgressPercent;
        }
        if (RESTORE_PROGRESS_DIALOG_TAG.equals(tag)) {
            return restoreProgressPercent;
        }
        return 0;
    }

    /**
     * Any tag except the restore tag gets the backup title.
     */
    @Override
    public int getProgressDialogTitleResId(String tag) {
        if (RESTORE_PROGRESS_DIALOG_TAG.equals(tag)) {
            return R.string.restore;
        }
        return R.string.backup;
    }

    /**
     * Returns null when the service is not bound or no device is connected, even if the controller
     * itself exists.
     */
    private MapController getMapController() {
        if (((MainActivitySingle) getActivity()).getService() != null
                && ((MainActivitySingle) getActivity()).getService().atomDevice != null) {
            return ((MainActivitySingle) getActivity()).getService().getMapController();
        }
        return null;
    }

    /**
     * Unlike getMapController, this does not require a connected device, only the bound service.
     */
    private PressureSensor getPressureSensor() {
        if (((MainActivitySingle) getActivity()).getService() != null) {
            return ((MainActivitySingle) getActivity()).getService().getPressureSensor();
        }
        return null;
    }

    /**
     * Type 8 devices always show their address. Other devices show it only when sensitivity is not
     * exactly 1.0 and all three FMS constants are non-zero; otherwise the plain title is used,
     * which getAboutDeviceMessage mirrors with its no-device text.
     */
    private String getAboutDeviceTitle() {
        IDevice device = null;
        if (((MainActivitySingle) getActivity()).getService() != null
                && ((MainActivitySingle) getActivity()).getService().atomDevice != null) {
            device = ((MainActivitySingle) getActivity()).getDevice();
        }
        // getFMSconstants() is indexed 0 to 2 here and below, so it must return at least three
        // elements.
        if (device != null && device.getDeviceType() == 8) {
            return getString(R.string.about_device) + ": " + device.getDeviceAddr();
        }
        if ((device == null) || (device.getSensitivity() == 1.0F)
                || (device.getFMSconstants()[0] == 0)
                || (device.getFMSconstants()[1] == 0)
                || (device.getFMSconstants()[2] == 0)) {
            return getString(R.string.about_device);
        }
        return getString(R.string.about_device) + ": " + device.getDeviceAddr();
    }

    /**
     * Uses the same conditions as getAboutDeviceTitle, so title and body agree on whether a device
     * counts as found.
     */
    private String getAboutDeviceMessage() {
        IDevice device = null;
        if (((MainActivitySingle) getActivity()).getService() != null
                && ((MainActivitySingle) getActivity()).getService().atomDevice != null) {
            device = ((MainActivitySingle) getActivity()).getDevice();
        }
        // Type 8 devices show only their type line, without calibration constants.
        if (device != null && device.getDeviceType() == 8) {
            return "\r\n\t\t" + getString(R.string.device_type)
                    + ": " + MyUtils.getDeviceName(device.getDeviceType());
        }
        if ((device == null) || (device.getSensitivity() == 1.0F)
                || (device.getFMSconstants()[0] == 0)
                || (device.getFMSconstants()[1] == 0)
                || (device.getFMSconstants()[2] == 0)) {
            return getNoDeviceMessage();
        }

        // Lists type, the three FMS constants, sensitivity, background, dead time and the
        // dose-rate time truncated to int, one per tab-indented line.
        String text = "";

        text += "\r\n";
        text += "\t\t" + getString(R.string.device_type) + ": "
                + MyUtils.getDeviceName(device.getDeviceType()) + "\r\n";
        text += "\r\n";
        text += "\t\t" + getString(R.string.const_fast) + ": "
                + device.getFMSconstants()[0] + "\r\n";
        text += "\t\t" + getString(R.string.const_med) + ": "
                + device.getFMSconstants()[1] +"\r\n";
        text += "\t\t" + getString(R.string.const_slow) + ": "
                + device.getFMSconstants()[2] + "\r\n";
        text += "\t\t" + getString(R.string.sensitivity) + ": "
                + device.getSensitivity() + "\r\n";
        text += "\t\t" + getString(R.string.background_radiation) + ": "
                + device.getBackground_rad() + "\r\n";
        text += "\t\t" + getString(R.string.deadtime) + ": "
                + device.getDeadtime() + "\r\n";
        text += "\t\t" + getString(R.string.intensity_time) + ": "
                + (int)device.getDoserate_mtime();
        return text;
    }

    /**
     * Starts with a line break and indentation to match the other dialog messages.
     */
    private String getNoDeviceMessage() {
        return "\r\n\t\t" + getString(R.string.no_device_found);
    }

    /**
     * Skipped when a dialog with this tag is already attached, which happens when onResume and
     * doBackup both try to show it.
     */
    private void showBackupProgressDialog() {
        if (getChildFragmentManager().findFragmentByTag(BACKUP_PROGRESS_DIALOG_TAG) != null) {
            return;
        }
        BackupRestoreProgressDialogFragment.newInstance()
                .show(getChildFragmentManager(), BACKUP_PROGRESS_DIALOG_TAG);
    }

    private void showRestoreProgressDialog() {
        if (getChildFragmentManager().findFragmentByTag(RESTORE_PROGRESS_DIALOG_TAG) != null) {
            return;
        }
        BackupRestoreProgressDialogFragment.newInstance()
                .show(getChildFragmentManager(), RESTORE_PROGRESS_DIALOG_TAG);
    }

    /**
     * Flag and percent are written separately, so a reader may briefly see the new flag with the
     * old percent.
     */
    private void startBackupProgress() {
        backupInProgress = true;
        backupProgressPercent = 0;
    }

    private void setBackupProgress(int progressPercent) {
        backupProgressPercent = progressPercent;
    }

    /**
     * Percent is set to 100 before the flag is cleared, so a dialog that sees the flag drop reads
     * 100.
     */
    private void finishBackupProgress() {
        backupProgressPercent = 100;
        backupInProgress = false;
    }

    private void startRestoreProgress() {
        restoreInProgress = true;
        restoreProgressPercent = 0;
    }

    private void setRestoreProgress(int progressPercent) {
        restoreProgressPercent = progressPercent;
    }

    private void finishRestoreProgress() {
        restoreProgressPercent = 100;
        restoreInProgress = false;
    }

    /**
     * Returns quietly when detached from the parent fragment or activity, before any progress is
     * started.
     */
    private void doBackup(String suffix, Context context) {
        try {
            if (context == null || getParentFragment() == null)
                return;

            if (getActivity() == null)
                return;
        } catch (Exception e) {
            return;
        }

        // Progress is marked started on the main thread before the worker starts, so the dialog
        // shows 0 percent at once.
        startBackupProgress();
        showBackupProgressDialog();

        // Strings are resolved here because the worker may finish after the fragment is gone.
        final String backupEmptyMessage = context.getString(R.string.backup_empty);
        final String backupCompleteMessage = context.getString(R.string.backup_complete);
        final String backupErrorMessage = context.getString(R.string.backup_error);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The zip goes into a fixed folder at the root of external storage, created with
                // mkdirs if it is missing.
                String directory = Environment.getExternalStorageDirectory() + File.separator + "AtomSwift";

                String backupfile = directory + File.separator + "backup" + suffix + ".zip";
                ZipOutputStream zos = null;
                FileInputStream fis = null;
                try {
                    File f = new File(directory);
                    f.mkdirs();

                    FileOutputStream fos = new FileOutputStream(backupfile);
                    zos = new ZipOutputStream(fos);
                    // A null listing (for example an I/O error) is treated as an empty directory,
                    // which leads to the empty-backup branch.
                    File[] files = context.getFilesDir().listFiles();
                    if (files == null) {
                        files = new File[0];
                    }
                    int filesCount = files.length;
                    int filesPostedCount = 0;

                    // The divisor counts every file in the directory, matching or not; for 10
                    // files of which 4 match, progress steps 10, 20, 30, 40 and then jumps to 100
                    // at the end.
                    if (filesCount > 0) {
                        int fc = 0;
                        for (File file : files) {
                            // Only files accepted by isBackupContentFile go into the zip; other
                            // files are skipped.
                            if (!isBackupContentFile(file.getName())) {
                                continue;
                            }

                            filesPostedCount++;
                            fc = filesPostedCount * 100 / filesCount;
                            Log.d(TAG, "Send " + fc);
                            setBackupProgress(fc);

                            byte[] buffer = new byte[1024];
                            fis = new FileInputStream(file);

                            zos.putNextEntry(new ZipEntry(file.getName()));

                            int length;
                            while ((length = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, length);
                            }

                            zos.closeEntry();
                            fis.close();
                        }
                    }

                    // Closed here so the archive is complete before it is reported or deleted; the
                    // second close in finally is harmless.
                    zos.close();

                    // When nothing matched, the empty zip is deleted and the empty message is
                    // shown in red.
                    if (filesPostedCount == 0) {
                        postSnackbar(backupEmptyMessage, true);
                        // Remove Empty file
                        File bf = new File(backupfile);
                        bf.delete();
                    } else {
                        setBackupProgress(100);
                        postSnackbar(backupCompleteMessage + backupfile, false);
                    }
                } catch (Exception ex) {
                    postSnackbar(backupErrorMessage, true);
                    Log.e(TAG, ex.toString());
                } finally {
                    // The finally block clears the in-progress flag on success and on error, so
                    // the dialog can close in either case.
                    closeQuietly(fis);
                    closeQuietly(zos);
                    finishBackupProgress();
                }
            }
        }).start();
    }

    /**
     * Opens a picker filtered to ".zip" over the drives listed by MyUtils.getDrives; choosing a
     * file starts the restore.
     */
    private void doRestore() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Anonymous ArrayList subclass with an instance initializer; the list holds the single
        // extension ".zip".
        ArrayList<String> fileList = new ArrayList<String>() {
            { add(".zip"); }
        };

        FileDialog fileDialog = new FileDialog(getActivity(), MyUtils.getDrives(context), fileList);
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                RestoreFromFile(file, context);
            }
        });
        fileDialog.showDialog();
    }

    /**
     * Package-private and called from the picker listener; reads the zip twice, first to count
     * matching entries and then to extract them.
     */
    void RestoreFromFile(File file, Context context) {

        // Strings are resolved before the thread starts, so the worker does not touch the
        // fragment's resources.
        final String backupEmptyMessage = context.getString(R.string.backup_empty);
        final String restoreCompleteMessage = context.getString(R.string.restore_complete);
        final String restoreErrorMessage = context.getString(R.string.restore_error);

        startRestoreProgress();
        showRestoreProgressDialog();

        new Thread(() -> {
            // Assigned from the worker thread and then used as the file opened below.
            backupfile = file;
            ZipInputStream zis = null;
            FileOutputStream fout = null;
            try {

                // First pass over the archive so the percentage denominator is exactly the number
                // of matching entries; with 4 entries progress goes 25, 50, 75, 100.
                int filesCount = countRestoreEntries(file);
                int filesPostedCount = 0;

                InputStream is = new FileInputStream(backupfile);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;
                // Entries rejected by isBackupContentFile are passed over without reading;
                // getNextEntry moves past their data.
                while ((ze = zis.getNextEntry()) != null) {
                    // write entry to file
                    String filename = ze.getName();
                    if (isBackupContentFile(filename)) {
                        filesPostedCount++;
                        if (filesCount > 0) {
                            setRestoreProgress(filesPostedCount * 100 / filesCount);
                        }

                        // Keeps only the last path element, so "dir/map_1.json" is written as
                        // "map_1.json" in the files directory.
                        String safeName = new File(filename).getName();
                        // The measure journal is handed to MeasureJournal, which reads it from the
                        // open zip stream, instead of being written as a file; a failure there is
                        // logged and the remaining entries are still restored.
                        if ("measure_journal.json".equals(safeName)) {
                            try {
                                MeasureJournal.instance(context).restoreFrom(zis);
                            } catch (IOException ex) {
                                Log.e(TAG, "Measure journal restore failed: " + ex);
                            }
                            zis.closeEntry();
                            continue;
                        }
                        // The target resolves inside the files directory and replaces any existing
                        // file of the same name.
                        File filesDir = context.getFilesDir();
                        File outFile = new File(filesDir, safeName);
                        // skip entries that would land outside the files directory
                        if (!outFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                            zis.closeEntry();
                            continue;
                        }
                        // fout is reassigned for each entry and closed after writing; the finally
                        // block closes only the last one if an exception interrupts the loop.
                        fout = new FileOutputStream(outFile);

                        // reading and writing
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                        fout.close();

                        zis.closeEntry();

                    }
                }

                zis.close();

                // An archive with no matching entries is reported with the same "backup empty"
                // message that backup uses.
                if (filesPostedCount == 0) {
                    postSnackbar(backupEmptyMessage, true);
                } else {
                    setRestoreProgress(100);
                    postSnackbar(restoreCompleteMessage, false);
                }

            } catch (Exception ex) {
                postSnackbar(restoreErrorMessage, true);
                Log.e(TAG, ex.toString());
            } finally {
                // Closes streams and clears the flag on every exit path, so the progress dialog
                // can finish.
                closeQuietly(fout);
                closeQuietly(zis);
                finishRestoreProgress();
            }
        }).start();
    }

    /**
     * Null-tolerant close that swallows IOException, used in finally blocks where streams may be
     * null or already closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Opens its own stream and closes it in finally; counts entries using the same
     * isBackupContentFile test as extraction, so both passes agree.
     */
    private int countRestoreEntries(File file) throws Exception {
        int filesCount = 0;
        InputStream is = new FileInputStream(file);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (isBackupContentFile(filename)) {
                    filesCount++;
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        return filesCount;
    }

    /**
     * Matches by substring: "map_" or "arch_" anywhere in the name, or "tile_providers.json"
     * anywhere, accepts it, so "heatmap_x.dat" also matches. The journal must match by base name;
     * for example "settings.xml" is rejected.
     */
    private static boolean isBackupContentFile(String name) {
        return name.contains("map_")
                || name.contains("arch_")
                || name.contains("tile_providers.json")
                || "measure_journal.json".equals(new File(name).getName());
    }

    /**
     * Safe to call from worker threads, since showing happens in a runnable on the main handler.
     * If the fragment is detached when that runs, the message is parked in the static fields.
     */
    private void postSnackbar(String text, boolean isError) {
        uiHandler.post(() -> {
            // Snackbars attach to the parent fragment, so both this fragment and its parent must
            // be present.
            if (isAdded() && getParentFragment() != null) {
                if (isError) {
                    MyUtils.showRedSnackbar(text, getParentFragment(), true);
                } else {
                    MyUtils.showGreenSnackbar(text, getParentFragment(), true);
                }
                return;
            }

            // Only the most recent undelivered message is kept; a later one overwrites an earlier
            // one.
            pendingSnackbarText = text;
            pendingSnackbarError = isError;
        });
    }

    /**
     * Runs from onResume; the text is cleared only after it has been shown, so it waits until a
     * parent fragment exists.
     */
    private void showPendingSnackbarIfNeeded() {
        String text = pendingSnackbarText;
        if (text == null || !isAdded() || getParentFragment() == null) {
            return;
        }

        if (pendingSnackbarError) {
            MyUtils.showRedSnackbar(text, getParentFragment(), true);
        } else {
            MyUtils.showGreenSnackbar(text, getParentFragment(), true);
        }
        pendingSnackbarText = null;
    }

    /**
     * Returns true only when access is already granted; otherwise it starts the grant flow and
     * returns false, and the caller stops.
     */
    private boolean checkStoragePermission() {

        if (getActivity() == null) {
            return false;
        }

        // Android version >= 11: all files access is required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, writing to the shared storage root used by backup requires
            // all-files access, granted only from a system settings screen.
            if (!Environment.isExternalStorageManager()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.grant_external_storage_permission)
                        .setMessage(getString(R.string.grant_external_storage_permission_desc))
                        .setPositiveButton(R.string.grant, (dialogInterface, which) -> {
                            // Tries the per-app settings page first; if starting it throws, it
                            // opens the general all-files-access list instead.
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.parse("package:" + requireActivity().getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog can only be closed with the grant button, and the caller stops here;
                // the user must start the action again after granting.
                return false;

            } else {
                return true;
            }
        } else {// External Storage ALL
            // Below Android 11 the runtime read and write storage permissions are requested
            // together when write access is missing.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE_EXT_STORAGE);
                return false;

            } else {
                return true;
            }
        }

    }


    /**
     * Factory that returns a fresh instance with no arguments.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
}
