/*
 * Connects the archive screen to the shared ArchiveModel. It keeps one mutable UIState and two
 * lists of measure results, publishes them through LiveData, and takes loaded data back through
 * the ArchiveModel.Callbacks methods. Local broadcasts from the list dialog, the minimap, the
 * database and the service go through one receiver and end in openArchive, deleteArchives or an
 * incremental load. selectedDay is the shared cursor: openArchive sets it before loading, and the
 * callbacks copy it into the UI state, while lastTimestamp records the newest loaded sample so
 * live data is fetched from there. Each onStart must be paired with onStop so the receiver is
 * registered and unregistered in step.
 */
package archive;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaScannerConnection;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import custom_views.GraphViewMinimap;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import model.ArchiveDatabase;
import model.ArchiveRecordEntry;
import model.MeasureResult;
import model.TaskResult;

import org.fe57.atomtag.AtomSwiftService;

import utils.MyUtils;

public class ArchiveViewModel extends AndroidViewModel implements ArchiveModel.Callbacks {
    private static final String LOG_TAG = ArchiveViewModel.class.getSimpleName();

    /**
     * One instance of this class is changed in place and posted again. Observers therefore get the
     * same object every time and must read its fields rather than compare references.
     */
    public static class UIState {
        public boolean isProgressDialogVisible;
        public boolean isProgressBarVisible;
        public String progressDialogMessage;
        public String progressDialogTitle;

        public String alertDialogTitle;
        public String alertDialogMessage;
        public boolean isAlertDialogVisible;
        public boolean showOpenFolderButton;

        public boolean isSnackbarVisibled;
        public String snackbarMessage;
        /**
         * Copy of the view model's selectedDay for observers; -1 means no day is open.
         */
        public long selectedDay;
    }

    public ArchiveModel model;

    public ArchiveViewModel(Application application) {
        super(application);

        Log.d(LOG_TAG, "### MODEL CREATE");
        // The model comes from ArchiveModel.instance, and setCallbacks routes its results into
        // this view model. onCleared detaches it again with clearCallbacks.
        model = ArchiveModel.instance(getApplication().getApplicationContext());
        model.setCallbacks(this);
        // Strings come from a localized context so dialog texts follow the app language. The
        // listener below rebuilds this object when that language changes.
        localizedResources = MyUtils.getLocalizedContext(getApplication().getApplicationContext()).getResources();

        sp = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    private Resources localizedResources;
    private SharedPreferences sp;
    /**
     * Reacts only to the "lang" key, so texts posted after a language switch use the new language.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("lang".equals(key)) {
                localizedResources = MyUtils.getLocalizedContext(getApplication().getApplicationContext()).getResources();
            }
        }
    };

    /**
     * -1 means no day is open. Day values are compared with the local-midnight value computed in
     * onReceive, so records use the same form.
     */
    private long selectedDay = -1;
    /**
     * Timestamp of the newest sample loaded so far. loadResultsFrom uses it to fetch only the
     * newer data.
     */
    private long lastTimestamp = 0;
    /**
     * Collects every batch passed to appendDataToGraph; measureResultsLoaded does not clear it.
     */
    private List<MeasureResult> latestGraphDataCollection = new ArrayList<>();
    /**
     * Reused list: a full load clears and refills it, and appends add to it without posting
     * graphData again.
     */
    private List<MeasureResult> graphDataCollection = new ArrayList<>();
    private UIState uiState = new UIState();

    /**
     * Each LiveData starts with the backing object, so observers get a value as soon as they
     * subscribe.
     */
    private final MutableLiveData<UIState> uiStateLiveData = new MutableLiveData<>(uiState);
    private final MutableLiveData<List<MeasureResult>> graphData = new MutableLiveData<>(graphDataCollection);
    private final MutableLiveData<List<MeasureResult>> latestGraphData = new MutableLiveData<>(latestGraphDataCollection);

    public LiveData<List<MeasureResult>> getGraphData() { return graphData; }
    public LiveData<List<MeasureResult>> getLatestData() { return latestGraphData; }
    public LiveData<UIState> getUIState()               { return uiStateLiveData; }

    /**
     * Export uses the days stored by setSelectedDaysToExport, so that call must come first.
     * Progress arrives as ExportTask.ACTION_PROGRESS broadcasts and the result through
     * exportCompleted.
     */
    public void tryToExport() {
        uiState.progressDialogTitle = localizedResources.getString(R.string.export_in_progress);
        uiState.progressDialogMessage = localizedResources.getString(R.string.wait_please);
        uiState.isProgressDialogVisible = true;
        // postValue can be called from any thread; the value reaches observers later on the main
        // thread.
        uiStateLiveData.postValue(uiState);

        model.massExportToCSV(days);
    }

    void tryOpenPreviousDay() {
        // Index + 1 is taken as the previous day, so the array is expected newest first.
        long[] arr = model.getRecordsArray();
        // With fewer than two days there is nowhere to move.
        if (arr.length <= 1) {
            return;
        }

        int currDayPos = -1;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == selectedDay) {
                currDayPos = i;
                break;
            }
        }

