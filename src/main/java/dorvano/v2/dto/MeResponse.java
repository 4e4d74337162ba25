/*
 * The current user's account, settings and deletion state. Settings stay an untyped JsonObject, so
 * any keys survive parsing.
 */
package dorvano.v2.dto;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class MeResponse {
    @SerializedName("user") public UserDto user;
    @SerializedName("settings") public JsonObject settings;   // arbitrary JSON map
    /**
     * Null when the JSON has no deletion object.
     */
    @SerializedName("deletion") public Deletion deletion;

    public static class Deletion {
        @SerializedName("requestedAt") public String requestedAt;
        @SerializedName("purgeAfter") public String purgeAfter;
        @SerializedName("confirmedAt") public String confirmedAt;
    }
}
