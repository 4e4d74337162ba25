/*
 * Runs archive work off the main thread over per-day archive files: each background request
 * captures the current context and callbacks, refuses to start while its previous Future of the
 * same kind is unfinished, runs on a cached thread pool and posts its result back through the
 * main-thread Handler. The list of known archive days is state shared between worker and caller
 * threads, guarded by recordsLock, kept newest first after each change and handed out only as
 * copies. Delete and export report progress as local broadcasts carrying an integer percentage.
 * Inserts go through a separate single-thread executor, so they run one at a time in the order
 * submitted.
 */
package archive;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import model.ArchiveDatabase;
import model.ArchiveRecordEntry;
import model.MeasureResult;
import model.TaskResult;

@SuppressWarnings("Convert2Lambda")
public class ArchiveModel {
    /**
     * Holds only the local-broadcast action for export progress, which evaluates to
     * "ExportTask_progress"; the private constructor keeps it from being instantiated.
     */
    public static final class ExportTask {
        public static final String ACTION_PROGRESS = ExportTask.class.getSimpleName() + "_progress";

        private ExportTask() {
        }
    }

    /**
     * Same pattern for deletion progress; the action evaluates to "DeleteArchivesTask_progress".
     */
    public static final class DeleteArchivesTask {
        public static final String ACTION_PROGRESS = DeleteArchivesTask.class.getSimpleName() + "_progress";

        private DeleteArchivesTask() {
        }
    }

    /**
     * Methods are always invoked on the main thread, on the Callbacks instance captured when the
     * task was started, even if setCallbacks or clearCallbacks ran in between.
     */
    public interface Callbacks {
        void measureResultsLoaded(List<MeasureResult> records);

        /**
         * left_timestamp is the timestamp of the last element of list, or 0 when list is empty.
         */
        void appendDataToGraph(List<MeasureResult> list, long left_timestamp);

        void archiveDatesLoaded(List<ArchiveRecordEntry> list);

        void exportCompleted(TaskResult result);

        /**
         * deleted_days is null when deleteArchives was given a null array.
         */
        void deletionComplete(List<Long> deleted_days);
    }

    private static final String LOG_TAG = ArchiveModel.class.getSimpleName();
    private static final int DUMMY_DELAY = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the long suffix keeps the product in long arithmetic.
     */
    public static final long msInDay = 24 * 60 * 60 * 1000L;
    private final ExecutorService executor;
    /**
     * Each Future tracks the latest task of one kind; isTaskRunning on it decides whether a new
     * request of that kind is dropped.
     */
    private Future<?> loadGraphFuture;
    private Future<?> updateGraphFuture;
    private Future<?> loadUniqueDaysFuture;
    private Future<?> exportFuture;
    private Future<?> deleteArchivesFuture;
    /**
     * Lazily created on the first instance() call and reused afterwards.
     */
    private static ArchiveModel archiveModel;
    /**
     * Weakly held so the model does not keep a context alive; once it is collected, getContext
     * returns null and new tasks are not started.
     */
    private WeakReference<Context> context;
    private Callbacks callbacks;
    private final Handler mainHandler;

    /**
     * Set on the caller thread before submitting and cleared only in the posted main-thread
     * runnable, so a second loadResultsFrom is refused until the previous result has actually been
     * delivered, not just computed.
     */
    private boolean updateGraphPending;
    /**
     * Known archive days; every access goes through recordsLock because worker threads and callers
     * touch it concurrently.
     */
    private final List<ArchiveRecordEntry> archiveRecords;

