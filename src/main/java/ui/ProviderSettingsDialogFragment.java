/*
 * Shows a form for viewing and editing one tile provider's settings. onCreateDialog inflates the
 * layout, binds the inputs and fills both spinners from array resources. It then fills the form
 * from saved instance state if there is any, otherwise from the entity passed in the arguments.
 * The buttons never save anything themselves: OK, delete and from-file clicks go to the parent
 * fragment when it implements Listener, which reads the form through the public getters and can
 * push a chosen tile file back through applySelectedFile. onSaveInstanceState writes the current
 * field values so a recreated dialog shows the user's edits rather than the entity again.
 */
package ui;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mitavio.scid.R;

import model.TileProviderEntity;

public class ProviderSettingsDialogFragment extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back by getEntity and getAction.
     */
    public static final String ARG_ENTITY = "tile_provider_entity";
    public static final String ARG_ACTION = "tile_provider_action";

    /**
     * Keys for the form values written in onSaveInstanceState and read only by restoreFormState.
     */
    private static final String STATE_PROVIDER_NAME = "state_provider_name";
    private static final String STATE_SERVICE_URL = "state_service_url";
    private static final String STATE_MAX_ZOOM_LEVEL = "state_max_zoom_level";
    private static final String STATE_CACHE_PERIOD = "state_cache_period";
    private static final String STATE_TRANSPARENCY = "state_transparency";
    private static final String STATE_MERCATOR_TYPE = "state_mercator_type";
    private static final String STATE_TILE_SIZE = "state_tile_size";

    public static final String TAG = ProviderSettingsDialogFragment.class.getSimpleName();

    private EditText providerNameText;
    private EditText serviceURLText;
    private EditText maxZoomLevelText;
    private EditText cachePeriodText;
    /**
     * Despite its name this is a SeekBar; its progress is the entity's Transparency multiplied by
     * 10.
     */
    private SeekBar transparencyText;
    private Spinner mercatorTypeSpinner;
    private Spinner tileSizeSpinner;

    /**
     * Callbacks that only the parent fragment receives, found through getListener; none of the
     * buttons that use them dismisses the dialog, so closing it after a callback is up to the
     * listener.
     */
    public interface Listener {
        void onProviderSettingsPositiveClick(ProviderSettingsDialogFragment dialog);

        void onProviderSettingsDeleteClick(ProviderSettingsDialogFragment dialog);

        void onProviderSettingsFromFileClick(ProviderSettingsDialogFragment dialog);
    }

    /**
     * The entity and action travel in the arguments Bundle, so they are still there when the
     * system recreates the fragment; a null action is later read as "edit".
     */
    public static ProviderSettingsDialogFragment newInstance(TileProviderEntity entity, String action){

        Bundle args = new Bundle();

        args.putString(ARG_ACTION, action);
        args.putParcelable(ARG_ENTITY, entity);

        ProviderSettingsDialogFragment fragment = new ProviderSettingsDialogFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // A plain Dialog rather than an AlertDialog, so every button, including cancel, comes from
        // the inflated layout.
        Dialog dialog = new Dialog(getActivity());
        View view = View.inflate(getActivity(), R.layout.tile_provider_settings, null);
        dialog.setContentView(view);

        // bindViews must run first because setupSpinners and restoreFormState dereference the
        // fields it sets; adapters are attached before the restore so the positions it selects
        // have items behind them.
        bindViews(view);
        setupSpinners();
        restoreFormState(savedInstanceState);

        final Button cancelBtn = (Button)view.findViewById(R.id.settings_cancel_btn);
        final Button okBtn = (Button)view.findViewById(R.id.settings_ok_button);
        final Button delBtn = (Button)view.findViewById(R.id.settings_delete_button);
        final Button fromfileBtn = (Button)view.findViewById(R.id.tile_from_file);

        // Only the exact action "create" disables deletion; any other value, including the "edit"
        // default, leaves it enabled.
        if ( "create".equals(getAction()) ){
            delBtn.setEnabled(false);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // OK neither validates the fields nor dismisses; if the parent fragment does not implement
        // Listener, the click does nothing.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onProviderSettingsPositiveClick(ProviderSettingsDialogFragment.this);
                }
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onProviderSettingsDeleteClick(ProviderSettingsDialogFragment.this);
                }
            }
        });

        fromfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onProviderSettingsFromFileClick(ProviderSettingsDialogFragment.this);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PROVIDER_NAME, getProviderNameValue());
        outState.putString(STATE_SERVICE_URL, getServiceUrlValue());
        outState.putString(STATE_MAX_ZOOM_LEVEL, getMaxZoomLevelValue());
        outState.putString(STATE_CACHE_PERIOD, getCachePeriodValue());
        outState.putInt(STATE_TRANSPARENCY, getTransparencyProgress());
        outState.putInt(STATE_MERCATOR_TYPE, getMercatorType());
        outState.putInt(STATE_TILE_SIZE, getTileSize());
    }

    /**
     * Returns null when no arguments were set. From API 33 the typed getParcelable overload is
     * used, and the untyped one is used below that.
     */
    public TileProviderEntity getEntity(){
        Bundle arguments = getArguments();
        if (arguments == null){
            return null;
        }

        if (Build.VERSION.SDK_INT < 33){
            return arguments.getParcelable(ARG_ENTITY);
        }
        else{
            return arguments.getParcelable(ARG_ENTITY, TileProviderEntity.class);
        }
    }

    /**
     * Falls back to "edit" both when there are no arguments and when no action string was stored.
     */
    public String getAction(){
        Bundle arguments = getArguments();
        if ( arguments == null){
            return "edit";
        }

        String action = getArguments().getString(ARG_ACTION);
        return action == null ? "edit" : action;
    }

    /**
     * This getter and the ones that follow return "" or 0 while the views are unbound, for example
     * before onCreateDialog has run, so the listener can call them at any time without a null
     * check.
     */
    public String getProviderNameValue() {
        return providerNameText != null ? providerNameText.getText().toString() : "";
    }

    public String getServiceUrlValue() {
        return serviceURLText != null ? serviceURLText.getText().toString() : "";
    }

    public String getMaxZoomLevelValue() {
        return maxZoomLevelText != null ? maxZoomLevelText.getText().toString() : "";
    }

    public String getCachePeriodValue() {
        return cachePeriodText != null ? cachePeriodText.getText().toString() : "";
    }

    public int getTransparencyProgress() {
        return transparencyText != null ? transparencyText.getProgress() : 0;
    }

    public int getMercatorType() {
        return mercatorTypeSpinner != null ? mercatorTypeSpinner.getSelectedItemPosition() : 0;
    }

    /**
     * Maps the spinner position to pixels: position 0 gives 256 and any other position gives 512;
     * with no spinner bound the result is 256.
     */
    public int getTileSize() {
        if (tileSizeSpinner == null) {
            return 256;
        }

        return tileSizeSpinner.getSelectedItemPosition() == 0 ? 256 : 512;
    }

    public void setMaxZoomLevelValue(String value) {
        if (maxZoomLevelText != null) {
            maxZoomLevelText.setText(value);
        }
    }

    public void setCachePeriodValue(String value) {
        if (cachePeriodText != null) {
            cachePeriodText.setText(value);
        }
    }

    /**
     * Uses 2 as the mercator spinner position when the caller supplies none.
     */
    public void applySelectedFile(String tileFilePath, int maxZoom) {
        applySelectedFile(tileFilePath, maxZoom, 2);
    }

    /**
     * Fills the form from a tile file: the path goes into the URL field, the file's base name into
     * the name field, and the given mercator position is selected. The zoom is capped at 21 (a
     * maxZoom of 23 is written as "21"), and the cache period is set to "0".
     */
    public void applySelectedFile(String tileFilePath, int maxZoom, int mercatorType) {
        if (serviceURLText != null) {
            serviceURLText.setText(tileFilePath);
        }

        if (providerNameText != null) {
            String fileName = extractFileNameWithoutExtension(tileFilePath);
            // An empty base name, such as for a path that ends in a slash, leaves the existing
            // provider name in place.
            if (!fileName.isEmpty()) {
                providerNameText.setText(fileName);
            }
        }

        if (mercatorTypeSpinner != null) {
            mercatorTypeSpinner.setSelection(mercatorType);
        }

        setMaxZoomLevelValue(String.valueOf(Math.min(maxZoom, 21)));
        setCachePeriodValue("0");
    }

    private static String extractFileNameWithoutExtension(String tileFilePath) {
        if (tileFilePath == null) {
            return "";
        }

        String path = tileFilePath.replace("file://", "");
        int slashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String fileName = slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 rather than >= 0 keeps a name that starts with a dot, such as ".tiles",
        // whole instead of returning "".
        return dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
    }

    private void bindViews(View view) {
        providerNameText = (EditText)view.findViewById(R.id.provider_name_value);
        serviceURLText = (EditText)view.findViewById(R.id.tile_service_url_value);
        maxZoomLevelText = (EditText)view.findViewById(R.id.tiles_max_zoom_level);
        cachePeriodText = (EditText)view.findViewById(R.id.tile_cache_period);
        transparencyText = (SeekBar)view.findViewById(R.id.tile_transparecy);
        mercatorTypeSpinner = (Spinner)view.findViewById(R.id.mercator_type_setting);
        tileSizeSpinner = (Spinner)view.findViewById(R.id.tile_size_setting);
    }

    /**
     * Spinner positions are indexes into these string arrays; getMercatorType returns such an
     * index, and the entity's MercatorType is selected as one.
     */
    private void setupSpinners() {
        ArrayAdapter<CharSequence> mercAdapter = ArrayAdapter.createFromResource(
            getActivity(),
            R.array.mercator_type_values,
            android.R.layout.simple_spinner_item
        );
        mercAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        mercatorTypeSpinner.setAdapter(mercAdapter);

        ArrayAdapter<CharSequence> tileSizeAdapter = ArrayAdapter.createFromResource(
            getActivity(),
            R.array.tile_size_values,
            android.R.layout.simple_spinner_item
        );
        tileSizeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        tileSizeSpinner.setAdapter(tileSizeAdapter);
    }

    /**
     * Saved state wins over the entity so edits survive recreation; with neither, the fields keep
     * the values from the layout.
     */
    private void restoreFormState(Bundle savedInstanceState) {
        TileProviderEntity entity = getEntity();

        if (savedInstanceState != null) {
            providerNameText.setText(savedInstanceState.getString(STATE_PROVIDER_NAME, ""));
            serviceURLText.setText(savedInstanceState.getString(STATE_SERVICE_URL, ""));
            maxZoomLevelText.setText(savedInstanceState.getString(STATE_MAX_ZOOM_LEVEL, ""));
            cachePeriodText.setText(savedInstanceState.getString(STATE_CACHE_PERIOD, ""));
            transparencyText.setProgress(savedInstanceState.getInt(STATE_TRANSPARENCY, 0));
            mercatorTypeSpinner.setSelection(savedInstanceState.getInt(STATE_MERCATOR_TYPE, 0));
            int tileSize = savedInstanceState.getInt(STATE_TILE_SIZE, 256);
            // 256 selects position 0 and any other value selects 1, the inverse of getTileSize.
            tileSizeSpinner.setSelection(tileSize == 256 ? 0 : 1);
            return;
        }

        if (entity == null) {
            return;
        }

        providerNameText.setText(entity.ProviderName);
        serviceURLText.setText(entity.ProviderURL);
        maxZoomLevelText.setText(String.valueOf(entity.MaxZoomLevel));
        cachePeriodText.setText(String.valueOf(entity.getCacheValidityPeriodInDays()));
        // The product is truncated toward zero: a Transparency of 0.35 gives 3.5, which becomes
        // progress 3.
        transparencyText.setProgress((int) (entity.Transparency * 10f));
        mercatorTypeSpinner.setSelection(entity.MercatorType);
        tileSizeSpinner.setSelection(entity.TileSize == 256 ? 0 : 1);
    }

    /**
     * Only the parent fragment is consulted, never the hosting activity, so a dialog shown from an
     * activity's fragment manager gets null here and its callbacks are dropped.
     */
    private Listener getListener() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof Listener) {
            return (Listener) parentFragment;
        }
        return null;
    }
}
