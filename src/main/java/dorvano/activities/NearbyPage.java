/*
 * Drives a nearby-places page: it resolves an origin point (a saved map pin, a fused location fix,
 * or the centre of the newest track as a fallback), then on one background thread fetches catalog
 * markers, keeps those within the chosen radius and fetches cards for the first 24, adding further
 * 24-card slices as the list nears its end. Each asynchronous step captures the counter seq and
 * posts its result back to the main thread, where the result is dropped unless seq is unchanged,
 * so only the newest request can change the page. The state field, source, near and the adapter
 * feed render(), which rebuilds header, list, status block and the host's total on each call. The
 * owner attaches getView(), calls onStart() when shown and destroy() when done; cards open in the
 * account captured when the list was computed.
 */
package dorvano.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dorvano.NearbyListAdapter;
import dorvano.PlaceLabels;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.NearbyService;
import dorvano.v2.NearbyTrack;
import dorvano.v2.dto.CatalogMarkers;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The "Nearby" page: take a point, take the catalog's markers, keep the markers inside a radius
 * and show their cards nearest first, 24 at a time.
 *
 * {@link Host#onTotalChanged} reports the in-circle total.
 */
public class NearbyPage {

  /** Where the point came from. MAP is a saved pin; TRACK is the centre of the newest track. */
  private enum Source { GEO, TRACK, MAP }

  /**
   * Reports the in-circle total, or -1 when it isn't known (still locating, computing, failed).
   */
  public interface Host {
    /**
     * Called at the end of every render(), so it fires on each redraw, not only when the number
     * differs.
     */
    void onTotalChanged(int total);
  }

  // SharedPreferences keys in the default preferences file.
  private static final String PREF_RADIUS = "cloud_nearby_radius_km";
  /**
   * The pin is stored as the raw bits of the double through putLong, since SharedPreferences has
   * no double type; the exact value survives, which a float would not give.
   */
  private static final String PREF_POINT_LAT = "cloud_nearby_point_lat";
  private static final String PREF_POINT_LNG = "cloud_nearby_point_lng";

  /** First-fix timeout. On expiry that is a nothing-found. */
  private static final long GEO_TIMEOUT_MS = 10_000L;

  /** A cached fix counts as fresh for 2 min. */
  private static final long GEO_MAX_AGE_MS = 120_000L;

  /** More cards are loaded once the last visible one is this close to the end of the list. */
  private static final int PRELOAD = 6;

  private static final String TAG = NearbyPage.class.getSimpleName();

  private final AppCompatActivity activity;
  private final Host host;
  private final SharedPreferences prefs;
  private final View root;

  private final View header;
  private final TextView summary;
  private final TextView notice;
  private final Button radiusButton;
  private final View stateBlock;
  private final View stateProgress;
  private final TextView stateTitle;
  private final TextView stateText;
  private final Button statePrimary;
  private final Button stateSecondary;
  private final RecyclerView list;
  private final TextView attribution;
  private final LinearLayoutManager layoutManager;

  private final ActivityResultLauncher<String[]> permissionLauncher;
  private final ActivityResultLauncher<Intent> pickerLauncher;

  /**
   * One worker thread, so tasks run in submission order and marker loading and card paging never
   * overlap.
   */
  private final ExecutorService executor =
      Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "cloud-nearby"));
  /**
   * Worker results are posted here so fields and views are touched on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Replaced by each locate() that reaches the fix request, and cancelled by destroy().
   */
  private CancellationTokenSource geoCancel;
  private final NearbyListAdapter adapter = new NearbyListAdapter();

  /**
   * source stays null until an origin is set; lat and lng mean something only once it is.
   */
  private int radiusKm;
  private Source source;
  private double lat;
  private double lng;
  /** The location fix failed or was refused, so the origin falls back to the newest track. */
  private boolean geoFailed;
  /** Current generation. Bumped by every recompute; in-flight work with an older value is dropped. */
  private int seq;
  /** Captured once per computation: a card tap has to open in the same account that produced it. */
  private CloudAccountScope listScope;
  /** In-circle centre-distances, nearest first. Kept so paging does not recompute — it pages. */
  private List<NearbyService.Near> near;
  /** How many entries of {@link #near} have had their cards fetched so far. */
  private int consumed;
  /**
   * True while a page of cards is being fetched; blocks a second loadMore until that result is
   * posted.
   */
  private boolean loadingMore;

  /**
   * IDLE before the first lookup, LOCATING while the origin is resolved, NO_PLACE when neither fix
   * nor track gave one, LOADING during compute, READY once the first cards are in, ERROR when
   * compute failed.
   */
  private enum State { IDLE, LOCATING, NO_PLACE, LOADING, READY, ERROR }
  private State state = State.IDLE;
  /**
   * Set by a failed compute and read by render() only in ERROR.
   */
  private Exception error;
  /**
   * Holds the radius chooser so destroy() can dismiss it.
   */
  private AlertDialog dialog;

  public NearbyPage(@NonNull AppCompatActivity activity, @NonNull Host host) {
    this.activity = activity;
    this.host = host;
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // Default 50 km; a stored value outside the list is corrected by validRadius.
    radiusKm = validRadius(prefs.getInt(PREF_RADIUS, 50));

    // Inflated without a parent; the owner attaches the view returned by getView().
    root = LayoutInflater.from(activity).inflate(R.layout.nearby_page, null, false);
    header = root.findViewById(R.id.nearby_header);
    summary = root.findViewById(R.id.nearby_summary);
    notice = root.findViewById(R.id.nearby_notice);
    radiusButton = root.findViewById(R.id.nearby_radius);
    stateBlock = root.findViewById(R.id.nearby_state);
    stateProgress = root.findViewById(R.id.nearby_state_progress);
    stateTitle = root.findViewById(R.id.nearby_state_title);
    stateText = root.findViewById(R.id.nearby_state_text);
    statePrimary = root.findViewById(R.id.nearby_state_primary);
    stateSecondary = root.findViewById(R.id.nearby_state_secondary);
    list = root.findViewById(R.id.nearby_list);
    attribution = root.findViewById(R.id.nearby_attribution);

    layoutManager = new LinearLayoutManager(activity);
    list.setLayoutManager(layoutManager);
    list.setAdapter(adapter);
    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
        // Each scroll re-checks whether the last visible card is within PRELOAD of the end.
        checkLoadMore();
      }
    });
    adapter.setListener(new NearbyListAdapter.Listener() {
      @Override public void onTrackClick(@NonNull NearbyTrack track) { openTrack(track); }
      // Retry asks for the same slice again, since consumed is not advanced on failure.
      @Override public void onRetryClick() { loadMore(); }
    });

    radiusButton.setOnClickListener(v -> chooseRadius());
    root.findViewById(R.id.nearby_my_location).setOnClickListener(v -> myLocation());
    root.findViewById(R.id.nearby_pick).setOnClickListener(v -> pickOnMap());

    permissionLauncher = activity.registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(), result -> {
          // The result map is ignored and the permission re-read, so granting either fine or
          // coarse access counts.
          if (hasLocationPermission()) {
            locate(false);
          } else {
            geoFailed = true;
            // Bumping seq drops anything still pending from the locate() that launched the request
            // before falling back.
            fromLastTrack(++seq);
          }
        });
    pickerLauncher = activity.registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
          Intent data = result.getData();
          // A cancelled picker leaves the current origin and list as they are.
          if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
          }
          geoFailed = false;
          // Missing extras read as 0, 0.
          setOrigin(Source.MAP, data.getDoubleExtra("lat", 0),
              data.getDoubleExtra("lng", 0));
        });

    // The first render shows only the progress indicator, as state is IDLE and source is null.
    render();
  }

  @NonNull
  public View getView() {
    return root;
  }

  public void onStart() {
    // Re-read on each start so a changed units setting shows on return; a missing preference
    // counts as "urh".
    adapter.setUrh("urh".equals(prefs.getString("units", "urh")));
    // Only the first start resolves a place; later starts recompute only when the account captured
    // for the list is no longer current.
    if (state == State.IDLE) {
      findPlace();
    } else if (listScope != null && !listScope.isCurrent(activity)) {
      refresh();
    }
  }

  /** Recompute on the place we already have, or look for one if there is none yet. */
  public void refresh() {
    if (source != null) {
      compute(true);
    } else if (state != State.LOCATING) {
      findPlace();
    }
  }

  public void destroy() {
    // Moving seq on makes every pending main-thread callback return early.
    seq++;
    if (geoCancel != null)
      geoCancel.cancel();
    // Interrupts the running task and drops queued ones; later run() calls are rejected and
    // ignored.
    executor.shutdownNow();
    if (dialog != null)
      dialog.dismiss();
  }

  // ---- resolving the origin ----

  /** A saved pin wins; only with no saved point do we locate. */
  private void findPlace() {
    // Both coordinates must be present; one alone counts as no pin.
    if (prefs.contains(PREF_POINT_LAT) && prefs.contains(PREF_POINT_LNG)) {
      source = Source.MAP;
      lat = Double.longBitsToDouble(prefs.getLong(PREF_POINT_LAT, 0));
      lng = Double.longBitsToDouble(prefs.getLong(PREF_POINT_LNG, 0));
      compute(false);
    } else {
      locate(false);
    }
  }

  /** The explicit button drops a saved point: the user asked for a fresh fix. */
  private void myLocation() {
    // The pin is removed first, so if the fix fails the page falls back to the newest track rather
    // than the old pin.
    prefs.edit().remove(PREF_POINT_LAT).remove(PREF_POINT_LNG).apply();
    locate(true);
  }

  private void locate(boolean askPermission) {
    // Claims a new generation, so any older compute, page or fix result is ignored.
    int my = ++seq;
    state = State.LOCATING;
    render();
    if (!hasLocationPermission()) {
      if (askPermission) {
        permissionLauncher.launch(
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
      } else {
        // Without asking for permission, the fallback is not reported as a failed fix: geoFailed
        // stays false, so the notice stays hidden.
        geoFailed = false;
        fromLastTrack(my);
      }
      return;
    }

    // One current fix: a cached one up to 2 min old, else a new one within 10 s.
    if (geoCancel != null) {
      // Its callback would be ignored anyway, since seq has moved on.
      geoCancel.cancel();
    }
    geoCancel = new CancellationTokenSource();
    CurrentLocationRequest request = new CurrentLocationRequest.Builder()
        .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
        .setDurationMillis(GEO_TIMEOUT_MS)
        .setMaxUpdateAgeMillis(GEO_MAX_AGE_MS)
        .build();
    try {
      LocationServices.getFusedLocationProviderClient(activity)
          .getCurrentLocation(request, geoCancel.getToken())
          .addOnCompleteListener(activity, task -> {
            // A newer locate, compute or destroy() makes this fix stale.
            if (my != seq) {
              return;
            }
            // A failed task and a successful one with no location are treated alike.
            Location location = task.isSuccessful() ? task.getResult() : null;
            if (location != null) {
              geoFailed = false;
              setOrigin(Source.GEO, location.getLatitude(), location.getLongitude());
            } else {
              geoFailed = true;
              fromLastTrack(my);
            }
          });
    } catch (SecurityException e) {
      // Thrown if the permission is gone between the check and the call.
      geoFailed = true;
      fromLastTrack(my);
    }
  }

  /** The fallback when no fix is available: centre of the newest track. */
  private void fromLastTrack(int my) {
    // Keeps the progress indicator up while the track centre is read on the worker.
    state = State.LOCATING;
    render();
    run(() -> {
      double[] centre = null;
      try {
        // Both a null result and an exception leave centre null, which ends in NO_PLACE.
        centre = NearbyService.lastTrackCenter(activity.getApplicationContext());
      } catch (Exception e) {
        Log.w(TAG, "Last track center: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      }
      final double[] found = centre;
      main.post(() -> {
        // Skipped when superseded or when the activity is finishing, so no state or view changes
        // after that.
        if (my != seq || activity.isFinishing()) {
          return;
        }
        if (found != null) {
          // found[0] is taken as latitude and found[1] as longitude.
          setOrigin(Source.TRACK, found[0], found[1]);
        } else {
          state = State.NO_PLACE;
          render();
        }
      });
    });
  }

  private void setOrigin(@NonNull Source source, double lat, double lng) {
    this.source = source;
    this.lat = lat;
    this.lng = lng;
    SharedPreferences.Editor editor = prefs.edit();
    // Only a map pick is persisted, as raw double bits.
    if (source == Source.MAP) {
      editor.putLong(PREF_POINT_LAT, Double.doubleToLongBits(lat))
            .putLong(PREF_POINT_LNG, Double.doubleToLongBits(lng));
    } else {
      // GEO/TRACK replace any saved pin, so it does not reappear the next time the page opens.
      editor.remove(PREF_POINT_LAT).remove(PREF_POINT_LNG);
    }
    editor.apply();
    // Every new origin starts a compute without forcing fresh markers.
    compute(false);
  }

  private void pickOnMap() {
    // The picker receives the radius, and the current point only once an origin is set.
    Intent intent = new Intent(activity, NearbyPlacePickerActivity.class)
        .putExtra("radius_km", radiusKm);
    if (source != null) {
      intent.putExtra("lat", lat)
            .putExtra("lng", lng);
    }
    pickerLauncher.launch(intent);
  }

  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  // ---- radius ----

  private void chooseRadius() {
    int[] radii = NearbyService.RADII_KM;
    CharSequence[] labels = new CharSequence[radii.length];
    // Stays at index 0 if the current radius is not in the list.
    int current = 0;
    for (int i = 0; i < radii.length; i++) {
      labels[i] = kmText(radii[i]);
      if (radii[i] == radiusKm) {
        current = i;
      }
    }
    dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.nearby_radius_title)
        .setSingleChoiceItems(labels, current, (d, which) -> {
          d.dismiss();
          // Picking the radius already in use changes nothing.
          if (radii[which] == radiusKm) {
            return;
          }
          radiusKm = radii[which];
          prefs.edit().putInt(PREF_RADIUS, radiusKm).apply();
          // Without an origin there is nothing to filter; render only updates the button label.
          if (source != null) {
            compute(false);
          } else {
            render();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /** A stored radius outside the known set falls back to 50 km. */
  private static int validRadius(int km) {
    // Example: a stored 37 not in RADII_KM returns 50; a listed value comes back unchanged.
    for (int r : NearbyService.RADII_KM) {
      if (r == km) {
        return km;
      }
    }
    return 50;
  }

  /** The figure and the unit joined by a non-breaking space. */
  @NonNull
  private String kmText(int km) {
    // The non-breaking space keeps the number and unit on one line.
    return km + "\u00a0" + activity.getString(R.string.units_kmeters);
  }

  // ---- computation ----

  private void compute(boolean refreshMarkers) {
    // A new generation makes any pending fix, compute or page result stale.
    int my = ++seq;
    // Capture the account we compute for: the cards we are about to show must open in it.
    final CloudAccountScope scope = CloudAccountScope.capture(activity);
    listScope = scope;
    state = State.LOADING;
    // Clearing near, consumed and the cards before render() hides the old list and the old count
    // while loading.
    near = null;
    consumed = 0;
    loadingMore = false;
    adapter.setItems(new ArrayList<>());
    render();
    // Copied to finals so the worker uses the origin and radius this compute started with, not
    // later changes on the main thread.
    final double placeLat = lat;
    final double placeLng = lng;
    final double radius = radiusKm;
    run(() -> {
      List<NearbyService.Near> inCircle = null;
      List<NearbyTrack> cards = null;
      Exception failure = null;
      try {
        // refreshMarkers is true only from refresh(); every other caller passes false.
        CatalogMarkers markers = NearbyService.markers(refreshMarkers, scope);
        inCircle = NearbyService.within(markers, placeLat, placeLng, radius);
        // Cards are fetched for at most the first 24 entries; e.g. 60 in the circle gives cards
        // for 0 to 23, leaving 24 to 59 to loadMore.
        cards = NearbyService.cards(inCircle.subList(0, Math.min(24, inCircle.size())), scope);
      } catch (Exception e) {
        failure = e;
        Log.w(TAG, "Nearby failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      }
      final List<NearbyService.Near> resultNear = inCircle;
      final List<NearbyTrack> resultCards = cards;
      final Exception resultError = failure;
      main.post(() -> {
        if (my != seq || activity.isFinishing()) {
          return;
        }
        if (resultError != null) {
          error = resultError;
          state = State.ERROR;
        } else {
          near = resultNear;
          // Must match the cards fetched above; with 10 in the circle it is 10 and paging never
          // starts.
          consumed = Math.min(24, resultNear.size());
          adapter.setItems(resultCards);
          // Back to the top, since the list was replaced.
          list.scrollToPosition(0);
          state = State.READY;
        }
        render();
        // Posted to run after the new rows are laid out, so a first page short enough to fit on
        // screen still pulls in the next one.
        list.post(this::checkLoadMore);
      });
    });
  }

  // ---- paging ----

  private void checkLoadMore() {
    // No paging before the first page is in, while one is loading, or once every in-circle entry
    // has cards.
    if (state != State.READY || loadingMore || near == null || consumed >= near.size()) {
      return;
    }
    int last = layoutManager.findLastVisibleItemPosition();
    // Example: with 24 cards and PRELOAD 6, the next page starts once position 18 or later is
    // visible.
    if (last != RecyclerView.NO_POSITION && last >= adapter.getTrackCount() - PRELOAD) {
      loadMore();
    }
  }

  private void loadMore() {
    if (state != State.READY || loadingMore || near == null || consumed >= near.size()) {
      return;
    }
    // The page must use the account the list was built with.
    CloudAccountScope scope = listScope;
    if (scope == null || !scope.isCurrent(activity)) {
      // The account changed since this page was computed: its cards must not be extended.
      refresh();
      return;
    }
    // seq is read, not bumped: a newer compute or destroy() drops this page, but the page
    // invalidates nothing.
    int my = seq;
    loadingMore = true;
    adapter.setFooter(NearbyListAdapter.Footer.LOADING, null);
    // Next slice of up to 24; e.g. consumed 24 of 60 gives entries 24 to 47, and a last slice may
    // be shorter. Copied so the worker does not hold a view into near.
    final List<NearbyService.Near> slice =
        new ArrayList<>(near.subList(consumed, Math.min(consumed + 24, near.size())));
    run(() -> {
      List<NearbyTrack> cards = null;
      Exception failure = null;
      try {
        cards = NearbyService.cards(slice, scope);
      } catch (Exception e) {
        failure = e;
        Log.w(TAG, "Nearby next page failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      }
      final List<NearbyTrack> resultCards = cards;
      final Exception resultError = failure;
      main.post(() -> {
        if (my != seq || activity.isFinishing()) {
          return;
        }
        // Cleared on success and failure alike, so paging can resume.
        loadingMore = false;
        if (resultError != null) {
          // consumed stays as it was, so retry fetches the same slice.
          adapter.setFooter(NearbyListAdapter.Footer.FAILED,
              errorTitle(resultError) + " · " + activity.getString(R.string.retry));
          return;
        }
        // Advances by the slice requested, keeping consumed equal to the cards shown.
        consumed += slice.size();
        adapter.setFooter(NearbyListAdapter.Footer.NONE, null);
        adapter.append(resultCards);
        // New cards may add place sources to the attribution.
        renderAttribution();
        // Checks again in case the list still ends within PRELOAD of the bottom.
        list.post(this::checkLoadMore);
      });
    });
  }

  // ---- tap ----

  private void openTrack(@NonNull NearbyTrack track) {
    // Open the track in the account that produced this list. With no list — or a changed
    // account — recompute instead of navigating.
    if (listScope == null || !listScope.isCurrent(activity)) {
      // The list is rebuilt for the current account instead of opening a track.
      refresh();
      return;
    }
    Intent intent = new Intent(activity, MapViewerActivity.class);
    // The scope goes into the intent so the viewer opens the track in the list's account.
    listScope.putInto(intent);
    intent.putExtra("map_id_server", track.id);
    intent.putExtra("title", track.title);
    intent.putExtra("author", track.author);
    activity.startActivity(intent);
  }

  private void run(@NonNull Runnable task) {
    try {
      executor.execute(task);
    } catch (RejectedExecutionException ignored) {
      // destroy() raced ahead: nobody will look at the result.
    }
  }

  // ---- render ----

  private void render() {
    // The header appears once an origin exists and it is not being re-resolved or missing, so
    // LOADING, READY and ERROR all show it.
    boolean computing = source != null && state != State.LOCATING && state != State.NO_PLACE;
    header.setVisibility(computing ? View.VISIBLE : View.GONE);
    radiusButton.setText(kmText(radiusKm) + " ▾");
    radiusButton.setContentDescription(activity.getString(R.string.nearby_radius_cd, kmText(radiusKm)));
    if (computing) {
      int originText;
      if (source == Source.GEO) {
        originText = R.string.nearby_place_geo;
      } else if (source == Source.TRACK) {
        originText = R.string.nearby_place_track;
      } else {
        originText = R.string.nearby_place_point;
      }
      // radiusKm fills the place text; the in-circle count is appended only once compute has a
      // result.
      String where = activity.getString(originText, radiusKm);
      if (near != null) {
        where += " · " + near.size();
      }
      summary.setText(where);
      notice.setText(R.string.nearby_geo_failed);
      // Shown only when a fix was tried and failed and the origin fell back to a track.
      notice.setVisibility(geoFailed && source == Source.TRACK ? View.VISIBLE : View.GONE);
    }

    // A READY result with no cards shows the empty message in the status block instead.
    boolean showList = state == State.READY && adapter.getTrackCount() > 0;
    list.setVisibility(showList ? View.VISIBLE : View.GONE);

    // The status block: progress, an empty result, or a failure with a path forward.
    stateBlock.setVisibility(showList ? View.GONE : View.VISIBLE);
    // IDLE shows progress too, covering the moment before the first lookup.
    stateProgress.setVisibility((state == State.LOCATING || state == State.LOADING || state == State.IDLE)
        ? View.VISIBLE : View.GONE);
    // Buttons and texts are reset on every call; the switch below sets only what the current state
    // needs.
    statePrimary.setVisibility(View.GONE);
    stateSecondary.setVisibility(View.GONE);
    stateTitle.setText("");
    stateText.setText("");

    switch (state) {
      case LOCATING:
        stateTitle.setText(R.string.nearby_locating);
        break;
      case NO_PLACE:
        stateTitle.setText(R.string.nearby_no_place_title);
        stateText.setText(R.string.nearby_no_place_text);
        show(statePrimary, R.string.nearby_pick_on_map, v -> pickOnMap());
        show(stateSecondary, R.string.nearby_locate_again, v -> locate(true));
        break;
      case ERROR:
        // An update-required error offers a download first and retry second; other errors offer
        // retry only.
        if (ApiV2.isUpdateRequired(error)) {
          stateTitle.setText(R.string.update_required_title);
          stateText.setText(R.string.update_required_text);
          show(statePrimary, R.string.update_required_download, v -> UpdateGate.download(activity));
          show(stateSecondary, R.string.retry, v -> refresh());
        } else {
          stateTitle.setText(errorTitle(error));
          stateText.setText(errorText(error));
          show(statePrimary, R.string.retry, v -> refresh());
        }
        break;
      case READY:
        if (!showList) {
          stateTitle.setText(R.string.nearby_empty_title);
          stateText.setText(activity.getString(R.string.nearby_empty_text, radiusKm));
        }
        break;
      default:
        break;
    }
    // Hide whichever line rendered empty.
    stateTitle.setVisibility(stateTitle.length() > 0 ? View.VISIBLE : View.GONE);
    stateText.setVisibility(stateText.length() > 0 ? View.VISIBLE : View.GONE);

    renderAttribution();
    if (host != null) {
      // -1 unless READY with a result; the figure is the full in-circle count, not the cards
      // loaded so far.
      host.onTotalChanged(state == State.READY && near != null ? near.size() : -1);
    }
  }

  /** The attribution line, bound to the place sources the shown cards used. */
  private void renderAttribution() {
    if (state == State.READY && adapter.getTrackCount() > 0) {
      PlaceLabels.bindAttribution(attribution, adapter.getPlaceSources());
    } else {
      // Hidden in every other state and when no cards are shown.
      attribution.setVisibility(View.GONE);
    }
  }

  private static void show(@NonNull Button button, int text, @NonNull View.OnClickListener click) {
    button.setText(text);
    button.setOnClickListener(click);
    button.setVisibility(View.VISIBLE);
  }

  @NonNull
  private String errorTitle(@Nullable Exception e) {
    // No-network is checked before update-required; anything else gets the generic title.
    if (ApiV2.isNoNetwork(e)) {
      return activity.getString(R.string.cloud_no_network);
    }
    if (ApiV2.isUpdateRequired(e)) {
      return activity.getString(R.string.update_required_title);
    }
    return activity.getString(R.string.nearby_load_failed);
  }

  @NonNull
  private String errorText(@Nullable Exception e) {
    if (ApiV2.isNoNetwork(e)) {
      return activity.getString(R.string.cloud_no_network_text);
    }
    if (e instanceof ApiException) {
      ApiException api = (ApiException) e;
      // Shows the server's message, or the HTTP code when there is none.
      return api.error.error != null ? api.error.error : "HTTP " + api.error.httpCode;
    }
    // Other exceptions show their class name; null gives an empty string, which render then hides.
    return e != null ? e.getClass().getSimpleName() : "";
  }
}