    /**
     * Static, so every ArchiveModel and every caller shares the one "archive-writer" thread for
     * database inserts.
     */
    private static final ExecutorService insertExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "archive-writer"));
    private final Object recordsLock = new Object();

    public ArchiveModel() {
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
        archiveRecords = new ArrayList<>();
    }

    /**
     * Replaces the stored context on every call, so background tasks use the context of the most
     * recent caller.
     */
    public static ArchiveModel instance(Context context) {
        if (archiveModel == null) {
            archiveModel = new ArchiveModel();
            Log.d(LOG_TAG, "### ARCH MODEL CREATE");
        }
        archiveModel.context = new WeakReference<>(context);
        return archiveModel;
    }

    public void loadUniqueDays(final boolean load_all) {
        Context c = getContext();
        if (c == null || isTaskRunning(loadUniqueDaysFuture))
            return;
        // Captured before submitting so the result goes to whoever was registered when the request
        // was made.
        Callbacks snapshot = callbacks;
        loadUniqueDaysFuture = executor.submit(() -> {
            List<ArchiveRecordEntry> records = runLoadUniqueDays(c, load_all);
            postToMainThread(() -> {
                if (snapshot != null)
                    snapshot.archiveDatesLoaded(records);
            });
        });
    }

    public void setCallbacks(Callbacks l) {
        callbacks = l;
    }

    public void clearCallbacks(Callbacks l) {
        if (callbacks == l)
            callbacks = null;
    }

    public void loadMeasureResults(final Long day) {
        Log.d(LOG_TAG, "loadMeasureResults()");
        Context c = getContext();
        if (c == null || isTaskRunning(loadGraphFuture))
            return;
        Callbacks snapshot = callbacks;
        loadGraphFuture = executor.submit(() -> {
            List<MeasureResult> results = runLoadGraph(c, day);
            postToMainThread(() -> {
                if (snapshot != null)
                    snapshot.measureResultsLoaded(results);
            });
        });
    }

    public void loadResultsFrom(final long unixtime) {
        Log.d(LOG_TAG, "loadResultsFrom(" + unixtime + ")");
        Context c = getContext();
        if (c == null || updateGraphPending || isTaskRunning(updateGraphFuture))
            return;
        Callbacks snapshot = callbacks;
        updateGraphPending = true;
        updateGraphFuture = executor.submit(() -> {
            List<MeasureResult> data = null;
            // The finally block guarantees the flag is reset and the callback fires even when
            // runUpdateGraph throws; in that case data stays null and an empty list with
            // left_timestamp 0 is delivered.
            try {
                data = runUpdateGraph(c, unixtime);
            } finally {
                List<MeasureResult> data_snapshot = (data != null ? data : new ArrayList<>());
                // For a result of three entries this takes the third entry's timestamp; an empty
                // result gives 0.
                long left_timestamp = data_snapshot.size() > 0 ? data_snapshot.get(data_snapshot.size() - 1).timestamp : 0;
                postToMainThread(() -> {
                    updateGraphPending = false;
                    if (snapshot != null)
                        snapshot.appendDataToGraph(data_snapshot, left_timestamp);
                });
            }
        });
    }

    /**
     * Only the application context is captured by the queued insert, so a pending write holds no
     * shorter-lived context.
     */
    public static void insert(final Context c, final long unixtime, final float usv, final float cps, final boolean alert_flag, final float temperature, final float pressure) {
        Context app = c.getApplicationContext();
        insertExecutor.execute(() -> ArchiveDatabase.instance().insert(app, unixtime, usv, cps, alert_flag, temperature, pressure));
    }

    public List<ArchiveRecordEntry> getRecords() {
        synchronized (recordsLock) {
            return new ArrayList<>(archiveRecords);
        }
    }

    /**
     * Returns just the day keys in the list's current order, which is newest first after any load,
     * update or delete.
     */
    public long[] getRecordsArray() {
        synchronized (recordsLock) {
            long[] array = new long[archiveRecords.size()];
            for (int i = 0; i < array.length; i++)
                array[i] = archiveRecords.get(i).day;
            return array;
        }
    }

    /**
     * Linear scan by day key; returns null when no entry matches.
     */
    public ArchiveRecordEntry getArchiveByDay(long day) {
        synchronized (recordsLock) {
            for (ArchiveRecordEntry rec : archiveRecords)
                if (rec.day == day)
                    return rec;
            return null;
        }
    }

    // archives is array of unix time in ms
    public void deleteArchives(final long[] archives) {
        Log.d(LOG_TAG, "deleteArchives()");

        Context c = getContext();
        if (c == null || isTaskRunning(deleteArchivesFuture))
            return;
        Callbacks snapshot = callbacks;
        deleteArchivesFuture = executor.submit(() -> {
            List<Long> deleted_days = runDeleteArchives(c, archives);
            postToMainThread(() -> {
                if (snapshot != null)
                    snapshot.deletionComplete(deleted_days);
            });
        });
    }

    public void massExportToCSV(final long[] days) {
        Log.d(LOG_TAG, "massExportToCSV()");
        Context c = getContext();
        if (c == null || isTaskRunning(exportFuture))
            return;
        Callbacks snapshot = callbacks;
        exportFuture = executor.submit(() -> {
            TaskResult result = runExportToCsv(c, days);
            postToMainThread(() -> {
                if (snapshot != null)
                    snapshot.exportCompleted(result);
            });
        });
    }

    public boolean isGraphLoadingInProgress() {
        return isTaskRunning(loadGraphFuture);
    }

    public boolean isArchiveDatesLoadingInProgress() {
        return isTaskRunning(loadUniqueDaysFuture);
    }

    public boolean isArchiveExportInProgress() {
        return isTaskRunning(exportFuture);
    }

    public boolean isArchiveDeleteInProgress() {
        return isTaskRunning(deleteArchivesFuture);
    }

    private Context getContext() {
        return context == null ? null : context.get();
    }

    /**
     * A null Future counts as not running, so the first request of each kind always proceeds if a
     * context is available.
     */
    private boolean isTaskRunning(Future<?> future) {
        return future != null && !future.isDone() && !future.isCancelled();
    }

    private void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Worker threads call this, so the Toast is created and shown inside a runnable posted to the
     * main thread.
     */
    private void showOutOfMemoryToast(final Context c) {
        if (c == null) {
            return;
        }
        postToMainThread(
                () -> Toast.makeText(
                        c,
                        c.getString(R.string.outofmemoryerror),
                        Toast.LENGTH_LONG
                ).show()
        );
    }

    /**
     * Comparing rhs to lhs reverses the natural order: days 100, 300, 200 become 300, 200, 100.
     */
    private void sortArchiveRecordsDescending() {
        synchronized (recordsLock) {
            Collections.sort(
                    archiveRecords,
                    new Comparator<ArchiveRecordEntry>() {
                        @Override
                        public int compare(ArchiveRecordEntry lhs, ArchiveRecordEntry rhs) {
                            return ((Long) rhs.day).compareTo(lhs.day);
                        }
                    }
            );
        }
    }

    /**
     * For each requested day, sends progress, deletes its file and removes every matching entry
     * from archiveRecords, then re-sorts.
     */
    private List<Long> runDeleteArchives(Context c, long[] archives) {
        long start = System.currentTimeMillis();

        // A null array yields a null result, which is passed unchanged to deletionComplete.
        if (archives == null) {
            return null;
        }

        List<Long> deleted_days = new ArrayList<>();

        for (int i = 0; i < archives.length; i++) {
            long day = archives[i];
            // The day is recorded before its file is deleted, so the returned list always equals
            // the requested days in order.
            deleted_days.add(day);
            Intent intent = new Intent(DeleteArchivesTask.ACTION_PROGRESS);
            // Progress is computed before item i is handled, so four days broadcast 0, 25, 50 and
            // 75; this loop never sends 100.
            float progress = (float) i / archives.length * 100;
            if (progress > 100) progress = 100;
            intent.putExtra("progress", (int) progress);
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            //delete file
            String file = ArchiveDatabase.createFileName(day);
            ArchiveDatabase.instance().deleteFile(c, file);
            //delete from archiveRecords
            synchronized (recordsLock) {
                for (Iterator<ArchiveRecordEntry> it = archiveRecords.iterator(); it.hasNext(); ) {
                    ArchiveRecordEntry rec = it.next();
                    if (rec.day == day)
                        it.remove();
                }
            }
        }

        sortArchiveRecordsDescending();

        long end = System.currentTimeMillis() - start;
        Log.d(LOG_TAG, "DeleteArchivesTask: time = " + end + " ms");

        return deleted_days;
    }

    /**
     * Writes one semicolon-separated CSV per requested day that has records, into a fixed
     * directory on external storage, broadcasting progress per day.
     */
    private TaskResult runExportToCsv(Context c, long[] days) {
        String state = Environment.getExternalStorageState();
        boolean ok = false;
        // Only MEDIA_MOUNTED permits writing; read-only or any other state returns the storage
        // error with code 1 before any file is touched.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            ok = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            ok = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            ok = false;
        }

        if (!ok) {
            return new TaskResult(c.getString(R.string.export_external_storage_err), 1);
        }

        String dir = Environment.getExternalStorageDirectory() + File.separator + "AtomSwift";
        SimpleDateFormat date_format_filename = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        // The UTC zone keeps formatting the day key from shifting the file name to a neighbouring
        // date.
        date_format_filename.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One list reused for every day and cleared at the top of each iteration.
        List<MeasureResult> records = new ArrayList<>();
        Exception ex = null;
        for (int i = 0; i < days.length; i++) {
            long day = days[i];

            //sends broadcast
            Intent intent = new Intent(ExportTask.ACTION_PROGRESS);
            float progress = (float) i / days.length * 100;
            if (progress > 100) progress = 100;
            intent.putExtra("progress", (int) progress);
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);

            records.clear();
            //export to file
            if (ArchiveDatabase.instance().fileExists(c, ArchiveDatabase.createFileName(day)))
                records.addAll(ArchiveDatabase.instance().getRecords(c, ArchiveDatabase.createFileName(day)));
            // A missing or empty day file produces no CSV and is not treated as an error.
            if (records.size() > 0) {
                BufferedWriter bw = null;
                try {
                    // The day key is the UTC midnight of the local date, so the name shows that
                    // date, e.g. archive_05.03.2021.csv.
                    String file = "archive_" + date_format_filename.format(new Date(day)) + ".csv";
                    String file_name_path = dir + File.separator + file;

                    File f = new File(dir);
                    f.mkdirs();
                    // FileWriter truncates an existing file of the same name, so re-exporting a
                    // day overwrites it.
                    bw = new BufferedWriter(new FileWriter(file_name_path));

                    // Header and rows use CRLF line endings and ';' as the separator.
                    bw.write("unix time (milliseconds);dose rate uSv/h;cps;alert_flag;temperature \u00b0\u0421;pressure mmHg\r\n");
                    for (MeasureResult m : records) {
                        bw.append(Long.toString(m.timestamp));
                        bw.append(";");
                        // Locale.US forces a '.' decimal point, e.g. 0.12345, whatever the device
                        // locale.
                        bw.append(String.format(Locale.US, "%.5f", m.intensity));
                        bw.append(";");
                        bw.append(String.format(Locale.US, "%.2f", m.cps));
                        bw.append(";");
                        bw.append(m.alert_flag ? "1" : "0");
                        bw.append(";");
                        bw.append(String.format(Locale.US, "%.2f", m.temperature));
                        bw.append(";");
                        bw.append(String.format(Locale.US, "%.2f", m.pressure));
                        bw.append("\r\n");
                    }
                    bw.close();
                    // Asks the media scanner to index the new file so it becomes visible to other
                    // apps.
                    MediaScannerConnection.scanFile(
                            c,
                            new String[]{file_name_path},
                            null,
                            null
                    );

                } catch (Exception e) {
                    // The first failure stops the loop; CSVs already written for earlier days stay
                    // on disk.
                    ex = e;
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }
            }
        }

        // Code 0 carries the output directory on success; code 1 carries the exception message on
        // failure.
        if (ex != null) return new TaskResult(ex.getMessage(), 1);
        else return new TaskResult(dir, 0);
    }

    /**
     * Reads one day's archive file; if it is missing or reading runs out of memory, an empty list
     * is returned, with an error toast in the memory case.
     */
    private List<MeasureResult> runLoadGraph(Context c, Long day) {
        long start = System.currentTimeMillis();

        List<MeasureResult> records = new ArrayList<>();
        if (ArchiveDatabase.instance().fileExists(c, ArchiveDatabase.createFileName(day))) {
            try {
                List<MeasureResult> archive = ArchiveDatabase.instance().getRecords(c, ArchiveDatabase.createFileName(day));
                records.addAll(archive);
            } catch (OutOfMemoryError e) {
                System.gc();
                showOutOfMemoryToast(c);
            }
        }

        long end = System.currentTimeMillis() - start;
        Log.d(LOG_TAG, "LoadGraphTask: time = " + end + " ms");

        return records;
    }

    /**
     * Rebuilds the day list from archive file names; with load_all the list is replaced, otherwise
     * new days are merged in.
     */
    private List<ArchiveRecordEntry> runLoadUniqueDays(Context c, boolean load_all) {
        long start = System.currentTimeMillis();

        List<ArchiveRecordEntry> records = new ArrayList<>();
        List<String> filenames = ArchiveDatabase.instance().getArchiveFiles(c);
        for (String filename : filenames) {
            // Only arch_<digits> names are taken; the digits are the day in ms.
            String[] strs = filename.split("_");
            // For example "arch_1614902400000" splits into two parts and is kept, while "arch_x_1"
            // has three parts and is skipped.
            if (strs.length == 2 && strs[0].equals("arch") && TextUtils.isDigitsOnly(strs[1])) {
                ArchiveRecordEntry ar = new ArchiveRecordEntry(Long.parseLong(strs[1]));
                records.add(ar);
            }
        }

        List<ArchiveRecordEntry> result_records;
        synchronized (recordsLock) {
            if (load_all) {
                archiveRecords.clear();
                archiveRecords.addAll(records);
            } else {
                for (ArchiveRecordEntry new_rec : records) {
                    // Adds only entries that contains() does not already find, so repeated partial
                    // loads do not grow the list.
                    if (!archiveRecords.contains(new_rec)) {
                        archiveRecords.add(new_rec);
                    }
                }
            }
            if (archiveRecords.size() != 0) sortArchiveRecordsDescending();
            // The copy is taken under the lock so the list passed to the callback cannot change
            // while it is being read.
            result_records = new ArrayList<>(archiveRecords);
        }

        long end = System.currentTimeMillis() - start;
        Log.d(LOG_TAG, "LoadUniqueDays: time " + end + " ms load all = " + load_all);

        return result_records;
    }

    /**
     * Asks the database for local history from unixtime; on OutOfMemoryError the empty list
     * created first is returned.
     */
    private List<MeasureResult> runUpdateGraph(Context c, final long unixtime) {
        List<MeasureResult> data_snapshot = new ArrayList<>();
        try {
            data_snapshot = ArchiveDatabase.instance().getLocalHistory(unixtime, c);
        } catch (OutOfMemoryError e) {
            System.gc();
            showOutOfMemoryToast(c);
        }
        return data_snapshot;
    }

    /**
     * Synchronous merge of on-disk days into archiveRecords on the calling thread, with the same
     * name filter as runLoadUniqueDays; no callback is fired.
     */
    public void updateList() {
        Context c = getContext();
        if (c == null)
            return;
        List<ArchiveRecordEntry> records = new ArrayList<>();
        List<String> filenames = ArchiveDatabase.instance().getArchiveFiles(c);
        for (String filename : filenames) {
            String strs[] = filename.split("_");
            if (strs.length == 2 && strs[0].equals("arch") && TextUtils.isDigitsOnly(strs[1])) {
                ArchiveRecordEntry ar = new ArchiveRecordEntry(Long.parseLong(strs[1]));
                records.add(ar);
            }
        }
        synchronized (recordsLock) {
            for (ArchiveRecordEntry new_rec : records) {
                if (!archiveRecords.contains(new_rec)) {
                    archiveRecords.add(new_rec);
                }
            }
            sortArchiveRecordsDescending();
        }
    }
}
