/*
 * Shows the saved maps in an alert dialog and lets the user open, rename, create, combine, delete
 * or import them. Rows come from an AsyncTaskLoader and are rebuilt on every resume and after each
 * change, and each rebuild clears the check-box selection held in selectedMaps. Rename, create and
 * combine go through NewMapDialog, and delete goes through AlertDialogFragment. Both reply with
 * local broadcasts, which the receiver registered in onCreateDialog and removed in onDismiss picks
 * up. Imports take .atom or .rctrk files from a file picker, or an external Uri copied into a
 * cache temp file. An .atom map that already exists raises ImportConflictDialogFragment, whose
 * buttons call back here to add, replace or cancel and then delete the temp copy.
 */
package map_tab;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.MMap;
import model.MMarker;
import model.MapsDatabase;

import utils.FileDialog;
import utils.MyUtils;

/**
 * Fragment plus loader callbacks for the map list; the loader with LOADER_ID delivers its result
 * to onLoadFinished in this class.
 */
public class MapListDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<MMap>> {
    public static final String TAG = MapListDialog.class.getSimpleName();
    /**
     * Action strings are prefixed with TAG, the simple class name, so this one becomes
     * "MapListDialog_action_done"; senders and receivers must use these constants rather than
     * literals.
     */
    public static final String ACTION_OPEN_MAP = TAG+"_action_done";
    public static final String ACTION_CREATE_MAP = TAG+"_action_create_map";
    public static final String ACTION_EDIT_MAP_NAME = TAG+"_action_edit_map";
    public static final String ACTION_DELETE_MAP = TAG+"_action_delete_map";
    public static final String ACTION_COMBINE_MAP = TAG+"_action_combine_map";
    /**
     * Key for the Uri string that newImportInstance stores and onResume reads once.
     */
    private static final String ARG_IMPORT_URI = "arg_import_uri";
    /**
     * Both state keys survive recreation, so a pending import keeps its temp file and is not
     * started twice.
     */
    private static final String STATE_EXTERNAL_IMPORT_TEMP_PATH = "state_external_import_temp_path";
    private static final String STATE_EXTERNAL_IMPORT_HANDLED = "state_external_import_handled";
    private static final int LOADER_ID = 1;
    private static final String IMPORT_CONFLICT_DIALOG_TAG = "import_conflict_dialog";

    private MapListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Ids of checked rows in the order they were checked. Combine needs two or more and Delete one
     * or more, and the two buttons are re-enabled or disabled on every change to this list.
     */
    private final ArrayList<Long> selectedMaps = new ArrayList<>();
    /**
     * The cache copy made by importAtomUri. Only this file, or the one at
     * externalImportTempFilePath, is deleted by cleanupExternalImportTempFile, never a file picked
     * in the file dialog.
     */
    private File externalImportTempFile;
    /**
     * Path of the same temp copy, kept as a string so it can go into the saved state and be
     * rebuilt as a File in onCreate.
     */
    private String externalImportTempFilePath;
    /**
     * Set once the import Uri from the arguments has been acted on, so a later resume or a
     * recreation does not import it again.
     */
    private boolean externalImportHandled = false;

    public static MapListDialog instance()
    {
        return new MapListDialog();
    }

