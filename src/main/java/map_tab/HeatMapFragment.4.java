package map_tab;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import dorvano.activities.MapsListActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.mitavio.scid.MyApplication;
import com.mitavio.scid.R;

import custom_views.BulkSelectionOverlayView;
import custom_views.HeatScaleView;
import custom_views.ProgressView;

import heatmap.ColorScale;
import heatmap.HPoint;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.fe57.atomtag.Constants;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.ProviderSettingsDialogFragment;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import utils.MyUtils;

public class HeatMapFragment extends Fragment
    implements AlertDialogFragmentWithAction.Listener, ProviderSettingsDialogFragment.Listener,
        IsolevelSettingsDialogFragment.Listener, BackupRestoreProgressDialogFragment.Listener,
        MarkerFavoritesDialogFragment.Listener {

  private String units;
  private String magnetic_units;
  public SharedPreferences sp;

  // UI elements
  private TextView routeLengthView;
  private PopupMenu popupMenu;
  private ImageButton button_cloud;
  private ProgressView progressView;
  private ImageButton menuButton;
  private BulkSelectionOverlayView bulkSelectionOverlay;
  private View bulkSelectionToolbar;
  private ImageButton bulkSelectionDeleteButton;
  private ImageButton bulkSelectionInvertButton;
  private ImageButton bulkSelectionMoveButton;
  private ImageButton bulkSelectionCopyButton;
  private ImageButton bulkSelectionCancelButton;
  private ImageButton switchMarkersButton;
  private ImageButton lockCenterButton;
  private boolean experimentalBaloon;

  // heat scale view
  private boolean logScale;
  private View mUpperLimit, mBottomLimit;
  private TextView up_limit_text, bottom_limit_text;
  private HeatScaleView heatScaleView;
  private View heat_scale_block;

  private TextView doserateLabel;
  private TextView mapNameLabel;
  private ViewSwitcher viewSwitcher;
  private View mainView;
  private ImageView satIcon;
  private ImageView magIcon;

  // ui
  private boolean autoCentering;
  private boolean no_gps_marker;
  private boolean locationAvailable;
  private ImageButton addMarkerButton;
  private ImageButton mapList;
  private ImageButton myLoc;
  private ImageButton enable_track_writing;
  private TextView addmarker_timer_text;
  private Animation blink_animation;
  private MapViewModel mapViewModel;
  private MarkerDetailsCard markerDetailsCard;

  // bulk selection
  private boolean bulkDeleteInProgress;
  private boolean bulkSelectionInverted;
  private List<LatLng> pendingBulkDeletePolygon;
  private List<LatLng> pendingBulkMovePolygon;
  private boolean pendingBulkMoveInverted;
  private List<LatLng> pendingBulkCopyPolygon;
  private boolean pendingBulkCopyInverted;

  // parameters
  private volatile boolean addmarker_process_started;
  private int maps_markers_origin;

  // maps api
  private MapView mapView;
  private GoogleMap map;
  private MaterialShowcaseView showcaseView;

  // listeners
  private View.OnClickListener satIconListener;
  private View.OnClickListener magIconListener;
  private View.OnClickListener buttonClick;
  private final MarkerDetailsCard.Host markerDetailsHost;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.heat_map_3, container, false);

    // heat scale view
    heat_scale_block = root.findViewById(R.id.heat_scale_block);
    mUpperLimit = root.findViewById(R.id.upper_limit);
    mBottomLimit = root.findViewById(R.id.bottom_limit);

    // ui
    addmarker_timer_text = (TextView) root.findViewById(R.id.addmarker_timer_text);
    addmarker_timer_text.setVisibility(View.INVISIBLE);
    enable_track_writing = (ImageButton) root.findViewById(R.id.enable_track_writing);
    mainView = root.findViewById(R.id.main_view);
    viewSwitcher = (ViewSwitcher) root.findViewById(R.id.viewswitcher);
    button_cloud = (ImageButton) root.findViewById(R.id.button_cloud);
    progressView = (ProgressView) root.findViewById(R.id.progress_view);
    bulkSelectionOverlay = (BulkSelectionOverlayView) root.findViewById(R.id.bulk_selection_overlay);
    bulkSelectionToolbar = root.findViewById(R.id.bulk_selection_toolbar);
    bulkSelectionDeleteButton = (ImageButton) root.findViewById(R.id.bulk_selection_delete);
    bulkSelectionInvertButton = (ImageButton) root.findViewById(R.id.bulk_selection_invert);
    bulkSelectionMoveButton = (ImageButton) root.findViewById(R.id.bulk_selection_move);
    bulkSelectionCopyButton = (ImageButton) root.findViewById(R.id.bulk_selection_copy);
    bulkSelectionCancelButton = (ImageButton) root.findViewById(R.id.bulk_selection_cancel);

    menuButton = (ImageButton) root.findViewById(R.id.menu_button);
    menuButton.setOnClickListener(buttonClick);
    switchMarkersButton = (ImageButton) root.findViewById(R.id.switch_markers);
    switchMarkersButton.setOnClickListener(buttonClick);
    lockCenterButton = (ImageButton) root.findViewById(R.id.lockCenter);
    lockCenterButton.setOnClickListener(buttonClick);
    addMarkerButton = (ImageButton) root.findViewById(R.id.addMarker);
    addMarkerButton.setOnClickListener(buttonClick);
    addMarkerButton.setVisibility(View.INVISIBLE);

    // sp and mapViewModel must already be set when the view is created; both are used here without
    // a null check.
    experimentalBaloon = sp.getBoolean("experimental_baloon", false);
    blink_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);
    if (!autoCentering) {
      lockCenterButton.setImageDrawable(getDrawableCompat(
          R.drawable.ic_lock_open_white_24dp));
    } else {
      lockCenterButton.setImageDrawable(getDrawableCompat(
          R.drawable.ic_lock_outline_white_24dp));
    }

    // In demo mode the cloud button is hidden and gets no click handler.
    if (Constants.demo_mode) {
      button_cloud.setVisibility(View.GONE);
    } else
      button_cloud.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), MapsListActivity.class);
          startActivity(intent);
        }
      });
    // ui
    mapView = (MapView) root.findViewById(R.id.map);
    // MapView needs its lifecycle forwarded, starting with onCreate, before the marker card or the
    // map use it.
    mapView.onCreate(savedInstanceState);
    markerDetailsCard = new MarkerDetailsCard(this, root, mapView, markerDetailsHost);
    myLoc = (ImageButton) root.findViewById(R.id.button_myloc);
    mapList = (ImageButton) root.findViewById(R.id.button_maplist);
    myLoc.setVisibility(View.INVISIBLE);
    myLoc.setOnClickListener(buttonClick);
    mapList.setOnClickListener(buttonClick);
    enable_track_writing.setOnClickListener(buttonClick);
    bulkSelectionDeleteButton.setOnClickListener(buttonClick);
    bulkSelectionInvertButton.setOnClickListener(buttonClick);
    bulkSelectionMoveButton.setOnClickListener(buttonClick);
    bulkSelectionCopyButton.setOnClickListener(buttonClick);
    bulkSelectionCancelButton.setOnClickListener(buttonClick);
    enable_track_writing.setColorFilter(getColorCompat(R.color.red_400));
    routeLengthView = (TextView) root.findViewById(R.id.route_length);
    routeLengthView.setText("");
    up_limit_text = (TextView) root.findViewById(R.id.up_limit_text);
    up_limit_text.setText("");
    up_limit_text.setVisibility(View.GONE);
    bottom_limit_text = (TextView) root.findViewById(R.id.bottom_limit_text);
    bottom_limit_text.setText("");
    bottom_limit_text.setVisibility(View.GONE);

    satIcon = (ImageView) root.findViewById(R.id.satIcon);
    satIcon.setOnClickListener(satIconListener);
    magIcon = (ImageView) root.findViewById(R.id.magIcon);
    magIcon.setOnClickListener(magIconListener);
    // Offline mode hides the satellite and magnetic icons and the track-writing button.
    if (MyApplication.offline_mode) {
      satIcon.setVisibility(View.INVISIBLE);
      magIcon.setVisibility(View.INVISIBLE);
      enable_track_writing.setVisibility(View.GONE);
    }

    mapNameLabel = (TextView) root.findViewById(R.id.mapNameLabel);
    doserateLabel = (TextView) root.findViewById(R.id.doserateLabel);
    doserateLabel.setText("");

    heatScaleView = (HeatScaleView) root.findViewById(R.id.heat_scale);

    heat_scale_block.setVisibility(View.GONE);

    // Limits are initialised before the scale reads max/min and slider positions from the view
    // model.
    initLimits();
    heatScaleView.setMaxMin(mapViewModel.getHeatMapMaxMetric(), mapViewModel.getHeatMapMinMetric());
    heatScaleView.setPositions(mapViewModel.getTopPosition(),
        mapViewModel.getBottomPosition());

    // The marker origin is read before formatHeatScaleView, which formats the scale with it.
    maps_markers_origin = sp.getInt("maps_markers_origin", 0);
    mapViewModel.getTileProvider().setMapMarkersOrigin(maps_markers_origin);
    mapViewModel.getTileProvider().setMarkerDownsamplingStrategy(
        sp.getString("marker_downsampling_strategy", "max"));

    // ui text
    if (viewSwitcher.getCurrentView() != mainView) {
        viewSwitcher.showNext();
    }

    formatHeatScaleView();
    heatScaleView.invalidate();
    heatScaleView.setColorScheme(mapViewModel.getColorScheme());
    // The scale view and the tile provider get the same log flag so the drawn legend matches the
    // tile colors.
    logScale = ColorScale.isLog(requireContext());
    heatScaleView.setLogScale(logScale);
    mapViewModel.getTileProvider().setLogScale(logScale);

    // ui
    popupMenu = new PopupMenu(getActivity(), menuButton);
    // force show PopupMenu icons
    try {
      // Reflection makes the PopupMenu show its item icons. If the field or method is missing or
      // any call fails, the exception is swallowed and the menu simply shows without icons.
      Field[] fields = popupMenu.getClass().getDeclaredFields();
      for (Field field : fields) {
        if ("mPopup".equals(field.getName())) {
          field.setAccessible(true);
          Object menuPopupHelper = field.get(popupMenu);
          Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
          Method setForceIcons =
              classPopupHelper.getMethod("setForceShowIcon", boolean.class);
          setForceIcons.invoke(menuPopupHelper, true);
          break;
        }
      }
    } catch (Exception ignored) {
    }

    popupMenu.getMenuInflater().inflate(R.menu.heatmap_menu, popupMenu.getMenu());
    MyUtils.tintMenuIcons(getContext(), popupMenu.getMenu(), R.color.app_icon_tint);

    ShowcaseConfig config = new ShowcaseConfig();
    config.setDelay(500L); // half second between each showcase view

    // With a sequence id, the showcase library shows this sequence only once per id.
    MaterialShowcaseSequence sequence =
        new MaterialShowcaseSequence(getActivity(), "ShowCaseId");
    sequence.setConfig(config);
    sequence.addSequenceItem(mUpperLimit, getString(R.string.scale_upper_limit),
        getString(R.string.got_it));
    sequence.addSequenceItem(mBottomLimit, getString(R.string.scale_bottom_limit),
        getString(R.string.got_it));
    sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
      @Override
      public void onShow(MaterialShowcaseView itemView, int position) {
        // cache the currently shown showcase view
        showcaseView = itemView;
      }
    });

    // observe live data
    mapViewModel.getUiState().
        observe(getViewLifecycleOwner(), new Observer<MapViewModel.UIState>() {
          @Override
          public void onChanged(MapViewModel.UIState uiState) {
            // Each update drives both dialogs in either direction, so the dialogs always follow
            // the current state.
            if (uiState.isProgressDialogVisible) {
              showProgressDialog(uiState.progressDialogTitle, uiState.progressDialogMessage,
                  false);
            } else {
              hideProgressDialog();
            }
            if (uiState.isAlertDialogVisible) {
              showAlertDialog(uiState.alertDialogTitle, uiState.alertDialogMessage);
            } else {
              dismissAlertDialog();
            }
            if (uiState.isMapContainsMarkers) {
              heat_scale_block.setVisibility(View.VISIBLE);
              // start() runs on every UI-state update that has markers; the sequence id keeps it
              // from repeating once completed.
              sequence.start();
              routeLengthView.setVisibility(View.VISIBLE);
            } else {
              heat_scale_block.setVisibility(View.GONE);
              routeLengthView.setVisibility(View.GONE);
            }
            mapNameLabel.setText(uiState.mapName);
            addMarkerButtonVisibility();
          }
        });

    // ui
    heatScaleView.setOnLimitsChangedListener(new HeatScaleView.OnLimitsChangedListener() {
      @Override
      public void onLimitsChange(float up, float bottom) {
        mapViewModel.setLimits(up, bottom);
        dismissSelectionIfHidden();
        // Isolines are redrawn on a limit change only in iso mode and only when the map is ready
        // with points.
        if (mapViewModel.getTileProvider().getIsoMode()) {
          // place isolines if map exists and has points
          if (map != null && mapViewModel.getTotalPoints() > 0 &&
              mapViewModel.getOpenedmap() != null) {
            placeIsolines();
          }
        }
      }
    });
    heatScaleView.setOnTouchListener(new HeatScaleView.OnTouchListener() {
      @Override
      public void onTouch(float up, float bottom, boolean isUp, boolean isTouch) {
        // While the slider is being dragged, both limit labels are hidden and cleared. Otherwise
        // only the label for the end being moved is shown.
        if (isTouch) {
          up_limit_text.setVisibility(View.GONE);
          bottom_limit_text.setVisibility(View.GONE);

          up_limit_text.setText("");
          bottom_limit_text.setText("");
        } else {
          /*
           * Convert slider positions to metric values
           * */
          float bottom_limit = mapViewModel.getHeatMapMinMetric() + (mapViewModel.getHeatMapMaxMetric() - mapViewModel.getHeatMapMinMetric()) * bottom;
          // Slider positions run from 0 to 1 and are mapped linearly onto the metric range. Both
          // formulas reduce to min + (max - min) * pos; e.g. with min 0.1, max 1.1, bottom 0.25
          // and up 0.8, the limits are 0.35 and 0.9.
          float up_limit =
              mapViewModel.getHeatMapMaxMetric() - (mapViewModel.getHeatMapMaxMetric() - mapViewModel.getHeatMapMinMetric()) * (1 - up);

          // On a log scale the linear values above are discarded and recomputed by
          // ColorScale.value from the same positions.
          if (logScale){
            bottom_limit = ColorScale
              .value(true, mapViewModel.getHeatMapMinMetric(), mapViewModel.getHeatMapMaxMetric(), bottom);
            up_limit = ColorScale
              .value(true, mapViewModel.getHeatMapMinMetric(), mapViewModel.getHeatMapMaxMetric(), up);
          }

          if (isUp) {
            up_limit_text.setVisibility(View.VISIBLE);
            up_limit_text
                .setText(MarkerOrigin.formatLimit(up_limit, maps_markers_origin, units, magnetic_units));
          } else {
            bottom_limit_text.setVisibility(View.VISIBLE);
            bottom_limit_text
                .setText(MarkerOrigin.formatLimit(bottom_limit, maps_markers_origin, units, magnetic_units));
          }

        }
      }
    });

    // The track button reflects the enable_gps preference: a blinking red stop icon while
    // recording, a plain record icon otherwise. This overrides the red tint set earlier.
    boolean enableGps = sp.getBoolean("enable_gps", false);
    if (enableGps) {
      enable_track_writing.setImageDrawable(getDrawableCompat(
          R.drawable.baseline_stop_white_24));
      enable_track_writing.setColorFilter(getColorCompat(R.color.red_400));
      enable_track_writing.startAnimation(
          AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation));
    } else {
      enable_track_writing.setImageDrawable(getDrawableCompat(
          R.drawable.baseline_fiber_manual_record_white_24));
      enable_track_writing.setColorFilter(getColorCompat(R.color.map_overlay_text));
      enable_track_writing.clearAnimation();
    }

    // The map is initialised last, after every view and listener it may touch has been set up.
    initMapAsync(savedInstanceState);

    return root;
  }

  void formatHeatScaleView() {
    MarkerOrigin.formatScale(heatScaleView, maps_markers_origin, units, magnetic_units);
  }

  private void addMarkerButtonVisibility() {
    // Add-marker is offered only for an opened map with a location fix (or when no_gps_marker
    // allows it), never in offline mode, and is hidden while an add is already in progress.
    if (mapViewModel.getOpenedmap() != null && (locationAvailable || no_gps_marker)) {
      if (!MyApplication.offline_mode) {
        if (!addmarker_process_started) {
          addMarkerButton.setVisibility(View.VISIBLE);
        } else {
          addMarkerButton.setVisibility(View.INVISIBLE);
        }
      } else {
        addMarkerButton.setVisibility(View.INVISIBLE);
      }
    } else {
      addMarkerButton.setVisibility(View.INVISIBLE);
    }

    // Share, isolevel, bulk-select and marker-switch controls require at least one point in the
    // opened map.
    if (mapViewModel.getOpenedmap() != null
        && mapViewModel.getTotalPoints() > 0) {
      popupMenu.getMenu()
          .findItem(R.id.menu_item_share)
          .setVisible(true);

      setSwitchMarkersButtonImage();
      switchMarkersButton.setVisibility(View.VISIBLE);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels)
          .setVisible(true);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_clear)
          .setVisible(true);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_settings)
          .setVisible(true);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_bulk_select)
          .setVisible(true);
    } else {
      popupMenu.getMenu()
          .findItem(R.id.menu_item_share)
          .setVisible(false);

      switchMarkersButton.setVisibility(View.INVISIBLE);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels)
          .setVisible(false);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_clear)
          .setVisible(false);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_isolevels_settings)
          .setVisible(false);
      popupMenu.getMenu()
          .findItem(R.id.menu_item_bulk_select)
          .setVisible(false);
    }
  }

  private void enterBulkSelectionMode() {
    // Selection cannot be started again while a bulk delete is still running.
    if (bulkDeleteInProgress) {
      return;
    }
    // Bulk selection needs a ready map, an opened map and at least one point; otherwise the user
    // only gets a snackbar.
    if (map == null || mapViewModel.getOpenedmap() == null || mapViewModel.getTotalPoints() == 0) {
      MyUtils.showGreenSnackbar(getString(R.string.map_not_select), getParentFragment(), false);
      return;
    }
    dismissMarkerBaloon();
    // The fragment flag and the overlay are both reset to non-inverted so the count and the drawn
    // selection agree.
    bulkSelectionInverted = false;
    bulkSelectionOverlay.activate();
    bulkSelectionOverlay.setInverted(false);
    bulkSelectionToolbar.setVisibility(View.VISIBLE);
    updateBulkSelectionInvertButtonUi();
    if (routeLengthView != null) {
      routeLengthView.setVisibility(View.GONE);
    }
  }

  private void exitBulkSelectionMode() {
    if (bulkSelectionOverlay != null) {
      bulkSelectionOverlay.deactivate();
    }
    if (bulkSelectionToolbar != null) {
      bulkSelectionToolbar.setVisibility(View.GONE);
    }
    bulkSelectionInverted = false;
    // Leaving the mode drops every pending polygon, so a dialog answered later has nothing left to
    // act on.
    pendingBulkDeletePolygon = null;
    pendingBulkMovePolygon = null;
    pendingBulkMoveInverted = false;
    pendingBulkCopyPolygon = null;
    pendingBulkCopyInverted = false;
    // The route length comes back only when there are points, matching what the UI-state observer
    // shows.
    if (routeLengthView != null && mapViewModel.getTotalPoints() > 0) {
      routeLengthView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the selection corners as map coordinates, or an empty list when there is no map or no
   * active selection.
   */
  private List<LatLng> getBulkSelectionPolygon() {
    if (map == null || bulkSelectionOverlay == null || !bulkSelectionOverlay.isSelectionActive()) {
      return Collections.emptyList();
    }
    List<Point> corners = bulkSelectionOverlay.getSelectionCorners();
    List<LatLng> polygon = new ArrayList<>(corners.size());
    for (Point corner : corners) {
      // Screen corners are converted through the projection current at this moment. Panning or
      // zooming afterwards gives a different polygon for the same on-screen rectangle.
      polygon.add(map.getProjection().fromScreenLocation(corner));
    }
    return polygon;
  }

  /**
   * Counts the tile provider points inside the polygon, or outside it when the selection is
   * inverted.
   */
  private int getBulkSelectionCount(List<LatLng> polygon) {
    // A selection needs at least four corners. Anything smaller, including the empty list returned
    // when no selection is active, counts as nothing selected.
    if (polygon == null || polygon.size() < 4) {
      return 0;
    }
    List<HPoint> rawPoints = mapViewModel.getTileProvider().getPoints();
    if (rawPoints == null || rawPoints.isEmpty()) {
      return 0;
    }
    // Counting walks a copy of the provider's list, so a change to that list during the loop does
    // not disturb the iteration.
    List<HPoint> points = new ArrayList<>(rawPoints);
    int count = 0;
    for (HPoint point : points) {
      LatLng latLng = point.getLatLng();
      boolean matchesSelection =
          PolyUtil.containsLocation(latLng, polygon, true);
      // When the selection is inverted, the points outside the polygon are the ones counted.
      if (bulkSelectionInverted) {
        matchesSelection = !matchesSelection;
      }
      if (matchesSelection) {
        count++;
      }
    }
    return count;
  }

  /**
   * Opens the delete confirmation only when at least one point is selected; the count is shown in
   * the dialog text.
   */
  private void confirmBulkDeleteSelection() {
    List<LatLng> polygon = getBulkSelectionPolygon();
    int selectedCount = getBulkSelectionCount(polygon);
    if (selectedCount <= 0) {
      MyUtils.showGreenSnackbar(getString(R.string.bulk_selection_nothing_selected),
          getParentFragment(), true);
      return;
    }
    // The LatLng polygon is kept so that the dialog's confirm handler acts on exactly the area
    // that was counted, even if the map moves while the dialog is open.
    pendingBulkDeletePolygon = polygon;
    showActionDialog("delete_markers_bulk_dialog",
        getString(R.string.bulk_selection_delete_markers),
        getString(R.string.bulk_selection_delete_confirmation, selectedCount),
        R.string.dialogs_ok, R.string.dialogs_cancel, true);
  }

}
