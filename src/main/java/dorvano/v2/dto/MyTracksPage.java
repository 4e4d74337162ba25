/*
 * A cursor page of the user's own tracks. nextCursor is a boxed Long, so its absence parses as
 * null, and deleted holds a list of ids.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyTracksPage {
    @SerializedName("items") public List<MyTrack> items;
    @SerializedName("nextCursor") public Long nextCursor;
    @SerializedName("deleted") public List<Long> deleted;
    @SerializedName("serverTime") public String serverTime;
}
