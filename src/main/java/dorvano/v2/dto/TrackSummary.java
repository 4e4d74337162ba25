/*
 * A short track description with title, visibility, place and author. The author's id is a
 * primitive long, so a missing author id reads as 0.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class TrackSummary {
    @SerializedName("id") public long id;
    @SerializedName("title") public String title;
    @SerializedName("visibility") public String visibility;
    @SerializedName("where") public PlaceWhere where;
    @SerializedName("author") public Author author;

    public static class Author {
        @SerializedName("id") public long id;
        @SerializedName("username") public String username;
        @SerializedName("name") public String name;
    }
}
