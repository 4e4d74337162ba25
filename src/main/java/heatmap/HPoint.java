/*
 * Models one heatmap sample as a Parcelable: a position, its projected point, an intensity and
 * optional sensor readings. A bitmask in missing records which optional fields carry no real
 * value; the constructors derive it either from the file format or from the fixed set of fields
 * the short constructor leaves unset. getMetric and hasMetric share one origin code table for
 * picking a value and checking that it exists, and metricRange relies on both. formatForMissing
 * and formatForPoint run the other way, choosing the smallest write format that loses no present
 * field. writeToParcel and the Parcel constructor must keep the same field order.
 */
package heatmap;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.mitavio.scid.Const;

import java.util.List;

public class HPoint implements Parcelable {
    // ── metadata missing-bit field masks ─────────────────────────────────────
    public static final int FIELD_ALTITUDE      = 1;
    public static final int FIELD_SPEED         = 2;
    public static final int FIELD_CP2S          = 4;
    public static final int FIELD_MAGNETIC      = 8;
    public static final int FIELD_MAG_ACCURACY  = 16;
    public static final int FIELD_TEMPERATURE   = 32;
    public static final int FIELD_PRESSURE      = 64;
    public static final int FIELD_SENSITIVITY   = 128;
    public static final int FIELD_ERROR         = 256;
    public static final int FIELD_ACCURACY      = 512;

    /** Extra sensor fields not set by the short constructor. */
    private static final int SENSOR_FIELDS = FIELD_ALTITUDE | FIELD_SPEED | FIELD_CP2S
            | FIELD_MAGNETIC | FIELD_MAG_ACCURACY | FIELD_TEMPERATURE | FIELD_PRESSURE;

    /** Marks a NaN accuracy as missing and replaces it with 0. */
    private int accuracyMissing() {
        // Runs last in each field-setting constructor, after accuracy is stored: a NaN accuracy is
        // replaced with 0 so getRadius never returns NaN, and the flag records that this 0 is not
        // a measurement.
        if (!Float.isNaN(accuracy)) return 0;
        accuracy = 0f;
        return FIELD_ACCURACY;
    }

    // ── other ────────────────────────────────────────────────────────────────
    public static final int TILE_SIZE = 512;

    // ── fields ───────────────────────────────────────────────────────────────
    public LatLng latLng;
    public float intensity;
    public int type;
    public long timestamp;
    public int device;

    public float accuracy;
    public int searchMode;

    public int sensitivity;
    public float wgs84_altitude;
    public float speed;
    public float cp_2s;
    public float magnetic;

    public float error;

    /**
     * Only the short constructor leaves this at -1, because the other two constructors assign it.
     */
    public int mag_accuracy = -1;

    public float temperature;
    public float pressure;

    /** File format version. */
    public int format;
    /** Bitmask of FIELD_* values absent from this point. */
    public int missing;

    /**
     * Position in the 512-unit Mercator plane of sProjection; null only when a parcel carried no
     * LatLng.
     */
    public Point mPoint;

    /** Calls the full constructor with temperature and pressure set to 0. */
    public HPoint(LatLng latLng, float intensity, float accuracy, long timestamp,
                  int type, int geigerId, float error, int searchMode,
                  int sensitivity, float wgs84_altitude, float speed, float cp_2s, float magnetic,
                  int mag_accuracy,
                  int format) {
        // Temperature and pressure get 0 here, and missingForFormat marks them absent for any
        // format below 7.
        this(latLng, intensity, accuracy, timestamp, type, geigerId, error, searchMode,
                sensitivity, wgs84_altitude, speed, cp_2s, magnetic, mag_accuracy,
                0f, 0f, format);
    }

    public HPoint(LatLng latLng, float intensity, float accuracy,
                  long timestamp, int type, int device, float error, int searchMode,
                  int sensitivity, float wgs84_altitude, float speed, float cp_2s, float magnetic,
                  int mag_accuracy,
                  float temperature, float pressure,
                  int format) {
        this.accuracy = accuracy;
        this.latLng = latLng;
        // sProjection is declared further down but is static, so it is initialised before any
        // constructor runs.
        this.mPoint = sProjection.toPoint(latLng);
        this.intensity = intensity;
        this.timestamp = timestamp;
        this.type = type;
        this.device = device;
        this.error = error;
        this.searchMode = searchMode;
        this.sensitivity = sensitivity;
        this.wgs84_altitude = wgs84_altitude;
        this.speed = speed;
        this.cp_2s = cp_2s;
        this.magnetic = magnetic;
        this.mag_accuracy = mag_accuracy;
        this.temperature = temperature;
        this.pressure = pressure;
        this.format = format;
        // Example: format 3 with a NaN accuracy gives 8|16|32|64 from the format plus 512, so
        // missing is 632.
        this.missing = missingForFormat(format) | accuracyMissing();
    }

