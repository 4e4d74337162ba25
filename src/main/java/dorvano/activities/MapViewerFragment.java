/*
 * Displays one recorded track, stored locally or fetched from the cloud, as a heat map on a Google
 * MapView whose colour limits are adjusted with a draggable HeatScaleView. The fragment arguments
 * choose the map id or link token and an optional timestamp to select. When the map becomes ready,
 * a MapLoader is created and loads the data, and its callback centres the camera and enables the
 * controls. Taps are hit-tested against the loader's tile provider to highlight a point with a
 * circle and an info window or details card. Preference changes are applied while the fragment is
 * resumed. Saving copies the points to a background executor that writes them through
 * MapsDatabase.
 */
package dorvano.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import dorvano.PlaceLabels;
import dorvano.loaders.MapLoader;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.dto.TrackSummary;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import custom_views.HeatScaleView;

import heatmap.ColorScale;
import heatmap.HPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import map_tab.MarkerBaloonBuilder;
import map_tab.MarkerDetailsCard;
import map_tab.MarkerFavoritesDialogFragment;
import map_tab.MarkerOrigin;

import model.MMarker;
import model.MapsDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ui.AlertDialogFragment;

import utils.MyUtils;

/**
 * Implements the favorites dialog listener only so that saved favorites can be forwarded to the
 * details card; the hosting activity must be a MapViewerActivity, because onCreateView casts to
 * it.
 */
public class MapViewerFragment extends Fragment implements MarkerFavoritesDialogFragment.Listener {
    public static final String TAG = "MapViewerFragment";

    private final String LOG_TAG = "MapViewerFragment";

    /**
     * Sentinel for an id or timestamp that is absent; the checks below treat any negative value as
     * unset and only values of zero or more as real ids.
     */
    private static final long UNSPECIFIED = -1L;

    private MapLoader mapLoader;
    private MapView mapView;
    private ImageButton myLoc;
    public SharedPreferences sp;
    private GoogleMap map;
    private TextView routeLength;
    private HeatScaleView heatScaleView;
    private Snackbar snackbar;
    private Circle lastCircle;
    private Marker lastMarker;
    private MarkerDetailsCard markerDetailsCard;
    private ImageButton switchMarkersButton;
    private TextView scaleModeButton;
    /**
     * Keeps the heat-scale positions and model limits for each marker origin separately, so
     * switching origin or scale mode can restore the limits that origin last used.
     */
    private final MarkerOrigin.Limits markerOriginLimits = new MarkerOrigin.Limits();
    private boolean logScale;
    private TextView up_limit_text;
    private TextView bottom_limit_text;
    private AlertDialog waitDialog;
    private boolean autoCentering = false;
    private String units;
    private String unitsStr;
    private String magnetic_units;
    private String magnetic_unitsStr;

    /**
     * After argument parsing, a non-negative local id forces the server id to UNSPECIFIED, so at
     * most one source drives the loader.
     */
    private long map_id_local = -1;
    /**
     * Timestamp of a point to select once the map has loaded; it is cleared after one use, so a
     * later reload does not move the camera again.
     */
    private long selectT = -1;
    private long map_id_server = -1; // id of map for downloading cloud map
    private String title;
    private String author;
    private String linkToken;
    /**
     * True only when a local or server id was supplied; without it loadLastUsedMapOrUpdate does
     * nothing.
     */
    private boolean hasArguments = false;
    /**
     * Set while a load is in flight so onResume and the retry action cannot start a second one;
     * cleared in onComplete and when view resources are released.
     */
    private boolean mapDataRequested;

    public List<HPoint> points = new ArrayList<>();

    private ImageButton saveMapButton;

    private static final String PREF_CLOUD_MARKERS_ORIGIN = "cloud_maps_markers_origin";

