/*
 * A place label with its source, shared by CatalogTracks, MyTrack and TrackSummary.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class PlaceWhere {
    @SerializedName("label") public String label;
    @SerializedName("source") public String source;
}
