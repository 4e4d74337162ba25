/*
 * Shows a dialog for editing five isolevel map settings and hands the user's choice to the parent
 * fragment. newInstance copies the settings' integer fields into the arguments; onCreateDialog
 * inflates the form, binds its views, fills the marker-style spinner and then loads values from
 * saved state or arguments. The three buttons only forward the click to a parent fragment that
 * implements Listener, which then reads the form through the public getters. Text fields travel as
 * strings both in saved state and out of the getters, so parsing is left to the caller.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mitavio.scid.R;

import model.IsoLevelsMapSettings;

public class IsolevelSettingsDialogFragment extends DialogFragment {

    /**
     * Each callback receives the fragment itself, so the receiver pulls the current values through
     * the getters instead of getting them as parameters.
     */
    public interface Listener {

        void onIsolevelSettingsPositiveClick(IsolevelSettingsDialogFragment dialog);
        void onIsolevelSettingsCancelClick(IsolevelSettingsDialogFragment dialog);
        void onIsolevelSettingsHelpClick(IsolevelSettingsDialogFragment dialog);
    }

    /**
     * Argument keys carry the starting values written by newInstance, as ints.
     */
    private static final String ARG_GRID_NUM = "arg_grid_num";
    private static final String ARG_RESTORATION_CYCLES = "arg_restoration_cycles";
    private static final String ARG_NEIGHBOUR_RADIUS = "arg_neighbour_radius";
    private static final String ARG_MARKER_STYLE = "arg_marker_style";
    private static final String ARG_TRANSPARENCY = "arg_transparency";

    /**
     * State keys carry the form as edited, with text fields kept as raw strings so empty or
     * partial input survives recreation unchanged.
     */
    private static final String STATE_GRID_NUM = "state_grid_num";
    private static final String STATE_RESTORATION_CYCLES = "state_restoration_cycles";
    private static final String STATE_NEIGHBOUR_RADIUS = "state_neighbour_radius";
    private static final String STATE_MARKER_STYLE = "state_marker_style";
    private static final String STATE_TRANSPARENCY = "state_transparency";

    public static final String TAG = IsolevelSettingsDialogFragment.class.getSimpleName();

    // Form views
    private EditText gridNumText;
    /**
     * These view fields stay null until bindViews runs inside onCreateDialog, which is why every
     * getter checks for null.
     */
    private EditText restorationCyclesText;
    private EditText neighbourRadiusText;
    private Spinner  markerStyleSpinner;
    private SeekBar  transparencyText;

    /**
     * The five values are copied out as primitive ints, so later changes to the settings object do
     * not reach the dialog; the settings argument must not be null.
     */
    public static IsolevelSettingsDialogFragment newInstance(IsoLevelsMapSettings IsoLevelsMapSettings) {
        Bundle args = new Bundle();
        args.putInt(ARG_GRID_NUM, IsoLevelsMapSettings.GRID_NUM);
        args.putInt(ARG_RESTORATION_CYCLES, IsoLevelsMapSettings.restoration_cycles);
        args.putInt(ARG_NEIGHBOUR_RADIUS, IsoLevelsMapSettings.neighbour_radius);
        args.putInt(ARG_MARKER_STYLE, IsoLevelsMapSettings.marker_style);
        args.putInt(ARG_TRANSPARENCY, IsoLevelsMapSettings.transparency);
        IsolevelSettingsDialogFragment dialogFragment = new IsolevelSettingsDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog is used, so the buttons come from the layout, and the handlers below only
        // forward clicks without dismissing anything themselves.
        Dialog dialog = new Dialog(getActivity());
        View layout = View.inflate(getActivity(), R.layout.isolines_options, null);
        dialog.setContentView(layout);

        // bindViews must run first because the next two calls dereference the fields; the adapter
        // is set before restoreFormState so the restored spinner position refers to its entries.
        bindViews(layout);
        setupSpinner();
        restoreFormState(savedInstanceState);

        Button cancelBtn = (Button) layout.findViewById(R.id.isolevel_cancel_btn);
        Button okBtn     = (Button) layout.findViewById(R.id.isolevel_ok_btn);
        ImageButton helpBtn     = (ImageButton) layout.findViewById(R.id.isolevel_helpButton);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up on each click, so a click while no Listener parent
                // exists does nothing.
                Listener listener = getListener();
                if (listener != null) {
                    listener.onIsolevelSettingsCancelClick(IsolevelSettingsDialogFragment.this);
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onIsolevelSettingsPositiveClick(IsolevelSettingsDialogFragment.this);
                }
            }
        });

        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onIsolevelSettingsHelpClick(IsolevelSettingsDialogFragment.this);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the views were never bound, the getters write "" and 0 instead of failing.
        outState.putString(STATE_GRID_NUM, getGridNumValue());
        outState.putString(STATE_RESTORATION_CYCLES, getRestorationCyclesValue());
        outState.putString(STATE_NEIGHBOUR_RADIUS, getNeighbourRadiusValue());
        outState.putInt(STATE_MARKER_STYLE, getMarkerStyle());
        outState.putInt(STATE_TRANSPARENCY, getTransparencyProgress());
    }

    /**
     * Returns the text exactly as typed, possibly empty or non-numeric; "" before the views exist.
     */
    public String getGridNumValue() {
        return gridNumText != null ? gridNumText.getText().toString() : "";
    }

    public String getRestorationCyclesValue() {
        return restorationCyclesText != null ? restorationCyclesText.getText().toString() : "";
    }

    public String getNeighbourRadiusValue() {
        return neighbourRadiusText != null ? neighbourRadiusText.getText().toString() : "";
    }

    /**
     * Position in the marker-style array resource, or 0 before the views exist.
     */
    public int getMarkerStyle() {
        return markerStyleSpinner != null ? markerStyleSpinner.getSelectedItemPosition() : 0;
    }

    /**
     * Current progress of the transparency seek bar, or 0 before the views exist.
     */
    public int getTransparencyProgress() {
        return transparencyText != null ? transparencyText.getProgress() : 0;
    }

    private void bindViews(View layout) {
        gridNumText        = (EditText)  layout.findViewById(R.id.isolevel_grid_size);
        restorationCyclesText  = (EditText)  layout.findViewById(R.id.isolevel_restoration_cycles);
        neighbourRadiusText    = (EditText)  layout.findViewById(R.id.isolevel_neigh_radius);
        markerStyleSpinner     = (Spinner)   layout.findViewById(R.id.isolevel_marker_style);
        transparencyText       = (SeekBar)   layout.findViewById(R.id.isolevel_map_transparecy);
    }

    private void setupSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.isolevel_marker_style_values,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        markerStyleSpinner.setAdapter(adapter);
    }

    private void restoreFormState(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Saved state takes priority so edits survive recreation: if the user typed 35 into the
        // grid field, the form comes back with 35 rather than the argument value. If both bundles
        // are null, the layout's own values remain.
        if (savedInstanceState != null) {
            // saveInstanceState has priority - this is restoration of previous state
            gridNumText.setText(savedInstanceState.getString(STATE_GRID_NUM, ""));
            restorationCyclesText.setText(savedInstanceState.getString(STATE_RESTORATION_CYCLES, ""));
            neighbourRadiusText.setText(savedInstanceState.getString(STATE_NEIGHBOUR_RADIUS, ""));
            markerStyleSpinner.setSelection(savedInstanceState.getInt(STATE_MARKER_STYLE, 0));
            transparencyText.setProgress(savedInstanceState.getInt(STATE_TRANSPARENCY, 0));
        } else if (args != null) {
            // The fallbacks 20, 4, 4, 0 and 0 apply only when a key is missing, which never
            // happens for arguments built by newInstance.
            gridNumText.setText(String.valueOf(args.getInt(ARG_GRID_NUM, 20)));
            restorationCyclesText.setText(String.valueOf(args.getInt(ARG_RESTORATION_CYCLES, 4)));
            neighbourRadiusText.setText(String.valueOf(args.getInt(ARG_NEIGHBOUR_RADIUS, 4)));
            markerStyleSpinner.setSelection(args.getInt(ARG_MARKER_STYLE, 0));
            transparencyText.setProgress(args.getInt(ARG_TRANSPARENCY, 0));
        }
    }

    private Listener getListener() {
        // Only the parent fragment is checked; a hosting activity that implements Listener is
        // never called.
        Fragment parent = getParentFragment();
        return (parent instanceof Listener) ? (Listener) parent : null;
    }
}
