/*
 * Track samples stored column-wise, one JSON array per key. The t, lat, lng, dose, dv and sm
 * series are primitive arrays, while the other series are List<Double>, which can hold null
 * entries that a double[] cannot.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackPoints {
    @SerializedName("t") public long[] t;
    @SerializedName("lat") public double[] lat;
    @SerializedName("lng") public double[] lng;
    @SerializedName("dose") public double[] dose;
    @SerializedName("dv") public int[] dv;

    @SerializedName("alt") public List<Double> alt;
    @SerializedName("acc") public List<Double> acc;
    @SerializedName("speed") public List<Double> speed;
    @SerializedName("err") public List<Double> err;
    @SerializedName("temp") public List<Double> temp;
    @SerializedName("pressure") public List<Double> pressure;

    /**
     * sm is an int[] like dv, so its entries cannot be null.
     */
    @SerializedName("sm") public int[] sm;
    @SerializedName("cps") public List<Double> cps;
    @SerializedName("mag") public List<Double> mag;
    @SerializedName("magAcc") public List<Double> magAcc;
    @SerializedName("sens") public List<Double> sens;
}
