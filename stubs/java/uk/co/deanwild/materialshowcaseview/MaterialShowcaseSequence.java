// Stand-in for the showcase library (not served by the registry): shows its items one after
// another, once per sequence id (the progress is kept in SharedPreferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    private static final int FINISHED = -1;

    private final Activity activity;
    private final String id;
    private final List<String[]> texts = new ArrayList<>();
    private final List<View> targets = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener listener;
    private boolean running;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        targets.add(target);
        texts.add(new String[]{content, dismissText});
        return this;
    }

    public MaterialShowcaseSequence setOnItemShownListener(OnSequenceItemShownListener listener) {
        this.listener = listener;
        return this;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("material_showcaseview_prefs", Activity.MODE_PRIVATE);
    }

    /** Shows the next item not yet dismissed, unless the sequence has run already. */
    public void start() {
        if (running || activity == null || activity.isFinishing()) {
            return;
        }
        int position = prefs().getInt("status_" + id, 0);
        if (position == FINISHED || position >= targets.size()) {
            return;
        }
        running = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> show(position), config.getDelay());
    }

    private void show(int position) {
        if (activity.isFinishing()) {
            running = false;
            return;
        }
        String[] text = texts.get(position);
        // The stub's view is only a dimmed layer with the text and a dismiss button, while the
        // library's own view also draws a highlighted shape around the target and takes its
        // colours and shape from the config.
        MaterialShowcaseView view = new MaterialShowcaseView(activity, targets.get(position), text[0], text[1],
                () -> next(position));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShow(view, position);
        }
    }

    private void next(int position) {
        running = false;
        int next = position + 1 < targets.size() ? position + 1 : FINISHED;
        prefs().edit().putInt("status_" + id, next).apply();
        if (next != FINISHED) {
            start();
        }
    }
}
