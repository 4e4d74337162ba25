package dorvano.v2;

import android.content.Context;
import android.net.Uri;

import dorvano.api.API;

import com.mitavio.scid.BuildConfig;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point for the v2 API: builds the OkHttp client with the required headers
 * and exposes a Retrofit instance of {@link ServerApiV2}.
 */
public class ApiV2 {
    /**
     * 10 MiB, that is 10,485,760 bytes, for the on-disk response cache.
     */
    private static final long HTTP_CACHE_BYTES = 10L * 1024 * 1024;
    /** Broadcast sent when the server rejects the session and the user must sign in again. */
    public static final String ACTION_LOGIN_REQUIRED = "goto_login";
    private static final long UPLOAD_TIMEOUT_SEC = 120;

    private static Context context;
    private static OkHttpClient httpClient;
    private static ServerApiV2 service;
    private static ServerApiV2 uploadService;
    private static String currentBaseUrl;

    /**
     * Passing the same application context again keeps the built client and services.
     */
    public synchronized static void setApplicationContext(Context _context) {
        if (null == _context)
            return;

        Context appContext = _context.getApplicationContext();
        if (context != appContext) {
            // A new context: drop the client and the services built for the old one.
            context = appContext;
            httpClient = null;
            service = null;
            uploadService = null;
            currentBaseUrl = null;
        }
    }

    public static String getSiteUrl() {
        return API.getBaseUrl(context);
    }

    public static String getBaseUrl() {
        return getSiteUrl() + "api/v2/";
    }

    /**
     * True for failures that are actionable by the user ("no internet"), as opposed to bugs.
     * UnknownHostException, SocketException (including ECONNREFUSED / ENETUNREACH / airplane
     * mode) and InterruptedIOException (SocketTimeoutException: black hole / stalled network).
     */
    public static boolean isNoNetwork(Throwable error) {
        return error instanceof UnknownHostException
                || error instanceof SocketException
                || error instanceof InterruptedIOException;
    }

    /** True for the configured site's host; production hosts count as one site. */
    public static boolean isSiteHost(String host) {
        String siteHost = Uri.parse(getSiteUrl()).getHost();
        if (host == null || siteHost == null)
            return false;
        if (host.equalsIgnoreCase(siteHost))
            return true;
        // Any two production hosts count as the same site, e.g. www and ru.
        return isProdHost(siteHost) && isProdHost(host);
    }

    private static boolean isProdHost(String host) {
        String main = HttpUrl.get(API.URL_MAIN).host();
        return main.equalsIgnoreCase(host)
                || ("www." + main).equalsIgnoreCase(host)
                || HttpUrl.get(API.URL_RU).host().equalsIgnoreCase(host);
    }

    /** Canonical HTTPS origin that identifies a token's intended environment. */
    static String tokenIssuer(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || !parsed.isHttps() || parsed.port() != 443)
            return null;
        if (isProdHost(parsed.host()))
            return API.URL_MAIN;
        return HttpUrl.get(API.URL_TEST).host().equals(parsed.host()) ? API.URL_TEST : null;
    }

    /** True when the server refused the request because the app is below the minimum version. */
    public static boolean isUpdateRequired(Throwable error) {
        return error instanceof ApiException && ((ApiException) error).error.httpCode == 426;
    }

    public synchronized static ServerApiV2 getService() {
        return getService(getBaseUrl());
    }

    /**
     * @param baseUrl the API root to use; a different root rebuilds the services.
     */
    synchronized static ServerApiV2 getService(String baseUrl) {
        if (service == null || !baseUrl.equals(currentBaseUrl)) {
            service = create(baseUrl, getHttpClient());
            // The upload service was built on the old root and is rebuilt on the next upload
            // request.
            uploadService = null;
            currentBaseUrl = baseUrl;
        }
        return service;
    }

    public synchronized static ServerApiV2 getUploadService() {
        // After this call currentBaseUrl is non-null and matches the site, which create() below
        // needs.
        getService(); // pins currentBaseUrl to the current site
        if (uploadService == null) {
            // Uploads are slow and get longer timeouts.
            OkHttpClient client = getHttpClient().newBuilder()
                    .readTimeout(UPLOAD_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .writeTimeout(UPLOAD_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .build();
            uploadService = create(currentBaseUrl, client);
        }
        return uploadService;
    }

    private static ServerApiV2 create(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServerApiV2.class);
    }

    /**
     * Called only from synchronized methods, which keeps a single client per context.
     */
    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            ApiV2Interceptor session = new ApiV2Interceptor(context);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(session)
                    .addNetworkInterceptor(session::interceptNetwork);

            // Added after the session interceptor, so the log shows the request with its headers
            // already set.
            if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                builder.addInterceptor(loggingInterceptor);
            }

            // Without a context there is no cache directory, and responses are not cached.
            if (context != null)
                builder.cache(new Cache(new File(context.getCacheDir(), "api_v2"), HTTP_CACHE_BYTES));

            httpClient = builder.build();
        }
        return httpClient;
    }
}
