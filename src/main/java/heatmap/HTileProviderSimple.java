/*
 * Renders 512-pixel map tiles as PNG images by drawing markers for the points held in one shared
 * list, and answers queries about which of those points are visible or were tapped. setPoints or
 * appendPoints fill the list and the intensity range, and the setters tune the visibility window,
 * colors, thinning strategy and marker size. getTile is called per tile: it filters points to a
 * padded bounding box and the window, thins them, orders them for drawing and paints them.
 * getVisiblePoints, isVisible and getMarkerAt apply the same visibility rule and radius rule as
 * the renderer, so what is listed and what is hit match what is drawn.
 */
package heatmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.mitavio.scid.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HTileProviderSimple implements TileProvider, IHtileProvider {

    private static final String TAG = HTileProviderSimple.class.getSimpleName();


    /**
     * The one list every query and render reads. It is filled and cleared in place, so the list
     * returned by getPoints stays the live data.
     */
    private List<HPoint> mPoints = new ArrayList<HPoint>();
    /**
     * Built once in the constructor and returned for empty tiles and for any rendering exception.
     */
    private final Tile transparentTile;
    private int color_scheme = SCHEME_RED_GREEN;
    /**
     * Gray used for points that have no metric for the selected origin.
     */
    private static final int NO_VALUE_COLOR = Color.rgb(158, 158, 158);
    public static final int SCHEME_RED_GREEN = 0;
    public static final int SCHEME_RED_BLUE_16 = 1;
    public static final int SCHEME_RED_BLUE_32 = 2;

    /**
     * The metric range; visibilityMaxVal and visibilityMinVal derive the visible window from it
     * with up_limit and bottom_limit.
     */
    private float maxIntensity = 0;
    private float minIntensity = 0;

    private float density;

    /**
     * A negative value means no fixed size is set: each point's own radius in meters is used
     * instead. setCircleSize always yields at least 5 for sizes of zero or more.
     */
    private float circleSize = -100.0f;
    /**
     * Fractions of the intensity range; 1 and 0 show the whole range.
     */
    private float up_limit = 1.0f, bottom_limit = 0.0f;
    /**
     * When true, points whose metric lies outside the window are still drawn and still count as
     * visible.
     */
    private boolean marker_filter_logic = false;
    private boolean logScale = false;
    /**
     * Selects which metric of each HPoint is read by every filter, sort and color step.
     */
    private int maps_markers_origin = 0;
    private int max_markers_limit = 5000;
    /**
     * Chooses how thinning picks representatives, how markers are ordered for drawing, and how
     * getMarkerAt breaks overlaps; "max", "min" and "avg" are handled.
     */
    private String marker_downsampling_strategy = "max";
    /**
     * A point is dropped when twice its accuracy exceeds this, so the default 60 drops points with
     * accuracy above 30.
     */
    private int maxAccuracy = 60;
    private boolean isomode = false;
    private int marker_type = 0; // 0 - X, 1 - o

    public HTileProviderSimple(float display_density) {
        transparentTile = createTransparentTile();
        density = display_density;
    }


    /**
     * Web Mercator tile x to longitude: at zoom 1, x = 0 gives -180 and x = 2 gives 180.
     * Fractional x is accepted for padding.
     */
    private double tile2long(float x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }


    /**
     * Inverse Mercator for tile y: y = 0 gives about 85.05 degrees north, y = 2^(z-1) gives the
     * equator, and larger y moves south.
     */
    private double tile2lat(float y, int z) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    @Override
    public void setMarkerFilterLogic(boolean flag) {
        marker_filter_logic = flag;
    }

    @Override
    public void setMapMarkersOrigin(int markers_origin) {
        maps_markers_origin = markers_origin;
    }

    @Override
    public void setMaxMarkersLimit(int limit) {
        max_markers_limit = limit;
    }

    @Override
    public void setColorScheme(int color_scheme) {
        this.color_scheme = color_scheme;
    }

    @Override
    public void setCircleSize(int size) {
        // Maps a user size to pixels: size 10 gives 10 / 5 * 2 + 5 = 9, and size 0 gives 5.
        circleSize = (float) size / 5.0f * 2.0f + 5.0f;
    }


    /**
     * Meters covered by circleSize pixels, scaled by display density, at this latitude and zoom;
     * this is the hit and cluster radius when a fixed size is set.
     */
    private double pixels2meters(double latitude, float zoomLevel) {
        return (groundResolution(latitude, zoomLevel) * circleSize * density);
    }

    /**
     * Meters per pixel on 512-pixel tiles, using the WGS84 equatorial radius. At the equator and
     * zoom 0 this is 2π·6378137 / 512 ≈ 78271.5 m.
     */
    private double groundResolution(double latitude, double zoomLevel) {
        return 2 * Math.PI * 6378137 * Math.cos(latitude * Math.PI / 180) / (256.0 * 2.0 * Math.pow(2, zoomLevel));
    }


    /**
     * Any exception while rendering yields the blank tile, so a failure shows as an empty area
     * rather than an error.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        try {
            return __getTile(x, y, zoom);
        } catch (Exception e) {
            return transparentTile;
        }
    }


    public Tile __getTile(int x, int y, int zoom) {

        if (mPoints == null || mPoints.size() == 0) {
            return transparentTile;
        }

        // Multiplying a point's getPoint() coordinates by 2^zoom and subtracting the tile offset
        // times 512 gives pixels within this tile.
        float scale = (float) Math.pow(2, zoom);
        // The box is padded by half a tile on every side, so markers centered just outside still
        // draw their overlap. At zoom 1, tile x = 0 spans -180..0 but the box is -270..90.
        float sz = 0.5f;
        double latR = tile2lat(y - sz, zoom);
        double latL = tile2lat(y + sz + 1, zoom);
        double lonT = tile2long(x + sz + 1, zoom);
        double lonB = tile2long(x - sz, zoom);
        double minLat;
        double maxLat;
        double minLon;
        double maxLon;


        // latR comes from the smaller y and is the northern edge, so the bounds are ordered here
        // instead of trusting the names.
        minLat = latL < latR ? latL : latR;
        maxLat = latL < latR ? latR : latL;

        minLon = lonB < lonT ? lonB : lonT;
        maxLon = lonB < lonT ? lonT : lonB;
        List<HPoint> pointsInTile = new ArrayList<HPoint>();
        List<HPoint> noValueInTile = new ArrayList<HPoint>();
        double avglat = 0;

        float maxVal = visibilityMaxVal();
        float minVal = visibilityMinVal();

        for (int i = 0; i < mPoints.size(); i++) {
            HPoint p = mPoints.get(i);

            // Drops points outside the padded box and points whose accuracy is too poor.
            if (p.latLng.latitude > maxLat || p.latLng.latitude < minLat ||
                    p.latLng.longitude > maxLon || p.latLng.longitude < minLon
                    || p.accuracy * 2 > maxAccuracy) {
                continue;
            }

            // Points without a metric are gathered for gray drawing in normal mode and ignored in
            // iso mode.
            if (!p.hasMetric(this.maps_markers_origin)) {
                if (!this.isomode)
                    noValueInTile.add(p);
                else
                    continue; // skip markers without values in isomode
            } else {
                float metric = p.getMetric(this.maps_markers_origin);
                // Points outside the value window are skipped unless the filter logic is on.
                if ((metric < minVal || metric > maxVal) && !this.marker_filter_logic) {
                    continue;
                }


                pointsInTile.add(p);
            }
            // The latitude sum covers both kept lists; it later gives the meters-per-pixel used to
            // size markers.
            avglat += p.latLng.latitude;


        }


        if (pointsInTile.size() == 0 && noValueInTile.size() == 0) return transparentTile;
        // The count is taken before thinning so it matches the latitude sum.
        int avgCount = pointsInTile.size() + noValueInTile.size();

        /** MARKERS THINNING **/

        if (noValueInTile.size() > max_markers_limit) {
            // Ceiling division: 12000 gray points with a limit of 5000 give step 3, keeping
            // indices 0, 3, 6 and so on, 4000 points. A limit of zero makes this division throw,
            // which getTile turns into a transparent tile.
            int step = (noValueInTile.size() + max_markers_limit - 1) / max_markers_limit;
            List<HPoint> thinned = new ArrayList<HPoint>();

            for (int i = 0; i < noValueInTile.size(); i += step) {
                thinned.add(noValueInTile.get(i));
            }

            noValueInTile = thinned;
        }


        List<HPoint> pointsToDraw = pointsInTile;
        if (pointsInTile.size() > max_markers_limit) {

            HPoint max_p = null;

            float Metric_threshold;
            float metric_avg;
            int max_search = 0;
            int step = (pointsInTile.size() + max_markers_limit - 1) / max_markers_limit;
            if (step < 1) step = 1;


            List<HPoint> thinned = new ArrayList<HPoint>();

            // Each strategy walks consecutive windows of step points and keeps one point per
            // window; the check on the last index flushes a final partial window.
            switch (marker_downsampling_strategy) {
                // Keeps the point in each window closest to the tile-wide average metric: with
                // step 3 and metrics 1, 5, 9 (average 5), 5 is kept.
                case "avg":
                    /** metric average**/
                    metric_avg = 0;
                    for (int i = 0; i < pointsInTile.size(); i++) {
                        metric_avg += pointsInTile.get(i).getMetric(this.maps_markers_origin);
                    }
                    metric_avg /= pointsInTile.size();
                    Metric_threshold = Float.MAX_VALUE;

                    for (int i = 0; i < pointsInTile.size(); i++) {
                        HPoint point_i = pointsInTile.get(i);
                        float metric_i = point_i.getMetric(this.maps_markers_origin);

                        if (Math.abs(metric_i - metric_avg) < Metric_threshold) {
                            Metric_threshold = Math.abs(metric_i - metric_avg);
                            max_p = point_i;
                        }
                        max_search++;
                        if (max_search == step || i == pointsInTile.size() - 1) {
                            thinned.add(max_p);
                            Metric_threshold = Float.MAX_VALUE;
                            max_search = 0;
                        }
                    }
                    break;

                // Keeps the smallest metric per window: windows [4, 2, 7] and [1, 3] keep 2 and 1.
                case "min":
                    Metric_threshold = Float.MAX_VALUE;

                    for (int i = 0; i < pointsInTile.size(); i++) {
                        HPoint point_i = pointsInTile.get(i);
                        float metric_i = point_i.getMetric(this.maps_markers_origin);

                        if (metric_i < Metric_threshold) {
                            Metric_threshold = metric_i;
                            max_p = point_i;
                        }
                        max_search++;
                        if (max_search == step || i == pointsInTile.size() - 1) {
                            thinned.add(max_p);
                            Metric_threshold = Float.MAX_VALUE;
                            max_search = 0;
                        }
                    }
                    break;
                // Keeps the largest metric per window; the threshold restarts at the lowest float
                // so the window's first point always qualifies.
                case "max":
                    Metric_threshold = -Float.MAX_VALUE;
                    for (int i = 0; i < pointsInTile.size(); i++) {
                        HPoint point_i = pointsInTile.get(i);
                        float metric_i = point_i.getMetric(this.maps_markers_origin);

                        if (metric_i > Metric_threshold) {
                            Metric_threshold = metric_i;
                            max_p = point_i;
                        }
                        max_search++;
                        if (max_search == step || i == pointsInTile.size() - 1) {
                            thinned.add(max_p);
                            Metric_threshold = -Float.MAX_VALUE;
                            max_search = 0;
                        }
                    }
                    break;
                default:
                    break;
            }

            pointsToDraw = thinned;
        }


        /** BITMAP RENDER **/
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        circlePaint.setStyle(Paint.Style.FILL);
        // Later circles paint over earlier ones, so "max" sorts ascending to put the highest
        // metrics on top and "min" sorts descending to put the lowest on top, matching the choices
        // made by getMarkerAt.
        switch (this.marker_downsampling_strategy) {
            case "max":
                Collections.sort(pointsToDraw, new Comparator<HPoint>() {
                    @Override
                    public int compare(HPoint lhs, HPoint rhs) {

                        return Float.compare(lhs.getMetric(maps_markers_origin), rhs.getMetric(maps_markers_origin));
                    }
                });
                break;
            case "min":
                Collections.sort(pointsToDraw, new Comparator<HPoint>() {
                    @Override
                    public int compare(HPoint lhs, HPoint rhs) {
                        return ((-1) * Float.compare(lhs.getMetric(maps_markers_origin), rhs.getMetric(maps_markers_origin)));
                    }
                });
                break;
            // Greedy spatial clustering: the first remaining point becomes a head and takes every
            // remaining point within one radius of it, so clusters depend on list order.
            case "avg":
                List<HPoint> clusters_space;
                List<List<HPoint>> Clusters;
                List<HPoint> Cluster;
                HPoint headpoint;
                float[] results;
                float avg_metric;

                /** spatial clustering **/


                clusters_space = new ArrayList<HPoint>(pointsToDraw);
                Clusters = new ArrayList<List<HPoint>>();
                avg_metric = 0;

                while (clusters_space.size() > 0) {

                    Cluster = new ArrayList<HPoint>();

                    headpoint = clusters_space.get(0);
                    clusters_space.remove(0);

                    Cluster.add(headpoint);
                    avg_metric += headpoint.getMetric(maps_markers_origin);

                    for (int i = 0; i < clusters_space.size(); i++) {
                        results = new float[1];
                        Location.distanceBetween(headpoint.latLng.latitude, headpoint.latLng.longitude, clusters_space.get(i).latLng.latitude, clusters_space.get(i).latLng.longitude, results);

                        float calculatedRadus;
                        // The radius is the head's own radius in meters when no fixed size is set,
                        // otherwise the fixed size converted to meters at the head's latitude.
                        if (circleSize < 0)
                            calculatedRadus = headpoint.getRadius();
                        else
                            calculatedRadus = (float) pixels2meters(headpoint.latLng.latitude, zoom);

                        if (results[0] <= calculatedRadus) {
                            avg_metric += clusters_space.get(i).getMetric(maps_markers_origin);
                            Cluster.add(clusters_space.get(i));
                            clusters_space.remove(i);
                            if (clusters_space.size() == 0) break;
                            // Stepping back rechecks the element that shifted into index i after
                            // the removal.
                            i--;
                        }

                    }
                    // sort inside
                    float finalAvg_metric = avg_metric / Cluster.size();
                    Collections.sort(Cluster, new Comparator<HPoint>() {
                        @Override
                        public int compare(HPoint lhs, HPoint rhs) {
                            return ((-1) * Float.compare(Math.abs(lhs.getMetric(maps_markers_origin) - finalAvg_metric), Math.abs(rhs.getMetric(maps_markers_origin) - finalAvg_metric)));
                        }
                    });


                    Clusters.add(Cluster);
                    avg_metric = 0;
                }

                // stack the list

                pointsToDraw.clear();
                List<HPoint> furthest_a = new ArrayList<HPoint>();
                for (int i = 0; i < Clusters.size(); i++) {


                    Cluster = Clusters.get(i);

                    // Every cluster holds at least its head, so this index is valid.
                    furthest_a.add(Cluster.get(Cluster.size() - 1));
                    Cluster.remove(Cluster.size() - 1);
                    pointsToDraw.addAll(Cluster);
                }

                pointsToDraw.addAll(furthest_a);


                break;
        }


        // Meters per pixel at the mean latitude of the kept points, used to turn per-point radii
        // in meters into pixels.
        double avglat1 = avglat / avgCount;
        float mppx = (float) groundResolution(avglat1, zoom);

        // A fixed size of 9 gives 18 pixels; with no fixed size, 5 gives 10.
        float radius = circleSize > 0 ? circleSize : 5.0f;
        radius = radius * 2.0f;
        float range = maxVal - minVal;

        if (!isomode) {
            circlePaint.setStrokeWidth(0);
            circlePaint.setStyle(Paint.Style.FILL);
        } else {
            circlePaint.setStrokeWidth(1);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setColor(Color.BLACK);
        }

        float xx, yy, v;

        HPoint p;
        // Gray points are drawn first so that colored markers paint over them.
        if (!isomode) {
            circlePaint.setColor(NO_VALUE_COLOR);

            for (int i = 0; i < noValueInTile.size(); i++) {
                p = noValueInTile.get(i);
                float r;
                // The fixed pixel radius is used when a size is set or at zoom 12 and below;
                // otherwise the point's radius in meters divided by meters per pixel.
                if (circleSize > 0 || zoom <= 12)
                    r = radius;
                else
                    r = p.getRadius() / mppx;
                xx = (float) ((scale * p.getPoint().x) - (x * 512));
                yy = (float) ((scale * p.getPoint().y) - (y * 512));
                c.drawCircle(xx, yy, r, circlePaint);
            }

            for (int i = 0; i < pointsToDraw.size(); i++) {
                p = pointsToDraw.get(i);
                v = scaled(p.getMetric(maps_markers_origin), minVal, range);
                // v outside 0..1 means the metric is outside the window; with the filter logic on,
                // such points still draw and calcColor clamps their color.
                if ((v > 1.0f || v < 0.0f) && !marker_filter_logic) continue;

                float r;
                if (circleSize > 0 || zoom <= 12)
                    r = radius;
                else
                    r = p.getRadius() / mppx;
                xx = (float) ((p.getPoint().x * scale) - (x * 512));
                yy = (float) ((scale * p.getPoint().y) - (y * 512));


                circlePaint.setColor(calcColor(v, color_scheme));
                c.drawCircle(xx, yy, r, circlePaint);
            }

        } else if (marker_type != 2) {

            float size = 7;
            for (int i = 0; i < pointsToDraw.size(); i++) {
                p = pointsToDraw.get(i);
                v = scaled(p.getMetric(maps_markers_origin), minVal, range);
                if ((v > 1.0f || v < 0.0f) && !marker_filter_logic) continue;

                xx = (float) ((p.getPoint().x * scale) - (x * 512));
                yy = (float) ((p.getPoint().y * scale) - (y * 512));

                switch (marker_type) {
                    case 0:
                        c.drawLine(xx - size, yy - size, xx + size, yy + size, circlePaint);
                        c.drawLine(xx - size, yy + size, xx + size, yy - size, circlePaint);
                        break;
                    case 1:
                        c.drawCircle(xx, yy, size, circlePaint);
                        break;
                }
            }

        }
        // Encodes the bitmap as PNG, the byte form the Tile takes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapdata = baos.toByteArray();
        return new Tile(512, 512, bitmapdata);
    }

    @Override
    public void setIsoMode(boolean on) {
        isomode = on;
    }

    @Override
    public boolean getIsoMode() {
        return isomode;
    }

    @Override
    public void setIsoMarkerType(int i) {
        marker_type = i;
    }


    /**
     * Applies the tile filter rules without the bounding box. Points without a metric count as
     * visible here even in iso mode, and the negated comparisons let a NaN metric pass.
     */
    private boolean isPointVisible(HPoint wp, float maxVal, float minVal) {
        if (wp == null) return false;
        if (wp.accuracy * 2 > maxAccuracy) return false;
        if (!wp.hasMetric(maps_markers_origin)) return true;
        float iv = wp.getMetric(maps_markers_origin);
        return marker_filter_logic || (!(iv > maxVal) && !(iv < minVal));
    }

    /**
     * A point with a metric beats one without; between two without, neither wins; otherwise
     * compare. Ties return false, so the point found first stays on top.
     */
    private boolean beats(HPoint wp, HPoint top, boolean preferMax) {
        boolean wpHas = wp.hasMetric(maps_markers_origin);
        boolean topHas = top.hasMetric(maps_markers_origin);
        if (wpHas != topHas) return wpHas;
        if (!wpHas) return false;
        float a = wp.getMetric(maps_markers_origin);
        float b = top.getMetric(maps_markers_origin);
        return preferMax ? a > b : a < b;
    }

    /**
     * Linear case: with range 0..100 and up_limit 0.8, the result is 100 - 100 * 0.2 = 80; log
     * scale delegates to ColorScale.value.
     */
    private float visibilityMaxVal() {
        if (logScale)
            return ColorScale.value(true, minIntensity, maxIntensity, up_limit);
        return maxIntensity - (maxIntensity - minIntensity) * (1 - up_limit);
    }

    /**
     * Linear case: with range 0..100 and bottom_limit 0.2, the result is 20.
     */
    private float visibilityMinVal() {
        if (logScale)
            return ColorScale.value(true, minIntensity, maxIntensity, bottom_limit);
        return minIntensity + (maxIntensity - minIntensity) * bottom_limit;
    }

    /**
     * Linear case: metric 50 in the window 20..80 gives 30 / 60 = 0.5. The log case rescales the
     * ColorScale position between the limits and snaps values within 0.0001 of the edges so edge
     * points are not dropped by rounding.
     */
    private float scaled(float metric, float minVal, float range) {
        if (!logScale) return (metric - minVal) / range;
        float span = up_limit - bottom_limit;
        if (span <= 0) return 0f;
        float p = ColorScale.position(true, minIntensity, maxIntensity, metric);
        float v = (p - bottom_limit) / span;
        if (v > 1f && v < 1.0001f) return 1f;
        if (v < 0f && v > -0.0001f) return 0f;
        return v;
    }

    @Override
    public void setLogScale(boolean log) {
        logScale = log;
    }

    @Override
    public List<HPoint> getVisiblePoints() {

        // Returns a new list; a null point list gives an empty one.
        if (mPoints == null) return Collections.emptyList();
        float maxVal = visibilityMaxVal();
        float minVal = visibilityMinVal();
        List<HPoint> visible = new ArrayList<HPoint>(mPoints.size());
        for (int i = 0; i < mPoints.size(); i++) {
            HPoint wp = mPoints.get(i);
            if (isPointVisible(wp, maxVal, minVal))
                visible.add(wp);
        }
        return visible;
    }

    @Override
    public boolean isVisible(HPoint point) {
        return isPointVisible(point, visibilityMaxVal(), visibilityMinVal());
    }

    /**
     * Among visible points within 1.4 radii of the tap, "min" picks the lowest metric and "max"
     * the highest. "avg" scans backwards picking the highest, so ties favor later points. Any
     * other strategy returns null.
     */
    @Override
    public HPoint getMarkerAt(LatLng clickPos, float zoomLevel) {

        if (mPoints == null) return null;

        LatLng hpPos;
        HPoint top = null;
        int count = mPoints.size();
        float[] results = new float[1];

        float maxVal = visibilityMaxVal();
        float minVal = visibilityMinVal();
        float calculatedRadus;
        switch (marker_downsampling_strategy) {
            case "min":
                for (int i = 0; i < count; i++) {
                    HPoint wp = mPoints.get(i);
                    if (!isPointVisible(wp, maxVal, minVal)) continue;
                    hpPos = wp.getLatLng();
                    Location.distanceBetween(clickPos.latitude, clickPos.longitude, hpPos.latitude, hpPos.longitude, results);

                    if (circleSize < 0)
                        calculatedRadus = (float) wp.getRadius();
                    else
                        calculatedRadus = (float) pixels2meters(wp.latLng.latitude, zoomLevel);

                    // The 1.4 factor widens the hit area beyond the drawn circle.
                    if (results[0] < calculatedRadus * 1.40) {
                        if (top == null) {
                            top = wp;
                        } else if (beats(wp, top, false)) {
                            top = wp;
                        }
                    }
                }
                break;
            case "max":
                for (int i = 0; i < count; i++) {
                    HPoint wp = mPoints.get(i);
                    if (!isPointVisible(wp, maxVal, minVal)) continue;
                    hpPos = wp.getLatLng();
                    Location.distanceBetween(clickPos.latitude, clickPos.longitude, hpPos.latitude, hpPos.longitude, results);

                    if (circleSize < 0)
                        calculatedRadus = (float) wp.getRadius();
                    else
                        calculatedRadus = (float) pixels2meters(wp.latLng.latitude, zoomLevel);

                    if (results[0] < calculatedRadus * 1.40) {
                        if (top == null) {
                            top = wp;
                        } else if (beats(wp, top, true)) {
                            top = wp;
                        }
                    }
                }
                break;
            case "avg":
                for (int i = count - 1; i >= 0; i--) {
                    HPoint wp = mPoints.get(i);
                    if (!isPointVisible(wp, maxVal, minVal)) continue;
                    hpPos = wp.getLatLng();
                    Location.distanceBetween(clickPos.latitude, clickPos.longitude, hpPos.latitude, hpPos.longitude, results);

                    if (circleSize < 0)
                        calculatedRadus = (float) wp.getRadius();
                    else
                        calculatedRadus = (float) pixels2meters(wp.latLng.latitude, zoomLevel);

                    if (results[0] < calculatedRadus * 1.40) {
                        if (top == null) {
                            top = wp;
                        } else if (beats(wp, top, true)) {
                            top = wp;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return top;
    }

    @Override
    public float calculateRadius(HPoint top, float zoomLevel) {
        // Uses the same radius rule as hit testing and clustering.
        return circleSize < 0 ? (float) top.getRadius() : (float) pixels2meters(top.latLng.latitude, zoomLevel);
    }


    @Override
    public void setLimits(float up, float bottom) {
        up_limit = up;
        bottom_limit = bottom;
    }

    @Override
    public void setMarkerDownsamplingStrategy(String strategy) {
        marker_downsampling_strategy = strategy;
    }

    @Override
    public void setPoints(List<HPoint> points, float maxIntensity, float minIntensity) {
        try {
            this.maxIntensity = maxIntensity;
            this.minIntensity = minIntensity;
            mPoints.clear();
            mPoints.addAll(points);
        } catch (Exception eee) {
            Log.e(TAG, "set points: " + eee.getMessage());
        }
    }

    @Override
    public void setMaxAccuracyFilter(int maxaccuracy) {
        maxAccuracy = maxaccuracy;
    }

    /**
     * Recomputes the range from the current points and resets the window to the full range; it
     * does nothing when the list is empty.
     */
    @Override
    public void UpdateMinMaxIntensity() {
        if (mPoints.size() > 0) {
            float[] range = HPoint.metricRange(mPoints, maps_markers_origin);
            minIntensity = range[0];
            maxIntensity = range[1];
            setLimits(1, 0);
        }
    }

    @Override
    public float getMaxIntensity() {
        return maxIntensity;
    }

    @Override
    public float getMinIntensity() {
        return minIntensity;
    }

    /**
     * The given range replaces the stored one rather than merging with it.
     */
    @Override
    public void appendPoints(List<HPoint> points, float maxIntensity, float minIntensity) {
        try {
            this.maxIntensity = maxIntensity;
            this.minIntensity = minIntensity;
            mPoints.addAll(points);
        } catch (Exception eee) {
            Log.e(TAG, "append points: " + eee.getMessage());
        }
    }

    @Override
    public List<HPoint> getPoints() {
        // Returns the live list, so changes made by the caller affect the next render.
        return mPoints;
    }

    @Override
    public void deletePoint(HPoint point) {
        try {
            // List.remove drops the first element equal to the argument.
            mPoints.remove(point);
        } catch (Exception eee) {
            Log.e(TAG, "append points: " + eee.getMessage());
        }
    }

    /**
     * Opaque gray ramp. The red-green scheme gives a continuous gray; the others quantize first:
     * with Q = 16, v = 0.5 gives i = 8 and a gray level of 127.
     */
    static int calcColorGray(float v, int color_scheme) {
        int R, G, B;

        if (v > 1) v = 1;
        if (v < 0) v = 0;

        if (color_scheme == SCHEME_RED_GREEN) {
            R = G = (int) (v * 255);
            B = (int) (v * 255);
            R <<= 16;
            G <<= 8;
            return 0xff000000 | R | G | B;
        } else {
            int Q = 1;
            if (color_scheme == SCHEME_RED_BLUE_16) {
                Q = 16;
            } else if (color_scheme == SCHEME_RED_BLUE_32) {
                Q = 32;
            }

            int i = ((int) (Q * v));
            v = ((float) i) / ((float) Q);

            B = G = R = (int) (255.0 * v);
            R <<= 16;
            G <<= 8;
            return 0xff000000 | R | G | B;
        }
    }


    /**
     * Clamps v to 0..1. Red-green runs green to yellow to red at half alpha: v = 0.25 gives R 127,
     * G 255. The other schemes quantize to Q steps and map to -1..1 through the blue, green and
     * red ramps: Q = 16 and v = 0.9 give 0.875, then 0.75, and R 255, G 95, B 0. An unknown scheme
     * uses Q = 1, giving two colors.
     */
    static int calcColor(float v, int color_scheme) {

        int R, G, B;

        if (v > 1) v = 1;
        if (v < 0) v = 0;

        switch (color_scheme) {
            case SCHEME_RED_GREEN:
                if (v < 0.5f) {
                    v = v / 0.5f;
                    R = (int) (255 * v);
                    G = 255;
                } else {
                    v = (v - 0.5f) / 0.5f;
                    G = (int) (255 * (1 - v));
                    R = 255;
                }
                B = 0;
                R <<= 16;
                G <<= 8;
                return 0x7f000000 | R | G | B;
            case SCHEME_RED_BLUE_16:
            case SCHEME_RED_BLUE_32:
            default:
                int Q = 1;
                if (color_scheme == SCHEME_RED_BLUE_16) {
                    Q = 16;
                } else if (color_scheme == SCHEME_RED_BLUE_32) {
                    Q = 32;
                }

                int i = ((int) (Q * v));
                v = ((float) i) / ((float) Q);
                v = 2.0f * v - 1.00f;
                R = (int) (255.0 * red(v));
                G = (int) (255.0 * green(v));
                B = (int) (255.0 * blue(v));
                R <<= 16;
                G <<= 8;
                return 0x7f000000 | R | G | B;
        }
    }

    /**
     * Linear map of val from x0..x1 onto y0..y1, taking its arguments in (y, x) pairs:
     * interpolate(0, 1, -0.33, 0, 0.33) returns 0.5.
     */
    static double interpolate(double val, double y0, double x0, double y1, double x1) {
        return (val - x0) * (y1 - y0) / (x1 - x0) + y0;
    }

    /**
     * Blue is full below -0.33, fades to 0 by 0.33, and is off above that.
     */
    static double blue(double grayscale) {
        if (grayscale < -0.33) {
            return 1.0;
        } else if (grayscale < 0.33) {
            return interpolate(grayscale, 1.0, -0.33, 0.0, 0.33);
        } else {
            return 0.0;
        }
    }

    /**
     * Green rises from -1 to -0.33, stays full through the middle, and falls to 0 at 1.
     */
    static double green(double grayscale) {
        if (grayscale < -1.0) {
            return 0.0;
        } else if (grayscale < -0.33) {
            return interpolate(grayscale, 0.0, -1.0, 1.0, -0.33);
        } else if (grayscale < 0.33) {
            return 1.0;
        } else if (grayscale <= 1.0) {
            return interpolate(grayscale, 1.0, 0.33, 0.0, 1.0);
        } else {
            return 1.0;
        }
    }

    /**
     * Red is off below -0.33, rises to full by 0.33, and stays full above that.
     */
    static double red(double grayscale) {
        if (grayscale < -0.33) {
            return 0.0;
        } else if (grayscale < 0.33) {
            return interpolate(grayscale, 0.0, -0.33, 1.0, 0.33);
        } else {
            return 1.0;
        }
    }

    /**
     * A zero-filled alpha-only bitmap encodes as a fully transparent PNG, built once and reused.
     */
    public Tile createTransparentTile() {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ALPHA_8);
        int[] colors = new int[512 * 512];
        bitmap.setPixels(colors, 0, 512, 0, 0, 512, 512);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitmapdata = stream.toByteArray();
        return new Tile(512, 512, bitmapdata);

    }

    @Override
    public void clearAlldata() {
        if (mPoints != null) {

            mPoints.clear();
        }
    }

}
