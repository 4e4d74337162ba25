/*
 * Keeps the cloud login, password and first-launch flag in the app's default shared preferences
 * behind a lazily created singleton. The singleton can only be built after instance(Context) has
 * recorded an application context. Each write uses apply(), so it reaches disk asynchronously.
 */
package dorvano.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class AtomCloudModel {
    private static AtomCloudModel _instance = null;
    private static Context appContext = null;
    private SharedPreferences sp;

    public synchronized static AtomCloudModel instance() {
        // Returns null until some caller has supplied a context through instance(Context).
        if (null == _instance && appContext != null) {
            _instance = new AtomCloudModel(appContext);
        }
        return _instance;
    }

    public synchronized static AtomCloudModel instance(Context context) {
        // Only the first non-null context is kept, as its application context, and later contexts
        // are ignored.
        if (context != null && appContext == null)
            appContext = context.getApplicationContext();

        return instance();
    }

    private AtomCloudModel(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveLogin(String login) {
        sp.edit().putString("cloud_login", login).apply();
    }

    public void clearPassword() {
        sp.edit().remove("cloud_password").apply();
    }

    public void clearLegacyToken() {
        sp.edit().remove("cloud_token").remove("cloud_expire").apply();
    }

    public String getLogin() {
        return sp.getString("cloud_login", null);
    }

    public String getPassword() {
        return sp.getString("cloud_password", null);
    }

    public boolean isFirstLaunch() {
        // Reports true until the flag is first written.
        return sp.getBoolean("cloud_first_launch", true);
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        sp.edit().putBoolean("cloud_first_launch", isFirstLaunch).apply();
    }

    /**
     * Clears the credentials and legacy token keys together but keeps the first-launch flag.
     */
    public void deleteProfile() {
        sp.edit().remove("cloud_login")
                 .remove("cloud_password")
                 .remove("cloud_token")
                 .remove("cloud_expire")
                 .apply();
    }
}
