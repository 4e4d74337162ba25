/*
 * A direct upload result with the track id, url and created or replaced flags. stats and warnings
 * stay raw JsonElement, and duplicate is a String, not a boolean.
 */
package dorvano.v2.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class UploadResponse {
    @SerializedName("id") public long id;
    @SerializedName("url") public String url;
    @SerializedName("visibility") public String visibility;
    @SerializedName("created") public boolean created;
    @SerializedName("replaced") public boolean replaced;
    @SerializedName("duplicate") public String duplicate;
    @SerializedName("contentSha256") public String contentSha256;
    @SerializedName("stats") public JsonElement stats;
    @SerializedName("warnings") public JsonElement warnings;
}
