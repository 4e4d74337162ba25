/*
 * Draws a vertical bar gauge on either a decade-based logarithmic scale or a linear scale of four
 * sections, and eases the shown value toward a target. setValue clamps the value and picks the
 * scale range (maxValue, sectionsCount, linearScaleStep), which onDraw then uses for tick lines,
 * labels, the gradient bar and the marker bands. onMeasure must run before drawing because it
 * turns the view size into pixel paddings, text size and gradients. A Runnable reposts itself
 * every 100 ms to animate, and the host stops and restarts it through onPause and onResume.
 */
package custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import java.util.Locale;

/**
 * Вертикальный линейно-логарифмический индикатор
 */
public class LinearLogGauge extends View {
    private static final String LOG_TAG = "LinearLogGauge";

    private int smallLineColor;
    private int bigLineColor;
    private int textColor;

    private int greenRectColor1;
    private int greenRectColor2;
    private int redRectColor1;
    private int redRectColor2;

    private int thresholdColor;

    private float bigLineWidth;
    private float smallLineWidth;

    private Paint smallLinePaint;
    private Paint bigLinePaint;
    private Paint textPaint;
    private Paint greenRectanglePaint;
    private Paint redRectanglePaint;
    private Paint markerPaint;

    private float canvasWidth, canvasHeight;

    /**
     * Target stored by setValueAnimate; the animation loop moves gaugeValue toward it, so the
     * drawn value lags behind it.
     */
    private float newGaugeValue;    // наше новое значение, нужно для анимации
    private float gaugeValue;       // текущее значение

    /**
     * Every scale label is divided by this before printing, and a value above 1 also switches
     * labels to decimal formats.
     */
    private float divider = 1;

    /**
     * On the log scale this is 100, 1000, 10000 or 100000; on the linear scale it is
     * linearScaleStep times sectionsCount.
     */
    private float maxValue;         // максимальное значение, зависит от gaugeValue
    /**
     * On the log scale this equals log10(maxValue), so each section is one decade; on the linear
     * scale setValue fixes it at 4.
     */
    private int sectionsCount = 1;    // кол-во секций (десятки, сотни, тысячи и т.д.)

    /**
     * Fractions of the canvas size; onMeasure turns them into the Px fields below.
     */
    private final float scaleLeftRightPadding = 0.08f; // 8%
    private final float scaleUpDownPadding    = 0.05f; // 5%
    @SuppressWarnings("unused")
	private final float cursorPaddingLeftRight= 0.04f; // 4%
    private final float textSizePercent     = 0.15f; // 15%
    private final float textBottomMargin    = 0.03f; // 3%

    private float scaleLeftRightPaddingPx;      // pixel values on our canvas
    private float scaleUpDownPaddingPx;
    private float textBottomMarginPx;

    /**
     * Marker levels in gauge units, one per entry of marker_colors, with 0 meaning unset. The bar
     * is split at the smallest one only when all three are at least 1.
     */
    private float [] markers = {0,0,0};
    private int [] marker_colors = {0,0,0};

    private boolean linear = false; // use linear scale

    // animate thread
    private Runnable animateThread = new Runnable() {
        // Each tick moves gaugeValue 3.5% of the remaining gap toward the target. For example,
        // going from 1 toward 101 it reaches 4.5 and then about 7.9, so it slows as it nears the
        // target. Within 0.01 of the target it stops redrawing, but it still reposts itself every
        // 100 ms until onPause removes it.
        public void run() {
            if (Math.abs(newGaugeValue - gaugeValue) > 0.01f)
            {
                if (newGaugeValue > gaugeValue)
                    gaugeValue += (newGaugeValue - gaugeValue) * 0.035f;
                if (newGaugeValue < gaugeValue)
                    gaugeValue -= (gaugeValue - newGaugeValue) * 0.035f;

                // Going through setValue re-clamps the value and can change the scale range as it
                // crosses a boundary.
                setValue(gaugeValue);
                invalidate();
            }
            postDelayed(this, 100);
        }
    };

    public LinearLogGauge(Context context) {
        super(context);
        // This constructor skips loadAttrs, so the color and width fields are still 0 when init
        // copies them into the Paints.
        init();
    }