        // Stays put when the selection is not in the list (for example -1) or is the last entry.
        // With [D3, D2, D1] and D2 selected, the position is 1 and D1 opens.
        if (currDayPos == -1 || currDayPos == arr.length - 1) {
            return;
        }

        openArchive(arr[currDayPos + 1]);
    }

    void tryOpenNextDay() {
        // refresh the list first so that newly created days are included
        model.updateList();
        long[] arr = model.getRecordsArray();
        if (arr.length <= 1) {
            return;
        }

        int currDayPos = -1;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == selectedDay) {
                currDayPos = i;
                break;
            }
        }

        // Mirror of the previous-day case. With [D3, D2, D1] and D2 selected, D3 opens; with D3
        // selected nothing happens.
        if (currDayPos == -1 || currDayPos == 0) {
            return;
        }

        openArchive(arr[currDayPos - 1]);
    }

    /**
     * The filter joins the service's GATT actions with the dialog, export, delete, database and
     * minimap actions that onReceive dispatches.
     */
    public void onStart() {
        IntentFilter i = AtomSwiftService.makeGattUpdateIntentFilter();
        i.addAction(ListArchiveDialogFragment.ACTION_DONE);
        i.addAction(ListArchiveDialogFragment.ACTION_DELETE);
        i.addAction(ListArchiveDialogFragment.ACTION_EXPORT);
        i.addAction(ArchiveModel.ExportTask.ACTION_PROGRESS);
        i.addAction(ArchiveModel.DeleteArchivesTask.ACTION_PROGRESS);
        i.addAction(ArchiveDatabase.ACTION_FILE_CREATED);
        i.addAction(GraphViewMinimap.ACTION_NEXT_DAY);
        i.addAction(GraphViewMinimap.ACTION_PREV_DAY);
        i.addAction(GraphViewMinimap.ACTION_RELOAD_CURRENT_DAY);
        LocalBroadcastManager.getInstance(getApplication().getApplicationContext()).registerReceiver(broadcastReceiver, i);
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void onStop() {
        LocalBroadcastManager.getInstance(getApplication().getApplicationContext()).unregisterReceiver(broadcastReceiver);
        sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // New data is ignored while a graph is still loading. Otherwise the current local day
            // is found by adding the raw zone offset, which excludes DST, and cutting off the
            // remainder of a day. Example: 1,000,000,000 ms % 86,400,000 = 49,600,000, so the day
            // is 950,400,000.
            if ("com.mitavio.scid.ACTION_DATA_AVAILABLE".equals(action)) {
                if (!model.isGraphLoadingInProgress()) {
                    long dateTime = System.currentTimeMillis();
                    dateTime += TimeZone.getDefault().getRawOffset();
                    long currentDay = (dateTime - (dateTime % 86400000L));
                    if (selectedDay == currentDay) {
                        // The progress bar shows only when more than 10 incoming items are queued;
                        // appendDataToGraph hides it.
                        if (ArchiveDatabase.instance().getIncoming_data_count() > 10) {
                            uiState.isProgressBarVisible = true;
                            uiStateLiveData.postValue(uiState);
                        }

                        // Fetches only samples after lastTimestamp; they come back through
                        // appendDataToGraph.
                        model.loadResultsFrom(lastTimestamp);
                    } else if (model.getRecords().size() == 0
                            && !model.isArchiveDatesLoadingInProgress()) {
                        loadArchiveDates();
                    }
                }
            } else if (ListArchiveDialogFragment.ACTION_DELETE.equals(action)) {
                uiState.progressDialogTitle = localizedResources.getString(R.string.wait_please);
                uiState.progressDialogMessage = localizedResources.getString(R.string.deleting_graph);
                uiState.isProgressDialogVisible = true;
                uiStateLiveData.postValue(uiState);

                // The dialog sends the days under "days"; completion comes back through
                // deletionComplete.
                model.deleteArchives(intent.getLongArrayExtra("days"));
            } else if (ArchiveModel.ExportTask.ACTION_PROGRESS.equals(action)) {
                // LocalBroadcastManager delivers on the main thread, so setValue can be used here
                // directly.
                uiState.progressDialogMessage = Integer.toString(intent.getIntExtra("progress", 0)) + "%";
                uiStateLiveData.setValue(uiState);
            } else if (ArchiveModel.DeleteArchivesTask.ACTION_PROGRESS.equals(action)) {
                uiState.progressDialogMessage = Integer.toString(intent.getIntExtra("progress", 0)) + "%";
                uiStateLiveData.setValue(uiState);
            } else if (ListArchiveDialogFragment.ACTION_DONE.equals(action)) {
                // The dialog sends the picked day under "id".
                long day = intent.getLongExtra("id", -1);
                openArchive(day);
            } else if (ArchiveDatabase.ACTION_FILE_CREATED.equals(action)) {
                // The database reports a newly created day file, and that day is opened.
                openArchive(intent.getLongExtra("day", 0));
            } else if (GraphViewMinimap.ACTION_PREV_DAY.equals(action)) {
                ArchiveViewModel.this.tryOpenPreviousDay();
            } else if (GraphViewMinimap.ACTION_NEXT_DAY.equals(action)) {
                ArchiveViewModel.this.tryOpenNextDay();
            } else if (GraphViewMinimap.ACTION_RELOAD_CURRENT_DAY.equals(action)) {
                // Calls the model directly to skip openArchive's same-day check, so the open day
                // really reloads.
                ArchiveViewModel.this.model.loadMeasureResults(selectedDay);
            }
        }
    };

    @Override
    public void measureResultsLoaded(List<MeasureResult> results) {
        Log.d(LOG_TAG, "##### LOADED");
        uiState.selectedDay = selectedDay;
        uiState.isProgressDialogVisible = false;
        uiStateLiveData.setValue(uiState);

        graphDataCollection.clear();
        graphDataCollection.addAll(results);
        graphData.setValue(graphDataCollection);

        if (results.size() > 0) {
            lastTimestamp = results.get(results.size() -1).timestamp;
        }
    }

    @Override
    public void appendDataToGraph(List<MeasureResult> data, long leftTimestamp) {
        if (data != null) {
            if (lastTimestamp <= leftTimestamp) {
                lastTimestamp = leftTimestamp;
            }

            if (uiState.isProgressBarVisible) {
                uiState.isProgressBarVisible = false;
                uiStateLiveData.setValue(uiState);
            }

            graphDataCollection.addAll(data);
            latestGraphDataCollection.addAll(data);
            latestGraphData.setValue(latestGraphDataCollection);
        }
    }

    @Override
    public void exportCompleted(TaskResult taskResult) {
        if (taskResult.code == 0) {
            MediaScannerConnection.scanFile(getApplication().getApplicationContext(),
                    new String[]{taskResult.message}, null, null);
            uiState.alertDialogTitle = localizedResources.getString(R.string.export_complete);
            uiState.alertDialogMessage = localizedResources.getString(R.string.export_path) + "\r\n\r\n" + taskResult.message;
            uiState.isAlertDialogVisible = true;
            uiState.isProgressDialogVisible = false;
            uiState.showOpenFolderButton = true;
            uiStateLiveData.setValue(uiState);
        } else if (taskResult.code == 1) {
            uiState.alertDialogTitle = localizedResources.getString(R.string.export_error);
            uiState.alertDialogMessage = taskResult.message;
            uiState.isAlertDialogVisible = true;
            uiState.isProgressDialogVisible = false;
            uiState.showOpenFolderButton = false;
            uiStateLiveData.setValue(uiState);
        } else if ("nodata".equals(taskResult.message)) {
            uiState.alertDialogTitle = localizedResources.getString(R.string.export_error);
            uiState.alertDialogMessage = localizedResources.getString(R.string.export_no_data);
            uiState.isAlertDialogVisible = true;
            uiState.isProgressDialogVisible = false;
            uiState.showOpenFolderButton = false;
            uiStateLiveData.setValue(uiState);
        }
    }

    @Override
    public void archiveDatesLoaded(List<ArchiveRecordEntry> days) {
        uiState.isProgressDialogVisible = false;

        if (days.size() > 0) {
            Log.d(LOG_TAG, "##### DATES");
            if (selectedDay == -1) {
                selectedDay = days.get(0).day;
            }
            uiState.selectedDay = selectedDay;
            model.loadMeasureResults(selectedDay);
            uiState.progressDialogTitle = localizedResources.getString(R.string.wait_please);
            uiState.progressDialogMessage = localizedResources.getString(R.string.graph_loading_title);
            uiState.isProgressDialogVisible = true;
            uiStateLiveData.setValue(uiState);
        } else {
            selectedDay = -1;
            uiStateLiveData.setValue(uiState);
        }
    }

    @Override
    public void deletionComplete(List<Long> deletedDays) {
        uiState.snackbarMessage = localizedResources.getString(R.string.deletion_complete);
        uiState.isSnackbarVisibled = true;
        uiStateLiveData.postValue(uiState);

        boolean selectedDayDeleted = false;
        for (Long day : deletedDays) {
            // The Long is unboxed and compared by value with selectedDay.
            if (day == selectedDay) {
                selectedDayDeleted = true;
                break;
            }
        }

        uiState.isProgressDialogVisible = false;
        uiStateLiveData.setValue(uiState);

        if (selectedDayDeleted) {
            selectedDay = -1;
            uiState.selectedDay = selectedDay;
            uiStateLiveData.postValue(uiState);

            if (model.getRecords().size() > 0) {
                openArchive(model.getRecords().get(0).day);
            } else {
                graphData.setValue(new ArrayList<>());
            }
        }
    }

    /**
     * The result arrives through archiveDatesLoaded, which keeps or picks the day to show.
     */
    public void loadArchiveDates() {
        uiState.progressDialogMessage = localizedResources.getString(R.string.graph_loading_title);
        uiState.progressDialogTitle = localizedResources.getString(R.string.wait_please);
        uiState.isProgressDialogVisible = true;
        uiStateLiveData.setValue(uiState);

        model.loadUniqueDays(true);
    }

    /**
     * Reopening the day that is already open does nothing. selectedDay is set before the load so
     * measureResultsLoaded can copy it into the UI state.
     */
    public void openArchive(long day) {
        if (day == selectedDay) return;
        uiState.selectedDay = day;
        uiState.progressDialogTitle = localizedResources.getString(R.string.wait_please);
        uiState.progressDialogMessage = localizedResources.getString(R.string.graph_loading_title);
        uiState.isProgressDialogVisible = true;
        uiStateLiveData.setValue(uiState);

        selectedDay = day;
        model.loadMeasureResults(day);
    }

    public long getSelectedDay() { return selectedDay; }

    private long[] days;
    /**
     * Stores a copy, so later changes to the caller's array do not change what is exported.
     */
    public void setSelectedDaysToExport(long[] days) {
        this.days = new long[days.length];
        System.arraycopy(days, 0, this.days, 0, days.length);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        model.clearCallbacks(this);
    }
}
