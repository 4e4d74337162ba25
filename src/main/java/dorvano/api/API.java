/*
 * Resolves the cloud base URL from the "atomfast_url" preference and runs a one-time migration of
 * that preference. Stored values pass through normalizedChoice, which canonicalises scheme, www
 * prefix, case and trailing slash, and accepts only listed sites; anything else falls back to the
 * build's default. getBaseUrl returns a form ending in "/", while sanitizeBaseUrlValue returns one
 * without it. migrateBaseUrl sets the cloud_url_migrated flag on its first run and, on every run,
 * passes the resolved site to CloudSession.bindLegacyTokenIssuer.
 */
package dorvano.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import dorvano.v2.CloudSession;

import com.mitavio.scid.BuildConfig;

import java.util.Locale;

public class API {
    private static final String PREF_URL_MIGRATED = "cloud_url_migrated";
    public static final String URL_MAIN = "https://cloud.example";
    public static final String URL_TEST = "https://test.cloud.example";
    public static final String URL_RU = "https://ru.cloud.example";
    public static final String DEFAULT_BASE_URL_VALUE = BuildConfig.DEBUG ? URL_TEST : URL_RU;
    public static final String DEFAULT_BASE_URL = withTrailingSlash(DEFAULT_BASE_URL_VALUE);


    public static String getBaseUrl(Context context) {
        if (context == null) return DEFAULT_BASE_URL;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return withTrailingSlash(sanitizeBaseUrlValue(sp.getString("atomfast_url", DEFAULT_BASE_URL_VALUE)));
    }


    /**
     * Default cloud site migration, run once.
     *
     * On an app update:
     *  - debug builds with a stored token switch to the test site;
     *  - otherwise an existing explicit choice is kept, or the ru site is stored.
     *
     * The resulting site is always bound to the stored token by bindLegacyTokenIssuer().
     */
    public static void migrateBaseUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String ruHost = URL_RU;
        String cloudHost = URL_MAIN;
        String testHost = URL_TEST;
        String[] allowed = new String[]{ruHost, cloudHost, testHost};
        // Matched against all three sites whatever the build type; url is null when the key is
        // absent or its value matches none of them.
        String url = normalizedChoice(sp.getString("atomfast_url", null), allowed);

        CloudSession session = CloudSession.instance(context);
        // After the first run the stored choice is left as it is and only bound to the token
        // again.
        if (sp.getBoolean(PREF_URL_MIGRATED, false)) {
            session.bindLegacyTokenIssuer(url);
            return;
        }

        SharedPreferences.Editor edit = sp.edit().putBoolean(PREF_URL_MIGRATED, true);
        /*
         * Only an update of an existing install changes the stored site.
         */
        if (isUpdate(context)) {
            // Debug builds holding a token move to the test site even over an explicit stored
            // choice.
            if (BuildConfig.DEBUG && session.hasStoredTokenForMigration()) {
                edit.putString("atomfast_url", testHost);
                url = testHost;
            } else if (!sp.contains("atomfast_url")) {
                edit.putString("atomfast_url", ruHost);
                url = normalizedChoice(ruHost, allowed);
            }
        }
        // The flag is also written on a fresh install, so a later update never reaches the
        // migration branch.
        edit.apply();

        session.bindLegacyTokenIssuer(url);
    }


    private static boolean isUpdate(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On a fresh install both times are equal; a missing package counts as not an update.
            return pi.lastUpdateTime != pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /** Base URLs selectable in the current build type. */
    public static String[] getAllowedBaseUrls() {
        if (BuildConfig.DEBUG)
            return new String[]{URL_RU, URL_MAIN, URL_TEST};
        // Release builds leave out the test site, so a stored test URL is replaced by the default
        // there.
        return new String[]{URL_RU, URL_MAIN};
    }


    /** Maps a stored atomfast_url value to an allowed base URL without trailing slash. */
    public static String sanitizeBaseUrlValue(String value) {
        return withoutTrailingSlash(normalizeBaseUrl(value));
    }


    private static String normalizeBaseUrl(String value) {
        String cleaned = normalizedChoice(value, getAllowedBaseUrls());
        return cleaned == null ? DEFAULT_BASE_URL : cleaned;
    }


    private static String normalizedChoice(String value, String[] allowed) {
        if (value == null) return null;
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) return null;
        if (normalized.startsWith("http://"))
            normalized = "https://" + normalized.substring(7);
        if (normalized.startsWith("https://www."))
            normalized = "https://" + normalized.substring("https://www.".length());
        if (normalized.startsWith("www."))
            normalized = normalized.substring("www.".length());
        if (!normalized.startsWith("https://"))
            normalized = "https://" + normalized.replaceFirst("^https?://", "");
        normalized = withTrailingSlash(normalized);

        for (String choice : allowed) {
            String normalizedChoice = withTrailingSlash(choice.toLowerCase(Locale.US));
            if (normalizedChoice.equals(normalized)) return normalizedChoice;
        }
        return null;
    }


    private static String withTrailingSlash(String value) {
        // Null or empty gives "/", which matches no allowed site.
        if (value == null || value.isEmpty()) return "/";
        return value.endsWith("/") ? value : value + "/";
    }


    private static String withoutTrailingSlash(String value) {
        // Null or empty falls back to the build default; only one trailing slash is removed.
        if (value == null || value.isEmpty()) return DEFAULT_BASE_URL_VALUE;
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
