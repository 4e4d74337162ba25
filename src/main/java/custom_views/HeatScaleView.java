/*
 * Draws a vertical color scale with two draggable limit markers and lets the user move them by
 * touch. The limits are kept in two forms: a relative value in 0..1 where 1 is the top, and a
 * pixel y measured from the top. onMeasure and setPositions turn relative values into pixels, and
 * touch dragging turns pixels back into relative values. onDraw paints gray bands outside the
 * limits, colored bands between them, the two marker triangles and four value labels. Listeners
 * hear about drags as they happen, and once more when the gesture ends.
 */
package custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import heatmap.ColorScale;

import java.util.Locale;

public class HeatScaleView extends View {

    private static final String LOG_TAG = HeatScaleView.class.getSimpleName();
    private int height;
    private int width;
    private Paint leftShadowPaint;

    /**
     * Pixel y of the upper marker, counted from the top of the view, so 0 is the top edge.
     */
    private float upper_limit_position;

    private float bottom_limit_position;
    /**
     * Raw range ends; onDraw multiplies them by scale before making the labels.
     */
    private float maxV = 0;
    private float minV = 0;
    private int min_color = Color.GREEN;
    private int max_color = Color.RED;
    /**
     * Multiplier for the label values; it also chooses between two and one decimals.
     */
    private float scale;
    private float min = 0;
    private Paint textPaint;
    private boolean formatInt = false;
    private boolean logScale = false;
    private Rect textBounds = new Rect();
    /**
     * Width of a "0" glyph, used as the horizontal margin a label must leave free.
     */
    private float textSideOffset;
    private float textBottomOffset;
    /**
     * Height of each marker triangle, and the base height of its touch box.
     */
    private float limit_height;
    private Paint limit_paint;
    private int color_scheme = 0;
    private Path limit_path = new Path();
    private RectF upper_limit_bb = new RectF();
    private RectF bottom_limit_bb = new RectF();
    /**
     * Which marker a gesture is dragging: 0 none, 1 upper, 2 bottom.
     */
    private int limit_is_moving = 0;
    private Paint backgroundPaint;
    /**
     * Relative limits, where 1 is the top and 0 the bottom; the defaults put the markers at the
     * two ends.
     */
    private float upper_limit_relative = 1f;
    private float bottom_limit_relative;
    /**
     * Gap between the finger's y and the marker at touch down, so the marker keeps that gap
     * instead of jumping to the finger.
     */
    private float upper_limit_offset;
    private float bottom_limit_offset;
    /**
     * Makes the first onMeasure report the initial limits to the limits listener once.
     */
    private boolean update_limits = true;

    public static final int SCHEME_RED_GREEN = 0;
    public static final int SCHEME_RED_BLUE_16 = 1;
    public static final int SCHEME_RED_BLUE_32 = 2;
    private HeatScaleView.OnTouchListener onTouchListener;

    public HeatScaleView(Context context) {
        super(context);
        init();
    }

