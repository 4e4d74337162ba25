package map_tab;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;
import custom_views.ProgressView;
import heatmap.ElasticTileProvider;
import heatmap.GeotiffTileSource;
import heatmap.HPoint;
import java.util.Collections;
import java.util.List;
import model.MapsDatabase;
import model.TileProviderEntity;
import model.TileProviderList;

import org.fe57.atomtag.AtomSwiftService;
import org.fe57.atomtag.Constants;

import ui.AlertDialogFragment;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.ProviderSettingsDialogFragment;
import utils.MyUtils;

public class HeatMapFragment extends Fragment implements AlertDialogFragmentWithAction.Listener,
        ProviderSettingsDialogFragment.Listener,
        IsolevelSettingsDialogFragment.Listener,
        BackupRestoreProgressDialogFragment.Listener,
        MarkerFavoritesDialogFragment.Listener{
    public SharedPreferences sp;

    private int xyzTileProviderNum;
    private TileProviderList tileProviderList;

    private View mainView;
    private ViewSwitcher viewSwitcher;
    private ProgressView progressView;
    private Handler handler;
    private boolean progressDialogCanceled;
    private MapViewModel mapViewModel;
    private MarkerDetailsCard markerDetailsCard;
    private Marker lastMarker;
    private Circle lastCircle;
    private HPoint marker_point;
    private HPoint pendingDeleteMarkerPoint;
    private long pendingDeleteMapId;
    private Marker pendingDeleteMarker;
    private Circle pendingDeleteCircle;
    private boolean experimentalBaloon;
    private GoogleMap map;
    private long pendingDeleteTileProviderId;
    private boolean pendingDetailsRestore;
    private int pendingDetailsIndex;
    private long pendingDetailsTimestamp;
    private boolean waitingForManageStoragePermission;
    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher;

    /**
     * Any dialog already shown under this tag is dismissed first, so each tag has at most one
     * dialog. The allowing-state-loss variant avoids an IllegalStateException after the state has
     * been saved.
     */
    private void showActionDialog(String tag, String title, String message,
                                  int positiveButtonResId, int negativeButtonResId, boolean cancelable) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
        if (existingDialog instanceof AlertDialogFragmentWithAction) {
            ((AlertDialogFragmentWithAction) existingDialog).dismissAllowingStateLoss();
        }
        AlertDialogFragmentWithAction
                .newInstance(title, message, positiveButtonResId, negativeButtonResId, cancelable)
                .show(fragmentManager, tag);
    }

    private void showAlertDialog(String title, String message) {
        showActionDialog("view_model_alert_dialog",
                title,
                message,
                R.string.ok,
                0,
                false);
    }

    private void dismissAlertDialog() {
        Fragment dialog = getChildFragmentManager().findFragmentByTag("view_model_alert_dialog");
        if (dialog instanceof AlertDialogFragmentWithAction) {
            ((AlertDialogFragmentWithAction) dialog).dismissAllowingStateLoss();
        }
    }

    private void showInfoDialog(String tag, String title, String message) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
        if (existingDialog instanceof AlertDialogFragment) {
            ((AlertDialogFragment) existingDialog).dismissAllowingStateLoss();
        }
        AlertDialogFragment.newInstance(title, message).show(fragmentManager, tag);
    }

    @Override
    public void onAlertDialogPositiveClick(String tag) {
        if ("location_permission_dialog".equals(tag)) {
            backgroundLocationPermissionLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION");
        } else if ("storage_permission_dialog".equals(tag)) {
            // This is set before leaving for system settings, so the result can be handled on
            // return.
            waitingForManageStoragePermission = true;
            try {
                // If no activity handles the per-package screen, this throws and the general
                // all-files-access screen opens instead.
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:" + requireActivity().getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                startActivity(intent);
            }
        } else if ("reset_tiles_dialog".equals(tag)) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // Overviews are deleted before the list is replaced, while the old provider URLs are
            // still known.
            if (tileProviderList != null) {
                for (TileProviderEntity prov : tileProviderList.list) {
                    if (ElasticTileProvider.isGeotiffUrl(prov.ProviderURL)) {
                        GeotiffTileSource.deleteOverview(context,
                                prov.ProviderURL.replace("file://", ""));
                    }
                }
            }
            tileProviderList = TileProviderList.InitWithDefaults();
            tileProviderList.writeSettingsToFile(context);
            // -1 means no XYZ provider is selected. It is saved to preferences too, so a restart
            // agrees with memory.
            xyzTileProviderNum = -1;
            sp.edit().putInt("xyz_tile_provider_num", xyzTileProviderNum).apply();

        } else if ("delete_tile_provider_dialog".equals(tag)) {
            ProviderSettingsDialogFragment settingsFragment = findProviderSettingsDialogFragment();
            if (settingsFragment != null) {
                settingsFragment.dismissAllowingStateLoss();
            }
            if (tileProviderList == null) {
                return;
            }
            Context context = getContext();
            // Only the first provider with a matching id is removed. The break keeps the
            // index-based removal from skipping elements.
            for (int i = 0; i < tileProviderList.list.size(); i++) {
                TileProviderEntity prov = tileProviderList.list.get(i);
                if (prov.id == pendingDeleteTileProviderId) {
                    if (prov.id == xyzTileProviderNum) {
                        xyzTileProviderNum = -1;
                        sp.edit().putInt("xyz_tile_provider_num", xyzTileProviderNum).apply();
                    }
                    if (context != null && ElasticTileProvider.isGeotiffUrl(prov.ProviderURL)) {
                        GeotiffTileSource.deleteOverview(context,
                                prov.ProviderURL.replace("file://", ""));
                    }
                    tileProviderList.list.remove(i);
                    break;
                }
            }
            // The pending id is cleared even when no provider matched.
            pendingDeleteTileProviderId = -1;
            // Without a context, the removal exists only in memory until the next save.
            if (context != null) {
                tileProviderList.writeSettingsToFile(context);
            }
        } else if ("delete_marker_dialog".equals(tag)) {
            // The point was captured when the dialog opened and may be stale by now. All pending
            // fields are cleared in every branch, so a later confirmation cannot reuse them.
            if (pendingDeleteMarkerPoint == null) {
                Log.w("MapViewerFragment", "Delete marker confirmed, but pendingDeleteMarkerPoint was lost.");
            } else if (!isPendingDeletePointStillValid()) {
                Log.w("MapViewerFragment", "Delete marker confirmed, but the map has been reloaded/changed. Skipped.");
                MyUtils.showRedSnackbar(getString(R.string.marker_delete_map_changed), getParentFragment(), false);
            } else {
                deleteSelectedMarker(pendingDeleteMarkerPoint, pendingDeleteMarker, pendingDeleteCircle);
            }
            pendingDeleteMarkerPoint = null;
            pendingDeleteMarker = null;
            pendingDeleteCircle = null;
            pendingDeleteMapId = -1;
        } else if ("delete_markers_bulk_dialog".equals(tag)) {
            executeBulkDelete();
        } else if ("view_model_alert_dialog".equals(tag)
                && mapViewModel.getUiState().getValue() != null) {
            ((MapViewModel.UIState) mapViewModel.getUiState().getValue()).isAlertDialogVisible = false;
        }
    }

    public void showProgressDialog(final String title, final String message, boolean isFast) {
        progressDialogCanceled = false; // Сбрасываем флаг отмены
        // The 300 ms delay keeps quick operations from flashing the progress view;
        // hideProgressDialog cancels it if it arrives first. isFast shows it almost at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If hideProgressDialog ran while this was queued, the progress view stays hidden.
                if (progressDialogCanceled) return; // Если во время ожидания решили скрыть

                if (progressView != null && viewSwitcher != null) {
                    progressView.setTitleMessage(title, message);
                    // ViewSwitcher holds two children and showNext toggles between them, so it is
                    // only called when the other child is showing.
                    if (viewSwitcher.getCurrentView() != progressView) {
                        viewSwitcher.showNext();
                    }
                }
            }
        }, isFast ? 1 : 300);
    }

    public void hideProgressDialog() {
        progressDialogCanceled = true; // Говорим отложенной команде "не включайся"
        // This clears every pending message on this handler, not only the progress runnable.
        handler.removeCallbacksAndMessages(null); // Удаляем все невыполненные команды

        if (viewSwitcher != null && mainView != null) {
            // Same guard as in showProgressDialog: one extra showNext would switch back to the
            // progress view.
            if (viewSwitcher.getCurrentView() != mainView) {
                viewSwitcher.showNext(); // возвращаем главный экран (viewSwitcher) на экран
            }
        }
    }

    @Override
    public void onMarkerFavoritesSaved() {
        if (markerDetailsCard != null) {
            markerDetailsCard.onFavoritesSaved();
        }
    }

    private List<HPoint> getDetailsPoints() {
        return markerDetailsCard == null ? Collections.emptyList() : markerDetailsCard.getPoints();
    }

    /**
     * Any failure in the tile provider reads as no points. Callers such as
     * isPendingDeletePointStillValid then treat the point as gone.
     */
    private List<HPoint> getAllPoints() {
        try {
            List<HPoint> points = mapViewModel.getTileProvider().getPoints();
            return points == null ? Collections.emptyList() : points;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private int getDetailsPointIndex() {
        return markerDetailsCard == null ? -1 : markerDetailsCard.getPointIndex();
    }

    private void invalidateDetailsPointsCache() {
        if (markerDetailsCard != null) {
            markerDetailsCard.invalidatePoints();
        }
    }

    private void showMarkerDetailsPanel(HPoint point) {
        showMarkerDetailsPanel(point, false);
    }

    private void showMarkerDetailsPanel(HPoint point, boolean keepScrollPosition) {
        if (markerDetailsCard != null) {
            markerDetailsCard.show(point, keepScrollPosition);
        }
    }

    private boolean copyMarkerDetailsToClipboard(HPoint point, boolean showToast) {
        return markerDetailsCard != null && markerDetailsCard.copyToClipboard(point, showToast);
    }

    private void hideMarkerDetailsPanel() {
        if (markerDetailsCard != null) {
            markerDetailsCard.hide();
        }
    }

    private void dismissMarkerBaloon() {
        hideMarkerDetailsPanel();
        if (lastMarker != null) {
            if (lastMarker.isInfoWindowShown()) {
                lastMarker.hideInfoWindow();
            }
            lastMarker.remove();
            lastMarker = null;
        }
        if (lastCircle != null) {
            lastCircle.remove();
            lastCircle = null;
        }
        marker_point = null;
    }

    private void dismissSelectionIfHidden() {
        // When map_filter_markers_logic is on, the selection is kept even if its point is filtered
        // out.
        if (sp.getBoolean("map_filter_markers_logic", false)) return;
        if (marker_point != null
                && !mapViewModel.getTileProvider().isVisible(marker_point)) {
            dismissMarkerBaloon();
        }
    }

    private boolean isMarkerDetailsPanelVisible() {
        return markerDetailsCard != null && markerDetailsCard.isVisible();
    }

    /**
     * A restore happens only in the experimental balloon mode. Otherwise the request is dropped.
     */
    private void restoreMarkerDetailsPanelIfNeeded() {
        if (!pendingDetailsRestore || !experimentalBaloon) {
            pendingDetailsRestore = false;
            return;
        }
        List<HPoint> pts = getDetailsPoints();
        // The pending flag stays set, so a later call can retry once points arrive.
        if (pts.isEmpty()) return; // список ещё не пришёл — подождём
        pendingDetailsRestore = false;
        HPoint target = null;
        if (pendingDetailsIndex >= 0 && pendingDetailsIndex < pts.size()) {
            HPoint candidate = pts.get(pendingDetailsIndex);
            // проверяем что это та же точка, а не сдвинутая на её место
            if (candidate != null && candidate.timestamp == pendingDetailsTimestamp) {
                target = candidate;
            }
        }
        // A timestamp of 0 means none was recorded, so no scan is done.
        if (target == null && pendingDetailsTimestamp != 0) {
            for (HPoint p : pts) {
                if (p != null && p.timestamp == pendingDetailsTimestamp) {
                    target = p;
                    break;
                }
            }
        }
        // The pending index and timestamp are cleared whether or not a match was found.
        pendingDetailsIndex = -1;
        pendingDetailsTimestamp = 0;
        if (target != null) {
            selectMarkerPoint(target);
        }
    }

    private void selectMarkerPoint(HPoint point) {
        selectMarkerPoint(point, false);
    }

    private void selectMarkerPoint(HPoint point, boolean keepScrollPosition) {
        // With no map, the previous selection is left untouched.
        if (map == null) return;

        marker_point = point;
        // The old circle and marker are removed first, so at most one selection is ever drawn.
        if (lastCircle != null) {
            lastCircle.remove();
        }
        if (lastMarker != null) {
            if (lastMarker.isInfoWindowShown()) {
                lastMarker.hideInfoWindow();
            }
            lastMarker.remove();
        }
        lastCircle = null;
        lastMarker = null;

        // A null point clears the selection and hides the panel.
        if (point == null) {
            hideMarkerDetailsPanel();
            return;
        }

        // Zoom is floored, so the radius only changes at whole zoom levels; for example, zoom 14.7
        // uses 14.
        float radius = mapViewModel.getTileProvider().calculateRadius(
                point,
                (float) Math.floor(map.getCameraPosition().zoom));
        lastCircle = map.addCircle(
                new CircleOptions()
                        .radius(radius)
                        .center(point.getLatLng())
                        .fillColor(Color.argb(128, 128, 128, 128))
                        .strokeWidth(topx(2))
                        .strokeColor(Color.BLUE)
                        .zIndex(100));

        MarkerOptions markerOptions = new MarkerOptions();
        // The marker is invisible. It only carries the info window and the tag, anchored at the
        // point.
        markerOptions.alpha(0);
        markerOptions.anchor(0.5f, 1.0f);
        markerOptions.position(point.getLatLng());

        if (!experimentalBaloon) {
            Context context = getContext();
            // Without a context, title and snippet are null.
            String[] titles = context != null
                    ? MarkerBaloonBuilder.standardText(context, point)
                    : new String[3];
            markerOptions.title(titles[0]);
            markerOptions.snippet(titles[1]);
        }

        lastMarker = map.addMarker(markerOptions);
        // This ties the marker back to its point.
        lastMarker.setTag(point);

        if (experimentalBaloon) {
            showMarkerDetailsPanel(point, keepScrollPosition);
        } else {
            lastMarker.showInfoWindow();
        }
    }

    private boolean isPendingDeletePointStillValid() {
        if (pendingDeleteMarkerPoint == null) {
            return false;
        }
        // A missing map id reads as 0.
        long currentMapId = sp.getLong("lastusedMapid", 0L);
        if (pendingDeleteMapId != currentMapId) {
            return false;
        }
        List<HPoint> visiblePoints = getAllPoints();
        for (int i = 0; i < visiblePoints.size(); i++) {
            // This compares identity, not equality. A reloaded map produces new HPoint objects, so
            // an old reference fails even if its data matches.
            if (visiblePoints.get(i) == pendingDeleteMarkerPoint) {
                return true;
            }
        }
        return false;
    }

    private void deleteSelectedMarker(HPoint pointToDelete, Marker markerToDelete, Circle circleToDelete) {
        if (pointToDelete == null) {
            return;
        }
        AtomSwiftService mService = getService();
        long map_id = sp.getLong("lastusedMapid", 0);
        // With the service running, it deletes from the database. Without it, the file is edited
        // directly only in demo mode with a positive map id. Otherwise the point is removed from
        // the view model only.
        if (mService != null) {
            AtomSwiftService service = mService;
            service.getMapController().deleteMarkerfromDB(pointToDelete, map_id);
        } else if (map_id > 0 && Constants.demo_mode == true) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            String currentMapName = MapsDatabase.instance().getFilenameById(context, map_id);
            MapsDatabase.instance().delete(context, currentMapName, pointToDelete);
        }

        mapViewModel.deletePoint(pointToDelete);

        if (circleToDelete != null) {
            circleToDelete.remove();
        }
        if (markerToDelete != null) {
            if (markerToDelete.isInfoWindowShown()) {
                markerToDelete.hideInfoWindow();
            }
            markerToDelete.remove();
        }

        // The current selection references are cleared only if they are the objects just removed,
        // so a different selection keeps its handles.
        if (pointToDelete == marker_point) {
            marker_point = null;
            if (circleToDelete == lastCircle) {
                lastCircle = null;
            }
            if (markerToDelete == lastMarker) {
                lastMarker = null;
            }
        }
        if (isMarkerDetailsPanelVisible()) {
            List<HPoint> points = getDetailsPoints();
            if (points.isEmpty()) {
                hideMarkerDetailsPanel();
            } else {
                int idx = getDetailsPointIndex();
                // A stale index is clamped to the last point. For example, after deleting the last
                // of 5 points, index 4 becomes 3 in the 4 remaining.
                if (idx < 0 || idx >= points.size()) idx = points.size() - 1;
                selectMarkerPoint(points.get(idx));
            }
        }
    }

}
