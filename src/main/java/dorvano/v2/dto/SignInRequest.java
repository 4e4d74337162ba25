/*
 * The sign-in body: a login and password plus the client identity fields shared with
 * PasswordChangeRequest. features is a String array and is serialized as a JSON array.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class SignInRequest {
    @SerializedName("login") public String login;
    @SerializedName("password") public String password;
    @SerializedName("app") public String app;
    @SerializedName("appVersion") public String appVersion;
    @SerializedName("installId") public String installId;
    @SerializedName("device") public String device;
    @SerializedName("features") public String[] features;
}
