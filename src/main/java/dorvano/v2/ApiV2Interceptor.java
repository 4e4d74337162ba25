package dorvano.v2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Attaches the session token and checks the request's account scope, both as application
 * and as network interceptor.
 */
class ApiV2Interceptor implements Interceptor {

    private final Context context;

    ApiV2Interceptor(Context context) {
        this.context = context;
    }

    /**
     * Each tag is checked on its own; a request may carry both. The final URL must start with the
     * scope's site URL, so a redirect to another site fails too.
     */
    private void checkScope(Request request, HttpUrl finalUrl) throws IOException {
        CloudAccountScope scope = request.tag(CloudAccountScope.class);
        LocalTrackLink localScope = request.tag(LocalTrackLink.class);
        if (scope != null) {
            if (context == null || !scope.isCurrent(context)
                    || !finalUrl.toString().startsWith(scope.siteUrl)) {
                throw new IOException("AtomCloud account or site changed");
            }
        }
        if (localScope != null && (context == null || !localScope.isCurrent(context)
                || !finalUrl.toString().startsWith(localScope.siteUrl))) {
            throw new IOException("Local map account or site changed");
        }
    }

    /**
     * Verifies the scope again for each network request, which also covers redirects.
     */
    Response interceptNetwork(Chain chain) throws IOException {
        Request request = chain.request();
        checkScope(request, request.url());
        return chain.proceed(request);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        Request originalRequest = chain.request();

        CloudAccountScope scope = originalRequest.tag(CloudAccountScope.class);
        if (originalRequest.header("X-AtomSwift-Require-Scope") != null && scope == null) {
            // A request that requires an account scope must carry one.
            throw new IOException("AtomCloud request has no account scope");
        }
        // The marker header is never sent to the server.
        requestBuilder.removeHeader("X-AtomSwift-Require-Scope");

        // Requests without a scope tag keep a caller-supplied Authorization header.
        if (scope == null && originalRequest.tag(LocalTrackLink.class) == null) {
            // Unscoped callers may explicitly opt out of the token.
            if (originalRequest.header("X-AtomSwift-No-Auth") != null) {
                requestBuilder.removeHeader("X-AtomSwift-No-Auth");
            } else if (originalRequest.header("Authorization") == null && context != null) {
                String destination = originalRequest.url().toString();
                String destinationIssuer = ApiV2.tokenIssuer(destination);
                // An unscoped request to any other environment is refused even when no token would
                // be attached.
                if (destinationIssuer == null
                        || !destinationIssuer.equals(ApiV2.tokenIssuer(ApiV2.getSiteUrl()))) {
                    throw new IOException("AtomCloud request belongs to a different environment");
                }
                String token = CloudSession.instance(context).tokenForSite(destination);
                if (token != null)
                    requestBuilder.header("Authorization", "Bearer " + token);
            }
        } else {
            if (context == null)
                throw new IOException("Unknown AtomCloud account");
            CloudSession session = CloudSession.instance(context);
            synchronized (session) {
                // Re-check under the session lock: an account swap cannot complete between the
                // final host/scope validation and token attachment.
                checkScope(originalRequest, originalRequest.url());
                // Scoped requests never keep a caller's token; only the session's token for the
                // site is sent.
                requestBuilder.removeHeader("Authorization");
                requestBuilder.removeHeader("X-AtomSwift-No-Auth");
                // Guest scopes are sent without a token.
                if (scope == null || !scope.isGuest()) {
                    String token = session.tokenForSite(originalRequest.url().toString());
                    if (token == null)
                        throw new IOException("AtomCloud account changed");
                    // With No-Auth set, a token must still exist for the site but is not sent.
                    if (originalRequest.header("X-AtomSwift-No-Auth") == null)
                        requestBuilder.header("Authorization", "Bearer " + token);
                }
            }
        }

        // Keep a language the caller has already set.
        if ( originalRequest.header("Accept-Language") == null ) {
            // Any locale other than Russian gets English.
            boolean isRuLocale = "ru".equals( Locale.getDefault().getLanguage() );
            requestBuilder.header("Accept-Language", isRuLocale ? "ru" : "en");
        }

        Response response = chain.proceed(requestBuilder.build());
        // response.request() is the last request sent, after any redirects, so its URL and token
        // are the ones checked.
        Request sentRequest = response.request();
        String sentAuth = sentRequest.header("Authorization");
        try {
            if (response.code() == 401 && context != null
                    && sentAuth != null && sentAuth.startsWith("Bearer ")) {
                // Remove only the exact token that produced this 401, and only for the current site.
                CloudSession session = CloudSession.instance(context);
                synchronized (session) {
                    checkScope(originalRequest, sentRequest.url());
                    if (sentRequest.url().toString().startsWith(ApiV2.getSiteUrl())
                            && session.clearIfToken(sentAuth.substring("Bearer ".length())))
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ApiV2.ACTION_LOGIN_REQUIRED));
                }
            } else {
                checkScope(originalRequest, sentRequest.url());
            }
        } catch (IOException stale) {
            // Closing releases the connection before the error reaches the caller.
            response.close();
            throw stale;
        }

        // The server rejects the request when the app is below the minimum version. The body may
        // carry the minimum and the download link: remember them for the update screen.
        if (response.code() == 426 && context != null) {
            Integer minVersionCode = null;
            String apkUrl = null;
            try {
                JsonObject body = JsonParser.parseString(
                        response.peekBody(8 * 1024).string()).getAsJsonObject();
                if (body.has("minVersionCode") && body.get("minVersionCode").isJsonPrimitive())
                    minVersionCode = body.get("minVersionCode").getAsInt();
                if (body.has("apkUrl") && body.get("apkUrl").isJsonPrimitive())
                    apkUrl = body.get("apkUrl").getAsString();
            } catch (RuntimeException | IOException ignored) {
                // Broken body: assume the required version is newer than installed.
            }
            AppUpdate.onUpdateRequired(context, minVersionCode, apkUrl);
        }

        return response;
    }
}
