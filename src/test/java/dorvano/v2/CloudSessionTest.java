/*
 * Checks that the CloudSession singleton keeps a saved token across instances and drops it on
 * clear(). Nulling the private _instance field makes instance() build a new session that has to
 * read from storage, and the raw SharedPreferences value is checked not to contain the token text.
 */
package dorvano.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dorvano.v2.dto.SignInResponse;

@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void aSavedTokenReadsBackInANewSessionAndIsNotStoredInTheClear() throws Exception {
        // Starts without a cached singleton, so nothing held in memory by another test can answer.
        ReflectionHelpers.setStaticField(CloudSession.class, "_instance", null);
        SignInResponse signedIn = new SignInResponse();
        signedIn.token = "bearer-7f3a9c";
        CloudSession.instance(context).save(signedIn);

        ReflectionHelpers.setStaticField(CloudSession.class, "_instance", null);
        assertEquals("bearer-7f3a9c", CloudSession.instance(context).getToken());
        String stored = context.getSharedPreferences("atomcloud_v2", Context.MODE_PRIVATE).getString("token", "");
        assertFalse(stored.contains("bearer-7f3a9c"));

        CloudSession.instance(context).clear();
        ReflectionHelpers.setStaticField(CloudSession.class, "_instance", null);
        // After clear(), a freshly built session has no token at all.
        assertNull(CloudSession.instance(context).getToken());
    }
}
