/*
 * The account profile shared by MeResponse and SignInResponse. Only id is primitive, so every
 * other field may be null.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

public class UserDto {
    @SerializedName("id") public long id;
    @SerializedName("username") public String username;
    @SerializedName("name") public String name;
    @SerializedName("email") public String email;
    @SerializedName("lang") public String lang;
}
