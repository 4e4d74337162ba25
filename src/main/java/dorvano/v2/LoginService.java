package dorvano.v2;

import android.content.Context;
import android.os.Build;
import android.util.Patterns;

import dorvano.model.AtomCloudModel;
import dorvano.v2.dto.MeResponse;
import dorvano.v2.dto.PasswordChangeRequest;
import dorvano.v2.dto.SignInRequest;
import dorvano.v2.dto.SignInResponse;

import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Sign-in, password change, silent re-login, account check and sign-out. The
 * AtomCloud session token lives in {@link CloudSession}.
 */
public class LoginService {

    private static final String TAG = LoginService.class.getSimpleName();

    private static final String APP = "atomswift";

    /** Longest {@code device} value sent to the server. */
    private static final int DEVICE_MAX_LENGTH = 256;

    /** Background silent sign-in and sign-out revocation, one at a time. */
    private static final ExecutorService backgroundExecutor =
        Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-login"));

    /** Signs in with login/password. */
    public static LoginResult signIn(Context context, String login, String password) {
        SignInRequest request = new SignInRequest();
        request.login = login;
        request.password = password;
        request.app = APP;
        request.device = deviceName();
        request.appVersion = Integer.toString(330);
        request.features = SessionSync.features(context);
        request.installId = CloudSession.instance(context).getInstallId();
        CloudAccountScope start = CloudAccountScope.capture(context);
        Response<SignInResponse> response;
        try {
            response = ApiV2.getService(start.siteUrl + "api/v2/")
                            .signIn(request).execute();
        } catch (IOException exc) {
            Log.w(TAG, "Sign-in: no response: " + exc.getClass().getSimpleName());
            return LoginResult.noResponse();
        }
        return onSessionResponse(context, login, start, response, "Sign-in");
    }

    /**
     * Replaces a temporary password with the one the user chose and signs in
     * with the session the server returns.
     */
    public static LoginResult setNewPassword(Context context, String token, String login,
        String password
    ) {
        PasswordChangeRequest request = new PasswordChangeRequest();
        request.token = token;
        request.password = password;
        request.app = APP;
        request.device = deviceName();
        request.appVersion = Integer.toString(330);
        request.features = SessionSync.features(context);
        request.installId = CloudSession.instance(context).getInstallId();
        CloudAccountScope start = CloudAccountScope.capture(context);
        Response<SignInResponse> response;
        try {
            response = ApiV2.getService(start.siteUrl + "api/v2/")
                            .changeTemporaryPassword(request).execute();
        } catch (IOException exc) {
            Log.w(TAG, "Password change: no response: " + exc.getClass().getSimpleName());
            return LoginResult.noResponse();
        }
        return onSessionResponse(context, login, start, response, "Password change");
    }

    /** Saves the session token of a successful answer and starts the post-login work. */
    private static LoginResult onSessionResponse(Context context, String login,
        CloudAccountScope start, Response<SignInResponse> response, String what
    ) {
        // The answer belongs to the scope captured before the request. If that scope changed
        // meanwhile, or the final request URL no longer starts with its site (for example after a
        // redirect), the token is not saved.
        if (!start.equals(CloudAccountScope.capture(context))
            || !response.raw().request().url().toString().startsWith(start.siteUrl)
        ) {
            return LoginResult.failed(); // the user changed scope in flight
        }
        SignInResponse body = response.body();
        if (!response.isSuccessful() || body == null || body.token == null) {
            // A 2xx with no body or no token is a plain failure, not one mapped from an error
            // body.
            if (response.isSuccessful()) {
                // a success without a token is no session
                Log.e(TAG, what + ": HTTP " + response.code() + " without token");
                return LoginResult.failed();
            }
            ApiError error = ApiError.from(response);
            // Rate-limit answers log the raw header next to the parsed delay.
            if (response.code() == 429) {
                Log.i(TAG, what + ": HTTP 429, Retry-After "
                    + response.headers().get("Retry-After")
                    + ", retryAfterSec " + error.retryAfterSec);
            }
            return LoginResult.fromError(error);
        }
        // The scope is re-checked at the write point, and the site again after it.
        CloudSession session = CloudSession.instance(context);
        CloudAccountScope signedIn;
        try {
            // Same lock as checkAccount and signOut, so the re-check, the save and the capture
            // cannot interleave with a sign-out or an account read.
            synchronized (session) {
                if (!start.equals(CloudAccountScope.capture(context))) {
                    return LoginResult.failed();
                }
                session.save(body, start.siteUrl);
                signedIn = CloudAccountScope.capture(context);
                // save is expected to move the scope generation forward by exactly one. A
                // different site, or any other step, means the scope changed during the write, so
                // the fresh token is cleared rather than kept.
                if (!start.siteUrl.equals(signedIn.siteUrl)
                    || signedIn.generation != start.generation + 1
                ) {
                    session.clear(); // the site changed in flight: unusable token
                    return LoginResult.failed();
                }
            }
        } catch (GeneralSecurityException exc) {
            Log.e(TAG, what + ": token not saved", exc);
            return LoginResult.failed();
        }
        AtomCloudModel model = AtomCloudModel.instance(context);
        // setNewPassword may pass a null login; the previously saved login is then kept.
        if (login != null) {
            model.saveLogin(login);
        }
        // With a token saved, the stored password and the legacy token are no
        // longer kept.
        model.clearPassword();
        model.clearLegacyToken();
        UploadQueue.resumeAfterLogin(context);
        LegacyEnrichWorker.requestAfterSignIn(context);
        SessionSync.request(context);
        return LoginResult.success(signedIn);
    }

