/*
 * Exports the markers of one map to a file under an AtomSwift folder in external storage, as KML
 * heat-map circles, semicolon-separated CSV, a GPX track or a FIT activity, chosen by a format
 * string. start runs runExport on a single background thread, which loads the markers by map id,
 * works out the intensity range, writes the file or files and returns a Result. That Result is
 * posted to the main thread and handed to the Callback unless cancel came first. For KML,
 * writeExport emits one colored style per marker and then one circle polygon per marker, in files
 * of 2000 points unless a single file was requested, with percentage progress broadcast locally
 * before each part.
 */
package map_tab;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitavio.scid.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import model.MMap;
import model.MMarker;

import utils.FitEncoder;
import utils.MyUtils;

public class MapExportTask {
    /**
     * Color schemes for calcColor: a two-stop green-to-red ramp, or a blue-green-red ramp
     * quantized to 16 or 32 levels.
     */
    public static final int SCHEME_RED_GREEN = 0;
    public static final int SCHEME_RED_BLUE_16 = 1;
    public static final int SCHEME_RED_BLUE_32 = 2;

    /**
     * Posts the Result back to the main looper so the Callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by cancel on the caller's thread and read on the worker and main threads, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile Future<?> future;

    public interface Callback {
        void onComplete(Result result, String exportFormat);
    }

    private int color_scheme = SCHEME_RED_GREEN;
    /**
     * -100 in either bound makes runExport compute the range from the data.
     */
    private double minIntensity = -100;
    private double maxIntensity = -100;
    private String exportFormat = null;
    private Callback callback = null;
    private final double EQUATOR_L_M = 40075.7*1000;
    /**
     * Degrees of latitude per meter: 360 degrees spread over the circumference in meters, about
     * 8.98e-6.
     */
    private final double lat_dg_per_m = 360/EQUATOR_L_M;
    private final int vertexes = 16;         //number of markers vertices
    private MMap mapToExport;
    private boolean singlefile;

    /**
     * Held weakly so a pending export does not keep the context alive; context.get() can return
     * null once it is collected.
     */
    private final WeakReference<Context> context;

    /**
     * Outcome of runExport: ok with export_path on success, otherwise either a string resource id
     * in message or an exception text in exception_msg.
     */
    public static class Result{
        public boolean ok = false;
        public int message;
        public String export_path;
        public String exception_msg;

        public Result(int message, boolean ok) {
            this.message = message;
            this.ok = ok;
        }

        public Result(String export_path) {
            this.export_path = export_path;
            ok = true;
        }
        public Result(String exception_msg, boolean ok) {
            this.exception_msg = exception_msg;
            this.ok = ok;
        }
    }

    /**
     * Only the map id and name are copied; the markers are loaded by id on the worker thread when
     * the export runs.
     */
    public MapExportTask(Context context, Callback callback, int color_scheme, double maxIntensity, double minIntensity, String exportFormat,
                         MMap map, boolean singlefile) {
        this.callback = callback;
        this.singlefile = singlefile;
        mapToExport = new MMap();
        mapToExport._id = map._id;
        mapToExport.name = map.name;
        this.context = new WeakReference<>(context);
        this.color_scheme = color_scheme;
        this.minIntensity = minIntensity;
        this.maxIntensity = maxIntensity;
        this.exportFormat = exportFormat;
    }

    /**
     * Each instance runs once: the executor is shut down after the run, and a second submit would
     * be rejected.
     */
    public void start() {
        future = executor.submit(() -> {
            Result result = runExport();
            // Cancellation is checked after the export and again on the main thread, since cancel
            // may land between post and execution.
            if (cancelled || Thread.currentThread().isInterrupted()) {
                shutdownExecutor();
                return;
            }
            mainHandler.post(() -> {
                if (!cancelled && callback != null) callback.onComplete(result, exportFormat);
                shutdownExecutor();
            });
        });
    }

