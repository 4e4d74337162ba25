package ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Applies system-bar insets as padding to a root view.
 */
public final class UIInsets {
    private UIInsets() {
    }

    /**
     * Applies the system-bar insets on every edge.
     *
     * @param root root content view
     */
    public static void applySystemBarsPadding(View root) {
        applySystemBarsPadding(root, true, true, true, true);
    }

    /**
     * Preserves the original padding of the target view and adds only the requested
     * system-bar insets on top of it.
     *
     * @param root root content view
     * @param applyLeft apply the inset on the left side
     * @param applyTop apply the inset on the top side
     * @param applyRight apply the inset on the right side
     * @param applyBottom apply the inset on the bottom side
     */
    public static void applySystemBarsPadding(View root,
                                              boolean applyLeft,
                                              boolean applyTop,
                                              boolean applyRight,
                                              boolean applyBottom) {
        // A null root is ignored.
        if(root == null) return;

        // The padding is read once, before any insets are applied, so each inset pass starts from
        // the layout's own padding.
        int initialLeft = root.getPaddingLeft();
        int initialTop = root.getPaddingTop();
        int initialRight = root.getPaddingRight();
        int initialBottom = root.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets systemBarsInsets
                    = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply insets against the original padding instead of accumulating them across rebinds.
            view.setPadding(
                    initialLeft + (applyLeft ? systemBarsInsets.left : 0),
                    initialTop + (applyTop ? systemBarsInsets.top : 0),
                    initialRight + (applyRight ? systemBarsInsets.right : 0),
                    initialBottom + (applyBottom ? systemBarsInsets.bottom : 0)
            );
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Asks for an insets pass now, so the padding is applied even if the view is already
        // attached.
        ViewCompat.requestApplyInsets(root);
    }
}