    /** True when there is no token but a stored login and password. */
    public static boolean canSilentLogin(Context context) {
        AtomCloudModel model = AtomCloudModel.instance(context);
        return !CloudSession.instance(context).hasToken()
            && model.getLogin() != null && model.getPassword() != null;
    }

    /**
     * Signs in again with the stored credentials. Blocks, so the caller uses a
     * background thread.
     * <p>
     * A definitive rejection clears the stored password, while other outcomes
     * keep it for the next attempt. Serialized so that concurrent callers do not
     * sign in twice.
     *
     * @return the outcome, or {@code null} when there was nothing to try
     */
    public static LoginResult silentLogin(Context context) {
        // The lock is held across the blocking request. A second caller waits, then sees the token
        // the first one saved, so canSilentLogin turns false.
        synchronized (SILENT_LOCK) {
            if (!canSilentLogin(context)) {
                return null;
            }
            AtomCloudModel model = AtomCloudModel.instance(context);
            LoginResult result = signIn(context, model.getLogin(), model.getPassword());
            switch (result.outcome) {
                case SUCCESS -> {
                    CloudSession.instance(context).setLoginUpgradedNotice();
                }
                case INVALID_CREDENTIALS, AMBIGUOUS_LOGIN, INVALID_FIELDS,
                    USER_BLOCKED -> {
                    // re-sending the stored password can only repeat the failure
                    model.clearPassword();
                }
                // Outcomes such as no response keep the password for a later attempt.
                default -> {
                }
            }
            Log.i(TAG, "Silent sign-in: " + result.outcome);
            return result;
        }
    }

    /**
     * Declared after its use. Static initialization finishes before any method can run, so the
     * lock is never null.
     */
    private static final Object SILENT_LOCK = new Object();

    /** Runs {@link #silentLogin} off the calling thread. */
    public static void silentLoginInBackground(Context context) {
        // The application context keeps the queued task from holding a shorter-lived context.
        Context appContext = context.getApplicationContext();
        // nothing to queue when a token exists or no credentials are stored
        if (!canSilentLogin(appContext)) {
            return;
        }
        backgroundExecutor.execute(() -> silentLogin(appContext));
    }

