package dorvano.v2;

import android.net.Uri;

import dorvano.v2.dto.QrLoginRequest;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

import retrofit2.Response;

/** One-time approval of a new device that opened the v2 QR code or entered the manual code in the app. */
public final class QrLoginService {
    private static final String QR_PATH = "/account/qr";
    /**
     * Exactly 43 characters of letters, digits, '_' and '-'; any other length or character,
     * including '=', fails.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");

    private QrLoginService() {}

    /**
     * Returns the token only if it has the expected form; anything else gives null.
     */
    public static String linkToken(String token) {
        return token != null && TOKEN.matcher(token).matches() ? token : null;
    }

    /** Accepts only an https site URL with the QR path and a well-formed token in its fragment; otherwise null. */
    public static String qrToken(String raw) {
        if (raw == null) return null;
        // Trimmed so whitespace around a scanned or pasted link does not break the checks below.
        Uri uri = Uri.parse(raw.trim());
        // Scheme and path are compared exactly: "HTTPS" or "/account/qr/" is rejected. The host
        // test is left to ApiV2.isSiteHost.
        if (!"https".equals(uri.getScheme()) || !ApiV2.isSiteHost(uri.getHost())
                || !QR_PATH.equals(uri.getPath())) return null;
        // The token is read from the fragment; a token in the query string is never accepted.
        String token = uri.getFragment();
        return token != null && TOKEN.matcher(token).matches() ? token : null;
    }

    /** Eight letters or digits; spaces and hyphens that the user typed are ignored. */
    public static boolean isCode(String raw) {
        if (raw == null) return false;
        // "AB12-CD34" or "ab12 cd34" passes as eight characters; seven or nine characters fail.
        return raw.replaceAll("[\\s-]", "").matches("[0-9A-Za-z]{8}");
    }

    /**
     * Scans a request by token or manual code and also reads the server's Date header.
     */
    public static Scan scan(String token, String code, String via) throws IOException, ApiException {
        JsonObject body = new JsonObject();
        // A non-null token wins and the code is not sent; only one of the two fields goes in the
        // body.
        if (token != null) body.addProperty("token", token); else body.addProperty("code", code);
        body.addProperty("via", via);
        Response<QrLoginRequest> response = ApiV2.getService().qrLoginScan(body).execute();
        QrLoginRequest data = response.body();
        // A 2xx answer without a body or an id counts as an error too, so a Scan always has a
        // request id.
        if (!response.isSuccessful() || data == null || data.id == null) {
            throw new ApiException(ApiError.from(response));
        }
        // The Date header has one-second precision; without it the device clock is used instead.
        Date date = response.headers().getDate("Date");
        return new Scan(data, date != null ? date.getTime() : System.currentTimeMillis());
    }

    public static void approve(String id) throws IOException, ApiException {
        decide(ApiV2.getService().qrLoginApprove(idBody(id)).execute());
    }

    public static void deny(String id) throws IOException, ApiException {
        decide(ApiV2.getService().qrLoginDeny(idBody(id)).execute());
    }

    private static JsonObject idBody(String id) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        return body;
    }

    /**
     * Any 2xx ends the call; the response body is not read.
     */
    private static void decide(Response<Void> response) throws ApiException {
        if (!response.isSuccessful()) throw new ApiException(ApiError.from(response));
    }

    public static class Scan {
        public final QrLoginRequest request;
        /** Server time of the scan response, from its Date header, or the local time if it is missing. */
        public final long serverNowMs;

        Scan(QrLoginRequest request, long nowMs) {
            this.request = request; this.serverNowMs = nowMs;
        }
    }
}
