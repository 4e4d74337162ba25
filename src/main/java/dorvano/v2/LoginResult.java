/*
 * Turns a sign-in attempt into one outcome. Success carries the captured account scope, a missing
 * response becomes RETRY_LATER, and a server error is classified by its HTTP status and error
 * code. The error field stays null for success, no response and FAILED without a server error.
 */
package dorvano.v2;

public class LoginResult {

    public enum Outcome {
        SUCCESS, INVALID_CREDENTIALS, AMBIGUOUS_LOGIN, INVALID_FIELDS,
        EMAIL_NOT_CONFIRMED, PASSWORD_CHANGE_REQUIRED, USER_BLOCKED, RATE_LIMITED,
        UPDATE_REQUIRED, RETRY_LATER, FAILED
    }

    public final Outcome outcome;
    public final ApiError error;
    public final CloudAccountScope scope;

    private LoginResult(Outcome outcome, ApiError error) {
        this(outcome, error, null);
    }

    private LoginResult(Outcome outcome, ApiError error, CloudAccountScope scope) {
        this.outcome = outcome;
        this.error = error;
        this.scope = scope;
    }

    static LoginResult success(CloudAccountScope scope) {
        return new LoginResult(Outcome.SUCCESS, null, scope);
    }

    static LoginResult noResponse() {
        return new LoginResult(Outcome.RETRY_LATER, null);
    }

    static LoginResult failed() {
        return new LoginResult(Outcome.FAILED, null);
    }

    /**
     * The error code only refines the result for 401 and 403; an unlisted 403 code gives FAILED.
     * Any status of 500 or more gives RETRY_LATER, and other statuses not listed, such as 404,
     * give FAILED.
     */
    static LoginResult fromError(ApiError e) {
        switch (e.httpCode) {
            case 401:
                if (e.is("ambiguous_login")) {
                    return new LoginResult(Outcome.AMBIGUOUS_LOGIN, e);
                }
                return new LoginResult(Outcome.INVALID_CREDENTIALS, e);
            case 400:
                return new LoginResult(Outcome.INVALID_FIELDS, e);
            case 403:
                if (e.is("email_not_confirmed")) {
                    return new LoginResult(Outcome.EMAIL_NOT_CONFIRMED, e);
                }
                if (e.is("password_change_required")) {
                    return new LoginResult(Outcome.PASSWORD_CHANGE_REQUIRED, e);
                }
                if (e.is("user_blocked")) {
                    return new LoginResult(Outcome.USER_BLOCKED, e);
                }
                return new LoginResult(Outcome.FAILED, e);
            case 429:
                return new LoginResult(Outcome.RATE_LIMITED, e);
            case 426:
                return new LoginResult(Outcome.UPDATE_REQUIRED, e);
            default:
                return new LoginResult(e.httpCode >= 500 ? Outcome.RETRY_LATER : Outcome.FAILED, e);
        }
    }
}