    /** Returns the metadata fields missing from the serialised frame for {@code format}. */
    public static int missingForFormat(int format) {
        // Each check adds the fields a format predates, so lower formats lack more: format 1
        // yields 127, format 4 yields 112, format 6 yields 96 and format 7 yields 0.
        int missing = 0;
        if (format < 2) missing |= FIELD_ALTITUDE | FIELD_SPEED | FIELD_CP2S;
        if (format < 4) missing |= FIELD_MAGNETIC;
        if (format < 5) missing |= FIELD_MAG_ACCURACY;
        if (format < 7) missing |= FIELD_TEMPERATURE | FIELD_PRESSURE;
        return missing;
    }

    protected HPoint(Parcel in) {
        // Reads must follow the exact order of writeToParcel, including format between cp_2s and
        // magnetic; any reordering shifts every later value.
        latLng = readLatLngFromParcel(in);
        mPoint = latLng != null ? sProjection.toPoint(latLng) : null;
        intensity = in.readFloat();
        accuracy = in.readFloat();
        type = in.readInt();
        timestamp = in.readLong();
        device = in.readInt();
        error = in.readFloat();
        searchMode = in.readInt();
        sensitivity = in.readInt();
        wgs84_altitude = in.readFloat();
        speed = in.readFloat();
        cp_2s = in.readFloat();
        format = in.readInt();
        magnetic = in.readFloat();
        mag_accuracy = in.readInt();
        temperature = in.readFloat();
        pressure = in.readFloat();
        // missing is restored as written rather than recomputed, so a flag set by the short
        // constructor survives the round trip.
        missing = in.readInt();
    }

    private LatLng readLatLngFromParcel(Parcel in) {
        // API 33 added the type-checked readParcelable overload; older versions only have the
        // untyped one.
        if (Build.VERSION.SDK_INT >= 33) {
            return in.readParcelable(LatLng.class.getClassLoader(), LatLng.class);
        }
        //noinspection deprecation
        return in.readParcelable(LatLng.class.getClassLoader());
    }

    /**
     * Projects into a world 512 units wide, so mPoint coordinates lie between 0 and 512.
     */
    private static final SphericalMercatorProjection sProjection =
            new SphericalMercatorProjection(512.0);

    public HPoint(LatLng latLng, float intensity, float accuracy, long timestamp,
                  int type, int device, float error, int searchMode,
                  int format) {
        this.accuracy = accuracy;
        this.latLng = latLng;
        this.mPoint = sProjection.toPoint(latLng);
        this.intensity = intensity;
        this.timestamp = timestamp;
        this.type = type;
        this.device = device;
        this.error = error;
        this.searchMode = searchMode;
        this.format = format;
        // Marks the seven sensor fields absent whatever format says; sensitivity and error are not
        // flagged, even though sensitivity stays 0 here.
        this.missing = SENSOR_FIELDS | accuracyMissing();
    }

    public Point getPoint() { return mPoint; }

    /**
     * Origin codes 1 to 6 select sensor fields, and any other code selects intensity; hasMetric
     * must use the same table.
     */
    public float getMetric(int origin) {
        switch (origin) {
            case 1:  return cp_2s;
            case 2:  return wgs84_altitude;
            case 3:  return speed;
            case 4:  return magnetic;
            case 5:  return temperature;
            case 6:  return pressure;
            default: return intensity;
        }
    }

    /** Returns true if field {@code f} is present in this point. */
    public boolean has(int f) { return (missing & f) == 0; }

    /**
     * Returns {@code true} if the field backing the metric {@code origin} is present in this point.
     * Metrics backed by intensity are always present.
     */
    public boolean hasMetric(int origin) {
        // Mirrors the switch in getMetric; a code added there needs its presence check added here,
        // or metricRange would read absent zeros.
        switch (origin) {
            case 1:  return has(FIELD_CP2S);
            case 2:  return has(FIELD_ALTITUDE);
            case 3:  return has(FIELD_SPEED);
            case 4:  return has(FIELD_MAGNETIC);
            case 5:  return has(FIELD_TEMPERATURE);
            case 6:  return has(FIELD_PRESSURE);
            default: return true;
        }
    }