    private AlertDialog saveDialog;
    /**
     * A single static thread serialises every save, including saves from earlier instances of this
     * fragment, and names the thread for logs.
     */
    private static final ExecutorService SAVE_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-map-save"));
    /**
     * Carries save results from the executor thread back to the main thread, where views and
     * dialogs may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cloud_map_viewer, container, false);
        mapView = (MapView) root.findViewById(R.id.map);
        // MapView needs its host to forward lifecycle calls; onCreate here is matched by onResume,
        // onPause, onLowMemory and onDestroy calls further down.
        mapView.onCreate(savedInstanceState);
        // Read before the card is built; the preference listener updates it later if the setting
        // changes.
        experimentalBaloon = MarkerDetailsCard.isEnabled(requireContext());
        // markerDetailsHost is a field initializer, so it already exists when this line runs and
        // hands the card access to the map and visible points.
        markerDetailsCard = new MarkerDetailsCard(this, root, mapView, markerDetailsHost);

        myLoc = (ImageButton) root.findViewById(R.id.button_myloc);
        // Stays invisible until the map is ready and a location permission is confirmed.
        myLoc.setVisibility(View.INVISIBLE);
        myLoc.setOnClickListener(buttonClick);

        saveMapButton = (ImageButton) root.findViewById(R.id.saveMapButton);
        // Stays invisible until a load succeeds with both a title and an author.
        saveMapButton.setVisibility(View.INVISIBLE);
        saveMapButton.setOnClickListener(buttonClick);

        switchMarkersButton = (ImageButton) root.findViewById(R.id.switch_markers);
        // Hidden until the loaded data offers at least two marker origins.
        switchMarkersButton.setVisibility(View.GONE);
        switchMarkersButton.setOnClickListener(buttonClick);

        scaleModeButton = (TextView) root.findViewById(R.id.scale_mode);
        scaleModeButton.setOnClickListener(buttonClick);
        logScale = ColorScale.isLog(requireContext());


        routeLength = (TextView) root.findViewById(R.id.route_length);
        routeLength.setText("");

        up_limit_text = (TextView) root.findViewById(R.id.up_limit_text2);
        up_limit_text.setText("");
        up_limit_text.setVisibility(View.GONE);
        bottom_limit_text = (TextView) root.findViewById(R.id.bottom_limit_text2);
        bottom_limit_text.setText("");
        bottom_limit_text.setVisibility(View.GONE);

        heatScaleView = (HeatScaleView) root.findViewById(R.id.heat_scale);
        heatScaleView.setVisibility(View.GONE);
        // Positions are fractions of the range: from the formulas below, bottom 0 maps to the
        // minimum intensity and up 1 to the maximum, so this selects the whole range.
        heatScaleView.setPositions(1.0f, 0.0f);
        heatScaleView.setLogScale(logScale);
        updateScaleModeButton();
        heatScaleView.setOnLimitsChangedListener(new HeatScaleView.OnLimitsChangedListener() {

            @Override
            public void onLimitsChange(float up, float bottom) {
                // The loader's limits follow the slider; the card's cached point list is
                // invalidated and a selection that the new limits hide is cleared.
                mapLoader.setLimits(up, bottom);
                if (markerDetailsCard != null) markerDetailsCard.invalidatePoints();
                dismissSelectionIfHidden();
            }
        });
        heatScaleView.setOnTouchListener(new HeatScaleView.OnTouchListener() {

            @Override
            public void onTouch(float up, float bottom, boolean isUp, boolean isTouch) {
                // While dragging, both labels are hidden; on release only the handle that moved
                // gets a label.
                if (isTouch) {
                    up_limit_text.setVisibility(View.GONE);
                    bottom_limit_text.setVisibility(View.GONE);
                    up_limit_text.setText("");
                    bottom_limit_text.setText("");
                } else { //onRelease
                    // Linear mode interpolates between the loader's minimum and maximum: with min
                    // 10, max 50, bottom 0.25 and up 0.75, bottom_limit is 10 + 40 * 0.25 = 20 and
                    // up_limit is 50 - 40 * 0.25 = 40.
                    float bottom_limit = mapLoader.getMinIntensity() + (mapLoader.getMaxIntensity() - mapLoader.getMinIntensity()) * bottom;
                    float up_limit = mapLoader.getMaxIntensity() - (mapLoader.getMaxIntensity() - mapLoader.getMinIntensity()) * (1.0f - up);
                    // In log mode, ColorScale.value replaces both linear results with values
                    // computed from the same fractions.
                    if (logScale) {
                        bottom_limit = ColorScale.value(true, mapLoader.getMinIntensity(), mapLoader.getMaxIntensity(), bottom);
                        up_limit = ColorScale.value(true, mapLoader.getMinIntensity(), mapLoader.getMaxIntensity(), up);
                    }

                    // The origin decides how the limit value is formatted with the current units.
                    int origin = mapLoader.getMarkersOrigin();
                    if (isUp) {
                        up_limit_text.setVisibility(View.VISIBLE);
                        up_limit_text.setText(MarkerOrigin.formatLimit(up_limit, origin, units, magnetic_units));
                    } else {
                        bottom_limit_text.setVisibility(View.VISIBLE);
                        bottom_limit_text.setText(MarkerOrigin.formatLimit(bottom_limit, origin, units, magnetic_units));
                    }
                }
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // A local id wins: when it is zero or more, the server id is ignored even if it was
            // passed.
            map_id_local = args.getLong("map_id_local", UNSPECIFIED);
            if (map_id_local >= 0) {
                map_id_server = UNSPECIFIED;
            } else {
                map_id_server = args.getLong("map_id_server", UNSPECIFIED);
            }
            title = args.getString("title");
            author = args.getString("author");
            linkToken = args.getString("link_token");
            long threadId = args.getLong("thread_id", UNSPECIFIED);
            // A positive thread_id suppresses select_t, so opening from a discussion thread does
            // not jump to a linked point.
            selectT = threadId > 0 ? UNSPECIFIED : args.getLong("select_t", UNSPECIFIED);
            hasArguments = map_id_local >= 0 || map_id_server >= 0;
        }

        Button comments = root.findViewById(R.id.track_discussions);
        TooltipCompat.setTooltipText(comments, getText(R.string.track_discussions));
        // Throws ClassCastException if the host is any other activity; the discussions button
        // delegates to it.
        MapViewerActivity viewer = (MapViewerActivity) requireActivity();
        comments.setOnClickListener(viewer::openDiscussions);
        viewer.updateDiscussionsButton(comments);

        // Runs after the arguments are parsed, because it needs linkToken and map_id_server.
        loadPlace(root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests the latest map renderer; the callback only logs which renderer was actually
        // initialised.
        MapsInitializer.initialize(getActivity().getApplicationContext(), MapsInitializer.Renderer.LATEST,
                initializedRenderer -> {
                    String rendererName = initializedRenderer.name();
                    Log.d(LOG_TAG, "Google Maps renderer: " + rendererName);
                });
        // Everything that needs the map is set up in this callback, so mapLoader stays null until
        // it runs and code paths before that must check for it.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // Either fine or coarse location is enough to show the blue dot and the
                // my-location button.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                    myLoc.setVisibility(View.VISIBLE);
                }

                // Default tile source is the normal map; setMapType ignores unknown values.
                setMapType(sp.getString("map_tile_source", "map"));

                map.setOnMapClickListener(mapOnClick);

                map.setBuildingsEnabled(false);

                // Only markers tagged with an HPoint, which are created by selectMarkerPoint, are
                // handled; returning true tells Google Maps the click is consumed, suppressing its
                // default info window and camera move.
                map.setOnMarkerClickListener(marker -> {
                    Object tag = marker.getTag();
                    if (!(tag instanceof HPoint)) return false;
                    if (experimentalBaloon) {
                        if (markerDetailsCard != null) markerDetailsCard.show((HPoint) tag);
                        return true; // prevent default marker title window
                    }
                    return false; // default marker title window
                });

                // Long-pressing the default info window copies the tagged point's details through
                // the card.
                map.setOnInfoWindowLongClickListener(marker -> {
                    Object tag = marker.getTag();
                    if (tag instanceof HPoint && markerDetailsCard != null)
                        markerDetailsCard.copyToClipboard((HPoint) tag, false);
                });

                // getInfoWindow returning null keeps the default frame, and getInfoContents fills
                // it with a bold centred title above a grey snippet.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        LinearLayout info = new LinearLayout(getActivity());
                        info.setOrientation(LinearLayout.VERTICAL);
                        TextView title = new TextView(getActivity());
                        title.setTextColor(Color.BLACK);
                        title.setGravity(Gravity.CENTER);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setText(marker.getTitle());
                        TextView snippet = new TextView(getActivity());
                        snippet.setTextColor(Color.GRAY);
                        snippet.setText(marker.getSnippet());
                        info.addView(title);
                        info.addView(snippet);
                        return info;
                    }
                });

                map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

                    @Override
                    public void onCameraMove() {
                    }
                });
                // The loader is configured with whichever id is set, the optional link token and
                // the last marker origin saved in preferences, defaulting to 0, before the first
                // load.
                mapLoader = new MapLoader(MapViewerFragment.this);
                mapLoader.setMap_id_local(map_id_local);
                mapLoader.setMap_id_server(map_id_server);
                mapLoader.setLinkToken(linkToken);
                mapLoader.setMarkersOrigin(sp.getInt(PREF_CLOUD_MARKERS_ORIGIN, 0));
                loadLastUsedMapOrUpdate();
            }

        });
    }

    /**
     * Selects the visible point whose timestamp is closest to the linked one.
     */
    private void showLinkedPoint() {
        // Linear scan over the visible points; the strict less-than keeps the earlier point on
        // ties, e.g. selectT 1000 with timestamps 990 and 1010 keeps 990. Both have distance 10;
        // 1012 would lose with 12.
        if (selectT < 0) return;
        HPoint nearest = null;
        for (HPoint p : mapLoader.getTileProvider().getVisiblePoints()) {
            if (nearest == null ||
                    Math.abs(p.timestamp - selectT) < Math.abs(nearest.timestamp - selectT)) {
                nearest = p;
            }
        }
        // Cleared before the camera moves, so the selection happens once even if no point is
        // visible.
        selectT = UNSPECIFIED;
        if (nearest != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(nearest.getLatLng(), 17));
            selectMarkerPoint(nearest);
        }
    }

    private void loadLastUsedMapOrUpdate() {
        // The load starts only when nothing is in flight, arguments named a map, the loader exists
        // and it holds no points yet, so resuming does not reload data already shown.
        if (mapDataRequested) return;
        if (hasArguments && mapLoader != null && mapLoader.totalPoints == 0) {
            mapDataRequested = true;
            //setup units & heat scale
            loadUnits();
            setupHeatscaleView();
            MarkerOrigin.formatScale(heatScaleView, mapLoader.getMarkersOrigin(), units, magnetic_units);
            heatScaleView.invalidate();
            mapLoader.loadMap(getActivity().getApplicationContext(), new MapLoader.Callback() {

                @Override
                public void onStart() {
                    showWaitDialog();
                }

                @Override
                public void onComplete(Exception e) {
                    // Reset before anything else so the retry action can call this method again.
                    mapDataRequested = false;
                    hideWaitDialog();
                    // The point set has changed, so any old highlight and cached card points are
                    // dropped.
                    dismissMarkerBaloon();
                    if (markerDetailsCard != null) markerDetailsCard.invalidatePoints();
                    if (e != null) {
                        saveMapButton.setVisibility(View.INVISIBLE);
                        // An indefinite snackbar with a retry action; the retry goes through the
                        // same guards, so it only reloads while totalPoints is still zero.
                        snackbar = Snackbar
                                .make(getActivity().findViewById(android.R.id.content), e.getMessage(), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.retry), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        loadLastUsedMapOrUpdate();
                                        snackbar.dismiss();
                                    }
                                }).setActionTextColor(ContextCompat.getColor(requireContext(), R.color.light_green1));
                        snackbar.show();
                    } else {
                        MarkerOrigin.formatScale(heatScaleView, mapLoader.getMarkersOrigin(), units, magnetic_units);
                        heatScaleView.invalidate();
                        updateSwitchMarkersButton();
                        // Saving needs both title and author, since the saved map name is built
                        // from them.
                        if (title != null && author != null) {
                            saveMapButton.setVisibility(View.VISIBLE);
                        } else {
                            saveMapButton.setVisibility(View.INVISIBLE);
                        }
                        showRouteLength();
                        LatLng latlong = new LatLng(mapLoader.centerLat, mapLoader.centerLon);
                        // Centres on the loader's centre at zoom 14; showLinkedPoint may then move
                        // to zoom 17 on a linked point.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlong, 14));
                        showLinkedPoint();
                    }
                }

            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Units and colour scheme are re-read on every start so changes made in settings take
        // effect.
        loadUnits();
        setupHeatscaleView();
        autoCentering = sp.getBoolean("map_autocenter", true);
        Log.d(LOG_TAG, "onStart!");
    }

    private void loadUnits() {
        // Any units value other than "urh" uses the µSv/h label, and any magnetic units value
        // other than "nt" uses the µT label.
        units = sp.getString("units", "urh");
        if ("urh".equals(units)) unitsStr = getString(R.string.units_urh);
        else unitsStr = getString(R.string.units_usvh);

        magnetic_units = sp.getString("magnetic_units", "nt");
        if ("nt".equals(magnetic_units)) magnetic_unitsStr = getString(R.string.magnetic_units_nt);
        else magnetic_unitsStr = getString(R.string.magnetic_units_ut);
    }

    /**
     * Each value selects one map type; an unrecognised value leaves the current type unchanged.
     */
    private void setMapType(String value) {
        if ("map".equals(value)) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if ("sat".equals(value)) map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        if ("hybrid".equals(value)) map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        if ("terrain".equals(value)) map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }

    private void setupHeatscaleView() {
        heatScaleView.setColorScheme(getColorScheme());
    }

    /**
     * Maps the preference string to a scheme index: "g-y-r" is 0, "b-g-r-16" is 1, "b-g-r-32" is
     * 2, and anything else falls back to 0.
     */
    private int getColorScheme() {
        String colorScheme = sp.getString("heat_scale_type", "g-y-r");
        if ("g-y-r".equals(colorScheme)) {
            return 0;
        }
        if ("b-g-r-16".equals(colorScheme)) {
            return 1;
        }
        if ("b-g-r-32".equals(colorScheme)) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onDestroyView() {
        // Released here and again in onDestroy; the null checks make the second call a no-op.
        releaseViewResources();
        if (placeCall != null) {
            // Cancelling reaches onFailure with isCanceled true, which skips logging.
            placeCall.cancel();
            placeCall = null;
        }
        super.onDestroyView();
    }

    private static final String PREF_EXPERIMENTAL_BALOON = "experimental_baloon";
    private boolean experimentalBaloon;

    private Call<TrackSummary> placeCall;

    /**
     * Shows a place label for cloud tracks only: it needs a link token or server id and an account
     * scope from the arguments, and it prefers the link token.
     */
    private void loadPlace(View root) {
        View placeBar = root.findViewById(R.id.place_bar);
        TextView placeLabel = root.findViewById(R.id.place_label);
        TextView placeAttribution = root.findViewById(R.id.place_attribution);
        if (linkToken == null && map_id_server < 0) return;
        CloudAccountScope scope = CloudAccountScope.from(getArguments());
        if (scope == null) return;
        placeCall = linkToken != null
                ? ApiV2.getService().getLinkTrack(linkToken, scope)
                : ApiV2.getService().getTrack(map_id_server, scope);
        placeCall.enqueue(new Callback<TrackSummary>() {
            @Override
            public void onResponse(Call<TrackSummary> call, Response<TrackSummary> response) {
                placeCall = null;
                TrackSummary summary = response.isSuccessful() ? response.body() : null;
                String label = summary != null ? PlaceLabels.label(summary.where) : null;
                // Nothing is shown unless the response succeeded with a resolvable label; the
                // getView check avoids touching views after they are destroyed.
                if (label == null || getView() == null) return;
                placeLabel.setText(label);
                PlaceLabels.bindAttribution(placeAttribution, Collections.singletonList(PlaceLabels.source(summary.where)));
                placeBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<TrackSummary> call, Throwable t) {
                placeCall = null;
                if (!call.isCanceled()) {
                    Log.w(
                            LOG_TAG,
                            "Track summary for place failed: " + t.getClass().getSimpleName());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "OnDestroy");
        // Also releases here in case the view was not destroyed through onDestroyView first.
        releaseViewResources();
    }

    /**
     * Dismisses the dialogs and releases the details card, map loader and map view.
     */
    private void releaseViewResources() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        hideSaveDialog();
        if (markerDetailsCard != null) {
            markerDetailsCard.release();
            markerDetailsCard = null;
        }
        // Dropping the selection references stops later calls from removing shapes that belong to
        // a destroyed map.
        marker_point = null;
        lastCircle = null;
        lastMarker = null;
        if (mapLoader != null) {
            mapLoader.cancel_all_tasks();
            mapLoader = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        map = null;
        // Reset so that a recreated view can start a fresh load.
        mapDataRequested = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded because MapView relies on its host for low-memory events.
        if (mapView != null) mapView.onLowMemory();
    }

    private void showRouteLength() {
        if (mapLoader.getRouteLength() < 1000) {
            String.format(Locale.US, "%.0f %s",
                    mapLoader.getRouteLength(), getString(R.string.units_meters));
        } else {
            String.format(Locale.US, "%.2f %s",
                    mapLoader.getRouteLength() / 1000., getString(R.string.units_kmeters));
        }
        // The label shows the points_text string followed by totalPoints, e.g. 250 points give
        // that text and " 250".
        routeLength.setText(String.format(Locale.US, getString(R.string.points_text) + " %d", mapLoader.totalPoints));
    }

    /**
     * One listener serves the my-location, switch-markers, scale-mode and save buttons,
     * dispatching on the clicked view's id.
     */
    private final View.OnClickListener buttonClick = new View.OnClickListener() {

        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_myloc) {
                if (map == null) return;
                if (getActivity() == null) return;
                // Returns quietly without either location permission; this check is why the
                // MissingPermission lint warning is suppressed.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                ) return;

                FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(location -> {
                            // getLastLocation yields null when no recent fix exists, and the map
                            // may be released before the result arrives.
                            if (location == null) return;
                            if (map == null) return;
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .zoom(19)      // desired zoom level
                                    .bearing(0)    // rotation
                                    .tilt(20)      // viewing angle
                                    .build();
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            // False while the zoom 19, tilt 20 my-location animation runs; both
                            // finish and cancel set it back.
                            cameraAnimationFinished = false;
                            map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    cameraAnimationFinished = true;
                                }

                                @Override
                                public void onCancel() {
                                    cameraAnimationFinished = true;
                                }
                            });
                        });
            } else if (id == R.id.switch_markers) {
                // Direction 1 steps forward through the available origins.
                switchMarkersOrigin(1);
            } else if (id == R.id.scale_mode) {
                // Only the preference is written; logScale, the scale view and the tiles are
                // updated by syncScaleMode, which the preference listener and onResume both run.
                ColorScale.setLog(requireContext(), !logScale);
            } else if (id == R.id.saveMapButton) {
                if (points.size() > 0 || author != null || title != null) {
                    saveMap();
                } else {
                    AlertDialogFragment.newInstance(
                                    getString(R.string.save_cloud_map),
                                    getString(R.string.save_cloud_map_error))
                            .show(getChildFragmentManager(), ui.AlertDialogFragment.TAG);
                }
            }
        }
    };

    private void saveMap() {
        // Application context only: the save runs on the background executor.
        Context appContext = requireContext().getApplicationContext();
        // Name format is "[author] title", e.g. author "kx" and title "Loop" give "[kx] Loop".
        String mapName = "[" + author + "] " + title;
        // Copy the points for the background save.
        List<MMarker> markers = new ArrayList<>(points.size());
        for (HPoint point : points) markers.add(new MMarker(point));
        // Disabled to block a second save until onMapSaved re-enables it.
        saveMapButton.setEnabled(false);
        showSaveDialog();
        SAVE_EXECUTOR.execute(() -> {
            // The current time in milliseconds serves as the new map's id and feeds the file name.
            long mapId = System.currentTimeMillis(); //just use timestamp as unique id
            String mapFileName = MapsDatabase.instance().createFileName(mapId, mapName);
            boolean saved = MapsDatabase.instance().bulkInsert(appContext, mapFileName, markers, null);
            // The result is posted to the main thread because dialogs and buttons may only be
            // touched there.
            mainHandler.post(() -> onMapSaved(appContext, saved, mapName));
        });
    }

    /**
     * May run after the fragment has left its activity, so strings come from the application
     * context captured in saveMap.
     */
    private void onMapSaved(Context appContext, boolean saved, String mapName) {
        hideSaveDialog();
        if (saveMapButton != null) saveMapButton.setEnabled(true);
        String message = saved
                ? appContext.getString(R.string.save_cloud_map_complete) + " " + mapName
                : appContext.getString(R.string.save_cloud_map_write_error);
        // A fragment dialog can only be shown while attached and before state is saved; otherwise
        // the result falls back to a toast.
        if (isAdded() && !isStateSaved()) {
            AlertDialogFragment.newInstance(getString(R.string.save_cloud_map), message)
                    .show(getChildFragmentManager(), AlertDialogFragment.TAG);
        } else {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Built lazily and non-cancelable; hideSaveDialog drops the instance, so each save creates a
     * fresh dialog.
     */
    private void showSaveDialog() {
        if (saveDialog == null) {
            saveDialog = new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.save_cloud_map)
                    .setMessage(R.string.wait_please)
                    .setCancelable(false)
                    .create();
        }
        saveDialog.show();
    }

    private void hideSaveDialog() {
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    /**
     * Gives the details card access to this fragment's map and points; deletion is not offered for
     * this viewer, so onDeleteRequested does nothing.
     */
    private final MarkerDetailsCard.Host markerDetailsHost = new MarkerDetailsCard.Host() {
        @Override
        public GoogleMap getMap() {
            return map;
        }

        @Override
        public List<HPoint> getVisiblePoints() {
            // Returns null until the loader exists.
            return mapLoader != null ? mapLoader.getTileProvider().getVisiblePoints() : null;
        }

        @Override
        public boolean canDelete() {
            return false;
        }

        @Override
        public void onDeleteRequested(HPoint point) {
        }

        @Override
        public void onNavigate(HPoint point) {
            if (map == null) return;
            // Marks the selection as coming from the card's pager before panning the camera to the
            // point.
            selectMarkerPoint(point, true);
            map.animateCamera(CameraUpdateFactory.newLatLng(point.getLatLng()));
        }

        @Override
        public void showMessage(String message) {
            MyUtils.showGreenSnackbar(message, getActivity(), false);
        }
    };

    private final GoogleMap.OnMapClickListener mapOnClick = new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng latLng) {
            // Taps before the map or loader are ready are ignored.
            if (map == null || mapLoader == null || mapLoader.getTileProvider() == null) return;
            // The tile provider hit-tests at the current zoom; a null result clears the selection
            // in selectMarkerPoint.
            HPoint hPoint = mapLoader.getTileProvider().getMarkerAt(latLng, map.getCameraPosition().zoom);
            selectMarkerPoint(hPoint);
        }
    };
    private boolean cameraAnimationFinished = true;
    /**
     * The currently selected point, used to reselect after the balloon style changes and to check
     * visibility after filtering.
     */
    private HPoint marker_point;

    private void selectMarkerPoint(HPoint hPoint) {
        selectMarkerPoint(hPoint, false);
    }

    private void selectMarkerPoint(HPoint hPoint, boolean fromPager) {
        // Any previous circle and marker are removed first, so at most one highlight exists.
        if (map == null || mapLoader == null) return;
        marker_point = hPoint;
        if (lastCircle != null) {
            lastCircle.remove();
        }
        if (lastMarker != null) {
            if (lastMarker.isInfoWindowShown()) lastMarker.hideInfoWindow();
            lastMarker.remove();
        }
        lastCircle = null;
        lastMarker = null;
        if (hPoint == null) {
            if (markerDetailsCard != null) markerDetailsCard.hide();
            return;
        }
        // The radius matches the rendered circle at the whole zoom level, e.g. zoom 15.7 is
        // floored to 15.
        float radius = mapLoader.getTileProvider().calculateRadius(hPoint, (float) Math.floor(map.getCameraPosition().zoom));
        // A half-transparent grey fill with a 2 dp blue outline, drawn at z-index 100 so it sits
        // above the heat tiles.
        CircleOptions circleOptions = new CircleOptions()
                .radius(radius)
                .center(hPoint.getLatLng())
                .fillColor(Color.argb(128, 128, 128, 128))
                .strokeWidth(topx(2))
                .strokeColor(Color.BLUE)
                .zIndex(100);
        lastCircle = map.addCircle(circleOptions);
        MarkerOptions markerOptions = new MarkerOptions();
        // The marker is fully transparent and anchored at its bottom centre; it exists only to
        // carry the tag and anchor an info window above the point.
        markerOptions.alpha(0.0f);
        markerOptions.anchor(0.5f, 1.0f);
        markerOptions.position(hPoint.getLatLng());
        // Title and snippet are filled only for the default info window; the details card renders
        // its own text.
        if (!experimentalBaloon) {
            String[] textInfo = MarkerBaloonBuilder.standardText(requireContext(), hPoint);
            markerOptions.title(textInfo[0]);
            markerOptions.snippet(textInfo[1]);
        }
        lastMarker = map.addMarker(markerOptions);
        // addMarker can return null, in which case no tag or window is attached.
        if (lastMarker == null) return;
        // The tag is what the marker click and long-click listeners test for.
        lastMarker.setTag(hPoint);
        if (experimentalBaloon) {
            if (markerDetailsCard != null) markerDetailsCard.show(hPoint, fromPager);
        } else {
            lastMarker.showInfoWindow();
        }
    }

    /**
     * Hides the card and removes the marker and circle, leaving no selection.
     */
    private void dismissMarkerBaloon() {
        if (markerDetailsCard != null) {
            markerDetailsCard.hide();
        }
        if (lastMarker != null) {
            if (lastMarker.isInfoWindowShown()) lastMarker.hideInfoWindow();
            lastMarker.remove();
            lastMarker = null;
        }
        if (lastCircle != null) {
            lastCircle.remove();
            lastCircle = null;
        }
        marker_point = null;
    }

    /**
     * Clear the selected marker's highlight once filtering leaves it hidden, so a stale
     * baloon/circle cannot stay pinned to a point that no longer renders.
     */
    private void dismissSelectionIfHidden() {
        if (marker_point != null && mapLoader != null
                && !mapLoader.getTileProvider().isVisible(marker_point)) {
            dismissMarkerBaloon();
        }
    }

    /** Favorites were saved; lets the details card refresh them. */
    @Override
    public void onMarkerFavoritesSaved() {
        if (markerDetailsCard != null) markerDetailsCard.onFavoritesSaved();
    }

    /** Applies a changed log/lin scale preference to the scale view and the map. */
    private void syncScaleMode() {
        // Returns early when nothing changed, which keeps the onResume call cheap.
        boolean log = ColorScale.isLog(requireContext());
        if (log == logScale) return;
        boolean wasLog = logScale;
        logScale = log;
        heatScaleView.setLogScale(log);
        updateScaleModeButton();
        if (mapLoader == null) return;
        mapLoader.getTileProvider().setLogScale(log);
        int origin = mapLoader.getMarkersOrigin();
        // The current limits are stored under the active origin before conversion, so convertScale
        // can map them between linear and log using the loader's points.
        markerOriginLimits.save(origin,
                heatScaleView.getUpperLimit(), heatScaleView.getBottomLimit(),
                heatScaleView.getUpperLimit(), heatScaleView.getBottomLimit());
        markerOriginLimits.convertScale(wasLog, log, mapLoader.getTileProvider().getPoints());
        heatScaleView.setPositions(markerOriginLimits.scaleUp(origin), markerOriginLimits.scaleBottom(origin));
        // Loader limits are applied only once the map exists.
        if (map != null) {
            mapLoader.setLimits(markerOriginLimits.modelUp(origin), markerOriginLimits.modelBottom(origin));
        }
        // Cached tiles were drawn with the old scale, so they are cleared to force a redraw.
        if (mapLoader.getTileOverlay() != null) mapLoader.getTileOverlay().clearTileCache();
        if (markerDetailsCard != null) markerDetailsCard.invalidatePoints();
        dismissSelectionIfHidden();
    }

    private void updateScaleModeButton() {
        scaleModeButton.setText(logScale ? "log" : "lin");
    }

    private void switchMarkersOrigin(int direction) {
        // Needs a loaded map that reports which origins it has.
        if (mapLoader == null || mapLoader.getAvailableOrigins() == null) return;
        int origin = mapLoader.getMarkersOrigin();
        // Stores the current limits under the old origin before leaving it.
        markerOriginLimits.save(origin,
                heatScaleView.getUpperLimit(), heatScaleView.getBottomLimit(),
                heatScaleView.getUpperLimit(), heatScaleView.getBottomLimit());
        int next = MarkerOrigin.step(origin, direction, mapLoader.getAvailableOrigins());
        // Persisted so the next MapLoader starts with this origin, as read in the map-ready
        // callback.
        sp.edit().putInt(PREF_CLOUD_MARKERS_ORIGIN, next).apply();
        mapLoader.setMarkersOrigin(next);
        // Restores the limits last used with the new origin to both loader and scale view.
        mapLoader.setLimits(markerOriginLimits.modelUp(next), markerOriginLimits.modelBottom(next));
        MarkerOrigin.formatScale(heatScaleView, next, units, magnetic_units);
        heatScaleView.setPositions(markerOriginLimits.scaleUp(next), markerOriginLimits.scaleBottom(next));
        if (markerDetailsCard != null) markerDetailsCard.invalidatePoints();
        dismissSelectionIfHidden();
        updateSwitchMarkersButton();
        String text = MarkerOrigin.announcement(requireContext(), next, magnetic_unitsStr);
        // Shows an announcement only when MarkerOrigin supplies text for this origin.
        if (text != null) MyUtils.showGreenSnackbar(text, getActivity(), false);
    }

    private void updateSwitchMarkersButton() {
        boolean[] available = mapLoader != null ? mapLoader.getAvailableOrigins() : null;
        // The button appears only with two or more origins and shows the icon of the current one.
        if (available != null && MarkerOrigin.countAvailable(available) >= 2) {
            switchMarkersButton.setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), MarkerOrigin.iconRes(mapLoader.getMarkersOrigin())));
            switchMarkersButton.setVisibility(View.VISIBLE);
        } else {
            switchMarkersButton.setVisibility(View.GONE);
        }
    }

    public HeatScaleView getHeatScaleView() {
        return heatScaleView;
    }

    private void showWaitDialog() {
        // Built once and reused; if the fragment is detached no dialog is created or shown.
        if (waitDialog == null) {
            if (getActivity() == null) return;
            LinearLayout content = new LinearLayout(getActivity());
            content.setOrientation(LinearLayout.HORIZONTAL);
            int padding = topx(16);
            content.setPadding(padding, padding, padding, padding);
            content.setGravity(Gravity.CENTER_VERTICAL);

            ProgressBar progressBar = new ProgressBar(getActivity());
            progressBar.setIndeterminate(true);

            TextView messageView = new TextView(getActivity());
            messageView.setText(getString(R.string.loading_map_message));
            messageView.setPadding(topx(12), 0, 0, 0);

            content.addView(progressBar);
            content.addView(messageView);

            waitDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.loading_map_title)
                    .setView(content)
                    .setCancelable(false)
                    .create();
        }
        waitDialog.show();
    }

    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }


    /**
     * Converts density-independent pixels to pixels, truncating: on a 2.0 density screen 16 dp
     * gives 32 px.
     */
    private int topx(int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }

    /**
     * Registered only between onResume and onPause; each branch handles one preference key, and
     * the early returns exit only because no later branch matches the same key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("map_tile_source".equals(key)) {
                        if (map == null) return; //maybe map not ready yet?
                        String value = sharedPreferences.getString(key, "map");
                        setMapType(value);
                    }
                    if ("map_scale_log".equals(key)) {
                        syncScaleMode();
                    }
                    if ("heat_scale_type".equals(key)) {
                        int cscheme = getColorScheme();
                        heatScaleView.setColorScheme(cscheme);
                        if (mapLoader != null) {
                            mapLoader.getTileProvider().setColorScheme(cscheme);
                            if (mapLoader.getTileOverlay() != null)
                                mapLoader.getTileOverlay().clearTileCache();
                        }
                    }
                    // Switching balloon style hides both presentations, then reselects the current
                    // point so it reappears in the new style.
                    if (PREF_EXPERIMENTAL_BALOON.equals(key)) {
                        experimentalBaloon = sharedPreferences.getBoolean(key, false);
                        if (markerDetailsCard != null) markerDetailsCard.hide();
                        if (lastMarker != null && lastMarker.isInfoWindowShown()) {
                            lastMarker.hideInfoWindow();
                        }
                        if (marker_point != null) selectMarkerPoint(marker_point);
                    }
                    if ("maps_circle_size".equals(key)) {
                        if (mapLoader == null) return;
                        String cursize = sharedPreferences.getString(key, "auto");
                        int size;
                        // "auto" is passed as -100; any other value is parsed as an integer, e.g.
                        // "12" becomes 12.
                        if ("auto".equals(cursize)) size = -100;
                        else size = Integer.parseInt(cursize);
                        mapLoader.getTileProvider().setCircleSize(size);
                        if (mapLoader.getTileOverlay() != null)
                            mapLoader.getTileOverlay().clearTileCache();
                    }
                }
            };


    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Changes made while paused are not heard, so syncScaleMode runs right after registering
        // to catch a changed scale mode.
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        syncScaleMode();
        // Retries a pending load when the map already exists, subject to the guards in
        // loadLastUsedMapOrUpdate.
        if (map != null) {
            loadLastUsedMapOrUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops preference callbacks while the fragment is not in the foreground.
        sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        if (mapView != null) mapView.onPause();
    }

    /**
     * Null before the map is ready and after view resources are released.
     */
    public GoogleMap getGoogleMap() {
        return map;
    }

    /**
     * Null until onStart has run loadUnits.
     */
    public String getUnits() {
        return units;
    }

}
