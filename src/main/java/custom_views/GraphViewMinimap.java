/*
 * Draws a scrollable, zoomable line chart of a list of PointD samples, with a strip along the
 * bottom that shows the whole series and shades everything outside the visible window. updateGraph
 * turns the series into display_points: it may decimate the series, places a window from
 * windowSizePercent and offset, cuts that window out with interpolated end points, chooses x grid
 * values and optionally autoscales y, then invalidates. onDraw maps display_points to pixels and
 * paints the grid, the curve, alert marks, threshold lines, median curves, labels, the minimap and
 * two triangular buttons. Touch input changes offset, windowSizePercent or the y range and calls
 * updateGraph again, while taps on the triangles broadcast ACTION_PREV_DAY or ACTION_NEXT_DAY.
 * setSeries must be called first, because a null or empty series makes both updateGraph and onDraw
 * return at once.
 */
package custom_views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.Const;
import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GraphViewMinimap extends View {
    public static final String LOG_TAG = GraphViewMinimap.class.getSimpleName();
    /**
     * Touch x at ACTION_DOWN. A single-finger drag measures its horizontal distance from this
     * point.
     */
    private double moveStartPoint = 0;
    /**
     * Offset that was in force when the previous gesture ended. A drag adds its own movement to
     * this value, so successive drags accumulate.
     */
    private double lastOffset = 0;
    private double scrolldx = 0;
    /**
     * Window position, counted in window widths from the left end of the x range, and kept in [0,
     * maxOffs] by updateGraph. Example: with an x range of 100 and a window of 20, maxOffs is 4,
     * and an offset of 2 puts the window's left side at min + 40.
     */
    private double offset;
    private int backgroundColor = Color.BLACK;
    private int textColor = Color.WHITE;
    private int curveColor = Color.GREEN;
    private int gridColor = Color.DKGRAY;
    private int curveHighlightColor = Color.RED;
    private int minimapBackgroundColor = Color.DKGRAY;
    private int minimapViewportColor = Color.BLACK;
    private int alertColor = Color.RED;
    private int alertBGColor = Color.RED;
    private float alertLineThick;
    private float alertCrossThick;
    private Rect axisTextBounds = new Rect();
    /**
     * Width of "00:00" at the initial 14dp text size. It is used as the left and the right margin
     * of the plot area.
     */
    private float side_offs;
    /**
     * Windowed points built by updateGraph and read by onDraw. The list is cleared and refilled on
     * each update, and getDisplayPoints hands out the same list.
     */
    public List<PointD> display_points = new ArrayList<>();
    /**
     * displayXValues, displayYValues and displayAlerts are parallel lists with one entry per
     * display point, rebuilt by each onDraw.
     */
    private List<Float> displayXValues = new ArrayList<>();
    private List<Float> displayYValues = new ArrayList<>();
    private List<Boolean> displayAlerts = new ArrayList<>();
    /**
     * Pixel x of each vertical grid line. gridXValues holds the value that labelFormatter.X
     * formats for the line at the same position.
     */
    private List<Float> displayXlines = new ArrayList<>();
    private List<Double> gridXValues = new ArrayList<>();
    private int width;
    private int height;
    private Paint graphPaint, gridPaint, backgroundPaint, textPaint, intencityPaint;
    private Paint alertgraphPaint, alertBGgraphPaint, alertcrossPaint;
    private Paint medPaint, medPaintBg;
    private Paint minMaxPaint;
    private float circleRadius;
    private DisplayMetrics displayMetrics;
    /**
     * Full data set, stored by setSeries. In fixed_step mode updateGraph overwrites each point's
     * index with its position in this list.
     */
    private List<PointD> series;
    /**
     * Visible y range. Autoscale in updateGraph replaces it when enabled, and pinch zoom and
     * vertical drags shift it in onTouchEvent.
     */
    private double display_y_min;
    private double display_y_max;
    private int displayPointsCount;
    /**
     * Reused buffer for pick_points. Each call clears it, so its contents must be copied before
     * the next call, as updateGraph does into display_points.
     */
    private List<PointD> newPoints = new ArrayList<>();
    /**
     * Values at which vertical grid lines are drawn: series x in normal mode, point index in
     * fixed_step mode. They are chosen in updateGraph.
     */
    private List<Double> xgridvalues = new ArrayList<>();
    /**
     * Output buffer for the decim* methods; updateGraph clears it before each decimation pass.
     */
    private List<PointD> __points = new ArrayList<>();
    private List<Double> xgrid_raw = new ArrayList<>();
    /**
     * Equals 1 when the series is drawn undecimated, otherwise the target point count used for
     * decimation. Any other value than 1 switches the curve to curveColor, turns off point markers
     * and sends no segment to the alert paint.
     */
    private int decimFactor = 1;
    /**
     * Vertical text unit taken in setLabelFormatter. Grid spacing, label baselines and threshold
     * label offsets are derived from it.
     */
    private float xl_height;
    private final int GRAPH_LINE = 1; // bit flag
    private final int GRAPH_POINTS = 2; // bit flag
    /**
     * Bit set of GRAPH_LINE and GRAPH_POINTS, starting with both. onDraw turns the points bit on
     * or off on each frame.
     */
    private int graphType = 3;
    public LabelFormatter labelFormatter = null;
    private Rect textBounds = new Rect();
    private Rect textBounds2 = new Rect();
    private int ylabelCount = 8;
    private boolean fixed_step;
    private boolean autoscaleEnabled = true;
    /**
     * Scratch coordinate arrays for Canvas.drawLines, which takes four floats per segment. The
     * segment loops that check capacity stop before these 40960 slots run out.
     */
    private float[] lines = new float[40 * 1024];
    private float[] linesAlarm = new float[40 * 1024];
    private float[] linesmed = new float[40 * 1024];
    private List<Float> med_list = new ArrayList<>();
    private List<Double> med_decimlist = new ArrayList<>();
    /**
     * Hysteresis for point markers. The threshold is hyst + 300, so markers switch on below 300
     * points, then stay on until 350 are reached, then stay off until the count drops under 250.
     */
    private int hyst = 0;
    /**
     * Fraction of the x range shown in the window, from 0 to 1, where 1 shows the whole series.
     */
    private double windowSizePercent = 1.0;
    /**
     * Centre of the window, refreshed on every non-zoom update so that a zoom update can keep the
     * same centre while the width changes.
     */
    private double zoom_center_point = 0;
    private double scroll_offset = 0;
    /**
     * Window position as a fraction 0..1 of maxOffs. A minimap drag writes it and
     * updateGraph(false, true) reads it back; every other update recomputes it from offset.
     */
    private double windowPos_x = 0;
    /**
     * Display point count, captured on the first update and on each zoom. A quarter of it is the
     * stride used to pick x grid candidates.
     */
    private int points_in_window_saved = -1;
    /**
     * Y range at ACTION_DOWN. Vertical drags shift the bounds by fractions of this fixed range,
     * not of the range as it changes.
     */
    private double y_range_before_scroll;
    /**
     * Window bounds, in x or in index units, from the most recent updateGraph. onDraw maps points
     * against them.
     */
    private double left_window_side = 0;
    private double right_window_side = 0;
    private Path graphPath = new Path();
    private PinchZoom pinchZoom = new PinchZoom();
    /**
     * Height reported through setToolbarHeight. topOffset uses it to push the curve area down
     * while the settings bar is enabled.
     */
    private int layout_height = 0;

    //settings
    private SharedPreferences sp;
    private boolean settings_bar_enabled;
    /**
     * Multiplier for the decimation target count in updateGraph. Larger values keep more points.
     */
    private int points_max_mul = 1;
    private boolean drawMinMax = false;
    /**
     * 1 draws a cubic median from group averages, 2 a moving average and 3 a moving median. Any
     * other value draws no median curve.
     */
    private int medianType = 0;
    /**
     * Minimap pixel x of the series' maximum and minimum, kept across frames. min_x starts at
     * Float.MAX_VALUE, so its marker lies off screen until a minimum has been found.
     */
    private float max_x;
    private float min_x = Float.MAX_VALUE;
    /**
     * Selects the decim* method: 1 average, 2 maximum, 3 minimum, 4 median. Any other value leaves
     * __points empty, and updateGraph then clears the display.
     */
    private int decim_alg = 1;
    private boolean drawI13 = false;
    /**
     * 1 makes the threshold lines use the *_c values. Only 0 and 1 allow threshold lines, and any
     * value but 2 clamps negative y labels to zero.
     */
    private int metric_id = 0;
    /**
     * When true, only the I1 threshold line is drawn and I2 and I3 are hidden.
     */
    private boolean autoThresh = false;
    private float i1;
    private float i2;
    private float i3;
    /**
     * Derived thresholds computed in setIntencities from the raw values, Const.K and sens.
     */
    private float i1_c;
    private float i2_c;
    private float i3_c;
    private float sens;

    /**
     * Handles only the keys listed below. Each case re-reads its own preference and then runs
     * updateGraph(false, false), which keeps the current window but redoes decimation, grid and
     * autoscale. The defaults here differ in places from those used in init.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            switch (s) {
                case "sp_arch_set_show_min_max":
                    drawMinMax = sp.getBoolean("sp_arch_set_show_min_max", false);
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_points_decim":
                    points_max_mul = sp.getInt("sp_arch_set_points_decim", 1);
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_median_type":
                    medianType = sp.getInt("sp_arch_set_median_type", 0);
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_decim_alg":
                    decim_alg = sp.getInt("sp_arch_set_decim_alg", 1);
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_show_i13":
                    drawI13 = calcdrawI13();
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_metric":
                    metric_id = sp.getInt("sp_arch_set_metric", 0);
                    // drawI13 depends on metric_id, so it is recomputed here and not only when its
                    // own key changes.
                    drawI13 = calcdrawI13();
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_autoscale":
                    autoscaleEnabled = sp.getBoolean("sp_arch_set_autoscale", true);
                    updateGraph(false, false);
                    break;
                case "auto_threshold":
                    // This key is read from the callback's argument; the others are read through
                    // sp, which is the same default preferences object.
                    autoThresh = sharedPreferences.getBoolean("auto_threshold", false);
                    updateGraph(false, false);
                    break;
                case "sp_arch_set_enabled":
                    settings_bar_enabled = sp.getBoolean("sp_arch_set_enabled", false);
                    updateGraph(false, false);
                    break;
            }
        }
    };

    /**
     * All three constructors finish with init, so the paints and preference fields exist before
     * any setter or draw call.
     */
    public GraphViewMinimap(Context context) {
        super(context);
        init();
    }

    public GraphViewMinimap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphViewMinimap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returning false lets the framework apply alpha straight to the drawing, with no offscreen
     * pass.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Returns the live list that updateGraph refills. Callers see later updates and clears.
     */
    public List<PointD> getDisplayPoints() {
        return display_points;
    }

    /**
     * Does not invalidate. When autoscale is on, the next updateGraph replaces these bounds with
     * the range of the points.
     */
    public void setYMinMax(double y_min, double y_max) {
        this.display_y_min = y_min;
        this.display_y_max = y_max;
    }

    /**
     * ylabelCount and the text size come from the formatter. xl_height takes the height still held
     * in axisTextBounds before the longest x label is measured, so it reflects the earlier
     * measurement. A null longest string falls back to "00:00".
     */
    public void setLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
        ylabelCount = labelFormatter.ylabelsCount();
        this.textPaint.setTextSize(topx(labelFormatter.xlabelstextSize()));
        xl_height = axisTextBounds.height();
        String xxx;
        if ((xxx = labelFormatter.xLongestString()) == null) xxx = "00:00";
        this.textPaint.getTextBounds(xxx, 0, xxx.length(), axisTextBounds);
    }

    /**
     * Overrides View's method without calling super. The colour is only painted through
     * backgroundPaint in onDraw, and onDraw also borrows that paint for the minimap fills.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(backgroundColor);
    }

    public void setCurveColor(int curveColor) {
        this.curveColor = curveColor;
        graphPaint.setColor(curveColor);
    }

    public void setAlertColor(int alertColor) {
        this.alertColor = alertColor;
        alertgraphPaint.setColor(alertColor);
    }

    public void setAlertBGColor(int alertBGColor) {
        this.alertBGColor = alertBGColor;
        alertBGgraphPaint.setColor(alertBGColor);
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        gridPaint.setColor(gridColor);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Read by onDraw on every frame. With no invalidate here, the change shows on the next redraw.
     */
    public void setCurveHighlightColor(int curveHighlightColor) {
        this.curveHighlightColor = curveHighlightColor;
    }


    public void setMinimapViewportColor(int minimapViewportColor) {
        this.minimapViewportColor = minimapViewportColor;
    }

    /**
     * Builds every Paint with dp-based sizes, then reads the starting settings from the default
     * SharedPreferences. The listener registered here is removed in onDetachedFromWindow.
     */
    void init() {
        if (!isInEditMode()) {
            // Edit mode is skipped so that layout previews still render.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        textColor = ContextCompat.getColor(getContext(), R.color.app_text_secondary);
        minimapBackgroundColor = ContextCompat.getColor(getContext(), R.color.plot_minimap_bg);

        displayMetrics = getResources().getDisplayMetrics();
        circleRadius = topx(2);
        alertLineThick = topx(1);
        alertCrossThick = topx(3);
        graphPaint = new Paint();
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setColor(curveColor);
        graphPaint.setStrokeWidth(topx(1));
        graphPaint.setAntiAlias(true);
        alertcrossPaint = new Paint();
        alertcrossPaint.setStyle(Paint.Style.FILL);
        alertcrossPaint.setColor(alertColor);
        alertcrossPaint.setStrokeWidth(topx(2));
        alertcrossPaint.setAntiAlias(true);
        alertgraphPaint = new Paint();
        alertgraphPaint.setStyle(Paint.Style.FILL);
        alertgraphPaint.setColor(alertColor);
        alertgraphPaint.setStrokeWidth(topx(1));
        alertgraphPaint.setAntiAlias(true);
        alertBGgraphPaint = new Paint();
        alertBGgraphPaint.setStyle(Paint.Style.FILL);
        alertBGgraphPaint.setColor(alertBGColor);
        toolbarbg = new Paint();
        buttonbg = new Paint();
        buttontxt = new Paint();
        minMaxPaint = new Paint();
        minMaxPaint.setStrokeWidth(3);
        minMaxPaint.setAntiAlias(true);
        medPaint = new Paint();
        medPaint.setStyle(Paint.Style.STROKE);
        medPaint.setColor(ContextCompat.getColor(getContext(), R.color.plot_med_line));
        medPaint.setStrokeWidth(4);
        medPaint.setAntiAlias(true);
        medPaintBg = new Paint();
        medPaintBg.setStyle(Paint.Style.STROKE);
        medPaintBg.setColor(ContextCompat.getColor(getContext(), R.color.app_text_shadow));
        medPaintBg.setStrokeWidth(8);
        medPaintBg.setAntiAlias(true);
        switchPaint = new Paint();
        switchPaint.setColor(ContextCompat.getColor(getContext(), R.color.app_text_tertiary));
        switchPaint.setStrokeWidth(3);
        switchPaint.setAntiAlias(true);
        switchPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(topx(1));
        // Dash pattern of 5dp on and 5dp off, repeated twice.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{topx(5), topx(5), topx(5), topx(5)}, 0));

        intencityPaint = new Paint();
        intencityPaint.setStyle(Paint.Style.STROKE);
        intencityPaint.setStrokeWidth(topx(1));
        intencityPaint.setColor(ContextCompat.getColor(getContext(), R.color.intensity_level));
        intencityPaint.setTextSize(topx(10));

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(topx(14));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Measures only the first character, so axisTextBounds starts with the height of one digit
        // at 14dp.
        textPaint.getTextBounds("00:00", 0, 1, axisTextBounds);
        this.side_offs = textPaint.measureText("00:00");

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        settings_bar_enabled = sp.getBoolean("sp_arch_set_enabled", false);
        drawMinMax = sp.getBoolean("sp_arch_set_show_min_max", false);
        points_max_mul = sp.getInt("sp_arch_set_points_decim", 1);
        medianType = sp.getInt("sp_arch_set_median_type", 1);
        decim_alg = sp.getInt("sp_arch_set_decim_alg", 1);
        autoscaleEnabled = sp.getBoolean("sp_arch_set_autoscale", false);
        autoThresh = sp.getBoolean("auto_threshold", false);
        metric_id = sp.getInt("sp_arch_set_metric", 0);
        drawI13 = calcdrawI13();
    }

    /**
     * Threshold lines need the preference on and a metric_id of 0 or 1.
     */
    private boolean calcdrawI13() {
        return sp.getBoolean("sp_arch_set_show_i13", false) && (metric_id == 0 || metric_id == 1);
    }

    /**
     * Stores the spec sizes as width and height. super.onMeasure runs last and sets the final
     * measured size from the same specs, and onDraw refreshes width from getWidth anyway.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private Paint switchPaint;

    /**
     * Besides drawing, the two helpers store the triangle vertices that onTouchEvent hit-tests.
     * Before the first draw those fields are zero.
     */
    private void drawDaySwitcher(Canvas canvas) {
        drawLeftDaySwitcher(canvas);
        drawRightDaySwitcher(canvas);
    }

    private float left_x1, left_x2, left_y1, left_y2, left_y3;
    private float right_x1, right_x2, right_y1, right_y2, right_y3;

    /**
     * Left-pointing triangle with its tip at left_x1 and its base at left_x2. It is centred at
     * 42.5% of the view height and is one eighth of 85% of that height tall. Example: equal x and
     * y dpi with densityDpi 420 give ratio 1.5, so x1 = 7.5 px and x2 = 67.5 px.
     */
    private void drawLeftDaySwitcher(Canvas canvas) {
        float canvas_height = canvas.getHeight() * 0.85f;
        float ratio = (displayMetrics.ydpi / displayMetrics.xdpi) * (displayMetrics.densityDpi / 280.0f);
        left_x1 = 5f * ratio;
        left_x2 = 45f * ratio;
        left_y1 = canvas_height / 2.0f;
        left_y2 = canvas_height / 2.0f - canvas_height / 16f;
        left_y3 = canvas_height / 2.0f + canvas_height / 16f;
        Path path = new Path();
        path.moveTo(left_x1, left_y1);
        path.lineTo(left_x2, left_y2);
        path.lineTo(left_x2, left_y3);
        path.lineTo(left_x1, left_y1);
        canvas.drawPath(path, switchPaint);
    }

    /**
     * Mirror image of the left triangle, measured from the right edge, with its tip at right_x1.
     */
    private void drawRightDaySwitcher(Canvas canvas) {
        float canvas_width = canvas.getWidth();
        float canvas_height = canvas.getHeight() * 0.85f;
        float ratio = (displayMetrics.ydpi / displayMetrics.xdpi) * (displayMetrics.densityDpi / 280.0f);
        right_x1 = canvas_width - 5f * ratio;
        right_x2 = canvas_width - 45f * ratio;
        right_y1 = canvas_height / 2.0f;
        right_y2 = canvas_height / 2.0f - canvas_height / 16f;
        right_y3 = canvas_height / 2.0f + canvas_height / 16f;
        Path path = new Path();
        path.moveTo(right_x1, right_y1);
        path.lineTo(right_x2, right_y2);
        path.lineTo(right_x2, right_y3);
        path.lineTo(right_x1, right_y1);
        canvas.drawPath(path, switchPaint);
    }

    /**
     * Action strings built from the class's simple name and sent through LocalBroadcastManager.
     * Receivers must register these same constants.
     */
    public static final String ACTION_PREV_DAY = LOG_TAG + "_prev_day";
    public static final String ACTION_NEXT_DAY = LOG_TAG + "_next_day";
    public static final String ACTION_RELOAD_CURRENT_DAY = LOG_TAG + "_reload_current_day";

    /**
     * Invalidates only when the height really changes. onDraw reads the value through topOffset.
     */
    public void setToolbarHeight(int layout_height) {
        if (this.layout_height == layout_height) return;
        this.layout_height = layout_height;
        invalidate();
    }

    /**
     * Gives zero unless the settings bar is on and a height is known. Otherwise it is capped at
     * half the plot. Example: a layout height of 120 and a plot_height of 200 give min(120, 100) =
     * 100.
     */
    private float topOffset(float plot_height) {
        float ret = 0;
        if (settings_bar_enabled && layout_height > 0) {
            return Math.min(layout_height, 0.5f * plot_height);
        }
        return ret;
    }

    /**
     * Stores both raw and derived thresholds, where each derived value is Const.K * I * SENS /
     * 3600. Example: I = 7200 and SENS = 1 give 2 * Const.K. Nothing is redrawn here.
     */
    public void setIntencities(float I1, float I2, float I3, float SENS) {
        i1 = I1;
        i2 = I2;
        i3 = I3;
        sens = SENS;
        i1_c = (Const.K * I1 * SENS) / 3600f;
        i2_c = (Const.K * I2 * SENS) / 3600f;
        i3_c = (Const.K * I3 * SENS) / 3600f;
    }

    /**
     * Interpolates series x at a fractional index, with both neighbour indices clamped into the
     * series. Example: an index of 2.25 gives x2 + 0.25 * (x3 - x2), and an index at or past the
     * last element gives the last x.
     */
    private double lerpx(double index) {
        int lerp_index = (int) Math.floor(index);
        if (lerp_index < 0) lerp_index = 0;
        if (lerp_index > series.size() - 1) lerp_index = series.size() - 1;
        int next_lerp_index = lerp_index + 1;
        if (next_lerp_index > series.size() - 1) next_lerp_index = series.size() - 1;
        return lerp(series.get(lerp_index).x,
                series.get(next_lerp_index).x,
                index - lerp_index);
    }

    /**
     * The top 90% of the view is the plot and the bottom 10% is the minimap. Any exception inside
     * the block is logged, and the rest of that frame is left undrawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (series == null || series.isEmpty()) {
            return;
        }

        try {
            width = getWidth();
            final float canvas_height = getHeight();
            canvas.drawRect(0, 0, width, canvas_height, backgroundPaint); // draw background

            final int pointsCount = display_points.size();
            final float plot_vunit = 0.1f; // minimap height unit
            final float plot_area = plot_vunit * canvas_height; // minimap height
            final float plot_offsetx = side_offs;
            // The xl_height term is multiplied by zero, so plot_height is the height above the
            // minimap.
            plot_height = canvas_height - plot_area - xl_height * 0.0f;
            final float plot_width = width - plot_offsetx - side_offs;
            final float top_offs = topOffset(plot_height);
            // Spacing of the horizontal grid lines. Example: a view of 1000 px gives plot_area 100
            // and plot_height 900, and with top_offs 0 and xl_height 30, vstep = (900 - 90) / 7 ≈
            // 115.7 for 8 labels.
            final float vstep = (plot_height - top_offs - xl_height * 3) / (ylabelCount - 1);

            // Touches count as plot touches only inside this rectangle, which is the full width
            // above the minimap.
            zoomLeft = 0;
            zoomTop = 0;
            zoomRight = width;
            zoomBottom = plot_height;
            double min_y_value = this.display_y_min;
            double max_y_value = this.display_y_max;
            // Keeps the y range from being zero before it is used as a divisor.
            if (max_y_value - min_y_value < 0.000000001) {
                max_y_value = min_y_value + 0.000000001;
            }

            displayXValues.clear();
            displayYValues.clear();
            displayAlerts.clear();
            gridXValues.clear();

            double window_size = this.right_window_side - this.left_window_side;
            // curve area: from the top grid line down to the lowest one
            final float plot_array_y_min = plot_height - (xl_height * 2 + (ylabelCount - 1) * vstep);
            // Works out to (ylabelCount - 1) * vstep, so the curve runs from the lowest grid line
            // to the highest.
            final float plot_array_height = plot_height - plot_array_y_min - xl_height * 2;
            float offs;

            // Normal mode maps point.x between the window sides and fixed_step mode maps
            // point.index. Example: with sides 10 and 30, a point at 20 lands at plot_offsetx +
            // plot_width / 2. X is clamped only on the left, while y is clamped to the curve area
            // at both ends.
            if (!fixed_step) {

                for (int i = 0; i < pointsCount; i++) {
                    PointD point = display_points.get(i);
                    float x = (float) (plot_offsetx + plot_width * ((point.x - this.left_window_side) / window_size));
                    if (x < plot_offsetx) {
                        x = plot_offsetx;
                    }
                    // display_y_min maps to the bottom of the curve area and display_y_max to the
                    // top, because canvas y grows downward.
                    float y = (float) (plot_array_y_min + plot_array_height * (1.0 - (point.y - min_y_value) / (max_y_value - min_y_value)));
                    if (y > plot_array_y_min + plot_array_height) y = plot_array_y_min + plot_array_height;
                    if (y < plot_array_y_min) y = plot_array_y_min;
                    displayXValues.add(x);
                    displayYValues.add(y);
                    displayAlerts.add(point.alert_flag);
                }
            } else {
                for (int i = 0; i < pointsCount; i++) {
                    PointD point = display_points.get(i);
                    float x = (float) (plot_offsetx + (point.index - this.left_window_side) / window_size * plot_width);
                    if (x < plot_offsetx) {
                        x = plot_offsetx;
                    }
                    float y = (float) (plot_array_y_min + plot_array_height * (1.0 - (point.y - min_y_value) / (max_y_value - min_y_value)));
                    if (y > plot_array_y_min + plot_array_height) y = plot_array_y_min + plot_array_height;
                    if (y < plot_array_y_min) y = plot_array_y_min;
                    displayXValues.add(x);
                    displayYValues.add(y);
                    displayAlerts.add(point.alert_flag);
                }
            }

            // Needs more than three points and skips the first and last ones, since each band
            // reaches halfway to both neighbours. The band fills the curve area's full height. A
            // cross at its foot is added only when point markers are off.
            if (pointsCount > 3 && drawI13) {
                for (int i = 1; i < pointsCount - 1; i++) {
                    if (displayAlerts.get(i)) {
                        //draw alert area
                        float alrt_x1 = (displayXValues.get(i) + displayXValues.get(i-1))/2f;
                        float alrt_y1 = plot_array_y_min;
                        float alrt_x2 = (displayXValues.get(i) + displayXValues.get(i+1))/2f;
                        float alrt_y2 = plot_array_y_min + plot_array_height;
                        canvas.drawRect(alrt_x1, alrt_y1, alrt_x2, alrt_y2, alertBGgraphPaint);
                        if (graphType != (GRAPH_LINE | GRAPH_POINTS)) {
                            float alrt_center_x = (alrt_x1 + alrt_x2) / 2f;
                            float alrt_center_y = plot_array_y_min + plot_array_height;
                            canvas.drawLine(alrt_center_x - alertCrossThick,
                                    alrt_center_y - alertCrossThick,
                                    alrt_center_x + alertCrossThick,
                                    alrt_center_y + alertCrossThick, alertcrossPaint);
                            canvas.drawLine(alrt_center_x - alertCrossThick,
                                    alrt_center_y + alertCrossThick,
                                    alrt_center_x + alertCrossThick,
                                    alrt_center_y - alertCrossThick, alertcrossPaint);
                        }
                    }
                }
            }

            // The highlight colour marks an undecimated curve and the plain curve colour marks a
            // decimated one.
            if (this.decimFactor == 1) {
                graphPaint.setColor(this.curveHighlightColor);
            } else {
                graphPaint.setColor(this.curveColor);
            }

            // Vertical band taken by the day-switch triangles, padded by a quarter of xl_height.
            // Grid lines and y labels falling inside it are skipped so that they do not cross the
            // triangles.
            float center_canvas_height = canvas.getHeight() * 0.85f;
            float ch_top = center_canvas_height / 2.0f - center_canvas_height / 16f;
            float ch_bottom = center_canvas_height / 2.0f + center_canvas_height / 16f;
            float text_delta = xl_height / 4f;
            // i = 0 is the bottom of the curve area and i = ylabelCount - 1 is its top,
            // plot_array_y_min.
            for (int i = 0; i < ylabelCount; i++) {
                float canvas_y = plot_height - (xl_height * 2 + i * vstep);
                if ((canvas_y >= ch_top - text_delta) && (canvas_y <= ch_bottom + text_delta)) {
                    continue;
                }
                canvas.drawLine(this.side_offs, canvas_y, width, canvas_y, this.gridPaint);
            }

            // Drawn only when all three thresholds for the chosen metric are positive, and each
            // line only when its value lies inside the y range. Labels use two decimals with
            // Locale.US. When the "units" preference equals "urh" and metric_id is 0, the label
            // shows the value multiplied by Const.K.
            if (drawI13) {
                float i1val;
                float i2val;
                float i3val;
                if ((metric_id == 1 ? i1_c : i1) > 0 &&
                        (metric_id == 1 ? i2_c : i2) > 0 &&
                        (metric_id == 1 ? i3_c : i3) > 0) {
                    boolean bool_bud_urh = sp.getString("units", "urh").equals("urh");

                    if (max_y_value >= (metric_id == 1 ? i1_c : i1) && min_y_value <= (metric_id == 1 ? i1_c : i1)) {
                        i1val = (float) (plot_array_y_min + plot_array_height * (1.0 - ((metric_id == 1 ? i1_c : i1) - min_y_value) / (max_y_value - min_y_value)));
                        canvas.drawLine(this.side_offs, i1val, width, i1val, this.intencityPaint);
                        if (i1val <= plot_array_y_min + plot_array_height) {
                            if (!bool_bud_urh || metric_id != 0) {
                                canvas.drawText(String.format(Locale.US, "I1 (%.2f)", metric_id == 1 ? i1_c : i1), this.side_offs + xl_height, i1val + xl_height, this.textPaint);
                            } else {
                                canvas.drawText(String.format(Locale.US, "I1 (%.2f)", Const.K * (metric_id == 1 ? i1_c : i1)), this.side_offs + xl_height, i1val + xl_height, this.textPaint);
                            }
                        }
                    }
                    // Auto threshold mode leaves out the I2 and I3 lines and labels.
                    if (!autoThresh) {
                        if (max_y_value >= (metric_id == 1 ? i2_c : i2) && min_y_value <= (metric_id == 1 ? i2_c : i2)) {
                            i2val = (float) (plot_array_y_min + plot_array_height * (1.0 - ((metric_id == 1 ? i2_c : i2) - min_y_value) / (max_y_value - min_y_value)));
                            canvas.drawLine(this.side_offs, i2val, width, i2val, this.intencityPaint);
                            if (i2val <= plot_array_y_min + plot_array_height) {
                                if (!bool_bud_urh || metric_id != 0) {
                                    canvas.drawText(String.format(Locale.US, "I2 (%.2f)", metric_id == 1 ? i2_c : i2), this.side_offs + xl_height, i2val + xl_height, this.textPaint);
                                } else {
                                    canvas.drawText(String.format(Locale.US, "I2 (%.2f)", Const.K * (metric_id == 1 ? i2_c : i2)), this.side_offs + xl_height, i2val + xl_height, this.textPaint);
                                }
                            }
                        }
                        if (max_y_value >= (metric_id == 1 ? i3_c : i3) && min_y_value <= (metric_id == 1 ? i3_c : i3)) {
                            i3val = (float) (plot_array_y_min + plot_array_height * (1.0 - ((metric_id == 1 ? i3_c : i3) - min_y_value) / (max_y_value - min_y_value)));
                            canvas.drawLine(this.side_offs, i3val, width, i3val, this.intencityPaint);
                            if (i3val <= plot_array_y_min + plot_array_height) {
                                if (!bool_bud_urh || metric_id != 0) {
                                    canvas.drawText(String.format(Locale.US, "I3 (%.2f)", metric_id == 1 ? i3_c : i3), this.side_offs + xl_height, i3val + xl_height, this.textPaint);
                                } else {
                                    canvas.drawText(String.format(Locale.US, "I3 (%.2f)", Const.K * (metric_id == 1 ? i3_c : i3)), this.side_offs + xl_height, i3val + xl_height, this.textPaint);
                                }
                            }
                        }
                    }
                }
            }

            // Baseline for x labels, half a text unit above the top of the minimap.
            float xaxis_y = plot_height - xl_height / 2f;

            displayXlines.clear();
            // In normal mode the span is recomputed from the first and last display points, and x
            // grid offsets are measured from the first point.
            double x_min = 0;
            if (pointsCount > 0) {
                x_min = display_points.get(0).x;
                if (!fixed_step) {
                    window_size = display_points.get(pointsCount - 1).x - x_min;
                }
            }

            if (!fixed_step) {
                for (Double v : this.xgridvalues) {
                    offs = (float) ((v - x_min) / window_size);
                    displayXlines.add(plot_offsetx + offs * plot_width);
                    gridXValues.add(v);
                }
            } else {
                // Needs more than two grid values. The outer lines are pinned to the plot edges
                // and labelled with the interpolated series x of the window sides. Inner values
                // are indices, placed by index and labelled with the series x at floor(index).
                if (this.xgridvalues.size() > 2) {
                    gridXValues.add(lerpx(this.left_window_side));
                    displayXlines.add(plot_offsetx);
                    for (int i = 1; i < this.xgridvalues.size() - 1; i++) {
                        double v1 = this.xgridvalues.get(i);
                        gridXValues.add(this.series.get((int) Math.floor(v1)).x);
                        displayXlines.add(plot_offsetx + (float) ((v1 - this.left_window_side) / window_size) * plot_width);
                    }
                    displayXlines.add(plot_offsetx + plot_width);
                    gridXValues.add(lerpx(this.right_window_side));
                }
            }

            // Vertical grid lines run from the top of the curve area down to the label baseline.
            for (float x : displayXlines) {
                canvas.drawLine(x, plot_array_y_min, x, xaxis_y, this.gridPaint);
            }

            // A segment goes to the alert array only when both its ends are alert points, the
            // series is undecimated and drawI13 is on. Every other segment goes to the normal
            // array. The loop stops when the normal array has no room for another segment.
            if ((graphType & GRAPH_LINE) != 0) {

                graphPaint.setStyle(Paint.Style.STROKE);
                graphPath.reset();
                int linesCount = 0;
                int linesAlarmCount = 0;
                int mCount = 0;
                int lmCount = 0;
                float mx = 0;
                float my = 0;

                for (int i = 0; i < pointsCount - 1; i++) {
                    if (4 + linesCount >= lines.length) {
                        break;
                    }
                    boolean alert_test = displayAlerts.get(i);
                    boolean alert_next_test = displayAlerts.get(i + 1);
                    if (!alert_test || !alert_next_test || this.decimFactor != 1 || !drawI13) {
                        lines[linesCount++] = displayXValues.get(i);
                        lines[linesCount++] = displayYValues.get(i);
                        lines[linesCount++] = displayXValues.get(i + 1);
                        lines[linesCount++] = displayYValues.get(i + 1);
                    } else  {
                        linesAlarm[linesAlarmCount++] = displayXValues.get(i);
                        linesAlarm[linesAlarmCount++] = displayYValues.get(i);
                        linesAlarm[linesAlarmCount++] = displayXValues.get(i + 1);
                        linesAlarm[linesAlarmCount++] = displayYValues.get(i + 1);
                    }
                    // Averages runs of pointsCount / 4 - 1 points. Example: 40 points give a
                    // threshold of 9, and averages of points 0..8, 9..17, 18..26 and 27..35 are
                    // emitted at i = 9, 18, 27 and 36, which is four x/y pairs or eight floats.
                    // Mean y is converted to pixels before storing.
                    if (medianType == 1 && pointsCount > 19) {
                        if (mCount >= pointsCount / 4 - 1) {
                            linesmed[lmCount++] = mx / mCount;
                            float _my = (float) (plot_array_y_min + plot_array_height * (1.0 - (my / mCount - min_y_value) / (max_y_value - min_y_value)));
                            if (_my > plot_array_y_min + plot_array_height) _my = plot_array_y_min + plot_array_height;
                            if (_my < plot_array_y_min) _my = plot_array_y_min;
                            linesmed[lmCount++] = _my;
                            mCount = 0;
                            mx = 0;
                            my = 0;
                        }
                        mCount++;
                        mx += displayXValues.get(i);
                        my += display_points.get(i).y;
                    }
                }

                canvas.drawLines(this.lines, 0, linesCount, this.graphPaint);
                if (drawI13)
                    canvas.drawLines(this.linesAlarm, 0, linesAlarmCount, this.alertgraphPaint);

                // Builds one cubic from the four group pairs: it starts at the second point's x
                // with the first group's y, uses groups two and three as control points, and ends
                // at the last point's x with the fourth group's y.
                if (medianType == 1 && pointsCount > 19 && lmCount >= 8) {
                    graphPath.moveTo(displayXValues.get(1), linesmed[1]);
                    graphPath.cubicTo(linesmed[2], linesmed[3], linesmed[4], linesmed[5], displayXValues.get(pointsCount - 1), linesmed[7]);
                    // Both median styles draw twice: first with the 8 px shadow paint, then with
                    // the 4 px line on top, which outlines the curve.
                    canvas.drawPath(graphPath, medPaintBg);
                    canvas.drawPath(graphPath, medPaint);
                }
                // Moving average over pointsCount / 6 points, half before and half after i, with
                // the end excluded and clipped at both ends. Example: 24 points give a window of
                // 4, so i = 10 averages points 8 to 11.
                if (medianType == 2 && pointsCount >= 24) {
                    int med_window_size = pointsCount / 6;
                    int counter = 0;
                    for (int i = 0; i < pointsCount; i++) {
                        if (4 + counter >= linesmed.length) {
                            break;
                        }
                        int start_index = Math.max(0, i - med_window_size / 2);
                        int end_index = Math.min(pointsCount, i + med_window_size / 2);
                        float new_count = 0;
                        float num_counts = 0;
                        for (int pindex = start_index; pindex < end_index; pindex++) {
                            double new_val = display_points.get(pindex).y;
                            new_count = (float) (new_count + new_val);
                            num_counts = num_counts + 1.0f;
                        }
                        // From the third output point onward, this copies the previous x,y pair
                        // first, because the array index is taken before counter++ and the right
                        // side then reads counter - 3. Each new point thereby closes a segment
                        // that drawLines can draw separately.
                        if (counter >= 4) {
                            linesmed[counter++] = linesmed[counter - 3];
                            linesmed[counter++] = linesmed[counter - 3];
                        }
                        linesmed[counter++] = displayXValues.get(i);
                        float _y = (float) (plot_array_y_min + plot_array_height * (1.0 - (new_count / num_counts - min_y_value) / (max_y_value - min_y_value)));
                        if (_y > plot_array_y_min + plot_array_height) _y = plot_array_y_min + plot_array_height;
                        if (_y < plot_array_y_min) _y = plot_array_y_min;
                        linesmed[counter++] = _y;
                    }
                    canvas.drawLines(this.linesmed, 0, counter, medPaintBg);
                    canvas.drawLines(this.linesmed, 0, counter, medPaint);
                }
                // Same windowing and segment building as the moving average, but uses the sorted
                // median. An even count averages the two middle values.
                if (medianType == 3 && pointsCount >= 24) {
                    int med_window_size = pointsCount / 6;
                    int counter = 0;
                    for (int i = 0; i < pointsCount; i++) {
                        if (counter + 4 >= linesmed.length) {
                            break;
                        }
                        med_list.clear();
                        int start_index = Math.max(0, i - med_window_size / 2);
                        int end_index = Math.min(pointsCount, i + med_window_size / 2);
                        for (int pindex = start_index; pindex < end_index; pindex++) {
                            double new_val = display_points.get(pindex).y;
                            med_list.add((float) new_val);
                        }
                        if (counter >= 4) {
                            linesmed[counter++] = linesmed[counter - 3];
                            linesmed[counter++] = linesmed[counter - 3];
                        }
                        linesmed[counter++] = displayXValues.get(i);

                        Collections.sort(med_list);
                        float med;
                        if (med_list.size() % 2 == 0)
                            med = (med_list.get(med_list.size() / 2) + med_list.get(med_list.size() / 2 - 1)) / 2;
                        else
                            med = med_list.get(med_list.size() / 2);

                        float _y = (float) (plot_array_y_min + plot_array_height * (1.0 - (med - min_y_value) / (max_y_value - min_y_value)));
                        if (_y > plot_array_y_min + plot_array_height) _y = plot_array_y_min + plot_array_height;
                        if (_y < plot_array_y_min) _y = plot_array_y_min;
                        linesmed[counter++] = _y;
                    }
                    canvas.drawLines(this.linesmed, 0, counter, medPaintBg);
                    canvas.drawLines(this.linesmed, 0, counter, medPaint);
                }
            }

            // points are drawn only for short windows; hyst keeps the mode from flickering
            int points_in_window = hyst + 300;
            // The current state picks the next threshold through hyst, so a count that wobbles
            // near 300 does not toggle the markers each frame.
            if (pointsCount < points_in_window) {
                this.graphType = this.graphType | GRAPH_POINTS;
                hyst = 50;
            } else {
                this.graphType = this.graphType & ~GRAPH_POINTS;
                hyst = -50;
            }
            // Decimated points are group summaries, so markers are never shown for them.
            if (this.decimFactor != 1) {
                this.graphType = this.graphType & ~GRAPH_POINTS;
            }

            // Skips the first and last points, which pick_points created at the window edges.
            // Alert points get an X cross and the others a filled circle.
            if ((this.graphType & GRAPH_POINTS) != 0) {
                if (pointsCount > 1) {
                    graphPaint.setStyle(Paint.Style.FILL);
                    for (int i = 1; i < pointsCount - 1; i++) {
                        if (drawI13 && displayAlerts.get(i)) {
                            canvas.drawLine(displayXValues.get(i) - alertCrossThick,
                                    displayYValues.get(i) - alertCrossThick,
                                    displayXValues.get(i) + alertCrossThick,
                                    displayYValues.get(i) + alertCrossThick, alertcrossPaint);
                            canvas.drawLine(displayXValues.get(i) - alertCrossThick,
                                    displayYValues.get(i) + alertCrossThick,
                                    displayXValues.get(i) + alertCrossThick,
                                    displayYValues.get(i) - alertCrossThick, alertcrossPaint);
                        } else {
                            canvas.drawCircle(displayXValues.get(i), displayYValues.get(i), this.circleRadius, graphPaint);
                        }
                    }
                }
            }
            // X labels are centred on their grid lines. The second label is dropped when it
            // overlaps the first, and the second-to-last when it overlaps the last. The outer
            // labels are always drawn.
            if (labelFormatter != null) {
                String str;
                textPaint.setTextAlign(Paint.Align.CENTER);
                int xGridCount = displayXlines.size();
                for (int i = 0; i < xGridCount; i++) {
                    str = labelFormatter.X(gridXValues.get(i));
                    textPaint.getTextBounds(str, 0, str.length(), textBounds);
                    if ((i == 1)) {
                        textPaint.getTextBounds(str, 0, str.length(), textBounds);
                        float text_width = textBounds.width();
                        float text_height = textBounds.height();
                        textBounds.set((int) (displayXlines.get(i) - text_width / 2),
                                (int) (xaxis_y - text_height),
                                (int) (displayXlines.get(i) + (text_width / 2)),
                                (int) xaxis_y);

                        String left_label = labelFormatter.X(gridXValues.get(0));
                        textPaint.getTextBounds(left_label, 0, left_label.length(), textBounds2);
                        float text_width2 = textBounds2.width();
                        float text_height2 = textBounds2.height();
                        textBounds2.set((int) (displayXlines.get(0) - text_width2 / 2),
                                (int) (xaxis_y - text_height2),
                                (int) (displayXlines.get(0) + (text_width2 / 2)),
                                (int) xaxis_y);
                        if (textBounds.intersect(textBounds2)) {
                            continue;
                        }
                    }
                    if ((i == xGridCount - 2)) {
                        textPaint.getTextBounds(str, 0, str.length(), textBounds);
                        float text_width = textBounds.width();
                        float text_height = textBounds.height();
                        textBounds.set((int) (displayXlines.get(i) - text_width / 2),
                                (int) (xaxis_y - text_height),
                                (int) (displayXlines.get(i) + (text_width / 2)),
                                (int) xaxis_y);

                        String right_label = labelFormatter.X(gridXValues.get(i + 1));
                        textPaint.getTextBounds(right_label, 0, right_label.length(), textBounds2);
                        float text_width2 = textBounds2.width();
                        float text_height2 = textBounds2.height();
                        textBounds2.set((int) (displayXlines.get(i + 1) - text_width2 / 2),
                                (int) (xaxis_y - text_height2),
                                (int) (displayXlines.get(i + 1) + (text_width2 / 2)),
                                (int) xaxis_y);
                        if (textBounds.intersect(textBounds2)) {
                            continue;
                        }
                    }
                    canvas.drawText(str, displayXlines.get(i), xaxis_y, textPaint);
                }
                textPaint.setTextAlign(Paint.Align.LEFT);
                // Y values rise linearly from display_y_min at the bottom line to display_y_max at
                // the top. Each baseline sits half a text unit below its grid line, and labels
                // inside the switcher band are skipped.
                for (int i = 0; i < ylabelCount; i++) {
                    double value = min_y_value + (max_y_value - min_y_value) * ((float) i / (float) (ylabelCount - 1));
                    float canvas_y = plot_height - (xl_height * 2 + i * vstep) + xl_height / 2f;

                    if ((canvas_y >= ch_top - text_delta) && ((canvas_y - xl_height) <= ch_bottom + text_delta)) {
                        continue;
                    }
                    // Only metric_id 2 shows negative values; every other metric clamps its labels
                    // at zero.
                    if (metric_id != 2) {
                        if (value < 0) value = 0;
                    }
                    canvas.drawText(labelFormatter.Y(value), topx(5), canvas_y, this.textPaint);
                }
            }

            // draw minimap
            final float plot_offsetMap = plot_height;
            // backgroundPaint is borrowed for the minimap fills and gets backgroundColor back at
            // the end of the frame.
            backgroundPaint.setColor(minimapBackgroundColor);
            canvas.drawRect(0, plot_offsetMap, width, plot_offsetMap + plot_area, backgroundPaint);

            // Оптимизация отрисовки
            int allPointsCount = series.size();
            // Number of series points per minimap pixel, rounded. Example: 5000 points across 1000
            // px give 5, and fewer than 1.5 points per pixel give 1.
            int step = 1;
            if (width > 0) {
                step = Math.round((float) allPointsCount / width);
            }
            if (step < 1) {
                step = 1;
            }

            int counter = 0;
            double ymax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE;
            double xmax = -Double.MAX_VALUE, xmin = Double.MAX_VALUE;
            // Extents of the whole series, used to scale the minimap, not the window.
            for (int i = 0; i < allPointsCount; i++) {
                final double y = series.get(i).y;
                final double x = series.get(i).x;
                if (y < ymin) ymin = y;
                if (y > ymax) ymax = y;
                if (x < xmin) xmin = x;
                if (x > xmax) xmax = x;
            }
            if (ymax - ymin < 0.000000001) {
                ymax = ymin + 0.000000001;
            }

            final float minimapVPadding = plot_area * 0.0f; // padding
            final float plot_offsetV = plot_offsetMap + minimapVPadding;
            final float minimapH = plot_area - (2 * minimapVPadding);

            // Each chunk of step points becomes a vertical bar from its minimum to its maximum at
            // the x of its first point, plus a connector from the previous chunk's midpoint to
            // this one's. That uses eight floats per chunk, and the loop stops once fewer than
            // eight free slots remain.
            if (step > 1) { // Режим оптимизированной отрисовки
                float prevMinimapYMax = 0;
                float prevX = 0;
                for (int i = 0; i < allPointsCount; i += step) {
                    double yChunkMin = Double.MAX_VALUE;
                    double yChunkMax = -Double.MAX_VALUE;
                    for (int j = 0; j < step; j++) {
                        int chunkIndex = i + j;
                        if (chunkIndex >= allPointsCount) break;
                        final double y = series.get(chunkIndex).y;
                        if (y > yChunkMax) yChunkMax = y;
                        if (y < yChunkMin) yChunkMin = y;
                    }
                    float x;
                    if (!fixed_step) {
                        x = (float) ((series.get(i).x - xmin) / (xmax - xmin)) * width;
                    } else {
                        x = ((float) i / allPointsCount) * width;
                    }
                    final float yMinimapChunkMax = (float) (plot_offsetV + (minimapH * (1.0 - (yChunkMax - ymin) / (ymax - ymin))));
                    final float yMinimapChunkMin = (float) (plot_offsetV + (minimapH * (1.0 - (yChunkMin - ymin) / (ymax - ymin))));
                    // Records the x of the chunk that holds the global maximum, or else the global
                    // minimum. Both values stay in the fields for the markers drawn below.
                    if (drawMinMax) {
                        if (yChunkMax == ymax || yChunkMin == ymax) {
                            max_x = x;
                        } else if (yChunkMax == ymin || yChunkMin == ymin) {
                            min_x = x;
                        }
                    }
                    if (8 + counter >= lines.length) {
                        break;
                    }
                    lines[counter++] = x;
                    lines[counter++] = yMinimapChunkMin;
                    lines[counter++] = x;
                    lines[counter++] = yMinimapChunkMax;
                    if (i > 0) {
                        lines[counter++] = prevX;
                        lines[counter++] = prevMinimapYMax;
                        lines[counter++] = x;
                        lines[counter++] = (yMinimapChunkMax + yMinimapChunkMin) / 2;
                    }
                    prevMinimapYMax = (yMinimapChunkMax + yMinimapChunkMin) / 2;
                    prevX = x;
                }
            } else {
                // One segment per pair of neighbouring points. Normal mode spaces them by x and
                // fixed_step mode spaces them evenly by position.
                if (!fixed_step) { // Режим простой отрисовки
                    for (int i = 0; i < allPointsCount - 1; i++) {
                        float x1 = (float) ((series.get(i).x - xmin) / (xmax - xmin)) * width;
                        float x2 = (float) ((series.get(i + 1).x - xmin) / (xmax - xmin)) * width;
                        float y1 = (float) (plot_offsetV + minimapH * (1.0 - (series.get(i).y - ymin) / (ymax - ymin)));
                        float y2 = (float) (plot_offsetV + minimapH * (1.0 - (series.get(i + 1).y - ymin) / (ymax - ymin)));
                        lines[counter++] = x1;
                        lines[counter++] = y1;
                        lines[counter++] = x2;
                        lines[counter++] = y2;
                        if (drawMinMax) {
                            if (series.get(i).y == ymax || series.get(i + 1).y == ymax) {
                                max_x = x1;
                            } else if (series.get(i).y == ymin || series.get(i + 1).y == ymin) {
                                min_x = x1;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < allPointsCount - 1; i++) {
                        float x1 = (float) i / (float) (allPointsCount - 1) * width;
                        float x2 = (float) (i + 1) / (float) (allPointsCount - 1) * width;
                        float y1 = (float) (plot_offsetV + minimapH * (1.0 - (series.get(i).y - ymin) / (ymax - ymin)));
                        float y2 = (float) (plot_offsetV + minimapH * (1.0 - (series.get(i + 1).y - ymin) / (ymax - ymin)));
                        lines[counter++] = x1;
                        lines[counter++] = y1;
                        lines[counter++] = x2;
                        lines[counter++] = y2;
                        if (drawMinMax) {
                            if (series.get(i).y == ymax || series.get(i + 1).y == ymax) {
                                max_x = x1;
                            } else if (series.get(i).y == ymin || series.get(i + 1).y == ymin) {
                                min_x = x1;
                            }
                        }
                    }
                }
            }

            // In fixed_step mode the viewport runs from the first to the last display point index
            // on a 0..n-1 scale. Otherwise it uses the window sides on the series' x extents.
            final double mapVX0, mapVX1;
            final float viewport_x0, viewport_x1;
            if (fixed_step && displayPointsCount > 0) {
                mapVX0 = display_points.get(0).index;
                mapVX1 = display_points.get(pointsCount - 1).index;
                xmin = 0;
                xmax = allPointsCount - 1;
            } else {
                mapVX0 = this.left_window_side;
                mapVX1 = this.right_window_side;
            }
            viewport_x0 = width * (float) ((mapVX0 - xmin) / (xmax - xmin));
            viewport_x1 = (float) ((mapVX1 - xmin) / (xmax - xmin) * width);

            // The minimap curve goes in the highlight colour, and the curve colour is restored for
            // the centre line of the viewport.
            graphPaint.setColor(this.curveHighlightColor);
            canvas.drawLines(lines, 0, counter, this.graphPaint);
            backgroundPaint.setColor(minimapViewportColor);
            float vpc_x = (viewport_x0 + viewport_x1) / 2.0f;

            // Only the parts outside the viewport are shaded, so the visible window stands out on
            // the minimap.
            canvas.drawRect(0, plot_offsetMap,
                    viewport_x0, plot_offsetMap + plot_area, backgroundPaint);
            canvas.drawRect(viewport_x1, plot_offsetMap,
                    width, plot_offsetMap + plot_area, backgroundPaint);
            graphPaint.setColor(this.curveColor);
            canvas.drawLine(vpc_x, plot_offsetMap, vpc_x, plot_offsetMap + plot_area, graphPaint);
            if (drawMinMax) {
                minMaxPaint.setColor(ContextCompat.getColor(getContext(), R.color.minimap_max_level));
                canvas.drawLine(max_x, plot_offsetV,
                        max_x, plot_offsetV + minimapH, minMaxPaint);
                minMaxPaint.setColor(ContextCompat.getColor(getContext(), R.color.minimap_min_level));
                canvas.drawLine(min_x, plot_offsetV,
                        min_x, plot_offsetV + minimapH, minMaxPaint);
            }

            // Puts back the colour that the minimap fills replaced, so the next frame starts with
            // the right background.
            backgroundPaint.setColor(backgroundColor);
            drawDaySwitcher(canvas);
        } catch (Exception ex) {
            Log.d(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Returns the points inside [from, to], with the first and last replaced by points
     * interpolated at from and to. Example: x = 0,10,20,30,40 with from = 15 and to = 32 gives
     * icur1 = 1 and icur2 = 3, so the result is 15, 20, 30, 32, with the ends interpolated at 0.5
     * and 0.2. Fewer than three input points return the input list itself.
     */
    private List<PointD> pick_points(List<PointD> points, double from, double to) {
        newPoints.clear();
        if (!fixed_step) {
            if (to < from) {
                return newPoints;
            }
            int count = points.size();
            if (count < 3) {
                return points;
            }
            if (to < 0) {
                to = 0;
            }
            int icur1 = -1, icur2 = -1;
            for (int i = 0; i < count; i++) {
                double point = points.get(i).x;
                // icur1 is the point just before the first one at or past from, so that the edge
                // can be interpolated between it and the next point.
                if (point >= from) {
                    icur1 = i - 1;
                    if (icur1 < 0) {
                        icur1 = 0;
                    }
                    break;
                }
            }
            for (int i = count - 1; i > -1; i--) {
                double point = points.get(i).x;
                if (point < to) {
                    icur2 = i;
                    break;
                }
            }
            // A window that lies entirely before the data, or entirely after it, gives an empty
            // list.
            if (icur2 < 0 && from < points.get(0).x) {
                return newPoints;
            }
            if (icur1 < 0 && to > points.get(count - 1).x) {
                return newPoints;
            }

            if (icur2 < 0) icur2 = count - 1;
            if (icur1 < 0) icur1 = 0;
            if (icur2 > count - 1) icur2 = count - 1;
            int icur1_next = icur1 + 1;
            int icur2_next = icur2 + 1;
            if (icur1_next > icur2_next) {
                icur1_next = 0;
            }
            if (icur2_next > count - 1) {
                icur2_next = count - 1;
            }

            /* add new first point */
            double fl, tl;
            // If from lies before the first point, that point is used as it is. Otherwise y is
            // interpolated at from.
            if (from < points.get(icur1).x) {
                fl = points.get(icur1).x;
                tl = points.get(icur1).y;
            } else {
                fl = from;
                tl = lerp(points.get(icur1).y, points.get(icur1_next).y, (from - points.get(icur1).x) / (points.get(icur1_next).x - points.get(icur1).x));
            }
            newPoints.add(new PointD(fl, tl, false));
            for (int i = icur1_next; i < icur2_next; i++) {
                newPoints.add(points.get(i));
            }
            /* add new last point */
            if (icur2 == count - 1) {
                fl = points.get(icur2).x;
                tl = points.get(icur2).y;
            } else {
                fl = to;
                tl = lerp(points.get(icur2).y, points.get(icur2_next).y, (to - points.get(icur2).x) / (points.get(icur2_next).x - points.get(icur2).x));
            }
            newPoints.add(new PointD(fl, tl, false));
        } else {
            if (to < from) {
                return newPoints;
            }
            int count = points.size();
            if (count < 3) {
                return points;
            }
            if (to < 0) {
                to = 0;
            }
            int icur1 = -1, icur2 = -1;
            for (int i = 0; i < count; i++) {
                double point = points.get(i).index;
                if (point >= from) {
                    icur1 = i - 1;
                    if (icur1 < 0) {
                        icur1 = 0;
                    }
                    break;
                }
            }
            for (int i = count - 1; i > -1; i--) {
                double point = points.get(i).index;
                if (point < to) {
                    icur2 = i;
                    break;
                }
            }
            if (icur2 < 0 && from < points.get(0).index) {
                return newPoints;
            }
            if (icur1 < 0 && to > points.get(count - 1).index) {
                return newPoints;
            }

            if (icur2 < 0) icur2 = count - 1;
            if (icur1 < 0) icur1 = 0;
            if (icur2 > count - 1) icur2 = count - 1;
            int icur1_next = icur1 + 1;
            int icur2_next = icur2 + 1;
            if (icur1_next > icur2_next) {
                icur1_next = 0;
            }
            if (icur2_next > count - 1) {
                icur2_next = count - 1;
            }

            /* add new first point */
            double fl, tl;
            double flx;
            if (from < points.get(icur1).index) {
                fl = points.get(icur1).index;
                tl = points.get(icur1).y;
                flx = points.get(icur1).x;
            } else {
                fl = from;
                tl = lerp(points.get(icur1).y, points.get(icur1_next).y, (from - points.get(icur1).index) / (points.get(icur1_next).index - points.get(icur1).index));
                flx = points.get(icur1).x + (points.get(icur1_next).x - points.get(icur1).x) * ((from - points.get(icur1).index) / (points.get(icur1_next).index - points.get(icur1).index));
            }
            PointD p = new PointD(flx, tl, false);
            p.index = fl;
            newPoints.add(p);
            for (int i = icur1_next; i < icur2_next; i++) {
                newPoints.add(points.get(i));
            }
            /* add new last point */
            if (icur2 == count - 1) {
                fl = points.get(icur2).index;
                tl = points.get(icur2).y;
                flx = points.get(icur2).x;
            } else {
                fl = to;
                tl = lerp(points.get(icur2).y, points.get(icur2_next).y, (to - points.get(icur2).index) / (points.get(icur2_next).index - points.get(icur2).index));
                flx = points.get(icur2).x + (points.get(icur2_next).x - points.get(icur2).x) * ((to - points.get(icur2).index) / (points.get(icur2_next).index - points.get(icur2).index));
            }
            p = new PointD(flx, tl, false);
            p.index = fl;
            newPoints.add(p);
        }

        return newPoints;
    }

    /**
     * Same selection as pick_points, but for plain values. The outer values are set to from and
     * to, or kept at the data ends, without interpolation. Fewer than three inputs, or to < from,
     * leave output empty.
     */
    private void pick(List<Double> points, List<Double> output, double from, double to) {
        output.clear();

        if (to < from) {
            return;
        }
        int count = points.size();
        if (count < 3) {
            return;
        }
        if (to < 0) {
            to = 0;
        }
        int icur1 = -1, icur2 = -1;
        for (int i = 0; i < count; i++) {
            double point = points.get(i);
            if (point >= from) {
                icur1 = i - 1;
                if (icur1 < 0) {
                    icur1 = 0;
                }
                break;
            }
        }
        for (int i = count - 1; i > -1; i--) {
            double point = points.get(i);
            if (point < to) {
                icur2 = i;
                break;
            }
        }
        if (icur2 < 0 && from < points.get(0)) {
            return;
        }
        if (icur1 < 0 && to > points.get(count - 1)) {
            return;
        }

        if (icur2 < 0) icur2 = count - 1;
        if (icur1 < 0) icur1 = 0;
        if (icur2 > count - 1) icur2 = count - 1;
        int icur1_next = icur1 + 1;
        int icur2_next = icur2 + 1;
        if (icur1_next > icur2_next) {
            icur1_next = 0;
        }
        if (icur2_next > count - 1) {
            icur2_next = count - 1;
        }
        double fl, tl;
        if (from < points.get(icur1)) {
            fl = points.get(icur1);
        } else {
            fl = from;
        }
        output.add(fl);
        for (int i = icur1_next; i < icur2_next; i++) {
            output.add(points.get(i));
        }
        if (icur2 == count - 1) {
            tl = points.get(icur2);
        } else {
            tl = to;
        }
        output.add(tl);
    }

    private float zoomLeft;
    private float zoomTop;
    private float zoomRight;
    private float zoomBottom;

    /**
     * True only when both fingers lie strictly inside the plot area, which is set by each onDraw.
     */
    private boolean checkZoomArea(float x0, float y0, float x1, float y1) {
        boolean res1 = x0 > zoomLeft && x0 < zoomRight && y0 > zoomTop && y0 < zoomBottom; // check point0
        boolean res2 = x1 > zoomLeft && x1 < zoomRight && y1 > zoomTop && y1 < zoomBottom; // check point1
        return (res1 && res2);
    }

    private boolean checkScrollArea(float x0, float y0) {
        return x0 > zoomLeft && x0 < zoomRight && y0 > zoomTop && y0 < zoomBottom; // check point0
    }

    /**
     * can_scroll goes false for the rest of a gesture once a pinch is seen, and ACTION_DOWN and
     * ACTION_UP reset it. maxOffs is computed by updateGraph.
     */
    private boolean can_scroll;
    private double maxOffs;
    /**
     * Minimap drag state: the start x and the window position as a 0..1 fraction, now and at the
     * start of the drag.
     */
    private float DmoveStartPoint;
    private float DlastOffset;
    private float Doffset;
    private float lastYoffset;
    private float minYoffset;
    private float moveStartPointY;
    /**
     * Vertical drag fraction already applied, so that each move adds only its increment.
     */
    private double dydy;
    /**
     * Height of the plot above the minimap, set by onDraw and used by touch handling to split plot
     * touches from minimap touches. It is zero before the first draw.
     */
    private float plot_height;
    private Paint buttontxt;
    private Paint buttonbg;
    private Paint toolbarbg;

    /**
     * Consumes every event. ACTION_DOWN hit-tests the two triangles and broadcasts a day change,
     * records start points for all drag kinds and, below the plot, converts offset to a 0..1
     * fraction. That fraction becomes 0 when maxOffs and offset are both zero and the division
     * gives NaN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((event.getX() >= left_x1) && (event.getX() <= left_x2)
                        && (event.getY() >= left_y2) && (event.getY() <= left_y3)) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREV_DAY);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                if ((event.getX() >= right_x2) && (event.getX() <= right_x1)
                        && (event.getY() >= right_y2) && (event.getY() <= right_y3)) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_NEXT_DAY);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }

                if (event.getY() > plot_height) {
                    DmoveStartPoint = event.getX();
                    double div = offset / maxOffs;
                    if (Double.isNaN(div)) div = 0;
                    Doffset = (float) div;
                    DlastOffset = Doffset;
                }
                moveStartPointY = event.getY();
                moveStartPoint = x;
                scrolldx = 0;
                y_range_before_scroll = display_y_max - display_y_min;
                can_scroll = true;
                break;

            // Commits the offsets of the finished gesture as the base for the next one and ends
            // any pinch.
            case MotionEvent.ACTION_UP:
                DlastOffset = Doffset;
                lastOffset = offset;
                lastYoffset = minYoffset;
                pinchZoom.action_up();
                can_scroll = true;
                dydy = 0;
                break;

            case MotionEvent.ACTION_MOVE:

                // A minimap drag moves the window by pixels divided by width, scaled by 1 / (1 -
                // windowSizePercent). Example: width 1000 and window 0.2 give a factor of 1.25, so
                // dragging right 400 px adds 0.5, which is half of the viewport's 800 px of free
                // travel. Windows of at least 0.99 use a factor of 1.
                if (event.getY() > plot_height) {
                    double _windowSizePercent = 1.0 - getRelativeWindowSize();
                    if (_windowSizePercent < 0.01) {
                        _windowSizePercent = 1.0;
                    }
                    float dx = DmoveStartPoint - event.getX();
                    Doffset = DlastOffset + (float) ((-dx / width * (1.0 / _windowSizePercent)));
                    windowPos_x = Doffset;

                    updateGraph(false, true);
                }

                // A pinch mainly along y changes the y range by zoomDiff * 2 * range, split around
                // the finger midpoint. Example: range 10, zoomDiff -0.05 and midpoint 0.5 raise
                // min by 0.5 and lower max by 0.5. With autoscale on, updateGraph then resets the
                // range.
                if (event.getPointerCount() == 2 && checkZoomArea(event.getX(0), event.getY(0), event.getX(1), event.getY(1))) { //pinch zoom
                    can_scroll = false;
                    pinchZoom.action_move(event, getWidth(), getHeight());
                    if (pinchZoom.isYZoom()) {
                        float middle_relative_point = pinchZoom.middle_point.y / plot_height;
                        double old_y_range = display_y_max - display_y_min;
                        double y_zoom_step = old_y_range * 2.0;
                        display_y_min -= pinchZoom.getZoomDiff() * y_zoom_step * ((1.0f - middle_relative_point));
                        display_y_max += pinchZoom.getZoomDiff() * y_zoom_step * ((middle_relative_point));
                        updateGraph(false, false);
                    } else {
                        // A horizontal pinch scales the window by (1 + 2 * zoomDiff), clamped to
                        // [0.0001, 1]. setWindowSize then runs a zoom update that keeps the
                        // current centre.
                        windowSizePercent += pinchZoom.getZoomDiff() * windowSizePercent * 2.0;
                        if (windowSizePercent > 1) {
                            windowSizePercent = 1;
                        }
                        if (windowSizePercent < 0.0001f) {
                            windowSizePercent = 0.0001f;
                        }
                        setWindowSize(windowSizePercent);
                    }

                } else if (can_scroll && event.getPointerCount() == 1) {
                    // A single-finger drag in the plot shifts offset by its pixels divided by the
                    // plot width, so a drag across the full width moves one window. It also shifts
                    // both y bounds by the new share of the starting range. Example: range 10,
                    // plot_height 900 and a 90 px downward drag give dy 0.1 and add 1 to both
                    // bounds.
                    if (checkScrollArea(x, event.getY())) { //touch move
                        if ((!pinchZoom.isPinch_zoom_started())) {
                            scrolldx = moveStartPoint - x;
                            offset = lastOffset + scrolldx / (width - side_offs * 2); //horizontal offset
                            float dy = Math.abs(moveStartPointY - event.getY());
                            float k = 1;
                            if (moveStartPointY > event.getY()) {
                                k = -1;
                            }
                            dy = dy / plot_height;
                            minYoffset = lastYoffset - dy; // vertical offset
                            if (minYoffset < -1.5f) minYoffset = -1.5f;
                            if (minYoffset > 1.5f) minYoffset = 1.5f;
                            double dy_diff = y_range_before_scroll * (dy - dydy);
                            display_y_max += dy_diff * k;
                            display_y_min += dy_diff * k;
                            dydy = dy;
                            updateGraph(false, false);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Clamps to [0, 1] and runs a zoom update, which keeps zoom_center_point fixed and recomputes
     * offset.
     */
    public void setWindowSize(double windowSizePercent) {
        if (windowSizePercent < 0) {
            windowSizePercent = 0;
        }
        if (windowSizePercent > 1) {
            windowSizePercent = 1;
        }
        this.windowSizePercent = windowSizePercent;
        updateGraph(true, false); //update Minimap
    }

    /**
     * do_zoom keeps the window centred on zoom_center_point, do_scroll places it from windowPos_x,
     * and neither keeps offset. Series of at least 100 points are decimated toward 100 /
     * windowSizePercent * points_max_mul points unless that is over a count / 3.4. Example: 10000
     * points, window 0.1 and a multiplier of 1 give a target of 1000 and groups of 10. Fewer than
     * 2 resulting points clear the display.
     */
    public void updateGraph(boolean do_zoom, boolean do_scroll) {
        try {
            if (series == null || series.isEmpty()) {
                return;
            }
            int incomePointsCount = series.size();
            List<PointD> prepoints;
            List<PointD> _points;
            double from, to; //pick
            double window_size;
            double _min_x, _max_x;

            // number the points when the fixed step mode is on
            if (this.fixed_step) {
                int ind = 0;
                for (PointD p : this.series) {
                    p.index = ind++;
                }
            }

            if (incomePointsCount < 100) {
                prepoints = series;
                this.decimFactor = 1;
            } else {
                int points_decim = (int) Math.max((100.0 / this.windowSizePercent) * points_max_mul, 1);
                if (points_decim > incomePointsCount / 3.4f) {
                    prepoints = series;
                    this.decimFactor = 1;
                } else {
                    this.__points.clear();
                    int decimation = incomePointsCount / points_decim;
                    switch (decim_alg) {
                        case 1:
                            decimAvg(decimation);
                            break;
                        case 2:
                            decimMax(decimation);
                            break;
                        case 3:
                            decimMin(decimation);
                            break;
                        case 4:
                            decimMed(decimation);
                            break;
                    }
                    prepoints = this.__points;
                    this.decimFactor = points_decim;
                }
            }
            int pointsCount = prepoints.size();
            if (pointsCount < 2) {
                getDisplayPoints().clear();
                invalidate();
                return;
            }

            // Decimated points carry the index of the last point in their group, so the fixed_step
            // range ends at that index.
            if (this.fixed_step) {
                _min_x = 0;
                _max_x = prepoints.get(pointsCount - 1).index;
            } else {
                _min_x = prepoints.get(0).x;
                _max_x = prepoints.get(pointsCount - 1).x;
            }

            double x_range;
            x_range = _max_x - _min_x;
            window_size = windowSizePercent * x_range; // window size in x units
            if (offset < 0) {
                offset = 0;
            }
            // Number of window widths left over after the window. Example: a range of 100 with a
            // window of 0.25 gives window_size 25 and maxOffs 3, and a full window gives 0.
            maxOffs = (x_range - window_size) / window_size;
            if (Double.isNaN(offset)) {
                Log.d(LOG_TAG, "NAN 1");
            }
            if (offset > maxOffs) {
                offset = maxOffs;
            }

            if (!do_zoom) {
                this.zoom_center_point = _min_x + window_size / 2.0 + offset * window_size;
            }

            from = 0;
            to = 0;
            if (!do_zoom) {
                this.scroll_offset = window_size * offset;
                from = _min_x + scroll_offset;
                to = _min_x + scroll_offset + window_size;
            }
            // Centres the window on the saved point and then slides it back inside the data
            // without changing its width. Offset is recomputed from the new left side.
            if (do_zoom) {
                from = zoom_center_point - window_size / 2.0;
                to = zoom_center_point + window_size / 2.0;

                if (from < _min_x) {
                    to = to + (_min_x - from);
                    from = _min_x;
                }
                if (to > _max_x) {
                    from = from - (to - _max_x);
                    to = _max_x;
                }

                offset = (from - _min_x) / window_size;

                if (offset < 0) {
                    offset = 0;
                }
            }

            // windows seek
            if (do_scroll) {
                // The minimap's fraction is turned into an offset and committed as lastOffset, so
                // a later touch drag continues from here.
                offset = windowPos_x * maxOffs;
                if (offset < 0) {
                    offset = 0;
                }
                if (offset > maxOffs) {
                    offset = maxOffs;
                }

                this.scroll_offset = window_size * offset;
                from = _min_x + scroll_offset;
                to = _min_x + scroll_offset + window_size;

                lastOffset = offset;
            }

            // Keeps windowPos_x in step with offset for every kind of update, and for saved state.
            if (maxOffs > 0) {
                windowPos_x = offset / maxOffs;
            } else {
                windowPos_x = 0;
            }

            if (from < _min_x) {
                from = _min_x;
            }
            if (to > _max_x) {
                to = _max_x;
            }

            _points = pick_points(prepoints, from, to);
            this.displayPointsCount = _points.size();
            boolean fixed_grid_required = false;

            this.xgrid_raw.clear();

            // Latched only on the first update and on zooms, so scrolling does not change the grid
            // stride.
            if (this.points_in_window_saved < 0 || do_zoom) {
                this.points_in_window_saved = this.displayPointsCount;
            }

            // Grid candidates are every p_i-th point of the full series, cut to the window. The
            // grid falls back to six evenly spaced lines when there are too few candidates, when
            // the first or last gap exceeds 0.375 of the window, or when windowSizePercent is over
            // 0.005. Example: window ends 0 and 100 give 0, 20, 40, 60, 80, 100.
            if (!this.fixed_step) {
                double ppos0 = _points.get(0).x;
                double ppos1 = _points.get(this.displayPointsCount - 1).x;
                if (this.points_in_window_saved > 2) {
                    int p_i = this.points_in_window_saved / 4;
                    if (p_i < 1) {
                        p_i = 1;
                    }
                    for (int i = 0; i < incomePointsCount; i += p_i) {
                        this.xgrid_raw.add(series.get(i).x);
                    }
                    pick(this.xgrid_raw, this.xgridvalues, ppos0, ppos1);

                    if (this.xgridvalues.size() > 2) {
                        double ppw = (ppos1 - ppos0) / 4.0 * 1.5;
                        int ppsize = this.xgridvalues.size();
                        fixed_grid_required = (this.xgridvalues.get(1) - this.xgridvalues.get(0)) > ppw ||
                                (this.xgridvalues.get(ppsize - 1) - this.xgridvalues.get(ppsize - 2)) > ppw;
                    } else {
                        fixed_grid_required = true;
                    }
                } else {
                    fixed_grid_required = true;
                }

                if (windowSizePercent > 0.005) {
                    fixed_grid_required = true;
                }
                if (fixed_grid_required) {
                    this.xgridvalues.clear();
                    this.xgridvalues.add(ppos0);
                    for (int i = 0; i < 4; i++) {
                        this.xgridvalues.add(ppos0 + (ppos1 - ppos0) * (i + 1) / 5.0);
                    }
                    this.xgridvalues.add(ppos1);
                }
            } else {
                // Same candidate scheme by index, cut to [from, to]. The even six-line grid is
                // forced whenever the window spans more than 10 series points. Example: from 0 to
                // 50 gives 0, 10, 20, 30, 40, 50.
                if (this.points_in_window_saved > 2) {
                    int p_i = this.points_in_window_saved / 4;
                    if (p_i < 1) {
                        p_i = 1;
                    }
                    for (int i = 0; i < incomePointsCount; i += p_i) {
                        this.xgrid_raw.add(series.get(i).index);
                    }
                    pick(this.xgrid_raw, this.xgridvalues, from, to);
                } else {
                    fixed_grid_required = true;
                }

                if (incomePointsCount * windowSizePercent > 10) {
                    fixed_grid_required = true;
                }
                if (fixed_grid_required) {
                    this.xgridvalues.clear();
                    for (int i = 0; i < 6; i++)
                        this.xgridvalues.add((to - from) * ((float) i / 5.0f) + from);
                }
            }

            this.left_window_side = from;
            this.right_window_side = to;
            display_points.clear();
            display_points.addAll(_points);

            // Takes the y range from the display points only. A flat window is widened by 0.01 on
            // each side so that it is never zero.
            if (autoscaleEnabled && display_points.size() >= 2) {
                display_y_min = Double.MAX_VALUE;
                display_y_max = -Double.MAX_VALUE;
                for (PointD p : display_points) {
                    if (p.y > display_y_max) {
                        display_y_max = p.y;
                    }
                    if (p.y < display_y_min) {
                        display_y_min = p.y;
                    }
                }
                if (display_y_min == display_y_max) {
                    display_y_min -= 0.01;
                    display_y_max += 0.01;
                }
            }
            invalidate();
        } catch (Exception ex) {
            Log.d(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Averages consecutive groups of decimation points and places each at the x and index of its
     * group's last point. A group is marked as alert if any of its points is. A trailing partial
     * group is dropped. Example: 10 points in groups of 3 give points from 0..2, 3..5 and 6..8.
     */
    private void decimAvg(int decimation) {
        int pcount = series.size();
        for (int i = 0; i < pcount; i += decimation) {
            boolean group_alert_flag = false;
            int pindex = i + decimation - 1;
            if (pindex >= pcount)
                break;
            double avg = 0;
            int avgcnt = 0;
            for (int dindex = 0; dindex < decimation; dindex++) {
                int cindex = i + dindex;
                if (cindex >= pcount) {
                    break;
                }
                avg += series.get(cindex).y;
                avgcnt++;

                if (!group_alert_flag && series.get(cindex).alert_flag) {
                    group_alert_flag = true;
                }
            }
            avg = avg / avgcnt;
            __points.add(new PointD(series.get(pindex).x, avg, series.get(pindex).index, group_alert_flag));
        }
    }

    /**
     * Same grouping as decimAvg, using each group's median. Even sizes average the two middle
     * values.
     */
    private void decimMed(int decimation) {
        int pcount = series.size();
        for (int i = 0; i < pcount; i += decimation) {
            boolean group_alert_flag = false;
            int pindex = i + decimation - 1;
            if (pindex >= pcount)
                break;

            med_decimlist.clear();
            for (int dindex = 0; dindex < decimation; dindex++) {
                int cindex = i + dindex;
                if (cindex >= pcount) {
                    break;
                }
                med_decimlist.add(series.get(cindex).y);
                if (!group_alert_flag && series.get(cindex).alert_flag) {
                    group_alert_flag = true;
                }
            }
            double med;
            Collections.sort(med_decimlist);

            if (med_decimlist.size() % 2 == 0)
                med = (med_decimlist.get(med_decimlist.size() / 2) + med_decimlist.get(med_decimlist.size() / 2 - 1)) / 2;
            else
                med = med_decimlist.get(med_decimlist.size() / 2);

            __points.add(new PointD(series.get(pindex).x, med, series.get(pindex).index, group_alert_flag));
        }
    }

    /**
     * Same grouping as decimAvg, keeping each group's largest y.
     */
    private void decimMax(int decimation) {
        int pcount = series.size();
        for (int i = 0; i < pcount; i += decimation) {
            boolean group_alert_flag = false;
            int pindex = i + decimation - 1;
            if (pindex >= pcount)
                break;
            double pmax = -Double.MAX_VALUE;
            for (int dindex = 0; dindex < decimation; dindex++) {
                int cindex = i + dindex;
                if (cindex >= pcount) {
                    break;
                }
                double pval = series.get(cindex).y;
                if (pval > pmax) {
                    pmax = pval;
                }
                if (!group_alert_flag && series.get(cindex).alert_flag) {
                    group_alert_flag = true;
                }
            }
            __points.add(new PointD(series.get(pindex).x, pmax, series.get(pindex).index, group_alert_flag));
        }
    }

    /**
     * Same grouping as decimAvg, keeping each group's smallest y.
     */
    private void decimMin(int decimation) {
        int pcount = series.size();
        for (int i = 0; i < pcount; i += decimation) {
            boolean group_alert_flag = false;
            int pindex = i + decimation - 1;
            if (pindex >= pcount)
                break;
            double pmin = Double.MAX_VALUE;
            for (int dindex = 0; dindex < decimation; dindex++) {
                int cindex = i + dindex;
                if (cindex >= pcount) {
                    break;
                }
                double pval = series.get(cindex).y;
                if (pval < pmin) {
                    pmin = pval;
                }
                if (!group_alert_flag && series.get(cindex).alert_flag) {
                    group_alert_flag = true;
                }
            }
            __points.add(new PointD(series.get(pindex).x, pmin, series.get(pindex).index, group_alert_flag));
        }
    }

    /**
     * Same value as getWindowSizePercent.
     */
    public double getRelativeWindowSize() {
        return windowSizePercent;
    }

    /**
     * Only stores the fraction. It takes effect on the next updateGraph(false, true), and any
     * other update overwrites it from offset first.
     */
    public void setWindowPositionPercent(double window_pos) {
        this.windowPos_x = window_pos;
    }

    public double getWindowSizePercent() {
        return windowSizePercent;
    }

    public double getWindowPositionPercent() {
        return windowPos_x;
    }

    /**
     * Keeps the caller's list itself, and updateGraph writes index values into its points in
     * fixed_step mode. Nothing is redrawn until updateGraph runs.
     */
    public void setSeries(List<PointD> series) {
        this.series = series;
    }

    /**
     * Linear interpolation: xn = 0 gives v0 and xn = 1 gives v1. Values outside [0, 1]
     * extrapolate.
     */
    public static double lerp(double v0, double v1, double xn) {
        return (v1 - v0) * xn + v0;
    }

    /**
     * Converts dp to pixels, cut down to int. Example: a density of 2.625 turns 2 dp into 5 px.
     */
    private int topx(int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, displayMetrics);
    }

    /**
     * Runs updateGraph only when the mode really changes, and that run renumbers the points when
     * the mode is switched on.
     */
    public void fixedStepEnabled(boolean checked) {
        if (this.fixed_step != checked) {
            this.fixed_step = checked;
            updateGraph(false, false);
        }
    }

    /**
     * Removes the listener that init registered, so that preference changes no longer reach this
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }
    }

    /**
     * Saves the y range, window size, window position and offset, which is enough to rebuild the
     * view after recreation.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState myState = new SavedState(superState);
        myState.display_y_max = this.display_y_max;
        myState.display_y_min = this.display_y_min;
        myState.window_size_percent = getWindowSizePercent();
        myState.window_position_percent = getWindowPositionPercent();
        myState.offset = this.offset;
        return myState;
    }

    /**
     * setWindowSize runs its zoom update before offset and the y range are restored. With no
     * series set yet, that update returns at once.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setWindowSize(savedState.window_size_percent);
        setWindowPositionPercent(savedState.window_position_percent);
        this.lastOffset = this.offset = savedState.offset;
        this.display_y_max = savedState.display_y_max;
        this.display_y_min = savedState.display_y_min;
        invalidate();
    }

    /**
     * The Parcel constructor must read the fields in exactly the order that writeToParcel writes
     * them.
     */
    private static class SavedState extends BaseSavedState {
        private double display_y_min;
        private double display_y_max;
        private double window_size_percent;
        private double window_position_percent;
        private double offset;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            display_y_min = in.readDouble();
            display_y_max = in.readDouble();
            window_size_percent = in.readDouble();
            window_position_percent = in.readDouble();
            offset = in.readDouble();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeDouble(display_y_min);
            out.writeDouble(display_y_max);
            out.writeDouble(window_size_percent);
            out.writeDouble(window_position_percent);
            out.writeDouble(offset);
        }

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
     * Tracks a two-finger gesture. Each move measures how far finger 0 is from the midpoint along
     * the axis where the fingers are further apart, relative to half the view size and to where
     * the gesture began. zoom_diff is the change since the last move, with its sign flipped, so
     * spreading the fingers gives a negative value and the range shrinks.
     */
    public static class PinchZoom {

        private PointF middle_point = new PointF();
        private boolean pinch_zoom_started;
        private boolean y_zoom;
        private float start_shift;
        private float shift_last;
        private float zoom_diff;
        private PointF distance_last = new PointF();

        /**
         * Clears the started flag so that the next pinch takes a fresh starting shift.
         */
        void action_up() {
            pinch_zoom_started = false;
        }

        /**
         * Example: with a width of 1000 the zoom factor is 500, so fingers starting 200 px apart
         * give start_shift 0.2. Moving them to 250 px apart gives shift 0.05 and zoom_diff -0.05.
         */
        void action_move(MotionEvent event, float width, float height) {
            middle_point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
            y_zoom = Math.abs(event.getX(0) - event.getX(1)) < Math.abs(event.getY(0) - event.getY(1));

            float zoomFactor = (y_zoom ? height : width) / 2.0f;
            if (!pinch_zoom_started) {
                shift_last = 0;
                distance_last.set(0, 0);
                start_shift = Math.abs((y_zoom ? middle_point.y : middle_point.x) - (y_zoom ? event.getY(0) : event.getX(0))) / zoomFactor;
                pinch_zoom_started = true;
            }
            float shift = Math.abs((y_zoom ? middle_point.y : middle_point.x) - (y_zoom ? event.getY(0) : event.getX(0))) / zoomFactor;
            shift = shift - start_shift;
            zoom_diff = -(shift - shift_last);
            shift_last = shift;
        }

        public float getZoomDiff() {
            return zoom_diff;
        }

        public boolean isYZoom() {
            return y_zoom;
        }

        public boolean isPinch_zoom_started() {
            return pinch_zoom_started;
        }
    }
}