    /**
     * Clears the callback and interrupts the worker so no Result is delivered; files already
     * written stay on disk.
     */
    public void cancel() {
        cancelled = true;
        callback = null;
        if (future != null) future.cancel(true);
        shutdownExecutor();
    }

    private void shutdownExecutor() {
        executor.shutdownNow();
    }

    /**
     * Builds a KML style named s plus style_id that fills polygons with the given color and draws
     * no outline; the color int is printed as hex, which KML reads as alpha, blue, green, red
     * bytes.
     */
    private String createStyle(int style_id, int color) {
        String style =
                "<Style id=\"s" + style_id + "\"" + ">" +
                        "<LineStyle><width>0</width></LineStyle>" +
                        "<PolyStyle><color>" +
                            String.format("%8x", color) +
                        "</color><outline>0</outline></PolyStyle>" +
                 "</Style>";
        return style;
    }

    /**
     * Maps a normalized intensity, clamped to 0..1, to a KML color int with alpha 0x7f. Red-green:
     * below 0.5 green stays 255 and red rises, above it red stays 255 and green falls, so 0.25
     * gives red 127 and 0x7f00ff7f.
     */
    private int calcColor(float intensity, int color_scheme) {
        if (intensity>1.0f) intensity = 1.0f;
        if (intensity<0.0f) intensity = 0.0f;
        int alpha = 0x7f000000;
        if (color_scheme == SCHEME_RED_GREEN) {
            // red-green color sheme
            int red = 0x00;
            int green = 0x00;
            if (intensity < 0.5f) {
                green = 255;
                intensity = intensity / 0.5f;
                red = (int) (255 * intensity);
            } else {
                intensity = (intensity - 0.5f) / 0.5f;
                green = (int) (255 * (1.0f - intensity));
                red = 255;
            }
            return alpha | (green << 8) | red;
        } else {
            //red-blue color scheme
            int colors = 16;
            if (color_scheme == SCHEME_RED_BLUE_16) colors = 16;
            if (color_scheme == SCHEME_RED_BLUE_32) colors = 32;
            intensity *= colors;
            int step = (int) intensity;
            intensity = step / (float) colors;
            double gray = 2 * intensity - 1;
            // Blue goes to bits 16-23 and red stays in the low byte, matching KML's
            // alpha-blue-green-red order.
            return (int) (red(gray) * 255) | (int) (green(gray) * 255) << 8 | (int) (blue(gray) * 255) << 16 | alpha;
        }
    }

    /**
     * Linear interpolation with arguments ordered value, then (y, x) pairs: returns y0 at x0 and
     * y1 at x1, e.g. interpolate(0, 0, -0.33, 1, 0.33) is 0.5.
     */
    static double interpolate(double val, double y0, double x0, double y1, double x1) {
        return (val-x0)*(y1-y0)/(x1-x0) + y0;
    }

    /**
     * Blue is full below -0.33 and fades to zero at 0.33; with green and red this gives blue at
     * -1, green around 0 and red at 1.
     */
    static double blue(double grayscale) {
        if (grayscale < -0.33) return 1.0;
        else if (grayscale < 0.33) return interpolate(grayscale, 1.0, -0.33, 0.0, 0.33);
        else return 0.0;
    }

    /**
     * Green rises from -1 to -0.33, holds at 1 through 0.33 and falls to 0 at 1.
     */
    static double green(double grayscale) {
        if (grayscale < -1.0) return 0.0;
        else if (grayscale < -0.33) return interpolate(grayscale, 0.0, -1.0, 1.0, -0.33);
        else if (grayscale < 0.33) return 1.0;
        else if (grayscale <= 1.0) return interpolate(grayscale, 1.0, 0.33, 0.0, 1.0);
        else return 1.0;
    }

    /**
     * Red mirrors blue: zero below -0.33, rising to full at 0.33.
     */
    static double red(double grayscale) {
        if (grayscale < -0.33) return 0.0;
        else if (grayscale < 0.33) return interpolate(grayscale, 0.0, -0.33, 1.0, 0.33);
        else return 1.0;
    }

