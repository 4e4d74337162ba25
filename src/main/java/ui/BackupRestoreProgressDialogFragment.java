/*
 * Shows a non-cancelable dialog with a horizontal bar and a "please wait N%" line for a backup or
 * restore that its parent fragment runs. The parent must implement Listener; every 200 ms while
 * the fragment is resumed, the dialog asks the parent, by the dialog's own tag, whether the job is
 * still active and for its title and percent. The dialog dismisses itself as soon as the parent is
 * not a Listener or reports the job inactive.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mitavio.scid.R;

public class BackupRestoreProgressDialogFragment extends DialogFragment {
    /**
     * Callbacks the parent fragment answers for a given dialog tag, so one parent can serve
     * several progress dialogs under different tags.
     */
    public interface Listener {
        int getProgressDialogPercent(String dialogTag);
        int getProgressDialogTitleResId(String dialogTag);
        boolean isProgressDialogActive(String dialogTag);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressMessageView;
    /**
     * Self-reposting poll: each run refreshes the views and then schedules itself again 200 ms
     * later on the main looper, until onPause removes it.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 200);
        }
    };

    public static BackupRestoreProgressDialogFragment newInstance() {
        return new BackupRestoreProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(requireContext(), R.style.AppCompatAlertDialog);
        LinearLayout container = new LinearLayout(themedContext);
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels with the screen density: at density 2.0, padding is 48 px and the
        // bar 16 px high; the vertical padding uses half, 24 px.
        int padding = (int) (24 * themedContext.getResources().getDisplayMetrics().density);
        int barHeight = (int) (8 * themedContext.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, padding / 2);

        progressBar = new ProgressBar(themedContext, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        progressMessageView = new TextView(themedContext);
        progressMessageView.setPadding(0, padding / 2, 0, 0);
        progressMessageView.setText(getString(R.string.wait_please) + " 0%");
        // The message is added before the bar, so the text sits above the progress bar in the
        // vertical container.
        container.addView(progressMessageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
        barParams.topMargin = padding / 3;
        container.addView(progressBar, barParams);

        // Back presses and outside taps do not close the AlertDialog; it goes away when
        // updateProgress dismisses it.
        progressDialog = new AlertDialog.Builder(themedContext, R.style.AppCompatAlertDialog)
                .setTitle(getTitleResId())
                .setView(container)
                .setCancelable(false)
                .create();
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once and then starts the poll; onPause stops it, so nothing polls while the
        // fragment is paused.
        updateProgress();
        handler.post(updateRunnable);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(updateRunnable);
        super.onPause();
    }

    /**
     * Runs on the main thread, from onResume and the poll. It pulls the current title and percent
     * from the parent Listener and dismisses the dialog when there is no Listener or the job is no
     * longer active.
     */
    private void updateProgress() {
        // Nothing to update until onCreateDialog has built the dialog.
        if (progressDialog == null) {
            return;
        }

        Fragment parent = getParentFragment();
        if (!(parent instanceof Listener)) {
            // Allows state loss because the poll can fire after the host's state has been saved.
            dismissAllowingStateLoss();
            return;
        }

        Listener listener = (Listener) parent;
        String tag = getTag();
        if (!listener.isProgressDialogActive(tag)) {
            dismissAllowingStateLoss();
            return;
        }

        progressDialog.setTitle(listener.getProgressDialogTitleResId(tag));
        int percent = listener.getProgressDialogPercent(tag);
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        if (progressMessageView != null) {
            progressMessageView.setText(getString(R.string.wait_please) + " " + percent + "%");
        }
    }

    /**
     * Title for the first build of the dialog; it falls back to the backup string when the parent
     * does not implement Listener.
     */
    private int getTitleResId() {
        Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            return ((Listener) parent).getProgressDialogTitleResId(getTag());
        }
        return R.string.backup;
    }
}
