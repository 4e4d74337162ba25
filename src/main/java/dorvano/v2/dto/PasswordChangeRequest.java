/*
 * A request body that pairs a token and a new password with the same app, version, install and
 * device fields that SignInRequest sends.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class PasswordChangeRequest {
    @SerializedName("token") public String token;
    @SerializedName("password") public String password;
    @SerializedName("app") public String app;
    @SerializedName("appVersion") public String appVersion;
    @SerializedName("installId") public String installId;
    @SerializedName("device") public String device;
    @SerializedName("features") public String[] features;
}
