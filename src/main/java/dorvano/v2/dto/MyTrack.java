/*
 * One of the user's own tracks, as listed in MyTracksPage. Boxed fields such as clientMapId,
 * points and the center coordinates read as null when the server leaves them out, unlike the
 * primitive id.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class MyTrack {
    @SerializedName("id") public long id;
    /**
     * Long rather than long, so a track with no client map id comes back as null instead of 0.
     */
    @SerializedName("clientMapId") public Long clientMapId;
    @SerializedName("contentSha256") public String contentSha256;
    @SerializedName("title") public String title;
    @SerializedName("startedAt") public String startedAt;
    @SerializedName("uploadedAt") public String uploadedAt;
    @SerializedName("endedAt") public String endedAt;
    @SerializedName("points") public Integer points;
    @SerializedName("where") public PlaceWhere where;
    @SerializedName("center") public LatLng center;
    @SerializedName("visibility") public String visibility;
    @SerializedName("source") public String source;
    @SerializedName("moderation") public Moderation moderation;
    @SerializedName("url") public String url;
    @SerializedName("linkToken") public String linkToken;

    /**
     * Boxed coordinates, so a missing lat or lng stays null rather than 0.0.
     */
    public static class LatLng {
        @SerializedName("lat") public Double lat;
        @SerializedName("lng") public Double lng;
    }

    public static class Moderation {
        @SerializedName("reason") public String reason;
        @SerializedName("at") public String at;
    }
}
