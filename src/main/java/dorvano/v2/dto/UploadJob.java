/*
 * Server-side upload job state. UploadWorker treats an HTTP 202 with a non-null uploadId as
 * acceptance and logs the job's position. After a decision, it checks status against EXPIRED or
 * CANCELLED and, on a match, sends the file again.
 */
package dorvano.v2.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Задача загрузки в очереди на сервере.
 */
public class UploadJob {

    /**
     * Status values are plain strings, so compare them with equals, since status is parsed from
     * JSON.
     */
    public static final String QUEUED = "queued";
    public static final String PROCESSING = "processing";
    public static final String DONE = "done";
    public static final String NEEDS_DECISION = "needs_decision";
    public static final String CANCELLED = "cancelled";
    public static final String EXPIRED = "expired";

    @SerializedName("uploadId") public String uploadId;
    @SerializedName("status") public String status;
    /** Место в очереди на сервере. */
    @SerializedName("position") public Integer position;
    /** Подсказка интервала опроса. */
    @SerializedName("pollAfterS") public Integer pollAfterS;

    @SerializedName("result") public JsonElement result;
    /**
     * Boxed, so it is null when the JSON omits it.
     */
    @SerializedName("resultStatus") public Integer resultStatus;

    @SerializedName("duplicate") public Duplicate duplicate;
    @SerializedName("decisionExpiresAt") public String decisionExpiresAt;

    public static class Duplicate {
        @SerializedName("trackId") public Long trackId;
        @SerializedName("title") public String title;
        @SerializedName("url") public String url;
    }
}