    private String createPolyCircle(String name, int style_id, double lat, double lon, double radius_m) {
        return createPolyCircle(name, style_id, lat, lon, radius_m, "");
    }

    /**
     * Writes one KML Placemark whose polygon approximates a circle of radius_m meters around lat,
     * lon; extraDesc is XML-escaped but name is inserted as is.
     */
    private String createPolyCircle(String name, int style_id, double lat, double lon, double radius_m, String extraDesc) {
        StringBuilder sb = new StringBuilder();
        sb.append(
                "\n<Placemark>"
                + "<name>" + name + "</name>"
                + "<description>" + lat + ", " + lon + escapeXml(extraDesc) + "</description>"
                + "<styleUrl>#s" + style_id + "</styleUrl>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>\n");

        // Runs vertexes + 1 times: i % vertexes makes the last point equal the first, closing the
        // LinearRing.
        for (int i = 0; i <= vertexes; i++) {
            // This code constructs a circle with radius radius_m in meters
            double radians = ((i % vertexes) * 2.0 * Math.PI) / vertexes;
            double lat_dg = lat + lat_dg_per_m * radius_m * Math.cos(radians);
            // Longitude degrees per meter grow with this vertex's distance from the equator: at
            // latitude 60 the cosine is 0.5, so a meter spans twice as many degrees as at the
            // equator.
            double lon_dg_per_m = 360.0 / (Math.cos(Math.PI * lat_dg / 180.0) * EQUATOR_L_M);
            double lon_dg = lon + lon_dg_per_m * radius_m * Math.sin(radians);
            // Locale.US keeps a dot as decimal separator; KML coordinates are longitude first,
            // then latitude, with a fixed altitude of 17.
            sb.append(String.format(Locale.US, "%.8f", lon_dg));
            sb.append(",");
            sb.append(String.format(Locale.US, "%.8f", lat_dg));
            sb.append(",17\n");
        }
        sb.append(
                "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
        );
        return sb.toString();
    }

    private String createMarker(String name, String desc, double lat, double lon){
        StringBuilder sb = new StringBuilder();
        sb.append("<Placemark>")
                .append("<name>")
                .append(name)
                .append("</name>")
                .append("<description>")
                .append(desc)
                .append("</description>")
                .append("<Point>")
                .append("<coordinates>")
                .append(String.format(Locale.US, "%.8f,%.8f,0", lon,lat))
                .append("</coordinates>")
                .append("</Point>")
                .append("</Placemark>");
        return sb.toString();
    }

    /**
     * Runs on the worker thread; storage and empty-data failures return a string resource id,
     * while write failures in each format branch return the exception message.
     */
    private Result runExport() {
        // Check that external storage is mounted
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) mExternalStorageWriteable = true;
        if (!mExternalStorageWriteable) return new Result(R.string.export_external_storage_err, false);

        // context.get() may already be null here if the context was collected.
        List<MMarker> points = MapsModel.queryAllMarkers(context.get(), mapToExport._id);
        if (points.size()==0) return new Result(R.string.export_no_data, false);

        // Create a path where we will place the export files in external storage
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM_HH.mm.ss");
        String currentDateandTime = sdf.format(new Date());
        String mapName = mapToExport.name.replaceAll(" ", "_");
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe become
        // underscores so the name is usable as a file name.
        mapName = mapName.replaceAll("[\\\\/:*?\"<>|]", "_");
        String filename = mapName + "_"+currentDateandTime;
        String path = Environment.getExternalStorageDirectory() + File.separator + "AtomSwift";
        File pathFile = new File(path);
        // The mkdirs result is not checked; a missing directory surfaces as a
        // FileNotFoundException from the writer in the format branch.
        pathFile.mkdirs();

        // The automatic range starts from max 0 and min 10,000,000 so the first marker pulls min
        // down.
        double max = 0;
        double min = 10*1000*1000;

