/*
 * Turns a list of located samples into a filled contour image. Each render method keeps the
 * samples that carry the selected metric and fall inside bounds, and bins them into a
 * GRID_NUM×GRID_NUM grid. It fills empty cells from their neighbours, upsamples the grid by
 * interpolation, traces contours with MarchingSquares at the thresholds from isoLevels, and paints
 * them with the MyUtils.ColorMap colours. createBitmapAndSave lays the contours out on a fixed
 * 2000×2000 report image and writes it as PNG; createBitmap returns a device-sized overlay placed
 * inside bounds. Both overwrite the shared data list, and createBitmapAndSave reads mapTitle, so
 * setMapTitle should be called first.
 */
package heatmap;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mitavio.scid.Const;
import com.mitavio.scid.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.IsoLevelsMapSettings;

import utils.MyUtils;
import utils.QRCodeGenerator;

public class IsoLevelGroundOverlay {

    public static final String TAG = IsoLevelGroundOverlay.class.getSimpleName();

    /**
     * Region being drawn. Points outside it are skipped, and its southwest longitude is the
     * reference for longitude unwrapping.
     */
    LatLngBounds bounds;
    /**
     * Working list shared by both render methods: each call refills it with the usable in-bounds
     * samples and later iterates it again for markers.
     */
    List<HPoint> data;
    int device_width;
    int device_height;
    /**
     * Side length of the square grid the samples are binned into; the lat/lon step divides the
     * data extent by GRID_NUM - 1.
     */
    int GRID_NUM;
    /**
     * Maximum number of gap-filling passes over the grid; the loop stops earlier once a pass finds
     * no zero cell.
     */
    int restoration_cycles;
    int neighbour_radius;
    /**
     * Factor by which the grid side is multiplied before contouring, e.g. 50 × 4 gives a 200×200
     * interpolated grid.
     */
    int upscale_multiplier;
    /**
     * Overlay opacity setting; alpha is 255 - 255*transparency/10 in integer arithmetic, so 0 is
     * opaque and 10 gives alpha 0.
     */
    int transparency;
    /**
     * 0 draws a cross per sample, 1 a circle; any other value draws no markers.
     */
    int marker_style;
    /**
     * Selects which metric of each HPoint is read; value 0 together with units "urh" also enables
     * the Const.K factor in createBitmapAndSave.
     */
    int maps_markers_origin;
    /**
     * One of "max", "min" or "avg"; any other string leaves the grid all zeros before gap filling.
     */
    String marker_downsampling_strategy;
    String units;
    float intensityMinFilter;
    float intensityMaxFilter;
    String mapTitle;
    /**
     * Number of contour levels; overwritten in the constructor so that there is exactly one level
     * per ColorMap colour.
     */
    int METRIC_STEP = 1;
    boolean logScale;

    public IsoLevelGroundOverlay(FragmentActivity activity, LatLngBounds bounds, int width, int height,
                                 float intensityMinFilter, float intensityMaxFilter, IsoLevelsMapSettings settings) {
        // Only preference-backed and settings-backed values are copied here; the sample list
        // starts empty and is filled by each render call.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        marker_downsampling_strategy = sp.getString("marker_downsampling_strategy", "max");
        maps_markers_origin =  sp.getInt("maps_markers_origin", 0);
        data = new ArrayList<>();
        this.bounds = bounds;
        this.device_width = width;
        this.device_height = height;
        this.intensityMinFilter = intensityMinFilter;
        this.intensityMaxFilter = intensityMaxFilter;
        this.GRID_NUM = settings.GRID_NUM;
        this.restoration_cycles = settings.restoration_cycles;
        this.neighbour_radius = settings.neighbour_radius;
        this.upscale_multiplier = settings.upscale_multiplier;
        this.transparency = settings.transparency;
        this.marker_style = settings.marker_style;
        // levels[i] is later paired with ColorMap[i] for fill and legend, so both arrays must have
        // the same length.
        this.METRIC_STEP = MyUtils.ColorMap.length;
        units = sp.getString("units", "urh");
        logScale = ColorScale.isLog(activity);
    }

