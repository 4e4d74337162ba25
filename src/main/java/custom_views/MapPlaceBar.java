/*
 * Lays out a horizontal bar holding a place block and a comments button, and switches the button
 * between text with an icon and icon only, depending on the available width. onFinishInflate looks
 * up the child views and saves the button's inflated label and icon gap so they can be restored.
 * onMeasure asks labelFits whether the label would fit beside the place text before measuring the
 * children, so inflation must finish before the first measure.
 */
package custom_views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavio.scid.R;

/**
 * Bottom app bar for map widget to indicate currently selected place.
 */

public final class MapPlaceBar extends LinearLayout {
    private String label;
    private int labelGap;

    private View place;
    private TextView address;
    private TextView attribution;
    private Button comments;

    public MapPlaceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        place = findViewById(R.id.place_bar);

        address = findViewById(R.id.place_label);
        attribution = findViewById(R.id.place_attribution);
        comments = findViewById(R.id.track_discussions);
        // Saved once from the inflated button, because onMeasure may later clear the text and the
        // icon gap.
        label = comments.getText().toString();
        labelGap = comments.getCompoundDrawablePadding();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try making the comments button wider, if there is enough horizontal space.

        if (comments.getVisibility() != GONE) {
            // With no width limit the label is always shown; otherwise, when it does not fit, the
            // button shrinks to its minimum width with no text and no icon gap.
            boolean showLabel = View.MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    || labelFits(MeasureSpec.getSize(widthMeasureSpec));
            int width = showLabel ? LayoutParams.WRAP_CONTENT : comments.getMinWidth();
            LinearLayout.LayoutParams params = (LayoutParams) comments.getLayoutParams();

            // Text and padding change only when the chosen width differs from the current one, so
            // repeated measure passes leave the button untouched.
            if (params.width != width) {
                params.width = width;
                comments.setCompoundDrawablePadding(showLabel ? labelGap : 0);
                comments.setText(showLabel ? label : null);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean labelFits(int w) {
        int remainingWidth = w - getPaddingStart() - getPaddingEnd();

        if (place.getVisibility() == View.VISIBLE) {
            // Compute the place's desired width, excluding weight.
            float addressWidth = Layout.getDesiredWidth(address.getText(), address.getPaint());
            float attributionWidth = Layout.getDesiredWidth(attribution.getText(), attribution.getPaint());
            // The place counts at its wider text line, capped at 12 times the address text size;
            // for 14 px text that cap is 168 px.
            float width = Math.min(Math.max(addressWidth, attributionWidth), address.getTextSize() * 12);
            remainingWidth -= (int) Math.ceil(width) + place.getPaddingStart() + place.getPaddingEnd();
        }

        // The current drawable padding is subtracted because it may be 0 or labelGap. labelGap is
        // added back below, so both button states are compared the same way.
        int buttonPadding = comments.getCompoundPaddingStart() + comments.getCompoundPaddingEnd()
                - comments.getCompoundDrawablePadding();

        return buttonPadding + labelGap + comments.getPaint().measureText(label) <= remainingWidth;
    }
}
