package map_tab;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mitavio.scid.R;

import custom_views.BulkSelectionOverlayView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.ProviderSettingsDialogFragment;
import utils.MyUtils;

public class HeatMapFragment extends Fragment implements AlertDialogFragmentWithAction.Listener, ProviderSettingsDialogFragment.Listener,
        IsolevelSettingsDialogFragment.Listener, BackupRestoreProgressDialogFragment.Listener, MarkerFavoritesDialogFragment.Listener {

    private static final String ACTION_BULK_MOVE_TO_NEW_MAP = TAG + "_action_bulk_move_to_new_map";
    private static final String ACTION_BULK_COPY_TO_NEW_MAP = TAG + "_action_bulk_copy_to_new_map";

    private MapViewModel mapViewModel;
    private GoogleMap map;
    private ImageButton enable_track_writing;
    private ImageButton switchMarkersButton;
    private BulkSelectionOverlayView bulkSelectionOverlay;
    private ImageButton bulkSelectionInvertButton;
    public SharedPreferences sp;
    private int maps_markers_origin;
    private boolean bulkSelectionInverted;
    private boolean bulkDeleteInProgress;
    private List<LatLng> pendingBulkDeletePolygon;
    private List<LatLng> pendingBulkMovePolygon;
    private boolean pendingBulkMoveInverted;
    private List<LatLng> pendingBulkCopyPolygon;
    private boolean pendingBulkCopyInverted;
    private CameraPosition pendingRestoreCameraPosition;

    /**
     * Stores the selection and asks for a new map name. The move itself runs later through
     * executeBulkMove once the dialog reports back.
     */
    private void requestBulkMoveSelection() {
        List<LatLng> selectionPolygon = getBulkSelectionPolygon();
        int selectedCount = getBulkSelectionCount(selectionPolygon);
        if (selectedCount <= 0) {
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_nothing_selected), getParentFragment(), true);
            return;
        }

        pendingBulkMovePolygon = selectionPolygon;
        // The inversion flag is captured now because the name dialog is asynchronous and the user
        // could toggle it before confirming.
        pendingBulkMoveInverted = bulkSelectionInverted;
        // Default name is day, month, four-digit year, hour, minute and second, separated by
        // underscores.
        String defaultMapName = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());
        // The pending selection stays stored even if no dialog can be shown here.
        if (getActivity() == null)
            return;
        MapListDialog.NewMapDialog.newInstance(ACTION_BULK_MOVE_TO_NEW_MAP, getString(R.string.bulk_selection_new_map_title), defaultMapName, null, null)
                .show(getActivity().getSupportFragmentManager(), MapListDialog.NewMapDialog.TAG);
    }

    /**
     * Same flow as the move request, but the dialog action routes to executeBulkCopy.
     */
    private void requestBulkCopySelection() {
        List<LatLng> selectionPolygon = getBulkSelectionPolygon();
        int selectedCount = getBulkSelectionCount(selectionPolygon);
        if (selectedCount <= 0) {
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_nothing_selected), getParentFragment(), true);
            return;
        }

        pendingBulkCopyPolygon = selectionPolygon;
        pendingBulkCopyInverted = bulkSelectionInverted;
        String defaultMapName = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());
        if (getActivity() == null)
            return;
        MapListDialog.NewMapDialog.newInstance(ACTION_BULK_COPY_TO_NEW_MAP, getString(R.string.bulk_selection_new_map_title), defaultMapName, null, null)
                .show(getActivity().getSupportFragmentManager(), MapListDialog.NewMapDialog.TAG);
    }

    /**
     * Runs the delete for the stored polygon. Fewer than four points counts as no selection, and
     * nothing starts while another bulk task is running.
     */
    private void executeBulkDelete() {
        if (pendingBulkDeletePolygon == null || pendingBulkDeletePolygon.size() < 4 || bulkDeleteInProgress)
            return;

        // Copied so later changes to the pending list don't reach the running task.
        List<LatLng> selectionPolygon = new ArrayList<>(pendingBulkDeletePolygon);
        boolean invert = bulkSelectionInverted;

        // The camera is kept only when the map is reloaded afterwards. It is cleared again on
        // failure because no reload follows.
        if (map != null)
            pendingRestoreCameraPosition = map.getCameraPosition();

        // Returns true only if recording was on, so the snackbar appears only when something was
        // actually stopped.
        if (stopTrackWritingIfNeededForBulkDelete())
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_recording_stopped), getParentFragment(), true);

        // Set before the task starts. Move and copy check the same flag, so only one bulk task
        // runs at a time.
        bulkDeleteInProgress = true;
        exitBulkSelectionMode();
        showProgressDialog(
                getString(R.string.bulk_selection_delete_markers),
                getString(R.string.bulk_selection_delete_progress),
                true);
        mapViewModel.bulkDeleteMarkers(selectionPolygon, invert, new MapsModel.BulkDeleteMarkersTask.Callback() {
            @Override
            public void onStart() {
                // Progress dialog is already visible.
            }

            @Override
            public void onComplete(MapsModel.BulkDeleteMarkersTask.Result result) {
                // Cleared before the isAdded check, so the flag resets even if the fragment was
                // detached meanwhile.
                bulkDeleteInProgress = false;
                hideProgressDialog();
                if (!isAdded())
                    return;
                if (result != null && result.success) {
                    mapViewModel.reloadOpenedMap();
                    MyUtils.showGreenSnackbar(
                            getString(R.string.bulk_selection_delete_complete, result.deletedCount),
                            getParentFragment(),
                            true);
                } else {
                    pendingRestoreCameraPosition = null;
                    // An exception message can be null or blank, so both cases fall back to the
                    // generic error text.
                    String msg = result != null && result.exception != null
                            ? result.exception.getMessage()
                            : getString(R.string.bulk_selection_delete_error);
                    if (msg == null || msg.trim().isEmpty())
                        msg = getString(R.string.bulk_selection_delete_error);
                    MyUtils.showRedSnackbar(msg, getParentFragment(), true);
                }
            }
        });
    }

    /**
     * Turns recording off before markers are changed. It clears the "enable_gps" preference and
     * resets the record button to its idle icon, colour and animation.
     */
    private boolean stopTrackWritingIfNeededForBulkDelete() {
        if (!sp.getBoolean("enable_gps", false))
            return false;

        sp.edit().putBoolean("enable_gps", false).apply();
        enable_track_writing.setImageDrawable(getDrawableCompat(R.drawable.baseline_fiber_manual_record_white_24));
        enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
        enable_track_writing.clearAnimation();
        return true;
    }

    /**
     * Moves the stored selection into targetMapName, using the inversion captured when the move
     * was requested.
     */
    private void executeBulkMove(String targetMapName) {
        if (pendingBulkMovePolygon == null || pendingBulkMovePolygon.size() < 4 || bulkDeleteInProgress)
            return;

        List<LatLng> selectionPolygon = new ArrayList<>(pendingBulkMovePolygon);
        boolean invert = pendingBulkMoveInverted;

        if (map != null)
            pendingRestoreCameraPosition = map.getCameraPosition();

        if (stopTrackWritingIfNeededForBulkDelete())
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_recording_stopped), getParentFragment(), true);

        bulkDeleteInProgress = true;
        exitBulkSelectionMode();
        showProgressDialog(
                getString(R.string.bulk_selection_move_markers),
                getString(R.string.bulk_selection_move_progress),
                true);
        mapViewModel.bulkMoveMarkers(targetMapName, selectionPolygon, invert, new MapsModel.BulkMoveMarkersTask.Callback() {
            @Override
            public void onStart() {
                // Progress dialog is already visible.
            }

            @Override
            public void onComplete(MapsModel.BulkMoveMarkersTask.Result result) {
                bulkDeleteInProgress = false;
                hideProgressDialog();
                if (!isAdded())
                    return;
                if (result != null && result.success) {
                    // Reloaded because the opened map has lost the moved markers.
                    mapViewModel.reloadOpenedMap();
                    MyUtils.showGreenSnackbar(
                            getString(R.string.bulk_selection_move_complete, result.movedCount),
                            getParentFragment(),
                            true);
                } else {
                    pendingRestoreCameraPosition = null;
                    String msg = result != null && result.exception != null
                            ? result.exception.getMessage()
                            : getString(R.string.bulk_selection_move_error);
                    if (msg == null || msg.trim().isEmpty())
                        msg = getString(R.string.bulk_selection_move_error);
                    MyUtils.showRedSnackbar(msg, getParentFragment(), true);
                }
            }
        });
    }

    /**
     * Copies the stored selection into targetMapName. The opened map is unchanged, so no camera is
     * saved and no reload happens.
     */
    private void executeBulkCopy(String targetMapName) {
        if (pendingBulkCopyPolygon == null || pendingBulkCopyPolygon.size() < 4 || bulkDeleteInProgress)
            return;

        List<LatLng> selectionPolygon = new ArrayList<>(pendingBulkCopyPolygon);
        boolean invert = pendingBulkCopyInverted;

        if (stopTrackWritingIfNeededForBulkDelete())
            MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_recording_stopped), getParentFragment(), true);

        bulkDeleteInProgress = true;
        exitBulkSelectionMode();
        showProgressDialog(
                getString(R.string.bulk_selection_copy_markers),
                getString(R.string.bulk_selection_copy_progress),
                true);
        mapViewModel.bulkCopyMarkers(targetMapName, selectionPolygon, invert, new MapsModel.BulkCopyMarkersTask.Callback() {
            @Override
            public void onStart() {
                // Progress dialog is already visible.
            }

            @Override
            public void onComplete(MapsModel.BulkCopyMarkersTask.Result result) {
                bulkDeleteInProgress = false;
                hideProgressDialog();
                if (!isAdded())
                    return;
                if (result != null && result.success) {
                    MyUtils.showGreenSnackbar(
                            getString(R.string.bulk_selection_copy_complete, result.copiedCount),
                            getParentFragment(),
                            true);
                } else {
                    String msg = result != null && result.exception != null
                            ? result.exception.getMessage()
                            : getString(R.string.bulk_selection_copy_error);
                    if (msg == null || msg.trim().isEmpty())
                        msg = getString(R.string.bulk_selection_copy_error);
                    MyUtils.showRedSnackbar(msg, getParentFragment(), true);
                }
            }
        });
    }

    /**
     * Keeps the overlay and the button tint in step with the flag. The overlay may be absent, but
     * the button is still updated.
     */
    private void toggleBulkSelectionInversion() {
        bulkSelectionInverted = !bulkSelectionInverted;
        if (bulkSelectionOverlay != null)
            bulkSelectionOverlay.setInverted(bulkSelectionInverted);
        updateBulkSelectionInvertButtonUi();
    }

    private void updateBulkSelectionInvertButtonUi() {
        if (bulkSelectionInvertButton == null) return;
        if (bulkSelectionInverted) {
            bulkSelectionInvertButton.setColorFilter(getColorCompat(R.color.app_accent));
        } else {
            bulkSelectionInvertButton.setColorFilter(getColorCompat(R.color.map_overlay_text));
        }
    }

    private void setSwitchMarkersButtonImage() {
        // The icon depends on the current marker origin, so call this again after
        // maps_markers_origin changes.
        switchMarkersButton.setImageDrawable(getDrawableCompat(MarkerOrigin.iconRes(maps_markers_origin)));
    }

}
