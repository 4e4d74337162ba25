/*
 * Catalog map markers stored as columns: each JSON key is its own array, which Gson fills
 * independently of the others.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class CatalogMarkers {
    @SerializedName("id") public long[] id;
    @SerializedName("lat") public double[] lat;
    @SerializedName("lng") public double[] lng;
    @SerializedName("max") public double[] max;
    @SerializedName("up") public long[] up;
}
