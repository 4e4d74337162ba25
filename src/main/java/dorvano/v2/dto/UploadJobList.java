/*
 * A list of upload jobs; items is null if the JSON has no items key.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadJobList {
    @SerializedName("items") public List<UploadJob> items;
}
