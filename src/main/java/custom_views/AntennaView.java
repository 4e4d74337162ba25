/*
 * Custom view that draws a signal-strength indicator. The indicator has a rounded badge (blue when
 * a signal is present, dark grey when not) holding a white glyph of five lines, an optional RSSI
 * number, and a row of bars whose heights rise from left to right. showAntenna is the usual entry
 * point. It converts RSSI to a quality percentage with MyUtils.getQuality, caps it at 100, sets
 * availability and invalidates. showAtomSpectraAppIcon makes onDraw draw only a square logo bitmap
 * until the next showAntenna call. All shapes share one Paint, so each step sets its colour before
 * drawing.
 */
package custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import utils.MyUtils;

public class AntennaView extends View {

    private final Paint squareColor = new Paint();
    public int percents;
    public int rssi;
    public boolean show_dBm;
    public boolean antenna_available = false;
    public boolean isAtomSpectrraApp = false;
    private final Bitmap mBitmap;
    private Bitmap scaledBitmap = null;
    private final Paint mPaint;
    float rssiTextSize;
    private RectF rectf;

    /**
     * All three constructors set the same defaults: no quality (-1), -120 dBm, label hidden. They
     * also decode the logo once and convert a 6dp text size to pixels.
     */
    public AntennaView(Context ctx) {
        super(ctx);
        percents = -1;
        rssi = -120;
        show_dBm = false;
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_atomspectra_app);
        rssiTextSize = topx(6);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        rectf = new RectF();
    }

    public AntennaView(Context ctx, AttributeSet set) {
        super(ctx, set);
        percents = -1;
        rssi = -120;
        show_dBm = false;
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_atomspectra_app);
        rssiTextSize = topx(6);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        rectf = new RectF();
    }

    public AntennaView(Context ctx, AttributeSet set, int theme) {
        super(ctx, set, theme);
        percents = -1;
        rssi = -120;
        show_dBm = false;
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_atomspectra_app);
        rssiTextSize = topx(6);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        rectf = new RectF();
    }

    /**
     * dp to px
     *
     * @param dp size in dp
     * @return size in px
     */
    private float topx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int view_width = getWidth();
        int view_height = getHeight();

        if (isAtomSpectrraApp && mBitmap != null) {
            // The scaled logo is created once at the height seen on the first logo draw and then
            // reused. A later size change keeps the first size.
            if(scaledBitmap == null){
                scaledBitmap = Bitmap.createScaledBitmap(mBitmap, getHeight(), getHeight(), true);
            }
            // Centres the square logo horizontally; for a 200x100 view, x = (200 - 100) / 2 = 50.
            float pos_x = (float) (getWidth() - getHeight()) / 2.0f;
            canvas.drawBitmap(scaledBitmap, pos_x, 0f, mPaint);
            return;
        }

        int dw = view_height / 10; // square width, px
        int margin = view_height / 10;
        // The bar count fits (dw + 2)-wide slots into the width that remains after three margins
        // and one bar. For a 200x100 view, dw = margin = 10, so (200 - 30 - 10) / 12 = 13 bars.
        int segments_max = (view_width - (margin * 3) - dw) / (dw + 2); // 2-space between square
        // Height step per bar. Dividing by segments_max + 1 keeps the tallest bar inside the
        // margins; with the numbers above, (100 - 20) / 14 = 5 px.
        int dh = (view_height - (margin * 2)) / (segments_max + 1); // - margins and 1 square - layout width!
        int segments_active = (int) (segments_max * (percents / 100.0));
        // With 13 bars, 50% gives (int)(6.5) = 6. At 100% the result would be 13, which is clamped
        // to 12, because the active loop below also draws index segments_active.
        segments_active = Math.min(segments_max - 1, segments_active);

        int bt_sign_height = view_height / 3;
        int bt_sign_width = view_width / 6;

        // Badge box in the top-left corner, spanning a sixth of the width and a third of the
        // height plus one margin, offset by half a margin.
        rectf.left = margin / 2;
        rectf.top = margin / 2;
        rectf.right = (3 * margin / 2) + bt_sign_width;
        rectf.bottom = (3 * margin / 2) + bt_sign_height;
        if (!antenna_available) {
            squareColor.setColor(Color.DKGRAY);
        } else {
            squareColor.setColor(Color.BLUE);
        }
        canvas.drawRoundRect(rectf, bt_sign_width / 3, bt_sign_width / 3, this.squareColor);

        squareColor.setColor(Color.WHITE);
        squareColor.setStrokeWidth(dw / 2);
        // The five lines share the stroke width of half a bar, set just above. They run from the
        // badge's left inner edge to its right inner edge and along its vertical centre.
        canvas.drawLine(margin, margin + (bt_sign_height / 4), margin + bt_sign_width, margin + (3 * bt_sign_height / 4), squareColor);
        canvas.drawLine(margin, margin + (3 * bt_sign_height / 4), margin + bt_sign_width, margin + (bt_sign_height / 4), squareColor);
        canvas.drawLine(margin + (bt_sign_width / 2), margin, margin + bt_sign_width, margin + (bt_sign_height / 4), squareColor);
        canvas.drawLine(margin + (bt_sign_width / 2), margin + bt_sign_height, margin + bt_sign_width, margin + (3 * bt_sign_height / 4), squareColor);
        canvas.drawLine(margin + (bt_sign_width / 2), margin, margin + (bt_sign_width / 2), margin + bt_sign_height, squareColor);

        if (show_dBm) {
            squareColor.setColor(ContextCompat.getColor(getContext(), R.color.app_icon_tint));
            squareColor.setTextSize(rssiTextSize);
            // The text is placed with its baseline at a quarter of the height and its left edge at
            // 5/16 of the width, to the right of the badge.
            canvas.drawText(String.valueOf(rssi), 5 * view_width / 16, 3 * view_height / 12, squareColor);
        }

        if (antenna_available) {
            // рисовать активные
            squareColor.setColor(ContextCompat.getColor(getContext(), R.color.app_icon_tint));
            // The inclusive bound draws segments_active + 1 bars. For example, 50% on 13 bars
            // lights indices 0 to 6, seven bars, and even 1% lights one bar. Each bar's bottom is
            // fixed at view_height - dw - 2, and its top rises by dh per index.
            for (int i = 0; i <= segments_active; i++) {
                canvas.drawRect((int) (margin + dw + 2 + (dw + 2) * i), (int) (view_height - margin - dw - 2 - i * dh - dh),
                        margin + dw + dw + 2 + (dw + 2) * i, view_height - margin * 0 - dw - 2, squareColor);
            }
            // рисовать неактивные
            squareColor.setColor(ContextCompat.getColor(getContext(), R.color.app_icon_inactive));
            // The inactive bars continue from the first unlit index up to segments_max - 1, so the
            // lit and unlit bars together always fill the row.
            for (int i = segments_active + 1; i < segments_max; i++) {
                canvas.drawRect((int) (margin + dw + 2 + (dw + 2) * i), (int) (view_height - margin - dw - 2 - i * dh - dh),
                        margin + dw + dw + 2 + (dw + 2) * i, view_height - margin * 0 - dw - 2, squareColor);
            }
        } else {
            // рисовать неактивные
            squareColor.setColor(ContextCompat.getColor(getContext(), R.color.app_icon_inactive));
            // With no signal, every bar is drawn in the inactive colour at the same positions.
            for (int i = 0; i < segments_max; i++) {
                canvas.drawRect((int) (margin + dw + 2 + (dw + 2) * i), (int) (view_height - margin - dw - 2 - i * dh - dh),
                        margin + dw + dw + 2 + (dw + 2) * i, view_height - margin * 0 - dw - 2, squareColor);
            }
        }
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

    /**
     * A quality of zero or below marks the antenna unavailable, which greys the badge and draws
     * all bars inactive. Any positive value lights at least one bar.
     */
    public void showAntenna(long rssi, boolean show_dBm) {

        this.isAtomSpectrraApp = false;
        this.rssi = (int) rssi;
        this.show_dBm = show_dBm;
        this.percents = MyUtils.getQuality(rssi);

        if (this.percents > 100) {
            this.percents = 100;
        }

        if (this.percents <= 0) {
            this.antenna_available = false;
        } else {

            this.antenna_available = true;
        }
        invalidate();
    }

    public void showAtomSpectraAppIcon() {
        this.isAtomSpectrraApp = true;
        invalidate();
    }
}
