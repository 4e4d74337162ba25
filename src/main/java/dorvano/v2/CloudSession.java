/*
 * Holds one process-wide session in a private preferences file. The token is stored encrypted and
 * bound to an issuer derived from the base URL at sign-in. Signing in or out, an account id
 * change, and any change of the "atomfast_url" default preference each bump a persisted generation
 * counter and broadcast CloudAccountScope.ACTION_CHANGED; CloudAccountScope compares against that
 * counter. Public access is synchronized on the instance, so callers that lock it see the token,
 * user and generation together.
 */
package dorvano.v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import dorvano.api.API;
import dorvano.v2.dto.SignInResponse;
import dorvano.v2.dto.UserDto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.security.GeneralSecurityException;
import java.util.UUID;

/**
 * Persistent AtomCloud v2 session: the Bearer token plus the synced snapshot of the
 * account (user profile and settings).
 */
public class CloudSession {
    private static final String TAG = CloudSession.class.getSimpleName();

    private static final String PREFS_NAME = "atomcloud_v2";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_LAST_SYNC_AT = "last_sync_at";
    private static final String KEY_LOGIN_UPGRADED = "login_upgraded_notice";
    private static final String KEY_TOKEN_ISSUER = "token_issuer";
    private static final String KEY_GENERATION = "account_scope_generation";

    private static CloudSession _instance;

    private final Context appContext;
    private final SharedPreferences sp;
    private final Gson gson = new Gson();
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; without the
     * field the listener could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener siteListener;
    private String token;
    private boolean tokenLoaded;

    private CloudSession(Context ctx) {
        appContext = ctx;
        sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        siteListener = (ignored, key) -> {
            // A null key arrives when the default preferences are cleared, so that also counts as
            // a site change.
            if (key == null || "atomfast_url".equals(key)) {
                // The listener runs outside this object's synchronized methods; the lock keeps its
                // read-then-write of the counter from losing an increment made by another thread.
                synchronized (CloudSession.this) {
                    advanceGeneration(sp.edit());
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .registerOnSharedPreferenceChangeListener(siteListener);
    }

    public static synchronized CloudSession instance(Context ctx) {
        if (_instance == null) {
            // The application context keeps the singleton from holding on to an Activity.
            _instance = new CloudSession(ctx.getApplicationContext());
        }
        return _instance;
    }

    synchronized long generation() {
        return sp.getLong(KEY_GENERATION, 0);
    }

    /**
     * The caller must hold the lock. commit() runs synchronously, so the new counter and the
     * caller's other edits are stored before the broadcast goes out and receivers read the new
     * value.
     */
    private void advanceGeneration(SharedPreferences.Editor edit) {
        edit.putLong(KEY_GENERATION, generation() + 1).commit();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                new Intent(CloudAccountScope.ACTION_CHANGED));
    }

    public synchronized boolean hasToken() {
        return getToken() != null;
    }

    public synchronized String getToken() {
        return tokenForSite(API.getBaseUrl(appContext));
    }

    /**
     * Returns null unless the requested, current and bound issuers are all equal. For example,
     * with a token bound to site A, switching the base URL to site B makes this return null while
     * the stored token stays on disk. The token is decrypted only on first use. If decryption
     * fails, the whole session is cleared.
     */
    synchronized String tokenForSite(String baseUrl) {
        String requestedIssuer = ApiV2.tokenIssuer(baseUrl);
        String currentIssuer = ApiV2.tokenIssuer(API.getBaseUrl(appContext));
        String boundIssuer = sp.getString(KEY_TOKEN_ISSUER, null);
        if (requestedIssuer == null || !requestedIssuer.equals(currentIssuer)
                || !requestedIssuer.equals(boundIssuer)) {
            return null;
        }
        if (!tokenLoaded) {
            // Set before decrypting, so a failed decrypt is not retried on every call.
            tokenLoaded = true;
            String wrapped = sp.getString(KEY_TOKEN, null);
            if (wrapped != null) {
                try {
                    token = TokenStore.decrypt(wrapped);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "Stored token cannot be decrypted: " + e.getMessage());
                    clear();
                }
            }
        }
        return token;
    }

    /**
     * Checks only that the key exists, whatever its issuer and whether or not it can be decrypted.
     */
    public synchronized boolean hasStoredTokenForMigration() {
        return sp.contains(KEY_TOKEN);
    }

    /**
     * Only acts on a token stored without an issuer. If the given URL yields no issuer, the token
     * is discarded instead of left unbound.
     */
    public synchronized void bindLegacyTokenIssuer(String baseUrl) {
        if (!sp.contains(KEY_TOKEN) || sp.contains(KEY_TOKEN_ISSUER)) return;
        String issuer = ApiV2.tokenIssuer(baseUrl);
        if (issuer == null) {
            clear();
            return;
        }
        sp.edit().putString(KEY_TOKEN_ISSUER, issuer).commit();
    }

    synchronized void save(SignInResponse response) throws GeneralSecurityException {
        save(response, API.getBaseUrl(appContext));
    }

    synchronized void save(SignInResponse response, String baseUrl)
            throws GeneralSecurityException {
        String issuer = ApiV2.tokenIssuer(baseUrl);
        // Checked before encrypting, so an unknown endpoint leaves the stored session untouched.
        if (issuer == null) throw new GeneralSecurityException("Unknown AtomCloud sign-in endpoint");
        String wrapped = TokenStore.encrypt(response.token);
        // A null user or null settings removes the old value instead of keeping it.
        advanceGeneration(sp.edit()
                .putString(KEY_TOKEN, wrapped)
                .putString(KEY_TOKEN_ISSUER, issuer)
                .putString(KEY_USER, response.user != null ? gson.toJson(response.user) : null)
                .putString(KEY_SETTINGS, response.settings != null ? response.settings.toString() : null));
        // Set only after the commit, so the in-memory token never runs ahead of what is stored.
        token = response.token;
        tokenLoaded = true;
    }

    /** Refresh the cached account snapshot. */
    synchronized void updateAccount(UserDto user, JsonObject settings) {
        // Read before editing so the old id can be compared. A refresh for the same user id is
        // applied asynchronously without a bump, while a first user or a different id bumps the
        // generation.
        UserDto previous = getUser();
        SharedPreferences.Editor edit = sp.edit();
        if (user != null) {
            edit.putString(KEY_USER, gson.toJson(user));
        }
        if (settings != null) {
            edit.putString(KEY_SETTINGS, settings.toString());
        }
        if (user != null && (previous == null || previous.id != user.id)) {
            advanceGeneration(edit);
        } else {
            edit.apply();
        }
    }

    public synchronized void clear() {
        token = null;
        // Marked loaded so later reads do not decrypt the removed token again. The install id and
        // the upgrade notice flag survive clearing.
        tokenLoaded = true;
        advanceGeneration(sp.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_ISSUER)
                .remove(KEY_USER).remove(KEY_SETTINGS).remove(KEY_LAST_SYNC_AT));
    }

