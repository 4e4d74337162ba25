/*
 * Holds one map marker's reading and position. It is either created empty and filled field by
 * field, or copied from a heat-map point.
 */
package model;

import com.mitavio.scid.Const;

import heatmap.HPoint;

public class MMarker {
    public Long _id;
    /**
     * format starts at 7 unless the point constructor replaces it with HPoint.formatForPoint's
     * result.
     */
    public int format = 7;

    public long mapId;
    public float accuracy;
    public double lat;
    public double lon;
    public long timestamp;
    public float intensity;
    public float temperature;
    public float pressure;
    public int searchMode;
    public int sensitivity;
    public int deviceType;

    public int type;
    public float wgs84_altitude;
    public float speed;

    public float cp_2s;
    public float magnetic;
    /**
     * A value of -1 remains unless copied from a point.
     */
    public int mag_accuracy = -1;
    public float search_error;

    public MMarker(){
    }

    /**
     * Copies the point's position, reading and sensor fields. accuracy becomes NaN when the point
     * lacks flag 512, so readers can tell an unset accuracy from a zero.
     */
    public MMarker(HPoint point){
        accuracy = point.accuracy;
        lat = point.getLatLng().latitude;
        lon = point.getLatLng().longitude;
        timestamp = point.timestamp;
        intensity = point.intensity;
        searchMode = point.searchMode;
        sensitivity = point.sensitivity;
        deviceType = point.device;

        //SCID ------------
        wgs84_altitude = point.wgs84_altitude;
        speed = point.speed;
        cp_2s = point.cp_2s;
        magnetic = point.magnetic;
        mag_accuracy = point.mag_accuracy;
        temperature = point.temperature;
        pressure = point.pressure;
        type = point.type;
        search_error = point.error;
        //-----------------

        format = HPoint.formatForPoint(point);

        // 512: accuracy flag of the point
        if(!point.has(512)){
            this.accuracy = Float.NaN;
        }
    }

    /**
     * search CPS | cp_2s SCID
     */
    public float cps() {
        if (sensitivity != 0) {
            return intensity * Const.K * sensitivity / 3600f;
        }

        return cp_2s;
    }
}
