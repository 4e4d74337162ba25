/*
 * Dialog for switching marker favorites on or off and choosing which catalog fields belong to
 * them. onCreateDialog loads the checkbox and the selected key set from the saved instance bundle
 * when present, else from preferences. buildFieldList then adds a header and one checkbox per
 * field, and each checkbox toggles its key in selected. Save writes both values through
 * MarkerDetailsFields.saveFavorites, notifies a parent fragment that implements Listener and
 * closes the dialog, while cancel closes without writing; onSaveInstanceState keeps unsaved edits
 * across recreation.
 */
package map_tab;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Настройка «Избранного» в окне свойств маркера: вкл/выкл и состав полей.
 */
public class MarkerFavoritesDialogFragment extends DialogFragment {

    /**
     * Implemented by the parent fragment to react after a save; the hosting activity is not
     * checked.
     */
    public interface Listener {
        void onMarkerFavoritesSaved();
    }

    public static final String TAG = MarkerFavoritesDialogFragment.class.getSimpleName();

    private static final String STATE_ENABLED = "state_favorites_enabled";
    private static final String STATE_SELECTED = "state_favorites_selected";

    private CheckBox enabledCheckBox;
    /**
     * Working copy of the chosen keys. Checkboxes edit it, and it is written to preferences only
     * on save.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(requireActivity());
        final View root = View.inflate(requireActivity(), R.layout.marker_favorites_dialog, null);
        dialog.setContentView(root);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        enabledCheckBox = root.findViewById(R.id.markerFavoritesEnabled);

        // Cleared first because the set is an instance field and would otherwise keep keys from an
        // earlier creation of this dialog.
        selected.clear();
        // Bundle state takes precedence over preferences, so edits made before a rotation survive
        // it.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ENABLED)) {
            enabledCheckBox.setChecked(savedInstanceState.getBoolean(STATE_ENABLED, false));
            final ArrayList<String> keys = savedInstanceState.getStringArrayList(STATE_SELECTED);
            if (keys != null) selected.addAll(keys);
        } else {
            enabledCheckBox.setChecked(MarkerDetailsFields.isFavoritesEnabled(sp));
            selected.addAll(MarkerDetailsFields.getFavoriteKeys(sp));
        }

        buildFieldList(root.findViewById(R.id.markerFavoritesList));

        final Button closeButton = root.findViewById(R.id.markerFavoritesCancelButton);
        closeButton.setOnClickListener(v -> dismiss());

        final Button saveButton = root.findViewById(R.id.markerFavoritesSaveButton);
        saveButton.setOnClickListener(v -> {
            // Stored in FIELDS order, whatever order the boxes were clicked in.
            MarkerDetailsFields.saveFavorites(sp, enabledCheckBox.isChecked(), selected);
            final Listener listener = getListener();
            if (listener != null) listener.onMarkerFavoritesSaved();
            dismiss();
        });

        return dialog;
    }

    private void buildFieldList(LinearLayout container) {
        // Without the list view no checkboxes are built, and the selection stays as loaded.
        if (container == null) return;
        container.removeAllViews();

        for (final MarkerDetailsFields.Section section : MarkerDetailsFields.SECTIONS) {
            final List<MarkerDetailsFields.Field> fields = MarkerDetailsFields.fieldsOf(section.key);
            // Favorites has no fields, so it gets no header here.
            if (fields.isEmpty()) continue;

            final TextView title = new TextView(container.getContext());
            title.setText(getString(section.titleRes));
            title.setTextAppearance(R.style.MarkerDetailsSectionTitle);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            container.addView(title, titleParams);

            for (final MarkerDetailsFields.Field field : fields) {
                final CheckBox checkBox = new CheckBox(container.getContext());
                checkBox.setText(getString(field.labelRes));
                checkBox.setTextColor(ContextCompat.getColor(container.getContext(), R.color.baloon_text_primary));
                // The checked state is set before the listener is attached, so setting it does not
                // change selected.
                checkBox.setChecked(selected.contains(field.key));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) selected.add(field.key);
                    else selected.remove(field.key);
                });
                container.addView(checkBox, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when the dialog was never created. No state keys are then written, and the next
        // creation reads preferences instead.
        if (enabledCheckBox == null) return;
        outState.putBoolean(STATE_ENABLED, enabledCheckBox.isChecked());
        outState.putStringArrayList(STATE_SELECTED, new ArrayList<>(selected));
    }

    private Listener getListener() {
        // Only the parent fragment is consulted. Without a matching parent the save still happens,
        // but nothing is notified.
        final Fragment parent = getParentFragment();
        if (parent instanceof Listener) return (Listener) parent;
        return null;
    }
}