    /**
     * Returns METRIC_STEP thresholds strictly between the filtered low and high values, never at
     * either end, or null when the filtered range is empty. intensityMinFilter and
     * intensityMaxFilter are fractions of the full range; 0 and 1 leave the ends unchanged.
     */
    private double[] isoLevels(double minMetric, double maxMetric) {
        double[] levels = new double[METRIC_STEP];

        // The log branch is used only when the preference asks for it and ColorScale accepts the
        // range; otherwise it falls through to linear spacing.
        if (logScale && ColorScale.logUsable(minMetric, maxMetric)) {
            double hi = maxMetric;
            if (intensityMaxFilter < 1) {
                hi = ColorScale.value(true, (float) minMetric, (float) maxMetric, intensityMaxFilter);
            }
            double lo = minMetric;
            if (intensityMinFilter > 0) {
                lo = ColorScale.value(true, (float) minMetric, (float) maxMetric, intensityMinFilter);
            }
            // The lower end is raised to at least ColorScale.low so the ratio hi / lo below is
            // taken from a usable positive base.
            lo = Math.max(lo, ColorScale.low(minMetric, maxMetric));
            if (hi <= lo) return null;

            // levels are spaced evenly on a logarithmic scale between lo and hi
            for (int i = 0; i < METRIC_STEP; i++) {
                // Example: lo 1, hi 100, METRIC_STEP 3 gives exponents 1/4, 2/4, 3/4 and levels
                // about 3.16, 10 and 31.6.
                levels[i] = Math.pow(hi / lo, (i + 1.0) / (METRIC_STEP + 1)) * lo;
            }
            return levels;
        }

        // Linear case example: min 0, max 10, max filter 0.8 and min filter 0.1 give a range from
        // 1 to 8. With METRIC_STEP 4 the step is 7/5 = 1.4, so the levels are 2.4, 3.8, 5.2 and
        // 6.6.
        double maxCurrentMetric = maxMetric;
        if (intensityMaxFilter < 1) {
            maxCurrentMetric = maxMetric - (maxMetric - minMetric) * (1 - intensityMaxFilter);
        }
        double minCurrentMetric = minMetric;
        if (intensityMinFilter > 0) {
            minCurrentMetric = minMetric + (maxMetric - minMetric) * intensityMinFilter;
        }
        double metricRange = maxCurrentMetric - minCurrentMetric;
        double metricStep = metricRange / (METRIC_STEP + 1);

        // A filter pair that crosses or meets (e.g. min filter 0.6, max filter 0.4) makes the
        // range non-positive and yields null, which aborts the render.
        if (metricRange <= 0) return null;

        for (int i = 0; i < METRIC_STEP; i++) {
            levels[i] = minCurrentMetric + ((i + 1) * metricStep);
        }
        return levels;
    }

