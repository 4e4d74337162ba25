/*
 * Drives the sign-in screen against the CloudServer running in the test process, covering a normal
 * sign-in, each way a sign-in can be refused or held, sign-out, the site's pages and the
 * required-update gate. Each test gets a fresh AndroidHost from its field initializer, which
 * clears the app's singletons before @Before registers the one account every test starts with. A
 * test fills the fields, clicks the button and pumps the main looper until the activity's private
 * inProgress flag drops, then reads the session, the server's records and the dialog or started
 * intent. @After signs the process out so the next test starts with no session.
 */
package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import dorvano.api.API;
import dorvano.model.AtomCloudModel;
import dorvano.v2.AppUpdate;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginService;
import stub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * Base address of the site with a trailing slash, so page paths such as account/register
     * append directly.
     */
    private static final String SITE = API.URL_TEST + "/";
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private CloudServer server;
    private CloudServer.User anna;
    private LoginActivity login;

    @Before
    public void site() {
        server = CloudServer.start();
        // The server is reset before the account is registered, so the account made here is the
        // one the test sees.
        server.reset();
        anna = server.register("anna", "anna@example.org", "first-secret");
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        host.endCloudProcess();
    }

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String name, String password) throws InterruptedException {
        // The activity is built only once per test, so a second sign-in in the same test reuses
        // the same screen and its error state.
        if (login == null) open();
        ((EditText) login.findViewById(R.id.input_login)).setText(name);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The click starts the request off the main thread; waitFor pumps the main looper every 20
        // ms for up to 1500 rounds until inProgress is false, and fails the test if it never is.
        host.waitFor(() -> !(boolean) ReflectionHelpers.getField(login, "inProgress"));
    }

    private Intent next() {
        // Pops the next started activity, so each call consumes one intent; peeking leaves it in
        // place.
        return shadowOf(login).getNextStartedActivity();
    }

    private AlertDialog dialog() {
        // The latest dialog shown anywhere in the process, not only by the login screen.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for any TextView whose text contains the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void aRegisteredUserSignsInAndTheSessionIsKeptAndReported() throws Exception {
        signIn("anna@example.org", "first-secret");
        // A successful sign-in goes on to the maps list rather than staying on the login screen.
        assertEquals(MapsListActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(CloudSession.instance(app).hasToken());
        assertEquals("anna", CloudSession.instance(app).getUser().username);
        assertEquals("anna@example.org", AtomCloudModel.instance(app).getLogin());
        assertEquals(1, server.openSessions(anna));
        // the session report follows a few seconds later
        host.waitFor(() -> !server.sessionReports().isEmpty());
        JsonObject report = server.sessionReports().get(0);
        assertEquals(CloudSession.instance(app).getInstallId(), report.get("installId").getAsString());
        // The reported version is compared as a string, so a number-typed field would still need
        // to read 330 as text.
        assertEquals("330", report.get("appVersion").getAsString());
        assertTrue(report.get("features").toString().contains("qr_login"));
    }

    @Test
    public void aWrongPasswordAndALoginOfTwoAccountsAreToldApart() throws Exception {
        // A wrong password yields no token, shows the invalid-credentials message somewhere in the
        // window, and empties the password field.
        signIn("anna", "guess");
        assertFalse(CloudSession.instance(app).hasToken());
        assertTrue(shows(login.getWindow().getDecorView(), app.getString(R.string.login_error_invalid_credentials)));
        assertEquals("", ((EditText) login.findViewById(R.id.input_password)).getText().toString());

        // A second account whose user name equals the first account's email address makes that
        // login match two accounts.
        server.register("anna@example.org", "other@example.org", "first-secret");
        signIn("anna@example.org", "first-secret");
        assertFalse(CloudSession.instance(app).hasToken());
        // An ambiguous login is reported as an error on the login field itself rather than in the
        // window text.
        assertEquals(app.getString(R.string.login_error_ambiguous), ((EditText) login.findViewById(R.id.input_login)).getError().toString());
    }

    @Test
    public void storedCredentialsSignInSilentlyAndArePutAway() throws Exception {
        // Committed before the activity is built, so the screen finds the stored credentials when
        // it is created and signs in without a click.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cloud_login", "anna").putString("cloud_password", "first-secret").commit();
        open();
        host.waitFor(() -> !(boolean) ReflectionHelpers.getField(login, "inProgress"));
        assertTrue(CloudSession.instance(app).hasToken());
        // After the silent sign-in the stored password is no longer kept, and a one-time notice of
        // the upgrade is left for the next screen.
        assertNull(AtomCloudModel.instance(app).getPassword());
        assertTrue(CloudSession.instance(app).consumeLoginUpgradedNotice());
        assertEquals(MapsListActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aTemporaryPasswordIsReplacedBeforeTheSessionStarts() throws Exception {
        // With a temporary password the sign-in stops before a session is issued and asks for a
        // new password in a dialog.
        anna.temporaryPassword = true;
        signIn("anna", "first-secret");
        assertFalse(CloudSession.instance(app).hasToken());
        AlertDialog change = dialog();
        ((EditText) change.findViewById(R.id.new_password)).setText("first-secret");
        ((EditText) change.findViewById(R.id.repeat_password)).setText("first-secret");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a new dialog replaces the first; the captured dialog is compared by
        // identity.
        host.waitFor(() -> dialog() != change);
        // the same password again is refused, and the dialog asks anew
        AlertDialog again = dialog();
        EditText fresh = again.findViewById(R.id.new_password);
        // Repeating the current password is refused with an error on the new-password field of the
        // dialog shown again.
        assertEquals(app.getString(R.string.password_change_same), fresh.getError().toString());
        fresh.setText("second-secret");
        ((EditText) again.findViewById(R.id.repeat_password)).setText("second-secret");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only a different password ends the change, after which the session starts and the server
        // stores the new password and clears the temporary flag.
        host.waitFor(() -> CloudSession.instance(app).hasToken());
        assertEquals("second-secret", anna.password);
        assertFalse(anna.temporaryPassword);
    }

    @Test
    public void anUnconfirmedAddressGetsItsConfirmationMailAgain() throws Exception {
        // An unconfirmed address holds the sign-in at a dialog whose neutral button asks the
        // server to send the confirmation mail again.
        anna.confirmed = false;
        signIn("anna@example.org", "first-secret");
        AlertDialog notConfirmed = dialog();
        assertEquals(app.getString(R.string.email_not_confirmed_msg), message(notConfirmed));
        notConfirmed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The resend runs in the background, so the test waits until the server records the
        // address it mailed.
        host.waitFor(() -> !server.confirmationsSent().isEmpty());
        assertEquals("anna@example.org", server.confirmationsSent().get(0));
    }

    @Test
    public void aBlockedAccountIsToldWhyAndUntilWhen() throws Exception {
        // The block reason and end time set on the server both have to appear in the refusal
        // dialog's message.
        anna.blockReason = "spam in comments";
        anna.blockUntil = "2027-01-01T00:00:00Z";
        signIn("anna", "first-secret");
        assertFalse(CloudSession.instance(app).hasToken());
        assertTrue(message(dialog()).contains("spam in comments"));
        assertTrue(message(dialog()).contains("2027"));
    }

    @Test
    public void anAccountBeingDeletedCanBeKept() throws Exception {
        // An account scheduled for deletion is shown the scheduled time; the dialog's positive
        // button clears purgeAfter on the server.
        anna.purgeAfter = "2027-01-15T00:00:00Z";
        signIn("anna", "first-secret");
        AlertDialog deleting = dialog();
        assertTrue(message(deleting).contains("2027"));
        deleting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> anna.purgeAfter == null);
    }

    @Test
    public void signingOutEndsTheSessionOnBothSides() throws Exception {
        signIn("anna", "first-secret");
        assertEquals(1, server.openSessions(anna));
        // The local token is gone as soon as signOut returns, while the server's session count
        // reaches zero later, hence the wait.
        LoginService.signOut(app);
        assertFalse(CloudSession.instance(app).hasToken());
        host.waitFor(() -> server.openSessions(anna) == 0);
    }

    @Test
    public void registrationAndTheForgottenPasswordOpenTheSitesPages() {
        open();
        login.findViewById(R.id.sign_up).performClick();
        Intent register = next();
        // Each site page opens through an intent with a url extra built from SITE, which
        // WebBrowserActivity then loads into its WebView.
        assertEquals(SITE + "account/register", register.getStringExtra("url"));
        WebBrowserActivity page = Robolectric.buildActivity(WebBrowserActivity.class, register).setup().get();
        assertEquals(SITE + "account/register", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        login.findViewById(R.id.restore_password).performClick();
        assertEquals(SITE + "account/forgot", next().getStringExtra("url"));
    }

    @Test
    public void theFirstLaunchScreenIsShownOnceAndLeadsToSignIn() {
        // Building MainActivity clears the first-launch flag, and its sign-in button leads to the
        // maps list.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(AtomCloudModel.instance(app).isFirstLaunch());
        first.findViewById(R.id.btn_login).performClick();
        assertEquals(MapsListActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAppTheSiteNoLongerServesIsStoppedAtTheGateWhoseDownloadFindsTheNewApp() throws Exception {
        // The server demands version 331 with no download address given, and holds an APK whose
        // name carries that version.
        server.requireVersion(331, null);
        server.putApk("atomswift_1.7.331.apk", new byte[]{1, 2, 3});
        signIn("anna", "first-secret");
        assertFalse(CloudSession.instance(app).hasToken());
        // A refusal for an outdated version leaves no token and marks the update as required for
        // the app as a whole.
        assertTrue(AppUpdate.isUpdateRequired(app));
        AlertDialog gate = dialog();
        assertEquals(app.getString(R.string.update_required_text), message(gate));
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download address is resolved asynchronously, so the test peeks until an activity
        // start appears and then pops it with next().
        host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent download = next();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The VIEW intent points at the APK put on the server, under the site's apk path.
        assertEquals(SITE + "apk/atomswift_1.7.331.apk", download.getDataString());
    }

    @Test
    public void theAppConfigRaisesTheGateAtTheNextScreen() throws Exception {
        // This time the server gives the download address itself, and the gate is raised from the
        // app config rather than from a sign-in.
        server.requireVersion(340, SITE + "apk/atomswift_1.8.340.apk");
        // Removing the stored fetch time leaves no record of an earlier config fetch before the
        // screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("cloud_config_fetched_at").commit();
        open();
        host.waitFor(() -> AppUpdate.isUpdateRequired(app) && ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.update_required_text), message(dialog()));
    }
}
