/*
 * Shows a dialog whose title and message come from the parent fragment's Listener, keyed by the
 * tag this fragment was shown with. The content is filled when the dialog is built and again every
 * second while the fragment is resumed. onResume starts the refresh and onPause stops it.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class SensorInfoDialogFragment extends DialogFragment {

    public interface Listener {
        String getSensorInfoDialogTitle(String tag);

        String getSensorInfoDialogMessage(String tag);
    }

    private AlertDialog alertDialog;
    private TextView textView;

    /**
     * Bound to the main looper, so each refresh runs on the UI thread where the views may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Refreshes the dialog content once per second while resumed
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself after each update, so the chain keeps running until
            // onPause removes it.
            updateContent();
            handler.postDelayed(this, 1000);
        }
    };

    public static SensorInfoDialogFragment newInstance() {
        return new SensorInfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        textView = new TextView(getActivity());
        // A fixed height of six lines.
        textView.setLines(6);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textView);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());

        alertDialog = builder.create();
        updateContent();
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
        handler.postDelayed(updateRunnable, 1000);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(updateRunnable);
        super.onPause();
    }

    private void updateContent() {
        Fragment parentFragment = getParentFragment();
        // Does nothing when the parent fragment is not a Listener or the dialog has not been built
        // yet.
        if (!(parentFragment instanceof Listener) || alertDialog == null || textView == null) {
            return;
        }

        // The same tag goes to both Listener calls.
        String tag = getTag();
        Listener listener = (Listener) parentFragment;
        alertDialog.setTitle(listener.getSensorInfoDialogTitle(tag));
        textView.setText(listener.getSensorInfoDialogMessage(tag));
    }
}
