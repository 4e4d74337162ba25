/*
 * Custom view that draws a battery icon. The icon is an outline with a terminal nub on the right
 * and one of three contents inside: level bars in proportion to percents, three dashes when no
 * level is known, or a charging glyph. showBattery stores the state and invalidates, and onDraw
 * reads these fields. A level from 0 to 10 paints the whole icon red; anything else, including the
 * unknown level -1, uses the app tint.
 */
package custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

public class BatteryView extends View {

    private Paint squareColor = new Paint();
    public int percents;
    public boolean charging;
    public boolean battery_available = false;

    public BatteryView(Context context) {
        super(context);
        percents = -1;
        charging = false;
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        percents = -1;
        charging = false;
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        percents = -1;
        charging = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int view_width = getWidth();
        int view_height = getHeight();

        int dw = view_height / 10; //square width, px
        int margin = view_height / 10;
        // The lower bound of 0 keeps the unknown level (-1) out of the red warning colour.
        if (percents <= 10 && percents >= 0) {
            squareColor.setColor(Color.RED);
        } else {
            squareColor.setColor(ContextCompat.getColor(getContext(), R.color.app_icon_tint));
        }
        canvas.drawRect(margin, margin, margin + dw, view_height - margin, squareColor);
        // The right edge is drawn as a top and a bottom piece with a gap. The nub, one bar width
        // further right, overlaps each piece by dw to close the outline.
        canvas.drawRect(view_width - margin * 2, margin, view_width - margin * 2 + dw, view_height / 3 + margin, squareColor);
        canvas.drawRect(view_width - margin * 2, view_height - margin - (view_height / 3), view_width - margin * 2 + dw, view_height - margin, squareColor);
        canvas.drawRect(view_width - margin * 2 + dw, (view_height / 3 + margin) - dw, view_width - margin * 2 + 2 * dw, view_height - margin - (view_height / 3) + dw, squareColor);

        canvas.drawRect(margin, margin, view_width - margin * 2, margin + dw, squareColor);
        canvas.drawRect(margin, view_height - margin - dw, view_width - margin * 2, view_height - margin, squareColor);

        // Same slot formula as AntennaView. For a 200x100 view, dw = margin = 10, giving (200 - 30
        // - 10) / 12 = 13 slots, and 50% fills (int)(6.5) = 6 of them.
        int segments_max = (view_width - (margin * 3) - dw) / (dw + 2); //- margins and 1 square - layout width!
        //2-space between square
        int segments_active = (int) (segments_max * (percents / 100.0));

        // Charging takes precedence: while it is true, neither the level bars nor the
        // unknown-level dashes are drawn.
        if (!charging) {
            if (!battery_available) {
                // Three dashes, each two bar-widths wide with one bar-width gaps, start at a
                // quarter of the width and are centred vertically.
                canvas.drawRect(view_width / 4, (view_height - dw) / 2, view_width / 4 + 2 * dw, (view_height + dw) / 2, squareColor);
                canvas.drawRect(view_width / 4 + 3 * dw, (view_height - dw) / 2, view_width / 4 + 5 * dw, (view_height + dw) / 2, squareColor);
                canvas.drawRect(view_width / 4 + 6 * dw, (view_height - dw) / 2, view_width / 4 + 8 * dw, (view_height + dw) / 2, squareColor);
            } else {
                // The exclusive bound draws exactly segments_active bars, so 0% shows an empty
                // outline. Each bar fills the inner height less 2 px at the top and bottom.
                for (int i = 0; i < segments_active; i++) {
                    canvas.drawRect(margin + dw + 2 + (dw + 2) * i, margin + dw + 2,
                            margin + dw + dw + 2 + (dw + 2) * i, view_height - margin - dw - 2, squareColor);
                }
            }
        } else {
            // The charging glyph is built from four rectangles: two prongs on the right above and
            // below centre, a stub on the left, and a taller block between them.
            canvas.drawRect(view_width / 4 + 6 * dw, (view_height - dw) / 2 - dw, view_width / 4 + 8 * dw, (view_height + dw) / 2 - dw, squareColor);
            canvas.drawRect(view_width / 4 + 6 * dw, (view_height - dw) / 2 + dw, view_width / 4 + 8 * dw, (view_height + dw) / 2 + dw, squareColor);
            canvas.drawRect(view_width / 4, (view_height - dw) / 2, view_width / 4 + 2 * dw, (view_height + dw) / 2, squareColor);
            canvas.drawRect(view_width / 4 + 2 * dw, (view_height - dw) / 2 - 2 * dw, view_width / 4 + 6 * dw, (view_height + dw) / 2 + 2 * dw, squareColor);
        }

    }

    /**
     * Any negative level marks the level unknown, which shows the dashes when not charging.
     */
    public void showBattery(int percents, boolean charging) {
        this.charging = charging;
        this.percents = percents;
        this.battery_available = percents >= 0;
        invalidate();
    }

    /**
     * Returns the charging flag from the last showBattery call, or false if it has not been
     * called.
     */
    public boolean isBattCharging() {
        return charging;
    }

    /**
     * The view has no overlapping content.
     *
     * @return false
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
