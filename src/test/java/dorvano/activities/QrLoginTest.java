/*
 * Tests approving browser sign-ins from the phone. The server holds a pending browser request with
 * a token and a code, and the user reaches it by scanning, typing the code, or opening a link.
 * QrLoginActivity shows an entry step and a confirm step: confirming and entryError read which
 * step is showing, and type fills the code and continues. Each test then approves or denies and
 * checks the request's status on the server, or expects the error for an invalid, expired or
 * other-session request.
 */
package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.client.android.Intents;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import dorvano.api.API;
import dorvano.model.AtomCloudModel;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginService;
import stub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private CloudServer server;
    private CloudServer.User anna;
    private CloudServer.QrRequest browser;

    @Before
    public void aBrowserWaitsForTheSignIn() {
        server = CloudServer.start();
        server.reset();
        anna = server.register("anna", "anna@example.org", "first-secret");
        LoginService.signIn(app, "anna", "first-secret");
        AtomCloudModel.instance(app).setFirstLaunch(false);
        // The request stays pending until the phone answers. Its browser, OS and IP are what the
        // confirm step must display.
        browser = server.browserSignIn("Firefox 133", "Linux", "203.0.113.7", "Mozilla/5.0 (X11; Linux x86_64)");
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        host.endCloudProcess();
    }

    private static boolean confirming(Activity qr) {
        return qr.findViewById(R.id.qr_confirm).getVisibility() == View.VISIBLE;
    }

    private static String entryError(Activity qr) {
        TextView error = qr.findViewById(R.id.qr_error);
        // A null result means the entry step shows no error, including when the confirm step has
        // taken the entry step's place.
        return qr.findViewById(R.id.qr_entry).getVisibility() == View.VISIBLE && error.getVisibility() == View.VISIBLE
                ? error.getText().toString() : null;
    }

    private static void type(QrLoginActivity qr, String code) {
        ((EditText) qr.findViewById(R.id.qr_code)).setText(code);
        qr.findViewById(R.id.qr_continue).performClick();
    }

    @Test
    public void theMenuOpensTheScannerAndTheScannedBrowserSignInIsAllowed() throws Exception {
        MapsListActivity screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.qr_login);
        QrLoginActivity qr = Robolectric.buildActivity(QrLoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Camera permission is granted before the scan tap, so the next started activity is the
        // scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        qr.findViewById(R.id.qr_scan).performClick();
        Intent scanner = shadowOf(qr).getNextStartedActivity();
        // The scanner's answer is delivered as its result: a URL with the request token after '#',
        // which must lead to the confirm step.
        shadowOf(qr).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, API.URL_TEST + "/account/qr#" + browser.token));
        host.waitFor(() -> confirming(qr));
        // The browser line joins the browser name and the OS with " · ".
        assertEquals("Firefox 133 · Linux", ((TextView) qr.findViewById(R.id.qr_browser)).getText().toString());
        assertEquals(app.getString(R.string.qr_login_ip, "203.0.113.7"), ((TextView) qr.findViewById(R.id.qr_ip)).getText().toString());

        qr.findViewById(R.id.qr_approve).performClick();
        host.waitFor(qr::isFinishing);
        // Approval records both the status and the approving user on the server's request.
        assertEquals("approved", browser.status);
        assertEquals(anna, browser.user);
        assertEquals(app.getString(R.string.qr_login_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTypedCodeIsDeniedAndExpiredOrOtherDevicesRequestsAreRefused() throws Exception {
        QrLoginActivity qr = Robolectric.buildActivity(QrLoginActivity.class).setup().get();
        // A two-character code is refused at once, with no wait, unlike the checks that need the
        // server further down.
        type(qr, "12");
        assertEquals(app.getString(R.string.qr_login_code_invalid), entryError(qr));
        // The code is typed with its first four characters in lower case and a dash after them, so
        // ABCD1234 becomes abcd-1234, and the screen must still accept it.
        type(qr, browser.code.substring(0, 4).toLowerCase() + "-" + browser.code.substring(4));
        host.waitFor(() -> confirming(qr));
        qr.findViewById(R.id.qr_deny).performClick();
        host.waitFor(qr::isFinishing);
        assertEquals("denied", browser.status);

        CloudServer.QrRequest late = server.browserSignIn("Chrome", "Windows", "203.0.113.8", null);
        // Setting expiresAt one second in the past makes this request expired before its code is
        // typed.
        late.expiresAt = System.currentTimeMillis() - 1000;
        QrLoginActivity again = Robolectric.buildActivity(QrLoginActivity.class).setup().get();
        type(again, late.code);
        host.waitFor(() -> entryError(again) != null);
        assertEquals(app.getString(R.string.qr_login_expired), entryError(again));

        // scanned from this phone's earlier session, then again after signing in anew
        CloudServer.QrRequest other = server.browserSignIn("Safari", "macOS", "203.0.113.9", null);
        // Typing the code under the current session reaches the confirm step before the new
        // sign-in below.
        type(again, other.code);
        host.waitFor(() -> confirming(again));
        // A fresh sign-in replaces the session that opened the request. The third screen must then
        // show the other-device error, and the request must stay pending.
        LoginService.signIn(app, "anna", "first-secret");
        QrLoginActivity third = Robolectric.buildActivity(QrLoginActivity.class).setup().get();
        type(third, other.code);
        host.waitFor(() -> entryError(third) != null);
        assertEquals(app.getString(R.string.qr_login_other_device), entryError(third));
        assertEquals("pending", other.status);
    }

    @Test
    public void aLinkOpenedWhileSignedOutSignsInFirstThenShowsTheRequest() throws Exception {
        // With the session cleared first, the linked screen must send the user to sign in before
        // it shows anything.
        CloudSession.instance(app).clear();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("atomswift://qr-login?t=" + browser.token));
        link.setPackage(app.getPackageName());
        // resolveActivity checks that the manifest routes this view link, limited to the app's
        // package, to QrLoginActivity.
        assertEquals(QrLoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        QrLoginActivity qr = Robolectric.buildActivity(QrLoginActivity.class, link).setup().get();
        Intent login = shadowOf(qr).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginService.signIn(app, "anna", "first-secret");
        // Sign-in is done directly, then a RESULT_OK from the login screen is delivered, so the
        // screen continues with the link's token and reaches the confirm step.
        shadowOf(qr).receiveResult(login, Activity.RESULT_OK, new Intent());
        host.waitFor(() -> confirming(qr));
        qr.findViewById(R.id.qr_approve).performClick();
        host.waitFor(() -> "approved".equals(browser.status));
    }
}