    /** Stable per-installation id. */
    public synchronized String getInstallId() {
        String id = sp.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            // Created on first request, and never removed by clear(), so it lasts for the
            // installation.
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    /** Time of the last sync in ms, or 0 when none was recorded. */
    public synchronized long getLastSyncAt() {
        return sp.getLong(KEY_LAST_SYNC_AT, 0);
    }

    public synchronized void setLastSyncAt(long epochMs) {
        sp.edit().putLong(KEY_LAST_SYNC_AT, epochMs).apply();
    }

    synchronized boolean clearIfToken(String expectedToken) {
        // Clears only if the caller's token is still the current one, so a result for an older
        // token cannot sign out a session saved since.
        if (expectedToken == null || !expectedToken.equals(getToken())) return false;
        clear();
        return true;
    }

    public synchronized UserDto getUser() {
        // Gated on hasToken, so a snapshot saved for another site is hidden while that site is not
        // current; getSettings does the same.
        if (!hasToken()) return null;
        String json = sp.getString(KEY_USER, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, UserDto.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The account's default map visibility, or 'public' when missing. */
    public synchronized String getDefaultVisibility() {
        JsonObject settings = getSettings();
        if (settings != null
                && settings.has("defaultVisibility")
                && settings.get("defaultVisibility").isJsonPrimitive()) {
            return settings.get("defaultVisibility").getAsString();
        }
        return "public";
    }

    /** The account's default privacy radius in metres, or 0 when missing or invalid. */
    public synchronized int getDefaultPrivacyRadiusM() {
        JsonObject settings = getSettings();
        if (settings != null
                && settings.has("privacyRadiusM")
                && settings.get("privacyRadiusM").isJsonPrimitive()) {
            try {
                // A fractional number such as 12.7 gives 12; a non-numeric string throws and ends
                // at 0.
                return settings.get("privacyRadiusM").getAsInt();
            } catch (NumberFormatException ignored) {
                /* corrupted snapshot: fall through to 0 */
            }
        }
        return 0;
    }

    /** The user's anomaly threshold, or null when unset or not a finite number. */
    public synchronized Double getAnomalyThreshold() {
        JsonObject settings = getSettings();
        if (settings != null
                && settings.has("anomalyThreshold")
                && settings.get("anomalyThreshold").isJsonPrimitive()) {
            try {
                double value = settings.get("anomalyThreshold").getAsDouble();
                // Non-finite values are treated as unset.
                return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
            } catch (NumberFormatException ignored) {
                /* corrupted snapshot: fall through to null */
            }
        }
        return null;
    }

    private JsonObject getSettings() {
        if (!hasToken()) return null;
        String json = sp.getString(KEY_SETTINGS, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Flags the one-time login upgrade notice. */
    synchronized void setLoginUpgradedNotice() {
        sp.edit().putBoolean(KEY_LOGIN_UPGRADED, true).apply();
    }

    /** Returns true once after the login upgrade notice was flagged. */
    public synchronized boolean consumeLoginUpgradedNotice() {
        if (!sp.getBoolean(KEY_LOGIN_UPGRADED, false)) {
            return false;
        }
        sp.edit().remove(KEY_LOGIN_UPGRADED).apply();
        return true;
    }
}
