/*
 * The sign-in result: a token and user, with settings and session kept as raw JsonObject so
 * unknown keys pass through.
 */
package dorvano.v2.dto;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class SignInResponse {
    @SerializedName("token") public String token;
    @SerializedName("user") public UserDto user;
    @SerializedName("settings") public JsonObject settings; // arbitrary JSON map
    @SerializedName("session") public JsonObject session;
}
