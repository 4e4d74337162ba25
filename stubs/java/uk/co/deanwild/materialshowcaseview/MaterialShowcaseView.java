// Stand-in for the showcase library (not served by the registry): a dimmed layer over the
// activity with a hint for one target view and a button that dismisses it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final Runnable onDismissed;

    MaterialShowcaseView(Activity activity, View target, String content, String dismissText,
                         Runnable onDismissed) {
        super(activity);
        this.onDismissed = onDismissed;
        setBackgroundColor(0xCC000000);
        setClickable(true);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setText(content);
        Button dismiss = new Button(activity);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(v -> hide());
        box.addView(text);
        box.addView(dismiss);

        // The hint stands below the target when the target is in the upper half, else above it.
        Rect r = new Rect();
        boolean upper = target == null || !target.getGlobalVisibleRect(r)
                || r.centerY() < activity.getWindow().getDecorView().getHeight() / 2;
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, upper ? Gravity.BOTTOM : Gravity.TOP);
        addView(box, lp);
    }

    /** Removes the hint and lets its sequence go on. */
    public void hide() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
            onDismissed.run();
        }
    }
}
