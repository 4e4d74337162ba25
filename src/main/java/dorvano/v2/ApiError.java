package dorvano.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * A failed API call: HTTP status plus the structured error body, if any.
 */
public class ApiError {

    public final int httpCode;
    /** {@code error} code. Null if the body had none. */
    public String error;
    /** Seconds until the rate limit resets, or 0. */
    public int retryAfterSec;
    public String token;
    public boolean hasBlock;
    public String blockReason;
    public String blockUntil;
    /** field name to message. */
    public JsonObject fields;
    public Long trackId;
    public String title;
    public String url;
    public Long draftId;
    public Long minVersionCode;
    public String apkUrl;

    private ApiError(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * The Retry-After header is read before the body, so a positive header value wins over any
     * retryAfter in the body.
     */
    public static ApiError from(Response<?> response) {
        ApiError error = new ApiError(response.code());
        // Only a plain seconds count is understood; an HTTP-date or a negative value gives 0.
        error.retryAfterSec = parseSeconds(response.headers().get("Retry-After"));

        ResponseBody body = response.errorBody();
        if (body == null)
            return error;

        try {
            // string() consumes the error body; it cannot be read again from this response.
            error.parse(JsonParser.parseString(body.string()));
        } catch (Exception ignored) {
            // A body that cannot be read or parsed leaves only the HTTP status.
        }
        return error;
    }

    /**
     * Builds an error from a stored structured result rather than from an HTTP response.
     */
    public static ApiError fromResult(int httpCode, JsonElement result) {
        // There is no header here, so retryAfterSec comes from the body alone.
        ApiError error = new ApiError(httpCode);
        if (result != null)
            error.parse(result);
        return error;
    }

    private void parse(JsonElement parsed) {
        if (!parsed.isJsonObject())
            return;

        JsonObject body = parsed.getAsJsonObject();
        error = optString(body, "error");
        // The larger of the two body spellings is used, e.g. retryAfter 5 and retryAfterS 10 give
        // 10; missing or non-numeric ones count as 0.
        if (retryAfterSec <= 0)
            retryAfterSec = Math.max(optInt(body, "retryAfter"), optInt(body, "retryAfterS"));
        token = optString(body, "token");

        if (body.has("block") && body.get("block").isJsonObject()) {
            JsonObject block = body.getAsJsonObject("block");
            hasBlock = true;
            blockReason = optString(block, "reason");
            blockUntil = optString(block, "until");
        }
        if (body.has("fields") && body.get("fields").isJsonObject())
            fields = body.getAsJsonObject("fields");

        trackId = optLong(body, "trackId");
        title = optString(body, "title");
        url = optString(body, "url");
        draftId = optLong(body, "draftId");
        minVersionCode = optLong(body, "minVersionCode");
        apkUrl = optString(body, "apkUrl");
    }

    /**
     * Returns false when the body had no error code; errorCode itself must not be null.
     */
    public boolean is(String errorCode) {
        return errorCode.equals(error);
    }

    public String field(String name) {
        return fields != null ? optString(fields, name) : null;
    }

    private static String optString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static int optInt(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0; // not a number: treat as absent rather than failing the parser
        }
    }

    private static Long optLong(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsLong() : null;
        } catch (NumberFormatException e) {
            return null; // not a number: treat as absent rather than failing the parser
        }
    }

    private static int parseSeconds(String value) {
        if (value == null)
            return 0;
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