        int points_count = points.size();
        // User bounds apply only when both, truncated to int, are non-negative; the -100 defaults
        // select the data range instead.
        if (((int) minIntensity) >=0 && ((int) maxIntensity) >=0){
            max = maxIntensity;
            min = minIntensity;
        }
        else {
            for (int i = 0; i < points_count; i++) {
                MMarker marker = points.get(i);
                if (marker.intensity > max) max = marker.intensity;
                if (marker.intensity < min) min = marker.intensity;
            }
        }

        if ("kml".equals(exportFormat)) {
            int partSize = 2000;        //split into 2k points per file by default
            if (singlefile) partSize = points.size();   //export into single file if selected
            // File count rounded up: 4500 points at 2000 per file gives 2, plus one for the
            // remainder, so 3; with singlefile partSize equals the count, so 1. points is
            // non-empty here, so partSize is never 0.
            int parts=points.size()/partSize;
            if (points_count % partSize !=0) parts++;       //remainder
            String postfix = "";
            // The returned path is that of the first part, suffixed _part1_ and partSize when the
            // export is split.
            if (parts > 1) postfix = "_part1_"+partSize;    //only add postfix if more than 1 file exported
            String firstpath = path+ File.separator + filename + postfix + ".kml";

            for (int k=0; k < parts; k++) {
                // Progress is sent before each part, as 0, 33 and 66 for 3 parts; this loop never
                // sends 100.
                int fraction = (int) (((float) k / parts) * 100);
                sendProgress(fraction);
                int i_start = k * partSize;
                int i_stop = partSize + i_start;
                // check end of data
                if (i_stop > points_count) i_stop = points_count % partSize + i_start;
                postfix = "";
                if (parts>1) postfix = "_part"+(k+1)+"_"+(i_stop-i_start); //only add postfix if more than 1 file exported
                String ppath = path+ File.separator + filename + postfix + ".kml";
                try {
                    writeExport(max, min, ppath, points, i_start, i_stop);
                } catch (Exception e) {
                    return new Result(e.getMessage(), false);
                }
            }
            return new Result(firstpath);

        } else if ("csv".equals(exportFormat)){
            // Create file
            try {
                String cpath = path+ File.separator + filename + ".csv";
                BufferedWriter bw = new BufferedWriter(new FileWriter(cpath));
                // Write header line
                bw.write("unix timestamp;doserate (uSv/h);lat;lng;wgs84_alt (m.);speed (m/s);cps;cp_2s;horizontal accuracy (radius of 68% confidence [m]);marker type (2-circle, 1-marker);SE (1 σ)[%];Magnetic (nT);Magnetic accuracy;Temperature (°C);Pressure (mmHg)\r\n");
                for (int i = 0; i< points_count; i++) {
                    MMarker marker = points.get(i);
                    // The search-error column holds the value only above 0.01; otherwise the text
                    // "not provided" takes its place, keeping the column count the same.
                    if (marker.search_error > 0.01){
                        // Timestamp is written in seconds (milliseconds divided by 1000), fields
                        // are separated by semicolons and rows end with CRLF.
                        bw.write(String.format(Locale.US, "%d;%.5f;%.9f;%.9f;%.9f;" +
                                "%.9f;%.5f;%.5f;%.4f;%d;%.1f;%.2f;%d;%.2f;" +
                                "%.2f\r\n",marker.timestamp/1000, marker.intensity, marker.lat, marker.lon, marker.wgs84_altitude,
                                marker.speed, marker.cps(), marker.cp_2s, marker.accuracy, marker.type,
                                marker.search_error, marker.magnetic, marker.mag_accuracy, marker.temperature, marker.pressure));
                    }
                    else {
                        bw.write(String.format(Locale.US, "%d;%.5f;%.9f;%.9f;%.9f;" +
                                "%.9f;%.5f;%.5f;%.4f;%d;" +
                                "not provided;%.2f;%d;%.2f;" +
                                "%.2f\r\n",marker.timestamp/1000, marker.intensity, marker.lat, marker.lon, marker.wgs84_altitude,
                                marker.speed, marker.cps(), marker.cp_2s, marker.accuracy, marker.type,
                                marker.magnetic, marker.mag_accuracy, marker.temperature, marker.pressure));
                    }
                }
                // Close the stream where we will be writing the data
                bw.close();
                // Makes the new file known to the media store without waiting for a rescan.
                MediaScannerConnection.scanFile(context.get(), new String[]{cpath}, null, null);
                return new Result(cpath);
            } catch (Exception e) {
                return new Result(e.getMessage(), false);
            }
        } else if ("gpx".equals(exportFormat)) {
            try {
                    String gpxPath = path + File.separator + filename + ".gpx";
                    BufferedWriter gpxWriter = new BufferedWriter(new FileWriter(gpxPath));
                    // GPX times are written in UTC with a literal Z suffix.
                    SimpleDateFormat gpxSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    gpxSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Header
                    gpxWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"Wikipedia\" " +
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" " +
                            "xmlns:atom=\"http://atomcloud.net/v1\">\n" +
                            "<metadata>" +
                            "<name>" + escapeXml(mapName) + "</name>" +
                            "<desc>Export from atomswift app</desc>" +
                            "<author><name>user</name></author>" +
                            "<time>" + gpxSdf.format(new Date()) + "</time>" +
                            "</metadata>\n" +
                            "<trk><name>" + escapeXml(mapName) + "</name><trkseg>\n");

                    // Track points
                    for (int i = 0; i < points_count; i++) {
                        MMarker pt = points.get(i);
                        // %s prints the doubles through Double.toString, so numbers use a dot
                        // whatever the default locale.
                        gpxWriter.write(String.format(Locale.US,
                                        "<trkpt lat=\"%s\" lon=\"%s\">\n" +
                                        "<time>%s</time>\n" +
                                        "<ele>%s</ele>\n" +
                                        "<hdop>%s</hdop>\n" +
                                        "<extensions>\n" +
                                        "<atom:marker>\n" +
                                        "<atom:doserate>%s</atom:doserate>\n" +
                                        "<atom:cp2s>%s</atom:cp2s>\n" +
                                        "<atom:speed>%s</atom:speed>\n" +
                                        "<atom:devicename>%s</atom:devicename>\n" +
                                        "<atom:searchspeed>%s</atom:searchspeed>\n" +
                                        "<atom:magnetic>%s</atom:magnetic>\n" +
                                        "<atom:magnetic_accuracy>%s</atom:magnetic_accuracy>\n" +
                                        "<atom:temperature>%s</atom:temperature>\n" +
                                        "<atom:pressure>%s</atom:pressure>\n" +
                                        "</atom:marker>\n" +
                                        "</extensions>\n" +
                                        "</trkpt>\n",
                                pt.lat, pt.lon,
                                gpxSdf.format(new Date(pt.timestamp)),
                                pt.wgs84_altitude,
                                pt.accuracy,
                                pt.intensity,
                                pt.cp_2s,
                                pt.speed,
                                MyUtils.getDeviceName(pt.deviceType),
                                MyUtils.getSearchMode(pt.searchMode),
                                pt.magnetic, pt.mag_accuracy, pt.temperature, pt.pressure));
                    }

                    // Footer
                    gpxWriter.write("</trkseg>\n</trk>\n</gpx>");
                    gpxWriter.close();

                    MediaScannerConnection.scanFile(context.get(), new String[]{gpxPath}, null, null);
                    return new Result(gpxPath);
            } catch (Exception e) {
                return new Result(e.getMessage(), false);
            }

        } else if ("fit".equals(exportFormat)) {
            try {
                // Create FIT activity file
                SimpleDateFormat fitSdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String currentDateTime = fitSdf.format(new Date());
                // The FIT file is named by the timestamp alone, without the map name.
                String fitPath = path + File.separator + currentDateTime + ".fit";

                // Encode GPS data to FIT
                FitEncoder.encodeActivity(fitPath, points);
                MediaScannerConnection.scanFile(context.get(), new String[]{fitPath}, null, null);
                return new Result(fitPath);
            } catch (Exception e) {
                return new Result(e.getMessage(), false);
            }
        }
        // An unrecognized format string produces a failed Result carrying this text in
        // exception_msg.
        return new Result("unknown format", false);
    }

    /**
     * Used only by writeExport on the single worker thread; its time zone is set to UTC at each
     * call.
     */
    private DateFormat utcDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    /**
     * Writes markers i_start up to i_stop into one KML file: all styles first, then the circles,
     * each referring to the style of the same index.
     */
    private void writeExport(double max, double min, String path, List<MMarker> points, int i_start, int i_stop) throws IOException {
        String DOC_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>";
        String DOC_END = "</Document></kml>";
        // The loop bound is the exclusive end index, not a count.
        int points_count = i_stop;
        // Style ids restart at 0 in each part file, so both loops must walk the same range in the
        // same order for ids to line up.
        int current_id = 0;
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Create file
        BufferedWriter bw = new BufferedWriter(new FileWriter(path));

        // Write the document content
        bw.write(DOC_START);
        //write for styles
        for (int i = i_start; i< points_count; i++) {
            MMarker marker = points.get(i);
            // Normalizes intensity to the min..max range before coloring: with min 0.1 and max
            // 0.3, an intensity of 0.2 becomes 0.5.
            float intensity = (float) ((marker.intensity - min) / (max - min));
            int color = calcColor(intensity, color_scheme);
            bw.write(createStyle(current_id,color));
            current_id++;
        }
        //write for markers
        current_id=0;
        for (int i = i_start; i< points_count; i++) {
            MMarker marker = points.get(i);
            // Diameter text: twice the accuracy radius, with up to four decimals and a dot
            // separator.
            String accuracy_str = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance( Locale.US )).
                    format(2*marker.accuracy);
            String name = "";
            // Same threshold as the CSV export: the rounded search error percentage appears only
            // above 0.01.
            if (marker.search_error > 0.01){
                // The dose rate is shown multiplied by 100 with the unit uR/h, and the time in
                // UTC.
                name = String.format(Locale.US, "%.2f ± %d%% %s Ø %s %s %s (UTC)",
                        marker.intensity * 100.0, Math.round(marker.search_error), "uR/h", accuracy_str,"m",
                        utcDateFormat.format(new Date(marker.timestamp)));
            }
            else{
                name = String.format(Locale.US, "%.2f %s Ø %s %s %s (UTC)",
                        marker.intensity * 100.0, "uR/h", accuracy_str,"m",
                        utcDateFormat.format(new Date(marker.timestamp)));
            }

            String extraDesc = String.format(Locale.US, ", T = %.2f °C, P = %.2f mmHg",
                    marker.temperature, marker.pressure);
            // accuracy serves as the circle radius in meters; current_id matches the style written
            // at the same position in the first loop.
            bw.write(createPolyCircle(name, current_id, marker.lat, marker.lon, marker.accuracy, extraDesc));
            current_id++;
        }

        // Write the document end
        bw.write(DOC_END);

        // Close the stream where we will be writing the data
        bw.close();
        MediaScannerConnection.scanFile(context.get(), new String[]{path}, null, null);
    }

    /**
     * & is replaced first so the ampersands of entities added afterwards are not escaped again;
     * null yields an empty string.
     */
    private static String escapeXml(String value) {
        if (value == null) return "";
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Local broadcast action for export progress; the int extra "progress" is a percentage.
     */
    public static final String ACTION_PROGRESS =
            MapExportTask.class.getSimpleName() + "_action_progress";

    private void sendProgress(int progress) {
        Context ctx = context.get();
        // No broadcast once the context has been collected.
        if (ctx == null) return;

        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

}
