/*
 * Shows a non-cancelable update progress dialog whose state lives in the host activity. While
 * resumed, it polls the activity every 200 ms through Listener, passing the fragment's tag, and
 * redraws the title, percent and message. The dialog dismisses itself once the host does not
 * implement Listener or reports the tag inactive. The title argument is used only when no listener
 * is available when the dialog is built.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.mitavio.scid.R;

public class AppUpdateProgressDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";

    /**
     * Main-looper handler on which updateRunnable reposts itself every 200 ms until onPause
     * removes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 200);
        }
    };

    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressMessageView;

    public static AppUpdateProgressDialogFragment newInstance(@NonNull String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        AppUpdateProgressDialogFragment fragment = new AppUpdateProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(requireContext(), R.style.AppCompatAlertDialog);

        LinearLayout container = new LinearLayout(themedContext);
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp and 8 dp to pixels: at density 2.0 that is 48 px of side padding, 24 px
        // top and bottom, and a 16 px bar height.
        int padding = (int) (24 * themedContext.getResources().getDisplayMetrics().density);
        int progressHeight = (int) (8 * themedContext.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, padding / 2);

        progressBar = new ProgressBar(themedContext, null, android.R.attr.progressBarStyleHorizontal);
        progressMessageView = new TextView(themedContext);
        progressMessageView.setPadding(0, padding / 2, 0, 0);

        // The mode is fixed when the dialog is built. In indeterminate mode the horizontal bar
        // created above is replaced by a default-style ProgressBar whose height wraps its content.
        if (isDeterminateMode()) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressMessageView.setText(getString(R.string.wait_please) + " 0%");
        } else {
            progressBar = new ProgressBar(themedContext);
            progressBar.setIndeterminate(true);
            progressMessageView.setText(getString(R.string.wait_please));
        }

        container.addView(progressMessageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                isDeterminateMode() ? progressHeight : LinearLayout.LayoutParams.WRAP_CONTENT
        );
        progressParams.topMargin = padding / 3;
        container.addView(progressBar, progressParams);

        progressDialog = new AlertDialog.Builder(themedContext, R.style.AppCompatAlertDialog)
                .setTitle(getInitialTitle())
                .setView(container)
                .setCancelable(false)
                .create();
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once, then the posted runnable refreshes again and keeps polling.
        updateProgress();
        handler.post(updateRunnable);
    }

    @Override
    public void onPause() {
        // Stops polling while the fragment is not resumed; onResume starts it again.
        handler.removeCallbacks(updateRunnable);
        super.onPause();
    }

    /**
     * Does nothing before onCreateDialog has built the dialog. dismissAllowingStateLoss lets
     * dismissal go ahead even if the activity has already saved its state.
     */
    private void updateProgress() {
        if (progressDialog == null) {
            return;
        }
        Listener listener = getListener();
        if (listener == null) {
            dismissAllowingStateLoss();
            return;
        }
        if (!listener.isUpdateProgressDialogActive(getTag())) {
            dismissAllowingStateLoss();
            return;
        }

        progressDialog.setTitle(listener.getUpdateProgressDialogTitle(getTag()));
        if (listener.isUpdateProgressDialogDeterminate(getTag())) {
            int percent = listener.getUpdateProgressDialogPercent(getTag());
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
            if (progressMessageView != null) {
                progressMessageView.setText(getString(R.string.wait_please) + " " + percent + "%");
            }
        } else if (progressMessageView != null) {
            progressMessageView.setText(getString(R.string.wait_please));
        }
    }

    private boolean isDeterminateMode() {
        Listener listener = getListener();
        return listener != null && listener.isUpdateProgressDialogDeterminate(getTag());
    }

    private String getInitialTitle() {
        Listener listener = getListener();
        if (listener != null) {
            return listener.getUpdateProgressDialogTitle(getTag());
        }
        Bundle args = getArguments();
        return args != null ? args.getString(ARG_TITLE) : "";
    }

    /**
     * Returns the host activity only when it implements Listener, and null when it is detached or
     * does not.
     */
    private Listener getListener() {
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        return null;
    }

    /**
     * Implemented by the host activity, and each call passes this fragment's tag, which may be
     * null. The message text shows the percent as returned, without clamping.
     */
    public interface Listener {
        boolean isUpdateProgressDialogActive(@Nullable String tag);
        boolean isUpdateProgressDialogDeterminate(@Nullable String tag);
        int getUpdateProgressDialogPercent(@Nullable String tag);
        String getUpdateProgressDialogTitle(@Nullable String tag);
    }
}