    public LinearLogGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must load before init, because init copies the loaded colors and widths into
        // the Paints.
        loadAttrs(attrs);
        init();
    }

    public LinearLogGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttrs(attrs);
        init();
    }

    /**
     * Load attributes of this view from the layout
     */
    private void loadAttrs(AttributeSet attrs) {
        // get styleable attrs and attach to this view
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.LinearLogGauge, 0, 0);

        // Each color falls back to an app color resource, and both line widths default to 2 px.
        try {
            smallLineColor = arr.getColor(R.styleable.LinearLogGauge_smallLineColor,
                    ContextCompat.getColor(getContext(), R.color.gauge_small_line));

            bigLineColor = arr.getColor(R.styleable.LinearLogGauge_bigLineColor,
                    ContextCompat.getColor(getContext(), R.color.gauge_big_line));

            textColor = arr.getColor(R.styleable.LinearLogGauge_scaleTextColor,
                    ContextCompat.getColor(getContext(), R.color.gauge_scale_text));

            greenRectColor1 = arr.getColor(R.styleable.LinearLogGauge_greenRectColor1,
                    ContextCompat.getColor(getContext(), R.color.gauge_bar_bottom));

            greenRectColor2 = arr.getColor(R.styleable.LinearLogGauge_greenRectColor2,
                    ContextCompat.getColor(getContext(), R.color.gauge_bar_top));

            smallLineWidth  = arr.getDimensionPixelSize(R.styleable.LinearLogGauge_smallLineWidth, 2);
            bigLineWidth    = arr.getDimensionPixelSize(R.styleable.LinearLogGauge_bigLineWidth, 2);

            redRectColor1 = arr.getColor(R.styleable.LinearLogGauge_redRectColor1,
                    ContextCompat.getColor(getContext(), R.color.red_400));

            redRectColor2 = arr.getColor(R.styleable.LinearLogGauge_redRectColor2,
                    ContextCompat.getColor(getContext(), R.color.red_900));

        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            arr.recycle();
        }
    }

    /**
     * Initialize variables and draw first time
     */
    private void init() {
        // Marker colors by index: setMarker(val, 0) draws in the first color and index 2 in the
        // last.
        marker_colors[0] = ContextCompat.getColor(getContext(), R.color.yellow_400);
        marker_colors[1] = ContextCompat.getColor(getContext(), R.color.orange_500);
        marker_colors[2] = ContextCompat.getColor(getContext(), R.color.red_500);

        // инициализируем наши Paints
        smallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallLinePaint.setStyle(Paint.Style.STROKE);
        smallLinePaint.setStrokeWidth(smallLineWidth);
        smallLinePaint.setColor(smallLineColor);

        bigLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bigLinePaint.setStyle(Paint.Style.STROKE);
        bigLinePaint.setStrokeWidth(bigLineWidth);
        bigLinePaint.setColor(bigLineColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Shadow with a 2 dp blur, offset 1 dp right and down, converted to pixels through topx.
        textPaint.setShadowLayer(topx(2), topx(1), topx(1), ContextCompat.getColor(getContext(), R.color.app_text_shadow));

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.FILL);

        greenRectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenRectanglePaint.setStyle(Paint.Style.FILL);

        redRectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redRectanglePaint.setStyle(Paint.Style.FILL);

        // The layout editor shows a fixed linear preview at 3800 (range 4000, step 1000) and
        // starts no animation. At run time the gauge starts at 1 with the loop targeting 1 and a
        // first marker at 8.
        if (isInEditMode())
        {
            setDivider(1);

            setLinear(true);
            float val = 3800;
            setValue(val);
        }
        else
        {
            newGaugeValue = 1;
            post(animateThread);
            setDivider(1);

            setValue(1);

            setMarker(8, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, so the gauge fills
        // whatever its parent offers.
        final int _height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int _width  = getDefaultSize(getSuggestedMinimumWidth(),  widthMeasureSpec);

        // initialize our field values
        canvasHeight = _height;
        canvasWidth  = _width;

        // For example, a 200×1000 px view gives 16 px side padding, 50 px top and bottom padding,
        // a 6 px label margin and 30 px text.
        scaleLeftRightPaddingPx = canvasWidth   * scaleLeftRightPadding;
        scaleUpDownPaddingPx    = canvasHeight  * scaleUpDownPadding;
        textBottomMarginPx      = canvasWidth   * textBottomMargin;

        // Text is 15% of the width. The two gradients set next run vertically over the whole view,
        // color2 at the top edge and color1 at the bottom, so a bar shows only the part of the
        // gradient it covers.
        textPaint.setTextSize(canvasWidth * textSizePercent);

        // green rect gradient
        greenRectanglePaint.setShader(new LinearGradient(
                0, 0, 0, canvasHeight,
                greenRectColor2, greenRectColor1,
                Shader.TileMode.CLAMP));

        // red rect gradient
        redRectanglePaint.setShader(new LinearGradient(
                0, 0, 0, canvasHeight,
                redRectColor2, redRectColor1,
                Shader.TileMode.CLAMP));

        setMeasuredDimension(_width, _height);
    }

    /**
     * When true, onDraw wraps all drawing in a save, a 10 degree rotate and a restore.
     */
    private boolean horizontalOrientation = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The scale spans the height minus top and bottom padding, split evenly among the
        // sections. For example, 1000 px with 50 px padding and 3 sections gives 900 px, or 300 px
        // per section.
        final float scaleHeight = (canvasHeight - scaleUpDownPaddingPx*2);
        final float sectionHeight = scaleHeight / sectionsCount;
        float y = 0;

        if (horizontalOrientation) {
            canvas.save();
            canvas.rotate(10);
        }

        float greenRectLeftRightMargin;
        if (!linear) {
            // draw logarithmic scale
            for (int i = 0; i != sectionsCount; i++) {
                // draw scale lines of one decade
                for (int j = i > 0 ? 2 : 1; j != 11; j++) {
                    // Tick j of decade i sits log10(j) of a section above that decade's base, so
                    // j=2 lands at about 0.30 of it. Decades after the first start at j=2 because
                    // their j=1 line is the previous decade's j=10 line.
                    y = canvasHeight - smallLineWidth*0 - scaleUpDownPaddingPx - sectionHeight * i
                            - (float) Math.log10(j) * sectionHeight;

                    Paint paint;
                    if (j == 10) // big line
                        paint = bigLinePaint;
                    else
                        paint = smallLinePaint;

                    // Decade lines (j=10) use the big paint across the full width; the other ticks
                    // are inset by the side padding.
                    float leftRightPadding = j == 10 ? 0 : scaleLeftRightPaddingPx;
                    canvas.drawLine(leftRightPadding, y, canvasWidth - leftRightPadding, y, paint);
                }
            }

            // draw green rect
            greenRectLeftRightMargin = scaleLeftRightPaddingPx * 2;

            // The bar is limited at the smallest marker. The split runs only when that minimum is
            // at least 1 after truncation, so a single unset (0) marker turns off both the red
            // part and the marker bands.
            float marker = Float.MAX_VALUE;
            for (int i = 0; i < markers.length; i ++) {
                if (markers[i] < marker)
                    marker = markers[i];
            }

            if ((int) marker > 0) {
                float val = gaugeValue;
                if (gaugeValue > marker)
                    val = marker;

                // The height fraction is log10(val)/log10(maxValue), the same mapping as the ticks
                // because sectionsCount equals log10(maxValue). For example, val 10 with maxValue
                // 1000 fills a third of the scale.
                y = scaleUpDownPaddingPx + scaleHeight - (float) (Math.log10(val)/Math.log10(maxValue)) * scaleHeight;
                canvas.drawRect(
                        greenRectLeftRightMargin,
                        y,
                        canvasWidth - greenRectLeftRightMargin,
                        canvasHeight - scaleUpDownPaddingPx - bigLineWidth,
                        greenRectanglePaint);

                // When the value passes the marker, the stretch from the marker level up to the
                // value is drawn in red on top of the green bar.
                if (gaugeValue > marker) {
                    y = scaleUpDownPaddingPx + scaleHeight - (float) (Math.log10(gaugeValue)/Math.log10(maxValue)) * scaleHeight;
                    canvas.drawRect(
                            greenRectLeftRightMargin,
                            y,
                            canvasWidth - greenRectLeftRightMargin,
                            scaleUpDownPaddingPx + scaleHeight - (float) (Math.log10(val)/Math.log10(maxValue)) * scaleHeight,
                            redRectanglePaint);
                }

                for (int i = 0; i < markers.length; i ++) {
                    float value = markers[i];
                    // Each band is four big-line widths thick, centered on its level and spanning
                    // the full width; levels above the current maxValue are skipped.
                    if (value > 0 && value <= maxValue) {
                        y = scaleUpDownPaddingPx + scaleHeight - (float) (Math.log10(value) / Math.log10(maxValue)) * scaleHeight;
                        float l = bigLineWidth * 4;
                        markerPaint.setColor(marker_colors[i]);
                        canvas.drawRect(
                                0,
                                y - l/2,
                                canvasWidth,
                                y + l/2,
                                markerPaint);
                    }
                }
            } else {
                y = scaleUpDownPaddingPx + scaleHeight - (float) (Math.log10(gaugeValue) / Math.log10(maxValue)) * scaleHeight;
                canvas.drawRect(
                        greenRectLeftRightMargin,
                        y,
                        canvasWidth - greenRectLeftRightMargin,
                        canvasHeight - scaleUpDownPaddingPx - bigLineWidth,
                        greenRectanglePaint);
            }

            // draw scale numbers
            int scaleCounter = 1;
            // A label sits at each of the sectionsCount+1 decade boundaries, showing 1, 10, 100
            // and so on. With a divider of 100 they read 0.01, 0.1, 1 and 10: two decimals at the
            // bottom, one at 10 and none above.
            for (int i = 0; i != sectionsCount + 1; i++) {
                y = canvasHeight - smallLineWidth - scaleUpDownPaddingPx - i * sectionHeight;
                // Text is right-aligned, so each label ends two side paddings left of the right
                // edge and sits a small margin above its line.
                float pos = canvasWidth - scaleLeftRightPaddingPx*2;

                if (divider > 1) {
                    String format = "%.0f"; // без числа после запятой
                    if (scaleCounter == 1)  // два
                        format = "%.2f";
                    if (scaleCounter == 10) // одно
                        format = "%.1f";
                    canvas.drawText(String.format(Locale.US, format, scaleCounter / divider), pos, y - textBottomMarginPx, textPaint);
                } else
                    canvas.drawText(Integer.toString(scaleCounter), pos, y - textBottomMarginPx, textPaint);
                scaleCounter *= 10;
            }
        } else {
            // normal continuous scale

            int lines = 10, step = 1;

            // draw scale
            for (int i = 0; i != sectionsCount; i++) {
                // draw small lines
                for (int j = i > 0 ? step : 0; j != lines; j+=step) {
                    // Each section gets ten evenly spaced small ticks. Only the first section
                    // draws the baseline at j=0, because for later sections the previous section's
                    // big line is already there.
                    y = canvasHeight - scaleUpDownPaddingPx - sectionHeight * i
                            - (float) j / lines * sectionHeight;
                    canvas.drawLine(scaleLeftRightPaddingPx, y, canvasWidth - scaleLeftRightPaddingPx, y, smallLinePaint);
                }

                // A full-width big line marks the top of each section.
                y = canvasHeight - scaleUpDownPaddingPx - sectionHeight * i - sectionHeight;
                canvas.drawLine(0, y, canvasWidth, y, bigLinePaint);
            }

            // draw green rect
            greenRectLeftRightMargin = scaleLeftRightPaddingPx * 2;

            float marker = Float.MAX_VALUE;
            for (int i = 0; i < markers.length; i ++) {
                if (markers[i] < marker)
                    marker = markers[i];
            }

            // Same marker logic as the log branch, but heights are linear in value/maxValue; for
            // example, 3000 of 4000 fills three quarters of the scale.
            if ((int) marker > 0) {
                float val = gaugeValue;
                if (gaugeValue > marker)
                    val = marker;

                y = scaleUpDownPaddingPx + scaleHeight - val / maxValue * scaleHeight;
                canvas.drawRect(
                        greenRectLeftRightMargin,
                        y,
                        canvasWidth - greenRectLeftRightMargin,
                        canvasHeight - scaleUpDownPaddingPx - bigLineWidth,
                        greenRectanglePaint);

                if (gaugeValue > marker) {
                    y = scaleUpDownPaddingPx + scaleHeight - gaugeValue / maxValue * scaleHeight;
                    canvas.drawRect(
                            greenRectLeftRightMargin,
                            y,
                            canvasWidth - greenRectLeftRightMargin,
                            scaleUpDownPaddingPx + scaleHeight - val / maxValue * scaleHeight,
                            redRectanglePaint);
                }

                for (int i = 0; i < markers.length; i ++) {
                    float value = markers[i];
                    if (value > 0 && value <= maxValue) {
                        y = scaleUpDownPaddingPx + scaleHeight - value / maxValue * scaleHeight;
                        float l = bigLineWidth * 4;
                        markerPaint.setColor(marker_colors[i]);
                        canvas.drawRect(
                                0,
                                y - l/2,
                                canvasWidth,
                                y + l/2,
                                markerPaint);
                    }
                }
            } else {
                y = scaleUpDownPaddingPx + scaleHeight - gaugeValue / maxValue * scaleHeight;
                canvas.drawRect(
                        greenRectLeftRightMargin,
                        y,
                        canvasWidth - greenRectLeftRightMargin,
                        canvasHeight - scaleUpDownPaddingPx - bigLineWidth,
                        greenRectanglePaint);
            }

            // draw scale numbers
            int scaleCounter = 0;
            // Labels run 0, step, 2·step and so on up to maxValue at the sectionsCount+1
            // boundaries. With a divider above 1 they show one decimal; otherwise they show the
            // quotient truncated to an integer.
            for (int i = 0; i != sectionsCount + 1; i++) {
                y = canvasHeight - smallLineWidth - scaleUpDownPaddingPx - i * sectionHeight;
                float pos = canvasWidth - scaleLeftRightPaddingPx*2;
                float value = scaleCounter / divider;
                if (divider > 1) {
                    String format = "%.1f";
                    canvas.drawText(String.format(Locale.US, format, value), pos, y - textBottomMarginPx, textPaint);
                } else
                    canvas.drawText(Integer.toString((int) value), pos, y - textBottomMarginPx, textPaint);
                scaleCounter += linearScaleStep;
            }
        }

        if (horizontalOrientation) {
            canvas.restore();
        }
    }

    /**
     * Value per section on the linear scale, a power of ten chosen by setValue and also used for
     * the labels.
     */
    private int linearScaleStep = 10;

    /**
     * Устанавливаем значение для индикатора
     *
     * @param value Значение
     */
    public void setValue(float value) {
        // нулевые значения не показываем
        gaugeValue = value < 1 ? 1 : value;

        // Values below 1 have just been raised to 1, which keeps log10 of the value at 0 or above
        // in onDraw. The log range is the smallest power of ten from 100 to 100000 that holds the
        // value, with one section per decade: 250 gives maxValue 1000 and 3 sections, and anything
        // above 100000 is clamped to it.
        if (!linear) {
            sectionsCount = 2;
            maxValue = 100;

            if (gaugeValue > 100) {
                maxValue = 1000;
                sectionsCount = 3;
            }

            if (gaugeValue > 1000) {
                maxValue = 10000;
                sectionsCount = 4;
            }

            if (gaugeValue > 10000) {
                maxValue = 100000;
                sectionsCount = 5;
            }

            if (gaugeValue > maxValue)
                gaugeValue = maxValue;
        } else {
            // linear scale
            int max = 100000;

            if (gaugeValue > max)
                gaugeValue = max;

            // The linear step is the largest power of ten not above twice the value, and at least
            // 10 because the doubled value is raised to 40; the range is four steps. For example,
            // 3800 doubles to 7600, giving step 1000 and range 4000.
            double max_v = gaugeValue*2;
            if (max_v < 1)
                max_v = 1;
            if (max_v < 40)
                max_v = 40;

            int power = (int) Math.log10(max_v);

            sectionsCount = 4;

            linearScaleStep = (int) Math.pow(10, power);
            if (linearScaleStep < 1)
                linearScaleStep = 1;

            maxValue = linearScaleStep*sectionsCount;

            // If four steps still fall short, the step grows tenfold. For example, 45 doubles to
            // 90, and step 10 gives 40, which is below 45, so the step becomes 100 and the range
            // 400.
            if (maxValue < gaugeValue) {
                // increase power
                linearScaleStep = (int) Math.pow(10, power+1);
                maxValue = linearScaleStep*sectionsCount;
            }
        }
    }

    /**
     * Устанавливаем значение для индикатора со анимацией
     *
     * @param value Значение
     */
    public void setValueAnimate(float value) {
        // Only stores the target; the running loop carries the shown value there, so nothing moves
        // while onPause has the loop stopped.
        newGaugeValue = value;
    }

    /**
     * Делим все значения шкалы на делитель
     *
     * @param divider Делитель
     */
    public void setDivider(float divider){
        // Changes only the label text, not bar heights or markers, and shows at the next redraw.
        this.divider = divider;
    }

    /**
     * Делитель значений шкалы
     *
     * @return divider Делитель
     */
    public float getDivider(){
        return divider;
    }


    /**
     * Задать новый маркер того, куда не дать залезть зеленой полоске
     *
     * @param val Уровень маркера
     * @param index Индекс (0..2)
     */
    public void setMarker(float val, int index) {
        // Level is in gauge units, and index must be 0, 1 or 2 to match markers and marker_colors.
        // Nothing is invalidated here, so the change appears at the next redraw.
        markers[index] = val;
    }

    /**
     * Translates dp to pixels
     *
     * @param dp value in dp
     * @return px
     */
    private int topx(int dp) {
        // The result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Stops the animation loop; the host pairs this with onResume to pause and restart it.
     */
    public void onPause() {
        removeCallbacks(animateThread);
    }
    public void onResume(){
        post(animateThread);
    }

    public boolean isLinear() {
        return linear;
    }

    public void setLinear(boolean linear) {
        // Switching mode reruns setValue on the current value so the range and section count fit
        // the new scale, with the loop paused around the change.
        onPause();
        this.linear = linear;
        maxValue = 0.001f;
        setValue(gaugeValue);
        onResume();
    }
}