    public HeatScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeatScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Set the color scheme to one of {@link #SCHEME_RED_GREEN}/
     * {@link #SCHEME_RED_BLUE_16}/{@link #SCHEME_RED_BLUE_32}
     */
    public void setColorScheme(int scheme) {
        color_scheme = scheme;
        invalidate();
    }

    private void init() {
        leftShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        limit_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        limit_paint.setStrokeWidth(topx(2));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(topx(2), topx(1), topx(1), Color.BLACK);
        textPaint.setTextSize(topx(24));
        textPaint.setColor(Color.WHITE);

        // Measures a single "0" to get the side margin for the labels.
        textPaint.getTextBounds("0", 0, 1, textBounds);
        textBottomOffset = topx(24) * .5f;
        textSideOffset = textBounds.width();

        limit_height = topx(36);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Gives the layout editor preview a range to show.
        if (isInEditMode())
            setMaxMin(32, 12);
    }

    /**
     * normal range for limit is [0..1]
     */
    public float getUpperLimit() {
        // Turns the pixel position back into a relative value; with height 400 and position 100
        // this gives 0.75.
        return 1f - upper_limit_position / height;
    }

    /**
     * normal range for limit is [0..1]
     */
    public float getBottomLimit() {
        return 1f - bottom_limit_position / height;
    }

    /**
     * Takes effect only at the next draw, because this does not invalidate.
     */
    public void setScale(float kelvin) {
        scale = kelvin;
    }

    public void setFormatInt() {
        formatInt = true;
    }

    public void setFormatFloat() {
        formatInt = false;
    }

    public void setLogScale(boolean b) {
        logScale = b;
        invalidate();
    }

    public void setMaxMin(float max, float min) {
        maxV = max;
        minV = min;
        this.min = minV / maxV;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size is stored in fields, which onDraw and onTouchEvent read as the current
        // size.
        height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        leftShadowPaint.setShader(new LinearGradient(0, 0, topx(8), 0, Color
                .argb(127, 70, 70, 70), Color.argb(0, 0, 0, 0),
                Shader.TileMode.CLAMP));

        setMeasuredDimension(width, height);

        // Derives the pixels from the stored relatives, so a marker keeps its fraction across size
        // changes; relative 0.25 at height 800 gives y 600.
        upper_limit_position = (1f - upper_limit_relative) * height;
        bottom_limit_position = (1f - bottom_limit_relative) * height;

        // The flag is cleared before the call, so later measures do not report again.
        if (update_limits) {
            update_limits = false;
            // call the listener to update view with new limits
            if (onLimitsChangedListener != null) {
                onLimitsChangedListener.onLimitsChange(
                        getUpperLimit(),
                        getBottomLimit());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Local copies shadow the fields, so every label uses the scaled values.
        float maxV = this.maxV * scale;
        float minV = this.minV * scale;

        // Number of color bands between the limits; an unknown scheme keeps 16.
        int blocks_count = 16;
        switch (color_scheme) {
            case (SCHEME_RED_GREEN):
                blocks_count = 128;
                break;
            case (SCHEME_RED_BLUE_16):
                blocks_count = 16;
                break;
            case (SCHEME_RED_BLUE_32):
                blocks_count = 32;
                break;
            default:
                break;
        }
        // Pixel height of a gray band, at least 1; height 800 with 16 bands gives 50.
        int block_size = Math.max(1, height / blocks_count);
        float blockFraction = 1f / ((float) height / block_size);

        // Counts the whole gray bands that fit above the upper marker; at y 130 with bands of 50
        // this is 2.6, so two bands are drawn and the part from 100 to 130 is filled below.
        float blocks = upper_limit_position / block_size;
        int blocks_count_bw = (int) blocks;// count of bw blocks before upper limit
        for (int i = 0; i < blocks_count_bw; i++) {
            int pos = i * block_size;
            backgroundPaint
                    .setColor(calcColorGray(1f - (float) pos / height,
                            color_scheme));
            canvas.drawRect(0, pos, width, pos + block_size, backgroundPaint);
        }

        // The span between the limits is always split into exactly blocks_count bands of
        // fractional height; equal limits give bands of zero height.
        float colored_block_size = (bottom_limit_position - upper_limit_position) / blocks_count;
        for (int i = 0; i < blocks_count; i++) {
            float pos = upper_limit_position + i * colored_block_size;
            backgroundPaint
                    .setColor(calcColor(1f - (float) i / blocks_count, color_scheme));
            canvas.drawRect(0, pos, width, pos + colored_block_size, backgroundPaint);
        }
        // Fills the leftover strip between the last whole gray band and the upper marker.
        if (blocks > blocks_count_bw) {
            float pos = blocks_count_bw * block_size;
            backgroundPaint.setColor(calcColorGray(1f - pos / height,
                    color_scheme));
            canvas.drawRect(0, blocks_count_bw * block_size, width, upper_limit_position, backgroundPaint);
        }

        // One gray band sits right under the bottom marker, and the loop below fills the rest
        // upward from the view's bottom edge.
        backgroundPaint.setColor(calcColorGray(1f - bottom_limit_position / height, color_scheme));
        canvas.drawRect(0, bottom_limit_position, width, bottom_limit_position + block_size, backgroundPaint);

        float pos = height;
        blocks = block_size;
        // Height 800, bottom marker at 600, bands of 50: the loop draws at 750, 700 and 650, then
        // stops, because 650 is not greater than 650.
        while (pos > bottom_limit_position + blocks) {
            pos -= block_size;
            backgroundPaint.setColor(calcColorGray(1f - pos / height, color_scheme));
            canvas.drawRect(0, pos, width, pos + block_size, backgroundPaint);
        }

        // The bottom marker is a blue triangle whose base is on the left edge and whose tip is at
        // the center; it is filled first, then outlined in black.
        limit_paint.setColor(Color.rgb(64, 64, 255));
        limit_path.reset();
        limit_path.moveTo(0, bottom_limit_position + limit_height / 2);
        limit_path.lineTo(0, bottom_limit_position - limit_height / 2);
        limit_path.lineTo(width / 2, bottom_limit_position);
        limit_path.close();
        limit_paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(limit_path, limit_paint);
        limit_paint.setColor(Color.rgb(0, 0, 0));
        limit_paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(limit_path, limit_paint);

        // draw upper limit triangle
        limit_paint.setColor(Color.rgb(255, 64, 64));
        // Create a closed triangle in right side of view
        limit_path.reset();
        // The upper marker mirrors it in red on the right edge.
        limit_path.moveTo(width, upper_limit_position + limit_height / 2);
        limit_path.lineTo(width, upper_limit_position - limit_height / 2);
        limit_path.lineTo(width / 2, upper_limit_position);
        limit_path.close();
        limit_paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(limit_path, limit_paint);
        limit_paint.setColor(Color.rgb(0, 0, 0));
        limit_paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(limit_path, limit_paint);

        // scale text
        textPaint.setTextSize(topx(24));
        int sections_count = 4;
        // Vertical gap between the four labels: the height, less the bottom margin and the text
        // height, split into three steps.
        int pixels_step = (int) ((height - textBottomOffset * 1.5f - textBounds
                .height()) / (float) (sections_count - 1));
        float stp = Math.abs(maxV - minV) / (sections_count - 1);
        for (int i = 0; i < sections_count; i++) {
            float value;
            // In log mode the value comes from ColorScale.value at the fractions 0, 1/3, 2/3 and
            // 1; otherwise the values are evenly spaced from minV.
            if (logScale)
                value = ColorScale.value(true, minV, maxV, i
                        / (float) (sections_count - 1));
            else
                value = minV + i * stp;
            String text;
            if (!formatInt)
                text = String.format(
                        Locale.US,
                        (scale < 100 && scale > 0.01) ? "%.2f" : "%.1f",
                        value);
            else
                text = String.format(Locale.US, "%.0f", value);
            int textLen = text.length();
            textPaint.getTextBounds(text, 0, textLen, textBounds);
            // Shrinks the text 0.1 px at a time until the label fits inside the margin; the
            // smaller size carries on to the next labels in this draw, and is reset only at the
            // start of the next draw.
            while (textBounds.width() > width - textSideOffset
                    && textPaint.getTextSize() > .1f) {
                textPaint.setTextSize(textPaint.getTextSize() - .1f);
                textPaint.getTextBounds(text, 0, textLen, textBounds);
            }
            // Label 0 (minV) is drawn at the bottom, and each later label one step higher.
            canvas.drawText(text, width / 2, height - pixels_step * i
                    - textBottomOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                // A second touch down during a drag is ignored.
                if (limit_is_moving != 0)
                    break;
                // make some rect around limit to detect touches
                float bb_height = limit_height, bb_width = width;
                // limits close to each other share the width
                if (Math.abs(bottom_limit_position - upper_limit_position) <= limit_height)
                    bb_width = bb_width / 2;

                // If the bottom triangle runs past the bottom edge, its box reaches a full
                // limit_height above the marker; otherwise half.
                bb_height = (bottom_limit_position + limit_height / 2 > height) ? bb_height
                        : bb_height / 2;
                bottom_limit_bb.bottom = bottom_limit_position + limit_height
                        / 2;

                // The bottom box spans from position minus bb_height down to half a triangle
                // below, on the left half when the limits are close, and full width otherwise.
                bottom_limit_bb.top = bottom_limit_position - bb_height;
                bottom_limit_bb.left = 0;
                bottom_limit_bb.right = bb_width;

                // Likewise, an upper triangle that runs past the top edge gets a full limit_height
                // of box below it.
                bb_height = (upper_limit_position - limit_height / 2 < 0) ? limit_height
                        : limit_height / 2;

                upper_limit_bb.bottom = upper_limit_position + bb_height;
                upper_limit_bb.top = upper_limit_position - limit_height / 2;
                // The upper box sits on the right, matching the side of its triangle.
                upper_limit_bb.left = width - bb_width;
                upper_limit_bb.right = width;

                float x = event.getX(), y = event.getY();
                // The upper box is tested first, so a touch inside both boxes picks the upper
                // marker.
                if (upper_limit_bb.contains(x, y)) {
                    upper_limit_offset = y - upper_limit_position;
                    limit_is_moving = 1;
                    if (onTouchListener != null)
                        onTouchListener.onTouch(getUpperLimit(), getBottomLimit(),
                                true, false);
                    break;
                } else if (bottom_limit_bb.contains(x, y)) {
                    bottom_limit_offset = y - bottom_limit_position;
                    limit_is_moving = 2;
                    if (onTouchListener != null)
                        onTouchListener.onTouch(getUpperLimit(), getBottomLimit(),
                                false, false);
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
            case (MotionEvent.ACTION_UP):
                // When a drag ends or is cancelled, the touch listener is called with release set
                // to true, and the limits listener is called exactly once per drag.
                if (limit_is_moving != 0) {
                    if (onTouchListener != null) {
                        onTouchListener.onTouch(getUpperLimit(),
                                getBottomLimit(), true,
                                true);
                    }
                    if (onLimitsChangedListener != null) {
                        onLimitsChangedListener.onLimitsChange(
                                getUpperLimit(),
                                getBottomLimit());
                    }
                }
                limit_is_moving = 0;
                break;
            case (MotionEvent.ACTION_MOVE):
                if (limit_is_moving == 1) {
                    // Clamps the marker to 0..height, then keeps it at or above the bottom marker,
                    // so upper position ≤ bottom position.
                    upper_limit_position = event.getY() + upper_limit_offset;
                    if (upper_limit_position < 0)
                        upper_limit_position = 0;
                    if (upper_limit_position > height)
                        upper_limit_position = height;
                    if (upper_limit_position > bottom_limit_position)
                        upper_limit_position = bottom_limit_position;
                    // Saves the new pixels as relatives, so a later measure or saved state keeps
                    // the dragged place.
                    syncLimitRelativesFromPositions();
                    if (onTouchListener != null) {
                        onTouchListener.onTouch(
                                getUpperLimit(),
                                getBottomLimit(),
                                true,
                                false);
                    }
                } else if (limit_is_moving == 2) {
                    // The same clamps in mirror order: inside the view, and never above the upper
                    // marker.
                    bottom_limit_position = event.getY() + bottom_limit_offset;
                    if (bottom_limit_position > height)
                        bottom_limit_position = height;
                    if (bottom_limit_position < 0)
                        bottom_limit_position = 0;
                    if (bottom_limit_position < upper_limit_position)
                        bottom_limit_position = upper_limit_position;
                    syncLimitRelativesFromPositions();
                    if (onTouchListener != null) {
                        onTouchListener.onTouch(
                                getUpperLimit(),
                                getBottomLimit(),
                                false,
                                false);
                    }
                } else
                    break;
                invalidate();
                break;
        }
        // Returns true for every event, so the view keeps getting the rest of the gesture.
        return true;
    }

    /**
     * Calculate gray color components for value from 0(black) to 1(white)
     */
    private int calcColorGray(float value, int scheme) {
        // Returns an opaque ARGB int with equal red, green and blue channels.
        int dest;
        int gray = 0;
        int alfa = 255 << 24;

        // Clamps the input to 0..1 first.
        if (value > 1f)
            value = 1f;
        if (value < 0)
            value = 0;
        if (scheme == 0) {
            // map input value on a gray scale.
            gray = (int) (255 * value) | (int) (255 * value) << 8
                    | (int) (255 * value) << 16;

            dest = alfa | gray;
            return dest;
        } else {
            int colorsCount;
            if (scheme == SCHEME_RED_BLUE_16)
                colorsCount = 16;
            else if (scheme == SCHEME_RED_BLUE_32)
                colorsCount = 32;
            else
                colorsCount = 1;

            // Other schemes quantize to colorsCount steps; with 16 steps, 0.53 becomes step 8,
            // that is 0.5. An unknown scheme uses one step, so only value 1 gives white and the
            // rest give black.
            int step = (int) (value * colorsCount);
            value = (float) step / (float) colorsCount;

            gray = (int) (value * 255) | (int) (value * 255) << 8
                    | (int) (255 * value) << 16;

            dest = alfa | gray;
            return dest;
        }
    }

    /**
     * Calculate rgb color components for value from 0 to 1
     */
    private int calcColor(float value, int scheme) {
        int dest;
        int r, g, b;
        int alfa = 255 << 24;
        if (value > 1f)
            value = 1f;
        if (value < 0)
            value = 0;
        // Scheme 0 goes from green through yellow to red: below 0.5 green stays full while red
        // rises (0.25 gives red 127); above 0.5 red stays full while green falls (0.75 gives green
        // 127).
        if (scheme == 0) {
            // green => yellow => red
            if (value < .5f) {
                g = 0xff;
                value /= .5f;
                r = (int) (value * 255);
            } else {
                r = 0xff;
                value = (value - .5f) / .5f;
                g = (int) ((1 - value) * 255);
            }
            b = 0;
            dest = alfa | r << 16 | g << 8 | b;
            return dest;
        } else {
            int colorsCount;
            if (scheme == SCHEME_RED_BLUE_16)
                colorsCount = 16;
            else if (scheme == SCHEME_RED_BLUE_32)
                colorsCount = 32;
            else
                colorsCount = 1;

            // Quantizes as in calcColorGray, then maps to v in -1..1; value 0.5 gives v 0, which
            // gives red 127, green 255 and blue 127.
            int step = (int) (value * colorsCount);
            value = (float) step / (float) colorsCount;
            // map to range -1..1
            double v = 2 * value - 1;
            r = (int) (255 * red(v));
            g = (int) (255 * green(v));
            b = (int) (255 * blue(v));
            dest = alfa | r << 16 | g << 8 | b;
            return dest;
        }
    }

    /**
     * 0 below -0.33, rises in a line to 1 at 0.33, and stays 1 above that.
     */
    private double red(double v) {
        double r = .33; // red zero crossing
        if (v < -r)
            return 0;
        if (v < r)
            return interpolate(v, 0, -r, 1, r);
        return 1;
    }

    /**
     * Rises from 0 at -1 to 1 at -0.33, stays 1 up to 0.33, then falls to 0 at 1.
     */
    private double green(double v) {
        double g = 0.33; // green zero crossing
        double h = 1; // half-width
        if (v < -h)
            return 0;
        if (v < -g)
            return interpolate(v, 0, -h, 1, -g);
        if (v < g)
            return 1;
        if (v <= h)
            return interpolate(v, 1, g, 0, h);
        return 1;
    }

    /**
     * 1 below -0.33, falls in a line to 0 at 0.33, and stays 0 above that.
     */
    private double blue(double v) {
        double b = 0.33; // blue zero crossing
        if (v < -b)
            return 1;
        if (v < b)
            return interpolate(v, 1, -b, 0, b);
        return 0;
    }

    /**
     * This is linear interpolation function
     */
    private double interpolate(double val, double y0, double x0, double y1,
                               double x1) {
        // Evaluates at val the line through (x0,y0) and (x1,y1), with no clamping; the callers
        // only pass val inside [x0,x1].
        return (val - x0) * (y1 - y0) / (x1 - x0) + y0;
    }

    /**
     * Converts dp to pixels with the display density and cuts off the fraction; 24 dp at density 2
     * gives 48.
     */
    private int topx(int dp) {
        final Resources r = this.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
    }

    public void setOnLimitsChangedListener(
            OnLimitsChangedListener onLimitsChangedListener) {
        this.onLimitsChangedListener = onLimitsChangedListener;
    }

    private OnLimitsChangedListener onLimitsChangedListener;

    /**
     * Called with relative limits at the first measure and at the end of each drag.
     */
    public interface OnLimitsChangedListener {

        /**
         * Interface to handle updates to limits position in view
         *
         * @param upperLimit  normal range is [0..1]
         * @param bottomLimit normal range is [0..1]
         */
        void onLimitsChange(float upperLimit, float bottomLimit);
    }

    /**
     * set limits positions, view will re-draw
     */
    public void setPositions(float _upper_limit, float _bottom_limit) {
        // Relative values, with 1 at the top. Before the first measure height is 0, so the pixels
        // come out 0, but onMeasure rebuilds them from the stored relatives. No listener is
        // called.
        upper_limit_relative = _upper_limit;
        bottom_limit_relative = _bottom_limit;
        upper_limit_position = (1f - upper_limit_relative) * height;
        bottom_limit_position = (1f - bottom_limit_relative) * height;

        invalidate();
    }

    private void syncLimitRelativesFromPositions() {
        // Before measuring, a zero height would divide by zero, so the relatives are left as they
        // are.
        if (height <= 0) {
            return;
        }
        upper_limit_relative = 1f - upper_limit_position / height;
        bottom_limit_relative = 1f - bottom_limit_position / height;
    }

    /**
     * Save view state
     **/
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState savedState = new SavedState(superState);

        // Stores the relative values, not the pixels, so a restore works at any view size.
        savedState.upper_limit = upper_limit_relative;
        savedState.bottom_limit = bottom_limit_relative;
        return savedState;
    }

    /**
     * restore saved view
     **/
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of another type goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        setPositions(savedState.upper_limit, savedState.bottom_limit);
    }

    /**
     * Parcelable holder for the two relative limits, next to the superclass state.
     */
    static class SavedState extends View.BaseSavedState {
        float upper_limit;
        float bottom_limit;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match the write order in writeToParcel.
            upper_limit = in.readFloat();
            bottom_limit = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(upper_limit);
            out.writeFloat(bottom_limit);
        }

        /**
         * Android uses this creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * @param upper_limit is true if upper limit is currently moving
     */
    public interface OnTouchListener {
        /**
         * release is true only for the call made when the finger lifts or the gesture is
         * cancelled.
         */
        void onTouch(float upperLimit, float bottomLimit, boolean upper_limit,
                     boolean release);
    }

    /**
     * Overloads View's setOnTouchListener with this class's own listener type; the View listener
     * is not changed.
     */
    public void setOnTouchListener(HeatScaleView.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }
}
