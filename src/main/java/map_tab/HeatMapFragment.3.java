package map_tab;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;
import heatmap.HPoint;
import heatmap.LocationHub;
import java.io.Serializable;
import java.util.ArrayList;
import org.fe57.atomtag.IDevice;
import ui.AlertDialogFragmentWithAction;
import ui.BackupRestoreProgressDialogFragment;
import ui.IsolevelSettingsDialogFragment;
import ui.MainActivitySingle;
import ui.ProviderSettingsDialogFragment;

public class HeatMapFragment extends Fragment
        implements AlertDialogFragmentWithAction.Listener,
        ProviderSettingsDialogFragment.Listener,
        IsolevelSettingsDialogFragment.Listener,
        BackupRestoreProgressDialogFragment.Listener,
        MarkerFavoritesDialogFragment.Listener {

    public static int instances = 0;

    public SharedPreferences sp;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationHub locationHub;
    private LocalBroadcastManager localBroadcastManager;

    private MapViewModel mapViewModel;

    private String units;
    private int addmarker_window;
    private String unitsStr;
    private String magnetic_units;
    private String magnetic_unitsStr;
    private boolean autoCentering;
    private boolean addmarker_sound;
    private boolean no_gps_marker;
    private int xyzTileProviderNum;
    private int confidence;

    private boolean pendingDetailsRestore;
    private int pendingDetailsIndex;
    private long pendingDetailsTimestamp;
    private long pendingDeleteTileProviderId;
    private HPoint pendingDeleteMarkerPoint;
    private long pendingDeleteMapId;

    private MarkerOrigin.Limits markerOriginLimits;

    public static HeatMapFragment newInstance() {
        return new HeatMapFragment();
    }

    public void openMapListDialog(@Nullable Uri importUri) {
        // getParentFragmentManager throws when the fragment is not attached, so a detached
        // fragment does nothing.
        if (!isAdded()) return;
        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment existing = fragmentManager.findFragmentByTag(MapListDialog.TAG);
        // Dismissing any dialog already under this tag keeps at most one map list on screen. The
        // state-loss variant avoids throwing once state is saved.
        if (existing instanceof MapListDialog) {
            ((MapListDialog) existing).dismissAllowingStateLoss();
        }

        MapListDialog dialog;
        if (importUri != null) {
            dialog = MapListDialog.newImportInstance(importUri);
        } else {
            dialog = MapListDialog.instance();
        }
        dialog.show(fragmentManager, MapListDialog.TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
    }

    public static HeatMapFragment newInstance(long map_id_local, long map_id_server) {
        Bundle args = new Bundle();
        args.putLong("map_id_server", map_id_server);
        args.putLong("map_id_local", map_id_local);
        HeatMapFragment fragment = new HeatMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private IDevice getDevice() {
        FragmentActivity activity = getActivity();
        // Returns null when detached or hosted by another activity type.
        if (!(activity instanceof MainActivitySingle)) return null;
        return ((MainActivitySingle) activity).getDevice();
    }

    @Nullable
    private HPoint readPendingDeleteMarkerPoint(@NonNull Bundle savedInstanceState) {
        // API 33 added the typed getParcelable. Older releases go through the deprecated untyped
        // overload kept in its own method.
        if (Build.VERSION.SDK_INT >= 33) {
            return savedInstanceState.getParcelable("pending_delete_marker_point", HPoint.class);
        }
        return readPendingDeleteMarkerPointLegacy(savedInstanceState);
    }

    @Nullable
    @SuppressWarnings("deprecation")
    private HPoint readPendingDeleteMarkerPointLegacy(@NonNull Bundle savedInstanceState) {
        return savedInstanceState.getParcelable("pending_delete_marker_point");
    }

    /**
     * requireContext throws if the fragment is not attached, so call this only while attached.
     */
    @Nullable
    private Drawable getDrawableCompat(@DrawableRes int resId) {
        return AppCompatResources.getDrawable(requireContext(), resId);
    }

    @ColorInt
    private int getColorCompat(@ColorRes int resId) {
        return ContextCompat.getColor(requireContext(), resId);
    }

    @Nullable
    private <T extends Serializable> T getSerializableExtraCompat(
            @NonNull Intent intent,
            @NonNull String key,
            @NonNull Class<T> clazz
    ) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getSerializableExtra(key, clazz);
        }
        //noinspection deprecation
        Object value = intent.getSerializableExtra(key);
        // Before API 33 the extra is read untyped, so a value of another type yields null rather
        // than a ClassCastException.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    @Nullable
    private ArrayList<Long> getLongArrayListExtraCompat(@NonNull Intent intent, @NonNull String key) {
        //noinspection deprecation
        Object value = intent.getSerializableExtra(key);
        // A missing extra or a non-list yields null. An empty list comes back as an empty list.
        if (!(value instanceof ArrayList<?>)) return null;

        ArrayList<?> raw = (ArrayList<?>) value;
        ArrayList<Long> out = new ArrayList<>(raw.size());
        for (Object item : raw) {
            // One non-Long element rejects the whole list, so callers never get a partly copied
            // result.
            if (!(item instanceof Long)) return null;
            out.add((Long) item);
        }
        return out;
    }

    private void initLimits() {
        markerOriginLimits = new MarkerOrigin.Limits();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Incremented here and decremented in onDestroy, so the shared static count tracks
        // fragments created and not yet destroyed.
        instances++;

        // These fields are restored only after recreation. The -1 defaults mean nothing is
        // pending.
        if (savedInstanceState != null) {
            pendingDeleteTileProviderId =
                    savedInstanceState.getLong("pending_delete_tile_provider_id", -1L);
            pendingDeleteMarkerPoint = readPendingDeleteMarkerPoint(savedInstanceState);
            pendingDeleteMapId =
                    savedInstanceState.getLong("pending_delete_map_id", -1L);

            // The marker details panel is reopened later from these three values. An index of -1
            // means no marker was selected.
            pendingDetailsRestore = savedInstanceState.getBoolean("marker_details_visible", false);
            pendingDetailsIndex = savedInstanceState.getInt("marker_details_index", -1);
            pendingDetailsTimestamp = savedInstanceState.getLong("marker_details_timestamp", 0L);
        }

        // Scoped to this fragment, the view model survives configuration changes.
        mapViewModel = new ViewModelProvider(this).get(MapViewModel.class);

        // Create FusedLocationProviderClient, and ask if it's permitted.
        fusedLocationProviderClient = LocationServices
                .getFusedLocationProviderClient(requireContext());
        locationHub = LocationHub.getInstance(requireContext());

        checkLocationPermission();

        checkStoragePermission();

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

        // The Maps SDK is initialized with the latest renderer before any map is built. The
        // callback only logs which renderer was granted.
        MapsInitializer.initialize(getActivity().getApplicationContext(), MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
                Log.d("MapViewerFragment", "Google Maps renderer: " +
                                (renderer != null ? renderer.name() : "null"));
            }
        });

        // Stored as a string. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        confidence = Integer.parseInt(sp.getString("confidence_interval", "1"));
        units = sp.getString("units", "urh");
        // Any value other than "urh" gets the usvh label.
        if ("urh".equals(units))
            unitsStr = getString(R.string.units_urh);
        else
            unitsStr = getString(R.string.units_usvh);

        magnetic_units = sp.getString("magnetic_units", "nt");
        // Any value other than "nt" gets the ut label.
        if ("nt".equals(magnetic_units))
            magnetic_unitsStr = getString(R.string.magnetic_units_nt);
        else
            magnetic_unitsStr = getString(R.string.magnetic_units_ut);

        autoCentering = sp.getBoolean("map_autocenter", false);
        no_gps_marker = sp.getBoolean("no_gps_marker", false);
        // -1 when no tile provider has been chosen.
        xyzTileProviderNum = sp.getInt("xyz_tile_provider_num", -1);

        addmarker_window = Integer.parseInt(sp.getString("addmarker_window", "0"));

        // Missing defaults to "off". Any other stored value turns the sound on.
        addmarker_sound = !sp.getString("addmarker_sound", "off").equals("off");
    }

}
