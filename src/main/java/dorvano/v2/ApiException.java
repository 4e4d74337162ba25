package dorvano.v2;

/** A failed API call, carrying its {@link ApiError}. */
public class ApiException extends Exception {
    public final ApiError error;

    public ApiException(ApiError error) {
        // Message is the error code, or e.g. "http_503" when the body had none.
        super(error.error != null ? error.error : "http_" + error.httpCode);
        this.error = error;
    }
}
