/*
 * Describes a pending QR login entirely with String fields, so the creation and expiry times stay
 * unparsed text that callers must parse themselves.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class QrLoginRequest {
    @SerializedName("id") public String id;
    @SerializedName("site") public String site;
    @SerializedName("os") public String os;
    @SerializedName("browser") public String browser;
    @SerializedName("place") public String place;
    @SerializedName("ip") public String ip;
    @SerializedName("userAgent") public String userAgent;
    @SerializedName("createdAt") public String createdAt;
    @SerializedName("expiresAt") public String expiresAt;
}