    /**
     * Builds the report image and returns only the generated file name, not the full path. It
     * returns null on empty input, on too few usable points, on a degenerate extent or level
     * range, and on any exception while drawing or saving.
     */
    public String createBitmapAndSave(List<HPoint> samples, boolean draw4personal) {
        if(samples.size() == 0) {
            return null;
        }
        data.clear();
        for(HPoint point : samples) {
            // Samples lacking the selected metric are dropped first; if none remain, nothing is
            // drawn.
            if(!point.hasMetric(maps_markers_origin)) continue;
            data.add(point);
        }
        if(data.isEmpty()) return null;
        boolean getInitial = false;
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE,
                maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE,
                minMetric = Double.MAX_VALUE, maxMetric = -Double.MAX_VALUE;
        List<HPoint> points2draw = new ArrayList<>();

        float coeff = 1;
        // With units "urh" and origin 0, every metric read below is multiplied by Const.K, both
        // for the range and for the grid values, so the levels match the grid.
        if(units.equals("urh") && maps_markers_origin == 0) coeff = (float) Const.K;
        for (HPoint point : data) {
            LatLng latLng = point.getLatLng();
            if (notInBounds(latLng)) continue;
            double metric = point.getMetric(maps_markers_origin) * coeff;
            // Longitudes are compared in unwrapped space so a region crossing the antimeridian
            // keeps a continuous min/max.
            double lon = unwrapLongitude(latLng.longitude);
            if (!getInitial) {
                minLat = latLng.latitude;
                minLon = lon;
                maxLat = latLng.latitude;
                maxLon = lon;

                getInitial = true;
            }
            minMetric = Math.min(minMetric, metric);
            maxMetric = Math.max(maxMetric, metric);
            minLat = Math.min(minLat, latLng.latitude);
            minLon = Math.min(minLon, lon);
            maxLat = Math.max(maxLat, latLng.latitude);
            maxLon = Math.max(maxLon, lon);
            points2draw.add(point);
        }

        // After this, data holds only the in-bounds points, which the marker loop later reuses.
        data.clear();
        data.addAll(points2draw);
        points2draw.clear();

        // At least two points with different latitudes and a positive longitude spread are needed,
        // otherwise the grid steps would be zero.
        if (!getInitial || data.size() < 2 || minLat == maxLat || maxLon<=minLon) return null;

        int gridSize = GRID_NUM;
        // Example: latitudes 0 to 9 with GRID_NUM 10 give latStep 1, so the extreme points land
        // exactly on the first and last cell.
        double latStep = Math.abs(maxLat - minLat) / (gridSize - 1.0);
        double lonStep = Math.abs(maxLon - minLon) / (gridSize - 1.0);

        if (latStep <= 0 || lonStep <= 0) return null;

        double[] levels = isoLevels(minMetric, maxMetric);
        if (levels == null) return null;

        double[][] info = new double[gridSize][gridSize];
        int y;
        int x;
        // Several samples can fall into one cell; the strategy picks how they are merged. A cell
        // value of 0 is treated as "no data" by the gap filling below.
        switch (marker_downsampling_strategy){
            case "max":
                for (HPoint point : data) {
                    y = (int) ((point.getLatLng().latitude - minLat) / latStep);
                    x = (int) ((unwrapLongitude(point.getLatLng().longitude) - minLon) / lonStep);
                    // clamp into the grid; rows are flipped so that north is at the top
                    y = gridSize - 1 - Math.max(Math.min(y, gridSize - 1), 0);
                    x = Math.max(Math.min(x, gridSize - 1), 0);
                    info[y][x] = Math.max(info[y][x], point.getMetric(maps_markers_origin) * coeff);
                }
                break;
            case "min":
                for (HPoint point : data) {
                    y = (int) ((point.getLatLng().latitude - minLat) / latStep);
                    x = (int) ((unwrapLongitude(point.getLatLng().longitude) - minLon) / lonStep);
                    y = gridSize - 1 - Math.max(Math.min(y, gridSize - 1), 0);
                    x = Math.max(Math.min(x, gridSize - 1), 0);
                    double val = point.getMetric(maps_markers_origin) * coeff;
                    // Values of 0 or below count as unset here, so the first sample is stored as
                    // is and later ones keep the minimum.
                    if(info[y][x] > 0){
                        info[y][x] = Math.min(info[y][x], val);
                    }
                    else {
                        info[y][x] = val;
                    }
                }
                break;
            case "avg":
                // Per-cell sample counts; each sum is divided by its count afterwards, and cells
                // with no samples stay 0.
                double[][] info_index = new double[gridSize][gridSize];
                for (HPoint point : data) {
                    y = (int) ((point.getLatLng().latitude - minLat) / latStep);
                    x = (int) ((unwrapLongitude(point.getLatLng().longitude) - minLon) / lonStep);
                    y = gridSize - 1 - Math.max(Math.min(y, gridSize - 1), 0);
                    x = Math.max(Math.min(x, gridSize - 1), 0);
                    info_index[y][x] += 1;
                    info[y][x] += point.getMetric(maps_markers_origin) * coeff;
                }
                for(int i = 0; i<gridSize; i++){
                    for(int j = 0; j<gridSize; j++){
                        if(info_index[i][j]>0) info[i][j] = info[i][j] / info_index[i][j];
                    }
                }
                break;
            default:
        }

        // Zero cells are filled in place in row-major order, so a cell filled earlier in a pass
        // already contributes to later cells of the same pass. The counter counts zeros found,
        // even ones that stay zero, so the loop ends only after a pass that finds none or after
        // restoration_cycles passes.
        for (int cycle = 0; cycle < restoration_cycles; cycle++) {
            int zero_data_counter = 0;
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    if (info[i][j] == 0) {
                        info[i][j] = calculateWeightedAverage(info, i, j, neighbour_radius);
                        zero_data_counter++;
                    }
                }
            }
            if (zero_data_counter == 0) break;
        }

        // Sample positions map the corners exactly: with gridSize 10 and multiplier 4, index 39
        // maps to 9.0 and index 13 to 3.0.
        int interpolatedGridSize = gridSize * upscale_multiplier;
        double[][] interpolatedInfo = new double[interpolatedGridSize][interpolatedGridSize];
        for (int i = 0; i < interpolatedGridSize; i++) {
            for (int j = 0; j < interpolatedGridSize; j++) {
                double x_ = i * (gridSize - 1.0) / (interpolatedGridSize - 1);
                double y_ = j * (gridSize - 1.0) / (interpolatedGridSize - 1);
                interpolatedInfo[i][j] = bicubicInterpolate(info, x_, y_);
            }
        }

        try {
            MarchingSquares marchingSquares = new MarchingSquares();
            Path[] isoLevelPaths = marchingSquares.buildContours(interpolatedInfo, levels);

            // The contour fragment takes 80% of the 2000 px side for personal output (1600 px) and
            // 70% otherwise (1400 px), leaving room for title, QR code, labels and legend.
            double image_width = 2000;
            double image_height = 2000;
            double image_coeff;
            if(draw4personal){
                image_coeff = 0.8;
            }
            else {
                image_coeff = 0.70;
            }
            double image_frag_width = image_width * image_coeff;
            double image_frag_height = image_height * image_coeff;

            Bitmap bitmap_fragment = Bitmap.createBitmap((int) image_frag_width, (int) image_frag_height, Bitmap.Config.ARGB_8888);
            Canvas canvas_fragment = new Canvas(bitmap_fragment);
            canvas_fragment.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);

            Matrix matrix = new Matrix();
            // The translate comes before the scale, so the shift is one grid unit; one unit then
            // spans frag/(N-1) pixels, e.g. 1400/199 ≈ 7 px for a 200-point grid.
            matrix.setTranslate(-1, -1);
            matrix.postScale((float) (image_frag_width / (interpolatedGridSize - 1)), (float) (image_frag_height / (interpolatedGridSize - 1)));

            // Paths are painted in array order with a colour fill and then a black outline, so
            // each later path covers earlier ones where they overlap.
            for (int i = 0; i < isoLevelPaths.length; i++) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(MyUtils.ColorMap[i]);
                Path scaledPath = new Path();
                scaledPath.addPath(isoLevelPaths[i], matrix);

                canvas_fragment.drawPath(scaledPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas_fragment.drawPath(scaledPath, paint);
            }

            float size = 7f;
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            // Markers use the unbinned sample positions scaled to the fragment, with latitude
            // measured down from maxLat so north is at the top.
            if (marker_style != 2) {
                for (HPoint point : data) {
                    double py = point.getLatLng().latitude;
                    double px = unwrapLongitude(point.getLatLng().longitude);
                    int pointX = (int) ((px - minLon) * image_frag_width / Math.abs(maxLon - minLon));
                    int pointY = (int) ((maxLat - py) * image_frag_height / Math.abs(maxLat - minLat));
                    switch (marker_style) {
                        case 0:
                            canvas_fragment.drawLine(pointX - size, pointY - size, pointX + size, pointY + size, paint);
                            canvas_fragment.drawLine(pointX - size, pointY + size, pointX + size, pointY - size, paint);
                            break;
                        case 1:
                            canvas_fragment.drawCircle(pointX, pointY, size, paint);
                            break;
                    }
                }
            }

            // The fragment is placed 100 px left of centre. Example for the 1400 px fragment: x =
            // 300 - 100 = 200, y = 300 + 100 = 400; for personal output y is 200.
            Bitmap fullBitmap = Bitmap.createBitmap((int) image_width, (int) image_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullBitmap);
            canvas.drawColor(Color.WHITE);
            int pointX, pointY;
            pointX = (int) ((image_width - image_frag_width) / 2 - 100);
            if(!draw4personal){
                pointY = (int) ((image_height - image_frag_height) / 2 + (image_height - image_frag_height) / 6);
            }
            else {
                pointY = (int) ((image_height - image_frag_height) / 2);
            }

            canvas.drawBitmap(bitmap_fragment, pointX, pointY, null);

            if(!draw4personal){
                int qrSize = 256;
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // grow the title until it no longer fits beside the QR code
                float currentTextSize;
                // Text size rises in steps of 1 until the title is wider than 2000 - 256 - 100 =
                // 1644 px, then drops by 5. A title that never gets that wide ends at size 145.
                for (currentTextSize = 5; currentTextSize < 150; currentTextSize += 1) {
                    textPaint.setTextSize(currentTextSize);
                    float textWidth = textPaint.measureText(mapTitle);
                    if (textWidth > image_width - qrSize - 100) break;
                }
                currentTextSize -= 5;
                textPaint.setTextSize(currentTextSize);
                // The title is centred on the area left of the QR code, 10% of the height from the
                // top.
                float x2 = (float) image_width / 2 - qrSize / 2f;
                float y2 = (float) (image_height * 0.1f);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mapTitle, x2, y2, textPaint);

                QRCodeGenerator qrCodeGenerator = new QRCodeGenerator();
                // The QR code encodes the centre of the data extent, with the longitude wrapped
                // back into the -180..180 range.
                double centerLat = minLat + ((maxLat - minLat) / 2);
                double centerLon = minLon + ((maxLon - minLon) / 2);
                centerLon = wrapLongitude(centerLon);
                Bitmap qrImage = qrCodeGenerator.generateQRCode("http://www.google.com/maps/place/" + centerLat + "," + centerLon, qrSize);
                if (qrImage != null) {
                    canvas.drawBitmap(qrImage, (float) (image_width - qrSize - 10), (float) (image_height * 0.03f), null);
                }
            }

            // The legend sits 50 px right of the fragment, and each colour box is one ColorMap-th
            // of the fragment height. Example: 1400 px and 10 colours give 140 px boxes, stacked
            // upward starting 5 px above the fragment bottom.
            int metricsX = (int) (pointX + (image_frag_width + 50));
            int metricsY = (int) (pointY + (image_frag_height - 5));
            int barWidth = 100;
            int barHeight = (int) (image_frag_height / MyUtils.ColorMap.length);
            Paint paint_cube = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            float ff = 0.3f;
            textPaint.setTextSize(barHeight * ff);
            textPaint.setTextAlign(Paint.Align.LEFT);

            for (int i = 0; i < MyUtils.ColorMap.length; i++) {
                paint_cube.setColor(MyUtils.ColorMap[i]);
                canvas.drawRect(metricsX, metricsY - barHeight, metricsX + barWidth, metricsY, paint_cube);
                // Each box is labelled with its level value to four decimals, using the US locale
                // so the decimal mark is a dot.
                String dataText = String.format(Locale.US, "%.4f", levels[i]);
                canvas.drawText(dataText, metricsX + barWidth + barWidth / 3f, metricsY - (barHeight - barHeight * ff) / 2f, textPaint);
                metricsY -= barHeight;
            }
            // Corner coordinates are written in degrees, minutes and seconds. Latitudes are
            // right-aligned left of the fragment at its top and bottom; longitudes go under the
            // fragment's left and right edges.
            if(!draw4personal){
                ff = 0.25f;
                textPaint.setTextSize(barHeight * ff);
                textPaint.setTextAlign(Paint.Align.RIGHT);

                pointX = (int) ((image_width - image_frag_width) / 2 - 110);
                pointY = (int) ((image_height - image_frag_height) / 2 + (image_height - image_frag_height) / 6 + ff * barHeight);

                canvas.drawText(formatCoordinate(maxLat, true), pointX, pointY, textPaint);
                pointY = (int) (image_frag_height +  (image_height - image_frag_height) / 2 + (image_height - image_frag_height) / 6 - ff * barHeight / 2f);
                canvas.drawText(formatCoordinate(minLat, true), pointX, pointY, textPaint);

                textPaint.setTextAlign(Paint.Align.LEFT);
                pointY = (int) (image_frag_height +  (image_height - image_frag_height) / 2 + (image_height - image_frag_height) / 6 + ff * barHeight);
                canvas.drawText(formatCoordinate(wrapLongitude(minLon), false), pointX, pointY, textPaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                pointX = (int) (image_frag_width + (image_width - image_frag_width) / 2 - 110);
                canvas.drawText(formatCoordinate(wrapLongitude(maxLon), false), pointX, pointY, textPaint);

            }

            // The timestamp keeps repeated exports with the same title from overwriting each
            // other.
            String fileName = mapTitle + "_isolines" + System.currentTimeMillis() + ".png";
            saveBitmapToFile(fullBitmap, fileName);
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG into a fixed folder under external storage, creating the folder if
     * needed; failures propagate to the caller.
     */
    void saveBitmapToFile(Bitmap bitmap, String filename) throws Exception {
        String dirPath = Environment.getExternalStorageDirectory() + File.separator + "AtomSwift";
        File directory = new File(dirPath);
        directory.mkdirs();
        File file = new File(dirPath, filename);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }

    public void setMapTitle(String maptitle) {
        mapTitle = maptitle;
    }

    /**
     * Builds a device-sized bitmap where the contours cover only the part of bounds that the data
     * spans, with the transparency setting applied. Metrics are used without the unit coefficient
     * applied in createBitmapAndSave.
     */
    public Bitmap createBitmap(List<HPoint> samples) {
        if(samples.size() == 0) return null;
        data.clear();
        for(HPoint point : samples) {
            if(!point.hasMetric(maps_markers_origin)) continue;
            data.add(point);
        }
        if(data.isEmpty()) return null;
        boolean getInitial = false;
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE,
                maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE,
                minMetric = Double.MAX_VALUE, maxMetric = -Double.MAX_VALUE;
        List<HPoint> points2draw = new ArrayList<>();

        for (HPoint point : data) {
            LatLng latLng = point.getLatLng();
            if (notInBounds(latLng)) continue;
            double metric = point.getMetric(maps_markers_origin);
            double lon = unwrapLongitude(latLng.longitude);
            if (!getInitial) {
                minLat = latLng.latitude;
                minLon = lon;
                maxLat = latLng.latitude;
                maxLon = lon;

                getInitial = true;
            }
            minMetric = Math.min(minMetric, metric);
            maxMetric = Math.max(maxMetric, metric);
            minLat = Math.min(minLat, latLng.latitude);
            minLon = Math.min(minLon, lon);
            maxLat = Math.max(maxLat, latLng.latitude);
            maxLon = Math.max(maxLon, lon);
            points2draw.add(point);
        }

        data.clear();
        data.addAll(points2draw);
        points2draw.clear();

        if (!getInitial || data.size() < 2 || minLat == maxLat || maxLon<=minLon) return null;

        int gridSize = GRID_NUM;
        double latStep = Math.abs(maxLat - minLat) / (gridSize - 1.0);
        double lonStep = Math.abs(maxLon - minLon) / (gridSize - 1.0);

        if (latStep <= 0 || lonStep <= 0) return null;

        // Spans of the bounds in degrees: delta_lon holds the latitude span and delta_lat the
        // longitude span, matching their use in the scales below.
        double delta_lon = bounds.northeast.latitude - bounds.southwest.latitude;
        double delta_lat = unwrapLongitude(bounds.northeast.longitude) - bounds.southwest.longitude;
        if (delta_lon <= 0 || delta_lat <= 0) return null;

        // Example: bounds 2° tall, data 1° tall with its top 0.5° below the north edge give
        // lat_scale 0.5 and up_scale 0.25. The fragment is then half the device height and starts
        // a quarter of the way down.
        double lat_scale = (maxLat - minLat) / delta_lon;
        double lon_scale = (maxLon - minLon) / delta_lat;
        double left_scale = (minLon - bounds.southwest.longitude) / delta_lat;
        double up_scale = (bounds.northeast.latitude - maxLat) / delta_lon;

        double[] levels = isoLevels(minMetric, maxMetric);
        if (levels == null) return null;

        double[][] info = new double[gridSize][gridSize];
        int y;
        int x;
        switch (marker_downsampling_strategy){
            case "max":
                for (HPoint point : data) {
                    y = (int) ((point.getLatLng().latitude - minLat) / latStep);
                    x = (int) ((unwrapLongitude(point.getLatLng().longitude) - minLon) / lonStep);
                    // clamp into the grid; rows are flipped so that north is at the top
                    y = gridSize - 1 - Math.max(Math.min(y, gridSize - 1), 0);
                    x = Math.max(Math.min(x, gridSize - 1), 0);
                    info[y][x] = Math.max(info[y][x], point.getMetric(maps_markers_origin));
                }
                break;
            case "min":
                for (HPoint point : data) {
                    y = (int) ((point.getLatLng().latitude - minLat) / latStep);
                    x = (int) ((unwrapLongitude(point.getLatLng().longitude) - minLon) / lonStep);
                    y = gridSize - 1 - Math.max(Math.min(y, gridSize - 1), 0);
                    x = Math.max(Math.min(x, gridSize - 1), 0);
                    double val = point.getMetric(maps_markers_origin);
                    if(info[y][x] > 0){
                        info[y][x] = Math.min(info[y][x], val);
                    }
                    else {
                        info[y][x] = val;
                    }
                }
                break;
            case "avg":
                double[][] info_index = new double[gridSize][gridSize];
                for (HPoint point : data) {
                    y = (int) ((point.getLatLng().latitude - minLat) / latStep);
                    x = (int) ((unwrapLongitude(point.getLatLng().longitude) - minLon) / lonStep);
                    y = gridSize - 1 - Math.max(Math.min(y, gridSize - 1), 0);
                    x = Math.max(Math.min(x, gridSize - 1), 0);
                    info_index[y][x] += 1;
                    info[y][x] += point.getMetric(maps_markers_origin);
                }
                for(int i = 0; i<gridSize; i++){
                    for(int j = 0; j<gridSize; j++){
                        if(info_index[i][j]>0) info[i][j] = info[i][j] / info_index[i][j];
                    }
                }
                break;
            default:
        }

        for (int cycle = 0; cycle < restoration_cycles; cycle++) {
            int zero_data_counter = 0;
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    if (info[i][j] == 0) {
                        info[i][j] = calculateWeightedAverage(info, i, j, neighbour_radius);
                        zero_data_counter++;
                    }
                }
            }
            if (zero_data_counter == 0) break;
        }

        int interpolatedGridSize = gridSize * upscale_multiplier;
        double[][] interpolatedInfo = new double[interpolatedGridSize][interpolatedGridSize];
        for (int i = 0; i < interpolatedGridSize; i++) {
            for (int j = 0; j < interpolatedGridSize; j++) {
                double x_ = i * (gridSize - 1.0) / (interpolatedGridSize - 1);
                double y_ = j * (gridSize - 1.0) / (interpolatedGridSize - 1);
                interpolatedInfo[i][j] = bicubicInterpolate(info, x_, y_);
            }
        }

        try {
            MarchingSquares marchingSquares = new MarchingSquares();
            Path[] isoLevelPaths = marchingSquares.buildContours(interpolatedInfo, levels);

            // Unlike the report image, the fragment has no background fill, so areas outside every
            // contour stay transparent.
            double image_frag_width = device_width * lon_scale;
            double image_frag_height = device_height * lat_scale;

            Bitmap bitmap_fragment = Bitmap.createBitmap((int) image_frag_width, (int) image_frag_height, Bitmap.Config.ARGB_8888);
            Canvas canvas_fragment = new Canvas(bitmap_fragment);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);

            Matrix matrix = new Matrix();
            matrix.setTranslate(-1, -1);
            matrix.postScale((float) (image_frag_width / (interpolatedGridSize - 1)), (float) (image_frag_height / (interpolatedGridSize - 1)));

            for (int i = 0; i < isoLevelPaths.length; i++) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(MyUtils.ColorMap[i]);
                Path scaledPath = new Path();
                scaledPath.addPath(isoLevelPaths[i], matrix);

                canvas_fragment.drawPath(scaledPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas_fragment.drawPath(scaledPath, paint);
            }

            Bitmap bitmap = Bitmap.createBitmap(device_width, device_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            int pointX = (int) (device_width * left_scale);
            int pointY = (int) (device_height * up_scale);
            Paint paintBtm = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Example: transparency 3 gives 255 - 765/10 = 255 - 76 = 179.
            paintBtm.setAlpha(255 - (int) (255 * transparency / 10));
            canvas.drawBitmap(bitmap_fragment, pointX, pointY, paintBtm);

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Latitude is checked directly; longitude is checked after unwrapping both the point and the
     * northeast corner against the southwest longitude.
     */
    private boolean notInBounds(LatLng point) {
        if (point.latitude < bounds.southwest.latitude || point.latitude > bounds.northeast.latitude) {
            return true;
        }
        double lonSW = bounds.southwest.longitude;
        double lonNE = unwrapLongitude(bounds.northeast.longitude);
        double lonPoint = unwrapLongitude(point.longitude);
        return lonPoint < lonSW || lonPoint > lonNE;
    }

    /**
     * Empties the shared working list; the render methods also clear it themselves on each call.
     */
    public void clearPoints() {
        data.clear();
    }

    private double unwrapLongitude(double lon) {
        return unwrapLongitude(lon, bounds.southwest.longitude);
    }

    /**
     * Adds 360 to any longitude west of the reference. Example: reference 170 and longitude -175
     * give 185, which keeps east-of-antimeridian points after 180.
     */
    private static double unwrapLongitude(double lon, double southwest) {
        if(lon < southwest) {
            lon = 360d + lon;
        }
        return lon;
    }
    /**
     * Brings a longitude back into -180..180, e.g. 185 becomes -175, for labels and the QR code.
     */
    private static double wrapLongitude(double lon) {
        while (lon > 180) {
            lon -= 360;
        }
        while (lon < -180) {
            lon += 360;
        }
        return lon;
    }

    /**
     * Blends the four surrounding cells, first along the row index and then along the column
     * index, using linear weights. Example: x = 2.25 gives weights 0.75 for cell 2 and 0.25 for
     * cell 3.
     */
    private double bicubicInterpolate(double[][] info, double x, double y) {
        int x1 = (int) Math.floor(x);
        int y1 = (int) Math.floor(y);
        int x2 = x1 + 1;
        int y2 = y1 + 1;

        // Indices are clamped so points on the last row or column reuse the edge cell instead of
        // reading past the array.
        x1 = Math.max(0, Math.min(x1, info.length - 1));
        x2 = Math.max(0, Math.min(x2, info.length - 1));
        y1 = Math.max(0, Math.min(y1, info[0].length - 1));
        y2 = Math.max(0, Math.min(y2, info[0].length - 1));

        double q11 = info[x1][y1];
        double q12 = info[x1][y2];
        double q21 = info[x2][y1];
        double q22 = info[x2][y2];

        // at the clamped edge both corners coincide, so the first one gets the full weight
        double denomX = x2 - x1;
        double weight_x1 = denomX == 0 ? 1.0 : (x2 - x) / denomX;
        double weight_x2 = denomX == 0 ? 0.0 : (x - x1) / denomX;
        double denomY = y2 - y1;
        double weight_y1 = denomY == 0 ? 1.0 : (y2 - y) / denomY;
        double weight_y2 = denomY == 0 ? 0.0 : (y - y1) / denomY;

        double x_val_1 = weight_x1 * q11 + weight_x2 * q21;
        double x_val_2 = weight_x1 * q12 + weight_x2 * q22;

        double interpolatedValue = weight_y1 * x_val_1 + weight_y2 * x_val_2;
        // A NaN result is mapped to 0, which the contouring then sees as a zero value.
        if (Double.isNaN(interpolatedValue)) {
            return 0.0;
        }
        return interpolatedValue;
    }

    /**
     * Averages the non-zero cells in the square window of the given radius around (x, y),
     * weighting nearer cells more. It returns 0 when no such cell exists, so the cell stays empty
     * for the next pass.
     */
    private double calculateWeightedAverage(double[][] info, int x, int y, int zero_data_neighbour_radius) {
        double sum = 0;
        double weightSum = 0;
        int gridSize = info.length;

        for (int i = Math.max(0, x - zero_data_neighbour_radius); i <= Math.min(gridSize - 1, x + zero_data_neighbour_radius); i++) {
            for (int j = Math.max(0, y - zero_data_neighbour_radius); j <= Math.min(gridSize - 1, y + zero_data_neighbour_radius); j++) {
                if (info[i][j] != 0) {
                    int distance = Math.max(Math.abs(x - i), Math.abs(y - j));
                    // Distance is the larger axis offset. With radius 2, direct and diagonal
                    // neighbours weigh 2 and cells two away weigh 1.
                    int weight = zero_data_neighbour_radius - distance + 1;
                    sum += info[i][j] * weight;
                    weightSum += weight;
                }
            }
        }
        return weightSum == 0 ? 0 : sum / weightSum;
    }

    /**
     * Converts decimal degrees to degrees, minutes and seconds with a hemisphere letter. Examples:
     * 12.5 as a latitude gives 12° 30' 0.00'' N; -0.25 as a longitude gives 0° 15' 0.00'' W.
     */
    private String formatCoordinate(double coordinate, boolean isLatitude) {
        String direction;
        if (coordinate >= 0) {
            direction = isLatitude ? "N" : "E";
        } else {
            direction = isLatitude ? "S" : "W";
        }
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        double minutesDecimal = (coordinate - degrees) * 60;
        int minutes = (int) minutesDecimal;
        double seconds = (minutesDecimal - minutes) * 60;
        String secondsFormatted = String.format(Locale.US, "%.2f", seconds);
        return String.format(Locale.US, "%d° %02d' %s'' %s", degrees, minutes, secondsFormatted, direction);
    }

}