    /**
     * Stores the Uri as a string argument; onResume parses it back and starts the import after the
     * list has begun loading.
     */
    public static MapListDialog newImportInstance(Uri importUri) {
        MapListDialog dialog = new MapListDialog();
        Bundle args = new Bundle();
        args.putString(ARG_IMPORT_URI, importUri.toString());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            externalImportHandled = savedInstanceState.getBoolean(STATE_EXTERNAL_IMPORT_HANDLED, false);
            externalImportTempFilePath = savedInstanceState.getString(STATE_EXTERNAL_IMPORT_TEMP_PATH);
            if (externalImportTempFilePath != null) {
                externalImportTempFile = new File(externalImportTempFilePath);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Only the edit, delete and combine actions are registered; ACTION_OPEN_MAP and
        // ACTION_CREATE_MAP are sent from here for other listeners.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_EDIT_MAP_NAME);
        intentFilter.addAction(ACTION_DELETE_MAP);
        intentFilter.addAction(ACTION_COMBINE_MAP);

        // Registered against the activity here and unregistered in onDismiss, so broadcasts reach
        // it only between dialog creation and dismissal.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver,
                intentFilter);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog);
        builder.setTitle(getString(R.string.map_list));
        // Combine opens NewMapDialog with the combine action, a time-stamped default name in the
        // pattern dd_MM_yyyy_HH_mm_ss, no map and the current selectedMaps ids, then closes this
        // list.
        builder.setNeutralButton(R.string.combine, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String date_best = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());
                        NewMapDialog.
                        newInstance(ACTION_COMBINE_MAP,getResources().getString(R.string.combine_maps), date_best, null, selectedMaps).
                        show(getActivity().getSupportFragmentManager(), NewMapDialog.TAG);
                    dismiss();
            }
        });
        // Delete asks for confirmation first; that dialog broadcasts ACTION_DELETE_MAP, which the
        // receiver below turns into deletion of the selected ids.
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                AlertDialogFragment.
                        newInstance(selectedMaps, ACTION_DELETE_MAP, getString(R.string.deleting_maps), getString(R.string.delete_confirmation)).
                        show(getActivity().getSupportFragmentManager(), AlertDialogFragment.TAG);
            }
        });
        builder.setPositiveButton(R.string.close_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // The custom layout holds the progress bar, the new and import buttons and the recycler;
        // the builder adds the dialog's own three buttons.
        View view = getLayoutInflater().inflate(R.layout.maps_list_dialog, null);


        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        Button newMapButton = view.findViewById(R.id.new_map);
        Button importMapButton = view.findViewById(R.id.import_map);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter's listener keeps selectedMaps and the enabled state of Combine and Delete in
        // step with the check boxes.
        adapter = new MapListAdapter(new MapListClickListener() {
            @Override
            public void editButtonClicked(ListEntry item) {

                // An MMap carrying only a name and an id is enough for NewMapDialog to rename the
                // map by id.
                MMap data = new MMap();
                data.name = item.text;
                data._id = item.id;


                NewMapDialog.
                        newInstance(ACTION_EDIT_MAP_NAME, getResources().getString(R.string.dialogs_edit_map_name), item.text, data, null).
                        show(getActivity().getSupportFragmentManager(), NewMapDialog.TAG);

            }

            @Override
            public void addMapChecked(ListEntry item) {

                // The second checked map enables Combine and the first enables Delete.
                selectedMaps.add(item.id);
                if(selectedMaps.size() > 1)
                {
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                }
                if(selectedMaps.size() > 0)
                {
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                }

            }

            @Override
            public void delMapChecked(ListEntry item) {
                // item.id is a primitive long, which cannot narrow to the int index overload, so
                // it is boxed and remove(Object) drops the first matching id by value.
                selectedMaps.remove(item.id);
                // Falling below two ids disables Combine and reaching zero disables Delete,
                // mirroring the checks in addMapChecked.
                if(selectedMaps.size() < 2)
                {
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                }
                if(selectedMaps.size() == 0)
                {
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        newMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New maps get the current time, in the same pattern as Combine, as their
                // suggested name; the list closes once the naming dialog is shown.
                String date = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());
                NewMapDialog.
                        newInstance(ACTION_CREATE_MAP, getResources().getString(R.string.dialogs_new_map),date, null, null).
                        show(getActivity().getSupportFragmentManager(), NewMapDialog.TAG);
                dismiss();
            }
        });

        importMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The context is captured before the picker opens so the import methods can use it
                // from the selection callback.
                final Context context = getContext();
                if(context == null) return;

                ArrayList<String> extensionList = new ArrayList<String>()
                {{
                    add(".atom");
                    add(".rctrk");
                }};

                // The picker lists only the two extensions above, on the drives returned by
                // MyUtils.getDrives.
                FileDialog fileDialog = new FileDialog(getActivity(), MyUtils.getDrives(getContext()), extensionList);
                fileDialog.addFileListener(new FileDialog.FileSelectedListener()
                {
                    @Override
                    public void fileSelected(File file)
                    {
                        // The extension is the text from the last dot to the end of the absolute
                        // path, so "/sd/track.rctrk" gives ".rctrk" and picks the .rctrk reader.
                        String ext = file.getAbsolutePath()
                                .substring(file.getAbsolutePath().lastIndexOf("."));

                        if(ext.equals(".atom"))
                        {
                            importAtomFile(context, file);
                        }
                        else if(ext.equals(".rctrk"))
                        {
                            importRCFile(context, file);
                        }
                    }
                });

                fileDialog.showDialog();
            }
        });

        builder.setView(view);

        AlertDialog dialog = builder.create();

        // AlertDialog buttons exist only once the dialog is shown, so Combine and Delete are
        // disabled here rather than on the builder, matching the empty starting selection.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            }
        });

        return dialog;
    }

    /**
     * Imports an .atom file. If MapsDatabase reports that the map already exists, it builds a
     * summary of the stored map beside the incoming file and asks the user through
     * ImportConflictDialogFragment; otherwise it writes the file as a new map at once. The temp
     * copy is removed right away only in the direct path; in the conflict path it must stay until
     * the user chooses.
     */
    private void importAtomFile(Context context, File file)
    {
        if(MapsDatabase.instance().atomFileExists(context, file) )
        {
            String map_filename = MapsDatabase.instance().atomFileName(context, file);
            // If the existing map has no file name, the import stops without a message.
            if(map_filename == null)
            {
                return;
            }

            // Two-digit-year format used for both "last marker" lines of the summary.
            DateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

            List<MMarker> markers_records = MapsDatabase.instance().getRecords(context, map_filename, 0L);

            // A null record list counts as zero markers and leaves the time as "-".
            int numrecords = markers_records == null ? 0 : markers_records.size();

            String first_time = "-";
            if (numrecords > 0) {
                // The time shown comes from the last record in the list, in whatever order
                // getRecords returns them.
                MMarker last_record = markers_records.get(numrecords - 1);
                first_time = formatter.format(new Date(last_record.timestamp));
            }
            // The lists serve only for the count and one timestamp, so they are cleared right
            // after.
            if(markers_records != null)
            {
                markers_records.clear();
            }
            //Map exists, ask for replace or merge

            String map_name = MapsDatabase.instance().getMapName(map_filename);

            // To count the incoming markers, the file is written as a separate map with the same
            // flag the Add button uses, its records are read, and that map is deleted again. The
            // real write happens later in handleImportConflictDecision.
            String map_file = MapsDatabase.instance().writeAtomFile(context, file, true);
            List<MMarker> markers_records_old = MapsDatabase.instance().getRecords(context,map_file, 0);
            MapsDatabase.instance().deleteFile(context, map_file);

            int numrecords_old = markers_records_old == null? 0 : markers_records_old.size();
            String first_time_old = "-";
            if(numrecords_old > 0)
            {
                MMarker old_record = markers_records_old.get(numrecords_old-1);
                first_time_old = formatter.format(new Date(old_record.timestamp));
            }
            if(markers_records_old != null)
            {
                markers_records_old.clear();
            }

            // Locale.US keeps the %d digits in ASCII whatever the device locale is. The message
            // has two blocks, the stored map first and the incoming file second, each with a
            // marker count and a last-marker time.
            String message = String.format(Locale.US,
                    "%s: %s\n\n%s\n%s: %d\n%s: %s\n\n%s\n%s: %d\n%s: %s",
                    getString(R.string.heat_map), map_name,
                    getString(R.string.map_in_base),
                    getString(R.string.markers_count), numrecords,
                    getString(R.string.last_marker_timestamp),
                    first_time,
                    getString(R.string.dialogs_new_map),
                    getString(R.string.markers_count), numrecords_old,
                    getString(R.string.last_marker_timestamp),
                    first_time_old);

            // Shown on the child fragment manager so the conflict dialog's getParentFragment() is
            // this list, which it calls back. Only the file path is passed, so the choice can
            // still be carried out after recreation.
            ImportConflictDialogFragment.newInstance(
                            getString(R.string.map_exists_import),
                            message,
                            file.getAbsolutePath())
                    .show(getChildFragmentManager(), IMPORT_CONFLICT_DIALOG_TAG);
        }
        else
        {
            // With no conflict, the file is written as a new map with flag false and the temp copy
            // is dropped at once, whether or not the write worked. A null result means the file
            // was not accepted as .atom.
            String map_file = MapsDatabase.instance().writeAtomFile(context, file, false);
            cleanupExternalImportTempFile();
            if(map_file == null)
            {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.import_map)
                        .setMessage(R.string.import_error_not_atom)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            // Reloads the rows even after a failed write, which also clears the selection.
            load_maps_list();
        }
    }

    /**
     * Called from the conflict dialog, with addNew true for Add and false for Replace. Nothing
     * happens if the context is gone or the path is null; if the file has vanished, only the temp
     * bookkeeping is cleared.
     */
    private void handleImportConflictDecision(String absolutePath, boolean addNew) {
        final Context context = getContext();
        if (context == null || absolutePath == null) {
            return;
        }

        File file = new File(absolutePath);
        if (!file.exists()) {
            cleanupExternalImportTempFile();
            return;
        }

        // The write result is not checked here; the temp copy is removed and the list reloaded
        // either way.
        MapsDatabase.instance().writeAtomFile(context, file, addNew);
        cleanupExternalImportTempFile();
        load_maps_list();
    }

    /**
     * Cancel in the conflict dialog writes nothing and only removes the temp copy.
     */
    private void cancelPendingImport() {
        cleanupExternalImportTempFile();
    }

    /**
     * Reads a tab-separated .rctrk track. Line one must contain "Track:" and gives the map name,
     * line two is a header that maps column names to indexes, and each later line becomes one
     * marker in a newly created map. A read or insert error stops the import and is logged, while
     * a bad number on one line skips only that line.
     */
    private void importRCFile(Context context, File file) {
        try (InputStream stream = new FileInputStream(file);
             BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            String line = br.readLine();
            if (line == null || !line.contains("Track:")) {
                return;
            }

            // The name is the first tab field with "Track: " removed, so "Track: Morning\t..."
            // gives "Morning".
            String name = line.split("\t")[0].replace("Track: ", "");
            // The current time serves as the new map id and, through createFileName, as part of
            // its file name.
            long id = System.currentTimeMillis();
            String map_file = MapsDatabase.instance().createFileName(id, name);

            line = br.readLine();
            if (line == null) {
                return;
            }

            // Columns are looked up by trimmed name, so their order in the file does not matter; a
            // repeated name keeps its last index.
            Map<String, Integer> header = new HashMap<>();
            String[] headerParts = line.split("\t");
            for (int i = 0; i < headerParts.length; i++) {
                header.put(headerParts[i].trim(), i);
            }

            Integer iTimestamp = header.get("Timestamp");
            Integer iLatitude = header.get("Latitude");
            Integer iLongitude = header.get("Longitude");
            Integer iAccuracy = header.get("Accuracy");
            Integer iDoseRate = header.get("DoseRate");
            Integer iCountRate = header.get("CountRate");
            Integer iAltitude = header.get("Altitude");

            // Accuracy and Altitude may be missing, because parseFloatSafe falls back to 0 for a
            // null index; the other five columns are required.
            if (iTimestamp == null || iLatitude == null || iLongitude == null
                    || iDoseRate == null || iCountRate == null) {
                Log.e(TAG, "Unexpected .rctrk header: " + line);
                return;
            }

            // The map is created only after a first data line exists, so a header-only file leaves
            // no empty map.
            line = br.readLine();
            if (line == null) {
                return;
            }

            MapsDatabase.instance().createFile(context, id, name);
            // Each line must reach the highest of the timestamp, latitude and longitude indexes.
            // With those at 0, 1 and 2, a line needs at least three fields, and shorter lines are
            // skipped silently.
            int minimalParts = Math.max(iTimestamp, Math.max(iLatitude, iLongitude));

            while (line != null) {
                String[] parts = line.split("\t");
                if (parts.length > minimalParts) {
                    try {
                        MMarker record = new MMarker();
                        // These three parses throw on bad text, and the catch below turns that
                        // into skipping the line.
                        long rcTimestamp = Long.parseLong(parts[iTimestamp].trim());
                        // A fixed offset is subtracted from the raw value and the result divided
                        // by 10000 to give the value stored in record.timestamp, which
                        // importAtomFile later passes to new Date.
                        record.timestamp = (rcTimestamp - 116444736000000000L) / 10000L;
                        record.lat = Float.parseFloat(parts[iLatitude].trim());
                        record.lon = Float.parseFloat(parts[iLongitude].trim());
                        record.accuracy = parseFloatSafe(parts, iAccuracy, 0.0f);
                        record.wgs84_altitude = parseFloatSafe(parts, iAltitude, 0.0f);
                        record.speed = 0.0f;
                        record.type = 2;
                        // DoseRate is divided by 100 before it is stored, so a column value of 25
                        // becomes an intensity of 0.25.
                        record.intensity = parseFloatSafe(parts, iDoseRate, 0.0f) / 100.0f;
                        record.search_error = 0.0f;
                        record.sensitivity = 0;
                        record.searchMode = 999;
                        record.deviceType = 6;
                        record.cp_2s = parseFloatSafe(parts, iCountRate, 0.0f);
                        record.mapId = id;

                        MapsDatabase.instance().insert(context, map_file, record);
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "Skipping malformed .rctrk line: " + nfe);
                    }
                }
                line = br.readLine();
            }

            // The list reloads only after the whole file has been read; the early returns above
            // skip it.
            load_maps_list();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the float at index, or defaultValue when the index is null or out of range, the
     * field is blank, or the text is not a number. For example, index 5 on a four-field line gives
     * the default.
     */
    private float parseFloatSafe(String[] parts, Integer index, float defaultValue) {
        if (index == null || index < 0 || index >= parts.length) {
            return defaultValue;
        }

        String value = parts[index].trim();
        if (value.isEmpty()) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Handles the replies from the child dialogs. Edit reloads only when the "success" extra is
     * true, and delete removes every id in selectedMaps rather than the ids carried in the intent.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(ACTION_EDIT_MAP_NAME.equals(intent.getAction()))
            {
                if(intent.getBooleanExtra("success", false) == true) {
                    load_maps_list();
                }
            }
            else if(ACTION_DELETE_MAP.equals(intent.getAction()))
            {
                // Iterates over a copy because clearSelection below empties selectedMaps.
                for(Long map_id : new ArrayList<>(selectedMaps))
                {
                        MapsDatabase.instance().deleteFile(getActivity().getApplicationContext(), map_id);
                }
                clearSelection();
                load_maps_list();
            }
        }
    };



    @Override
    public void onDismiss(DialogInterface dialog) {
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(broadcastReceiver);

        super.onDismiss(dialog);
    }

    /** Empties the selection and turns off Combine and Delete, which depend on it. */
    private void clearSelection() {
        selectedMaps.clear();
        // getDialog() is null when no dialog exists; the list is still cleared in that case.
        AlertDialog dialog_parent = (AlertDialog) getDialog();
        if(dialog_parent != null)
        {
            dialog_parent.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            dialog_parent.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_EXTERNAL_IMPORT_TEMP_PATH, externalImportTempFilePath);
        outState.putBoolean(STATE_EXTERNAL_IMPORT_HANDLED, externalImportHandled);
    }

    @Override
    public void onDestroy() {
        // The temp copy is kept across a configuration change, because a recreated conflict dialog
        // still holds its path; otherwise it is removed when the fragment is destroyed.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            cleanupExternalImportTempFile();
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        // The list reloads on every resume. The import Uri is acted on at most once, because the
        // flag is set before the import starts, so even a failed copy is not retried.
        super.onResume();
        load_maps_list();
        if (!externalImportHandled && getArguments() != null && getArguments().containsKey(ARG_IMPORT_URI)) {
            externalImportHandled = true;
            String uriValue = getArguments().getString(ARG_IMPORT_URI);
            if (uriValue != null) {
                importAtomUri(Uri.parse(uriValue));
            }
        }
    }

    /**
     * Replaces any earlier temp copy with a fresh copy of the Uri's content and imports it as an
     * .atom file; a failed copy is logged and nothing is imported.
     */
    private void importAtomUri(Uri uri) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        cleanupExternalImportTempFile();
        File importedFile = copyUriToTempFile(context, uri);
        if (importedFile == null) {
            Log.e(TAG, "Can't copy external .atom file: " + uri);
            return;
        }

        // The copy is recorded before importAtomFile runs, so the import or conflict paths can
        // delete it later.
        externalImportTempFile = importedFile;
        externalImportTempFilePath = importedFile.getAbsolutePath();
        importAtomFile(context, importedFile);
    }

    /**
     * Streams the Uri content into a new "import_*.atom" file in the cache directory in 8 KB
     * chunks, and returns null if the resolver gives no stream or any step throws. The finally
     * block closes output before input, each in its own try, so a failing close does not skip the
     * other.
     */
    private File copyUriToTempFile(Context context, Uri uri) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }

            File tempFile = File.createTempFile("import_", ".atom", context.getCacheDir());
            output = new FileOutputStream(tempFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            return tempFile;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Deletes the tracked temp copy, falling back to the saved path when only the string is known,
     * and schedules deletion at JVM exit if deleting now fails. Both fields are cleared in every
     * case, so a second call finds nothing to delete.
     */
    private void cleanupExternalImportTempFile() {
        File fileToDelete = externalImportTempFile;
        if (fileToDelete == null && externalImportTempFilePath != null) {
            fileToDelete = new File(externalImportTempFilePath);
        }

        if (fileToDelete != null && fileToDelete.exists()) {
            if (!fileToDelete.delete()) {
                fileToDelete.deleteOnExit();
            }
        }

        externalImportTempFile = null;
        externalImportTempFilePath = null;
    }

    /**
     * Shows the progress bar and starts the loader. initLoader creates the loader on first use and
     * otherwise returns the existing one without reloading, so forceLoad is what makes later calls
     * fetch a fresh list.
     */
    private void load_maps_list()
    {
        progressBar.setVisibility(View.VISIBLE);
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(LOADER_ID, null, this);
        Loader<List<MMap>> loader = loaderManager.getLoader(LOADER_ID);
        if(loader != null)
        {
            loader.forceLoad();
        }

    }

    @Override
    public Loader<List<MMap>> onCreateLoader(int id, Bundle args) {
        // Only LOADER_ID is known; any other id gets null.
        if (id == LOADER_ID) {
            return new ListLoader(getContext());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<MMap>> loader, List<MMap> data) {
        if(!isAdded()) return;

        if (loader instanceof ListLoader) {
            clearSelection();
            adapter.getItems().clear();
            for (MMap map : data) {
                adapter.getItems().add(new ListEntry(map.name, map._id, false));
            }
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Name-entry dialog for create, combine and rename. The action, title, default text, optional
     * map and optional id list come from the arguments. On OK the name is validated and broadcast
     * under the given action, together with whichever of map and ids were supplied.
     */
    public static class NewMapDialog extends DialogFragment
    {
        public static final String TAG = NewMapDialog.class.getSimpleName();
        private EditText input;
        /**
         * Holds the most recently created instance, which is passed as the anchor to the red
         * snackbars shown on validation errors.
         */
        private static NewMapDialog app;

        /**
         * map is set only for rename and maps_id only for combine. Null values still go into the
         * bundle, and the getters below return null for them.
         */
        public static NewMapDialog newInstance(
                String action,
                String title,
                String default_text,
                MMap map,
                ArrayList<Long> maps_id)
        {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("title", title);
            bundle.putString("text", default_text);
            bundle.putSerializable("map", map);
            bundle.putSerializable("map_id", maps_id);

            NewMapDialog newmapDialog = new NewMapDialog();
            newmapDialog.setArguments(bundle);

            app = newmapDialog;

            return newmapDialog;
        }

        /**
         * Hides the keyboard through the text field's window token. It does nothing without an
         * activity, without a focused view, or before the field has a window.
         */
        private void closeKeyboard()
        {
            if(getActivity() == null)
            {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(getActivity().getCurrentFocus() == null)
            {
                return;
            }
            IBinder input_binder = input.getWindowToken();
            if (input_binder != null) {
                imm.hideSoftInputFromWindow(input_binder, 0);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            closeKeyboard();
            super.onDismiss(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The field is built in code; the length filter stops typing beyond 70 characters,
            // matching the length check on OK.
            input = new AppCompatEditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter[] fArray = { new InputFilter.LengthFilter(70) }; // this is max number of chars
            input.setFilters(fArray);

            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // This early call may have no effect because the field is not yet in a window; onShow
            // repeats it.
            imm.showSoftInput(input, 0);

            String action = getArguments().getString("action");
            String title = getArguments().getString("title");
            input.setText(getArguments().getString("text"));

            AlertDialog.Builder adb = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialog)
                    .setTitle(title)
                    .setView(input)
                    .setNegativeButton(R.string.dialogs_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                    .setPositiveButton(R.string.dialogs_ok, null);

            // The positive button gets no listener on the builder, because a builder listener
            // would always dismiss the dialog. onShow attaches one that dismisses only when
            // validation passes.
            final Dialog dialog = adb.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialog) {
                    if(input != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                        input.requestFocus();
                    }

                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The checks run in order: empty, over 70 characters, then a name
                            // already in use according to MapsModel.isMapExists. The first failing
                            // check shows its message and keeps the dialog open.
                            String text = input.getText().toString();

                            if(text.length() == 0)
                            {
                                MyUtils.showRedSnackbar(getString(R.string.incorrect_map_name), app, false);
                            }
                            else if(text.length() > 70)
                            {
                                MyUtils.showRedSnackbar(getString(R.string.too_long_map_name), app, false);
                            }
                            else if(MapsModel.isMapExists(getContext(), text))
                            {
                                MyUtils.showRedSnackbar(getString(R.string.map_already_exists), app, false);
                            }
                            else
                            {
                                // The intent always carries "name"; "map_id" is added for combine
                                // and "map" for rename.
                                Intent intent = new Intent(action);
                                intent.putExtra("name", input.getText().toString());
                                ArrayList<Long> map_id_extra = getLongArrayListArgumentCompat("map_id");
                                if (map_id_extra != null) intent.putExtra("map_id", map_id_extra);
                                MMap map_extra = getSerializableCompat("map", MMap.class);
                                if (map_extra != null) {
                                    intent.putExtra("map", map_extra);
                                    // For rename, the file is renamed here before broadcasting,
                                    // and "success" tells the list whether to reload. A failed
                                    // rename still broadcasts and closes the dialog.
                                    if (MapsDatabase.instance().renameFile(getActivity(), map_extra._id, input.getText().toString()) == false) {
                                        MyUtils.showRedSnackbar(getString(R.string.map_cant_rename), app, false);
                                        intent.putExtra("success", false);
                                    }
                                    else
                                    {
                                        intent.putExtra("success", true);
                                    }

                                }

                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(intent);
                                dialog.dismiss();

                            }
                        }
                    });
                }
            });

            return dialog;
        }

        @SuppressWarnings("unchecked")
        private <T extends Serializable> T getSerializableCompat(String key, Class<T> clazz) {
            Bundle args = getArguments();
            if (args == null || !args.containsKey(key)) return null;
            if (Build.VERSION.SDK_INT >= 33) {
                return args.getSerializable(key, clazz);
            }
            return (T) args.getSerializable(key);
        }

        @SuppressWarnings("unchecked")
        private ArrayList<Long> getLongArrayListArgumentCompat(String key) {
            Bundle args = getArguments();
            if (args == null || !args.containsKey(key)) return null;
            Object value = args.getSerializable(key);
            if (!(value instanceof ArrayList)) return null;
            ArrayList<?> raw = (ArrayList<?>) value;
            ArrayList<Long> out = new ArrayList<>(raw.size());
            for (Object item : raw) {
                if (!(item instanceof Long)) return null;
                out.add((Long) item);
            }
            return out;
        }

    }

    /**
     * Three-way prompt shown when an imported .atom map already exists. Its buttons call back into
     * the parent MapListDialog: Add and Replace call handleImportConflictDecision with true or
     * false, and Cancel calls cancelPendingImport.
     */
    public static class ImportConflictDialogFragment extends DialogFragment {
        private static final String ARG_TITLE = "arg_title";
        private static final String ARG_MESSAGE = "arg_message";
        private static final String ARG_FILE_PATH = "arg_file_path";

        public static ImportConflictDialogFragment newInstance(String title, String message, String filePath) {
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            args.putString(ARG_FILE_PATH, filePath);

            ImportConflictDialogFragment fragment = new ImportConflictDialogFragment();
            fragment.setArguments(args);
            // It cannot be canceled, so back or an outside tap cannot close it without one of the
            // three callbacks, each of which removes the temp copy.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are read with null checks, so a missing bundle leaves the title, message
            // and path null instead of throwing.
            String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
            String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
            final String filePath = getArguments() != null ? getArguments().getString(ARG_FILE_PATH) : null;

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialog);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.add_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback fires only when the parent is a MapListDialog, which
                            // holds because the dialog is shown on that fragment's child manager.
                            if (getParentFragment() instanceof MapListDialog) {
                                ((MapListDialog) getParentFragment()).handleImportConflictDecision(filePath, true);
                            }
                        }
                    })
                    .setNeutralButton(getString(R.string.replace_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getParentFragment() instanceof MapListDialog) {
                                ((MapListDialog) getParentFragment()).handleImportConflictDecision(filePath, false);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.dialogs_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getParentFragment() instanceof MapListDialog) {
                                ((MapListDialog) getParentFragment()).cancelPendingImport();
                            }
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Yes/no confirmation that, on OK, broadcasts its action with the id list from its arguments
     * and then closes.
     */
    public static class AlertDialogFragment extends DialogFragment
    {
        public static final String TAG = AlertDialogFragment.class.getSimpleName();

        public static AlertDialogFragment newInstance(ArrayList<Long> mapid, String action, String title, String text)
        {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putSerializable("map_id", mapid);
            bundle.putString("title", title);
            bundle.putString("text", text);

            AlertDialogFragment newInstance = new AlertDialogFragment();
            newInstance.setArguments(bundle);

            return newInstance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            String action = getArguments().getString("action");

            String title = getArguments().getString("title");
            String text = getArguments().getString("text");

            AlertDialog.Builder adb = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialog)
                    .setTitle(title)
                    .setMessage(text)
                    .setNegativeButton(R.string.dialogs_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                    .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(action);
                            // The ids pass through the same Long-only filter as in NewMapDialog,
                            // and a rejected list is left off the intent.
                            ArrayList<Long> map_id_extra = getLongArrayListArgumentCompat("map_id");
                            if (map_id_extra != null) intent.putExtra("map_id", map_id_extra);

                            LocalBroadcastManager.getInstance(getContext())
                                    .sendBroadcast(intent);
                            dismiss();
                        }
                    });
            return adb.create();
        }

        @SuppressWarnings("unchecked")
        private <T extends Serializable> T getSerializableCompat(String key, Class<T> clazz) {
            Bundle args = getArguments();
            if (args == null || !args.containsKey(key)) return null;
            if (Build.VERSION.SDK_INT >= 33) {
                return args.getSerializable(key, clazz);
            }
            return (T) args.getSerializable(key);
        }

        @SuppressWarnings("unchecked")
        private ArrayList<Long> getLongArrayListArgumentCompat(String key) {
            Bundle args = getArguments();
            if (args == null || !args.containsKey(key)) return null;
            Object value = args.getSerializable(key);
            if (!(value instanceof ArrayList)) return null;
            ArrayList<?> raw = (ArrayList<?>) value;
            ArrayList<Long> out = new ArrayList<>(raw.size());
            for (Object item : raw) {
                if (!(item instanceof Long)) return null;
                out.add((Long) item);
            }
            return out;
        }
    }

    /**
     * Row events from the adapter; the check callbacks run before the entry's checked flag is
     * updated.
     */
    public interface MapListClickListener
    {
        void editButtonClicked(ListEntry item);
        void addMapChecked(ListEntry item);
        void delMapChecked(ListEntry item);

    }

    /**
     * An inner, non-static adapter, so a row tap can call dismiss() and getActivity() on the list
     * dialog.
     */
    class MapListAdapter extends RecyclerView.Adapter<MapListAdapter.ViewHolder>
    {
        private final MapListClickListener clickListener;
        /**
         * Mutable backing list exposed through getItems; onLoadFinished refills it and then calls
         * notifyDataSetChanged.
         */
        private final List<ListEntry> items = new ArrayList<>();


        public MapListAdapter(MapListClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public List<ListEntry> getItems() {
            return items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(
                            R.layout.maps_list_dialog_list_item,
                            parent,
                            false
                    );

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // The check box is rebound from the entry each time, so recycled views show the right
            // state.
            holder.textView.setText(items.get(position).text);
            holder.selectMap.setChecked(items.get(position).checked);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * One click handler serves the row, its edit button and its check box, and tells them
         * apart by view id.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView textView;
            ImageButton editButton;
            CheckBox selectMap;

            public ViewHolder(View itemView)
            {
                super(itemView);
                textView = itemView.findViewById(R.id.text1);
                editButton = itemView.findViewById(R.id.changeName);
                selectMap = itemView.findViewById(R.id.selectMap);
                editButton.setOnClickListener(this);
                selectMap.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // NO_POSITION occurs while the adapter is updating, and such clicks are ignored.
                int position = getBindingAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return;
                ListEntry item = items.get(position);

                if (item != null) {
                    if(clickListener != null)
                    {
                        if(v.getId() == R.id.changeName)
                        {
                            clickListener.editButtonClicked(item);
                        }
                        else if(v.getId() == R.id.selectMap)
                        {
                            // The box has already toggled when the click arrives, so isChecked
                            // gives the new state, which is copied to the entry after the listener
                            // call.
                            CheckBox ch = (CheckBox) v;
                            if(ch.isChecked()) {
                                clickListener.addMapChecked(item);
                                item.checked = true;
                            }
                            else {
                                clickListener.delMapChecked(item);
                                item.checked = false;
                            }
                        }
                        else
                        {
                            // A tap elsewhere on the row broadcasts ACTION_OPEN_MAP with a
                            // name-and-id MMap and closes the list.
                            Intent intent_done_map = new Intent();
                            intent_done_map.setAction(ACTION_OPEN_MAP);
                            MMap data = new MMap();
                            data.name = item.text;
                            data._id = item.id;
                            intent_done_map.putExtra("map", data);

                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                                    .sendBroadcast(intent_done_map);
                            dismiss();
                        }
                    }
                }
            }
        }
    }

    /**
     * One row: the display name, the map id and whether its box is checked.
     */
    static class ListEntry {
        public String text;
        public long id;
        public boolean checked;

        public ListEntry(String text, long id, boolean checked) {
            this.text = text;
            this.id = id;
            this.checked = checked;
        }
    }

    /**
     * Loads the map list on a background thread through MapsModel.getMapsList; load_maps_list
     * starts and forces it.
     */
    static class ListLoader extends AsyncTaskLoader<List<MMap>> {

        public ListLoader(@NonNull Context context) {
            super(context);
        }

        @Nullable
        @Override
        public List<MMap> loadInBackground() {
            return MapsModel.getMapsList(getContext());
        }
    }
}