    /**
     * Smallest write format whose missing fields are all missing in {@code missing};
     * format 7 if none fits.
     */
    public static int formatForMissing(int missing) {
        // WRITE_FORMATS ascends, so the first fit is the smallest. Example: missing 96
        // (temperature and pressure) fails 1, 3 and 4 because they also drop other fields, and
        // fits 6, whose missing set is exactly 96.
        for (int format : WRITE_FORMATS) {
            if ((missingForFormat(format) & ~missing) == 0) return format;
        }
        return 7;
    }

    /**
     * Smallest write format for an in-memory point. A missing or fractional accuracy requires
     * at least format 3.
     */
    public static int formatForPoint(HPoint point) {
        // Example: a point from the long constructor with format 1 and accuracy 3.5 gets
        // formatForMissing 1, but 3.5 is not integral, so the result is raised to 3.
        int format = formatForMissing(point.missing);
        boolean integralAccuracy = point.has(FIELD_ACCURACY)
                && point.accuracy == (float) Math.rint(point.accuracy);
        return integralAccuracy ? format : Math.max(format, 3);
    }

    /** Formats that can be written, in ascending order. */
    private static final int[] WRITE_FORMATS = {1, 3, 4, 6, 7};

    /**
     * [min, max] of {@code origin} across the points that carry it, or [0, 0] when none do.
     */
    public static float[] metricRange(List<HPoint> points, int origin) {
        // lo starts above any value and hi below, so lo stays greater than hi only if no point
        // passed the hasMetric filter, which includes an empty list.
        float lo = Float.MAX_VALUE;
        float hi = -Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            HPoint p = points.get(i);
            if (!p.hasMetric(origin)) continue;
            float v = p.getMetric(origin);
            if (v > hi) hi = v;
            if (v < lo) lo = v;
        }
        if (lo > hi) return new float[]{0f, 0f};
        return new float[]{lo, hi};
    }

    /** Is CPS data available for this point? */
    public boolean hasCPS() {
        // Either a nonzero sensitivity, which lets getCPS derive the rate from intensity, or a
        // stored cp_2s counts. A point from the short constructor has neither, because sensitivity
        // stays 0 and cp_2s is flagged missing.
        return (has(FIELD_SENSITIVITY) && sensitivity != 0) || has(FIELD_CP2S);
    }

    /** Counts per second. */
    public float getCPS() {
        if (sensitivity != 0) {
            // Scales intensity by Const.K and sensitivity, then divides by 3600.
            return intensity * Const.K * sensitivity / 3600f;
        }
        // Reached when sensitivity is 0; the presence of cp_2s is not checked here, unlike in
        // hasCPS.
        return cp_2s;
    }

    public float getRadius() {
        return accuracy;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int getType() {
        return type;
    }

    /**
     * Codes 0 to 2 map to labels, and any other value, including negatives, yields "unknown".
     */
    public String getSearchMode() {
        switch (searchMode) {
            case 0:
                return "fast";
            case 1:
                return "medium";
            case 2:
                return "slow";
            default:
                return "unknown";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the contract the Parcel constructor reads back; change both
        // together.
        dest.writeParcelable(latLng, flags);
        dest.writeFloat(intensity);
        dest.writeFloat(accuracy);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        dest.writeInt(device);
        dest.writeFloat(error);
        dest.writeInt(searchMode);
        dest.writeInt(sensitivity);
        dest.writeFloat(wgs84_altitude);
        dest.writeFloat(speed);
        dest.writeFloat(cp_2s);
        // format sits between cp_2s and magnetic in both the write and the read sequence.
        dest.writeInt(format);
        dest.writeFloat(magnetic);
        dest.writeInt(mag_accuracy);
        dest.writeFloat(temperature);
        dest.writeFloat(pressure);
        // Written last so the bitmask round-trips unchanged; accuracy has already had any NaN
        // replaced with 0.
        dest.writeInt(missing);
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field to rebuild HPoint
     * instances and arrays.
     */
    public static final Creator<HPoint> CREATOR = new Creator<HPoint>() {
        @Override
        public HPoint createFromParcel(Parcel in) {
            return new HPoint(in);
        }

        @Override
        public HPoint[] newArray(int size) {
            return new HPoint[size];
        }
    };
}