    /**
     * Reads the account state over the session endpoint. Blocks, so only from a
     * background thread. The answer counts only while the scope, site and token
     * are still those the request was sent with.
     */
    public static AccountState checkAccount(Context context) {
        CloudSession session = CloudSession.instance(context);
        CloudAccountScope start;
        String authorization;
        // Scope and token are read together under the lock, so the token matches the captured
        // site.
        synchronized (session) {
            start = CloudAccountScope.capture(context);
            String token = session.tokenForSite(start.siteUrl);
            if (token == null) {
                return new AccountState(AccountState.Kind.UNAUTHORIZED, null, null);
            }
            authorization = "Bearer " + token;
        }
        Response<MeResponse> response;
        try {
            response = ApiV2.getService(start.siteUrl + "api/v2/").getSessionAccount(authorization)
                            .execute();
        } catch (IOException e) {
            // A network failure leaves the session untouched and reports an unknown state.
            return new AccountState(AccountState.Kind.UNKNOWN, null, null); // no network, the token survives
        }
        synchronized (session) {
            MeResponse me = response.body();
            // The answer counts only if the scope, the current token, the header actually sent and
            // the request site all still match what was captured. Otherwise it may describe
            // another account.
            if (!start.equals(CloudAccountScope.capture(context))
                    || !authorization.equals("Bearer " + session.getToken())
                    || !authorization.equals(response.raw().request().header("Authorization"))
                    || !response.raw().request().url().toString().startsWith(start.siteUrl)
            ) {
                // Even a stale answer can confirm a sign-out: a 401 while no token is held and the
                // captured site is still current.
                if (response.code() == 401 && !session.hasToken()
                    && start.siteUrl.equals(ApiV2.getSiteUrl())
                ) {
                    return new AccountState(AccountState.Kind.UNAUTHORIZED, null, null);
                }
                return new AccountState(AccountState.Kind.UNKNOWN, null, null);
            }
            if (response.isSuccessful() && me != null) {
                session.updateAccount(me.user, me.settings);
                if (me.deletion != null && me.deletion.confirmedAt != null) {
                    return new AccountState(AccountState.Kind.DELETING, me.deletion.purgeAfter,
                        null);
                }
                return new AccountState(AccountState.Kind.OK, null, null);
            }
        }
        // Reached for an unsuccessful answer or a success without a body. A 401 always means
        // unauthorized; the other kinds come from the error code.
        ApiError error = ApiError.from(response);
        if (response.code() == 401) {
            return new AccountState(AccountState.Kind.UNAUTHORIZED, null, error);
        }
        if (error.is("user_blocked")) {
            return new AccountState(AccountState.Kind.BLOCKED, null, error);
        }
        if (error.is("account_deleting")) {
            return new AccountState(AccountState.Kind.DELETING, null, error);
        }
        return new AccountState(AccountState.Kind.UNKNOWN, null, error);
    }

    /**
     * Cancels the pending deletion. Blocks, so only from a background thread.
     * {@code 404} is success: the deletion is no longer pending either way.
     */
    public static boolean cancelDeletion() {
        try {
            Response<Void> response = ApiV2.getService().cancelDeletion().execute();
            return response.isSuccessful() || response.code() == 404;
        } catch (IOException e) {
            return false;
        }
    }

    /** Re-sends the registration confirmation. {@code 429} is plain failure here. */
    public static boolean resendConfirmation(String email) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("email", email);
        try {
            return ApiV2.getService().resendConfirmation(body).execute().isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Signs out. The local session is cleared first; revoking the token on the
     * server then runs in the background and is best-effort.
     */
    public static void signOut(Context context) {
        String siteUrl;
        String token;
        CloudSession session = CloudSession.instance(context);
        synchronized (session) {
            // The token is taken for the current site, and the session is cleared only when one
            // exists.
            siteUrl = ApiV2.getSiteUrl();
            token = session.tokenForSite(siteUrl);
            if (token != null) {
                session.clear();
            }
        }
        // These run even without a token, so the track cache and push state are reset on every
        // sign-out.
        MyTracksSync.forget(context);
        PushManager.onSignedOut(context);
        if (token == null) {
            return;
        }
        // Site and token were captured before clearing, so the revocation still targets the
        // signed-out session.
        backgroundExecutor.execute(() -> {
            try {
                ApiV2.getService(siteUrl + "api/v2/")
                     .signOut("Bearer " + token).execute();
            } catch (IOException exc) {
                Log.w(TAG, "Sign-out: token not revoked: " + exc.getClass().getSimpleName());
            }
        });
    }

    /** The login field holds either an e-mail address or a username. */
    public static boolean looksLikeEmail(String login) {
        return login != null && Patterns.EMAIL_ADDRESS.matcher(login.trim()).matches();
    }

    /**
     * A short, human-readable device name for the {@code device} field, at most
     * {@link #DEVICE_MAX_LENGTH} characters.
     */
    public static String deviceName() {
        // Null fields become empty strings. charAt(0) below runs only when the maker is non-empty.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String model = Build.MODEL != null ? Build.MODEL.trim() : "";
        // Many models already contain the maker ("samsung SM-G998B")
        String name = (!manufacturer.isEmpty() && !model.toLowerCase(Locale.US)
                                                        .startsWith(manufacturer.toLowerCase(
                                                            Locale.US)))
                      ? (Character.toUpperCase(manufacturer.charAt(0))
                         + manufacturer.substring(1) + " " + model)
                      : model;
        // Example: maker "acme", model "X1", release "13" give "Acme X1 (Android 13)". Model "ACME
        // X1" already starts with the maker and gives "ACME X1 (Android 13)". With both empty the
        // result is "(Android 13)".
        name = (name.trim() + " (Android " + Build.VERSION.RELEASE + ")").trim();
        return name.length() > DEVICE_MAX_LENGTH ? name.substring(0, DEVICE_MAX_LENGTH) : name;
    }

}
