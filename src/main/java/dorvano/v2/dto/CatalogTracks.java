/*
 * A page of catalog tracks parsed by Gson. Each item carries its place, peak dose and author as
 * nested objects, which stay null when the JSON leaves them out.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatalogTracks {
    @SerializedName("items") public List<Item> items;

    public static class Item {
        @SerializedName("id") public long id;
        @SerializedName("title") public String title;
        @SerializedName("startedAt") public String startedAt;
        @SerializedName("tz") public String tz;
        @SerializedName("uploadedAt") public String uploadedAt;
        @SerializedName("where") public PlaceWhere where;
        @SerializedName("dose") public Dose dose;
        /**
         * Primitive, so a missing key reads as false rather than null.
         */
        @SerializedName("flight") public boolean flight;
        @SerializedName("modes") public List<String> modes;
        @SerializedName("author") public Author author;
    }

    public static class Dose {
        /**
         * Boxed Double, so null means the server sent no maximum, which is distinct from 0.
         */
        @SerializedName("max") public Double max;
    }

    public static class Author {
        @SerializedName("name") public String name;
        @SerializedName("username") public String username;
    }
}
