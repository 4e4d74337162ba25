/*
 * A custom Android View that draws a rolling time-series chart: a grid, a gradient-filled area
 * under the line of recent samples, time labels along the bottom and value labels on the right.
 * Callers push samples with addPoint, which keeps at most maxPointsCount entries by dropping the
 * oldest. onMeasure turns the width-relative sizes into pixel stroke widths, text size and the
 * gradient shader. onDraw then copies the sample values, scales them against their current maximum
 * and builds one path that is both filled and stroked.
 */
package custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimePlot2 extends View {

    private Paint gradientPaint;
    private Paint verticalLinesPaint;
    private Paint horLinesPaint;
    private Paint scaleTextPaint;

    private Paint gaugeValuePaint;
    private Paint graphLinePaint;
    private Paint pathPaint;

    private int gradientBottomColor;
    private int gradientTopColor;
    private int graphLineColor;
    private int scaleLinesColor;
    private int scaleTextColor;

    /**
     * These three are fractions of the view width, not pixels; for example 0.03 on a 1000 px wide
     * view gives 30 px text.
     */
    private float scaleTextSize;
    private float scaleLineWidth;
    private float graphLineWidth;

    // the number of x sections
    private int xSectionsCount = 3;
    // the number of y sections
    private int ySectionsCount = 7;
    /**
     * Cap on stored samples; addPoint evicts from the front to stay under it.
     */
    private int maxPointsCount = 101;

    /**
     * Assumed spacing between samples, used only to space the time labels.
     */
    private long timeStepMillis = 1;
    private float maxPoint = 0;
    private float canvasHeight, canvasWidth;
    private float graphHeight;

    private Path path = new Path();

    /**
     * Multiplier for the value labels: 1 when uSvh(true), 100 otherwise.
     */
    private float coeff = 1;
    private boolean usvh_enabled;
    /**
     * Raw samples in arrival order; points is rebuilt from their y values on every draw.
     */
    private List<Point> graphData = new ArrayList<>();
    private List<Float> points = new ArrayList<>();
    private int textHeight;

    private Rect textBounds = new Rect();

    /**
     * This constructor skips loadAttrs, so every color field stays 0 and every size fraction stays
     * 0.
     */
    public TimePlot2(Context context) {
        super(context);

        initialize();
    }

    public TimePlot2(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttrs(attrs);
        initialize();
    }

    public TimePlot2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttrs(attrs);
        initialize();
    }

    /**
     * Paint colors are copied from the fields here, so loadAttrs must already have run; stroke
     * widths and text size are overwritten in onMeasure once the width is known.
     */
    private void initialize() {
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        verticalLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        verticalLinesPaint.setStyle(Paint.Style.STROKE);
        verticalLinesPaint.setColor(scaleLinesColor);

        horLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        horLinesPaint.setStyle(Paint.Style.STROKE);
        horLinesPaint.setColor(scaleLinesColor);

        scaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scaleTextPaint.setStyle(Paint.Style.FILL);
        scaleTextPaint.setColor(scaleTextColor);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        scaleTextPaint.setShadowLayer(topx(2), topx(1), topx(1), ContextCompat.getColor(getContext(), R.color.app_text_shadow));

        gaugeValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        graphLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphLinePaint.setStyle(Paint.Style.STROKE);
        graphLinePaint.setColor(graphLineColor);
        graphLinePaint.setStrokeWidth(graphLineWidth);

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.FILL);

        // Layout-editor preview: ten samples one second apart with random values in [0, 10).
        if (isInEditMode()) {
            setMaxPointCount(10);
            for (int i = 0; i != maxPointsCount; ++i) {
                addPoint(System.currentTimeMillis() + (long) (i * 1000), (float) Math.random() * 10);
            }
        }
    }

    /**
     * Colors fall back to app color resources; the three floats are width fractions. The array is
     * recycled even if a lookup throws.
     */
    private void loadAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TimePlot, 0, 0);
        try {
            gradientBottomColor = typedArray.getColor(R.styleable.TimePlot_gradientBottomColor, ContextCompat.getColor(getContext(), R.color.plot_gradient_bottom));
            gradientTopColor = typedArray.getColor(R.styleable.TimePlot_gradientTopColor, ContextCompat.getColor(getContext(), R.color.plot_gradient_top));
            graphLineColor = typedArray.getColor(R.styleable.TimePlot_graphLineColor, ContextCompat.getColor(getContext(), R.color.plot_line));
            scaleLinesColor = typedArray.getColor(R.styleable.TimePlot_scaleLinesColor, ContextCompat.getColor(getContext(), R.color.plot_grid));
            scaleTextColor = typedArray.getColor(R.styleable.TimePlot_graphTextColor, ContextCompat.getColor(getContext(), R.color.plot_scale_text));
            scaleTextSize = typedArray.getFloat(R.styleable.TimePlot_scaleTextSize, 0.03f);
            scaleLineWidth = typedArray.getFloat(R.styleable.TimePlot_scaleLinesWidth, 0.01f);
            graphLineWidth = typedArray.getFloat(R.styleable.TimePlot_graphLineWidth, 0.02f);
        } finally {
            typedArray.recycle();
        }
    }

    private void prepareData() {
        points.clear();
        if (graphData.size() == 0) {
            return;
        }

        for (int i = 0; i < graphData.size(); i++) {
            points.add(graphData.get(i).y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        prepareData();

        // A strip as tall as the label text is reserved at the bottom; width 1000, height 500 and
        // 0.03 give yh 30 and graphHeight 470.
        float yh = canvasWidth * scaleTextSize;
        graphHeight = canvasHeight - yh;

        float yy = graphHeight / ySectionsCount;
        // Only interior lines are drawn: seven sections give six lines, 470/7 px apart.
        for (int i = 0; i != ySectionsCount - 1; ++i) {
            canvas.drawLine(0, yy, canvasWidth, yy, horLinesPaint);
            yy += graphHeight / ySectionsCount;
        }

        float xx = horLinesPaint.getStrokeWidth();

        // xSectionsCount + 1 lines, inset by the stroke width at both edges, so three sections get
        // four lines including both borders.
        float hStep = (canvasWidth - horLinesPaint.getStrokeWidth() * 2) / xSectionsCount;
        for (int i = 0; i != xSectionsCount + 1; ++i) {
            canvas.drawLine(xx, 0, xx, graphHeight, horLinesPaint);
            xx += hStep;
        }

        int pointsCount = points.size();
        if (pointsCount == 0) return;

        float gw = canvasWidth - verticalLinesPaint.getStrokeWidth() * 2;
        float gronStep = verticalLinesPaint.getStrokeWidth();

        float w = graphLinePaint.getStrokeWidth();
        float gstep = 0;
        // With 101 points the step is gw/100; a single point needs no step.
        if (pointsCount > 1) {
            gstep = gw / (pointsCount - 1);
        }

        maxPoint = getMaxPoint();
        // Keeps the divisor positive so the y mapping below cannot divide by zero.
        if (maxPoint < 0.001) {
            maxPoint = 0.001f;
        }

        path.reset();

        // One sample becomes a flat block from the left inset to just past gw at that sample's
        // height.
        if (pointsCount == 1) {
            path.moveTo(gronStep, graphHeight);
            // Maps value to screen y: the maximum lands at 0 and zero lands at graphHeight; value
            // 5 with max 10 and graphHeight 470 gives 235.
            float py = (1 - (points.get(0) / maxPoint)) * graphHeight;
            path.lineTo(gronStep, py);
            path.lineTo(gw + w * 5, py);
            path.lineTo(gw + w * 5, graphHeight);
            path.lineTo(gronStep, graphHeight);
        } else {
            // The first vertex sits just left of the view; later vertices start at the inset plus
            // one step.
            path.moveTo(-gronStep, (1 - (points.get(0) / maxPoint)) * graphHeight);

            float px = horLinesPaint.getStrokeWidth() + gstep;

            for (int i = 1; i != pointsCount; ++i) {
                path.lineTo(px, (1 - (points.get(i) / maxPoint)) * graphHeight);
                px += gstep;
            }

            float py = (1 - (points.get(points.size() - 1) / maxPoint)) * graphHeight;
            // The closing edges run far right and below the view, so the stroked outline shows
            // only the data line while the fill still reaches the bottom.
            path.lineTo(gw * 2, py);
            path.lineTo(gw * 2, graphHeight * 2 + py);
            path.lineTo(-gronStep, canvasHeight * 2);
        }

        path.close();

        // Fill first with the gradient, then stroke the same path on top.
        canvas.drawPath(path, pathPaint);
        canvas.drawPath(path, graphLinePaint);

        // Тут надо метки времени рисовать

        long timezone = TimeZone.getDefault().getOffset(graphData.get(graphData.size() - 1).x);

        // Newest timestamp shifted by the default zone's offset at that instant, so the labels
        // show local wall-clock time.
        long millis = graphData.get(graphData.size() - 1).x + timezone;
        // Divides by a fixed 3, not xSectionsCount; 101 points at 1000 ms give 33666 ms between
        // labels.
        long timeinterval = pointsCount * timeStepMillis / 3;

        long time_to_draw;

        int c, ch, cm, cs;

        scaleTextPaint.setTextAlign(Paint.Align.CENTER);

        float xof = horLinesPaint.getStrokeWidth() + hStep / 2f;

        time_to_draw = 0;
        // Labels go right to left: the rightmost section is centred under the newest time, and
        // each one further left is timeinterval earlier. Baselines sit on the view's bottom edge.
        for (c = xSectionsCount - 1; c != -1; --c) {
            long tt = millis - time_to_draw;
            // Hours wrap modulo 24, so only the time of day is shown.
            cs = (int) (tt / 1000) % 60;
            cm = (int) (tt / (1000 * 60)) % 60;
            ch = (int) (tt / (1000 * 60 * 60)) % 24;

            canvas.drawText(String.format(Locale.getDefault(), "%02d:%02d:%02d", ch, cm, cs), xof + hStep * c, canvasHeight, scaleTextPaint);

            time_to_draw += timeinterval;
        }

        scaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Starts in the lowest band, pushed 1.2 text heights below that band's top line, then
        // moves up one band per label. Label i shows maxPoint*(i+1)/ySectionsCount, so the top
        // label equals maxPoint.
        yy = graphHeight - graphHeight / ySectionsCount + textHeight * 1.2f;
        for (int i = 0; i != ySectionsCount; ++i) {
            float yval = (maxPoint * (i + 1)) / ySectionsCount;
            // Small ranges (max below 0.07 with seven sections) get one more decimal place.
            if (maxPoint < ySectionsCount * 0.01) {
                canvas.drawText(
                        String.format(
                                Locale.US,
                                usvh_enabled ? "%.3f" : "%.2f",
                                coeff * yval
                        ),
                        gw,
                        yy,
                        scaleTextPaint
                );
            } else {
                canvas.drawText(
                        String.format(
                                Locale.US,
                                usvh_enabled ? "%.2f" : "%.1f",
                                coeff * yval
                        ),
                        gw,
                        yy,
                        scaleTextPaint
                );
            }

            yy -= graphHeight / ySectionsCount;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize uses the spec size for both EXACTLY and AT_MOST, so the view fills what
        // it is offered.
        canvasHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        canvasWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // The gradient spans the full height and is rebuilt on every measure.
        pathPaint.setShader(new LinearGradient(0, 0, 0, canvasHeight, gradientTopColor, gradientBottomColor, Shader.TileMode.CLAMP));
        scaleTextPaint.setTextSize(canvasWidth * scaleTextSize);
        horLinesPaint.setStrokeWidth(canvasWidth * scaleLineWidth);
        verticalLinesPaint.setStrokeWidth(canvasWidth * scaleLineWidth);
        graphLinePaint.setStrokeWidth(canvasWidth * graphLineWidth);

        // The height of "0" drives the vertical offset of the value labels.
        scaleTextPaint.getTextBounds("0", 0, 1, textBounds);
        textHeight = textBounds.height();

        setMeasuredDimension((int) canvasWidth, (int) canvasHeight);
    }

    /**
     * Converts dp to px, truncating toward zero.
     */
    private int topx(float f) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, getResources().getDisplayMetrics());
    }

    /**
     * Returns -Float.MAX_VALUE for an empty list; onDraw only calls it after checking that points
     * is non-empty.
     */
    private float getMaxPoint() {
        float mp = -Float.MAX_VALUE;
        for (Float x : points) {
            if (x > mp) mp = x;
        }
        return mp;
    }

    /**
     * The loop leaves room for one new entry, so lowering the cap drops several old samples on the
     * next add. A cap of 0 or less still keeps one sample. No invalidate is issued, so callers
     * must trigger the redraw themselves.
     */
    public void addPoint(long x, float y) {
        while (graphData.size() >= maxPointsCount) {
            if (graphData.isEmpty()) break;
            graphData.remove(0);
        }
        graphData.add(new Point(x, y));
    }

    public void clear() {
        graphData.clear();
        points.clear();
    }

    /**
     * Chooses the label multiplier and precision, then requests a redraw.
     */
    public void uSvh(boolean u) {
        usvh_enabled = u;

        if (u) {
            coeff = 1;
        } else {
            coeff = 100;
        }

        invalidate();
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setTimeStep(long time) {
        timeStepMillis = time;
    }

    public void setMaxPointCount(int count) {
        maxPointsCount = count;
    }

    public int getPointsCount() {
        return graphData.size();
    }

    /**
     * x is an epoch-millisecond timestamp, as onDraw's time-zone lookup requires; y is the plotted
     * value.
     */
    public static class Point {
        public float y;
        public long x;

        public Point(long _x, float _y) {
            y = _y;
            x = _x;
        }
    }
}
