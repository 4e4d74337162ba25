package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import dorvano.model.AtomCloudModel;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginResult;
import dorvano.v2.LoginService;
import heatmap.MapController;
import model.MapsDatabase;
import stub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudScreenTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private CloudServer server;
    private CloudServer.User anna;
    private MapsListActivity screen;

    @Before
    public void signedIn() {
        server = CloudServer.start();
        server.reset();
        anna = server.register("anna", "anna@example.org", "first-secret");
        assertEquals(LoginResult.Outcome.SUCCESS, LoginService.signIn(app, "anna", "first-secret").outcome);
        AtomCloudModel.instance(app).setFirstLaunch(false);
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(CloudSession.class, "_instance", null);
        ReflectionHelpers.setStaticField(AtomCloudModel.class, "_instance", null);
        ReflectionHelpers.setStaticField(AtomCloudModel.class, "appContext", null);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A map recorded on the phone: points metres apart going north. */
    private void record(long id, String name, int points) {
        MapsDatabase.instance().createFile(app, id, name);
        for (int i = 0; i < points; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(55.75 + i * 0.0005);
            fix.setLongitude(37.61);
            fix.setAccuracy(4f);
            MapController controller = new MapController(app);
            model.MMarker m = MapController.createMarker(fix, 0.12f + i * 0.01f, 2, 0, 1, 10f, 2, id, 7f, 45f, 3, 21.5f, 745f);
            m.timestamp = 1_700_000_000_000L + id * 1_000_000L + i * 2000L;
            controller.addMarkerToDb(m);
        }
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        waitFor(() -> !(boolean) ReflectionHelpers.getField(screen, "cloudListLoaded") ? false : true);
    }

    /** Runs the background work the app enqueued, as WorkManager would with a network. */
    private void runWork() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (int round = 0; round < 30; round++) {
            List<WorkInfo> waiting = WorkManager.getInstance(app)
                    .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
            if (waiting.isEmpty()) return;
            for (WorkInfo work : waiting) {
                driver.setAllConstraintsMet(work.getId());
                if (work.getInitialDelayMillis() > 0) driver.setInitialDelayMet(work.getId());
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private RecyclerView list(int id) {
        RecyclerView list = screen.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row of a list showing this title. */
    private View row(int listId, String title) {
        RecyclerView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return row;
        }
        throw new AssertionError(title + " not listed");
    }

    private void reload() throws InterruptedException {
        ReflectionHelpers.setField(screen, "cloudListLoaded", false);
        ReflectionHelpers.callInstanceMethod(screen, "restartMapsLoader");
        waitFor(() -> (boolean) ReflectionHelpers.getField(screen, "cloudListLoaded"));
    }

    private void upload(String title, int visibility) throws Exception {
        row(R.id.recycler2, title).findViewById(R.id.checkbox).performClick();
        ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        mode.getMenu().findItem(R.id.upload).getActionView().performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) options.findViewById(visibility)).setChecked(true);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runWork();
    }

    @Test
    public void aMapUploadedFromTheDeviceListBecomesACloudTrackAndIsMarkedUploaded() throws Exception {
        record(5, "Walk", 3);
        open();
        upload("Walk", R.id.visibility_public);
        List<CloudServer.Track> tracks = server.tracks(anna);
        assertEquals(1, tracks.size());
        assertEquals(5L, (long) tracks.get(0).clientMapId);
        assertEquals("public", tracks.get(0).visibility);
        assertEquals(3, tracks.get(0).samples.size());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Walk"));

        reload();
        assertNotNull(row(R.id.recycler3, "Walk"));
        String state = ((TextView) row(R.id.recycler2, "Walk").findViewById(R.id.upload_state)).getText().toString();
        assertEquals(app.getString(R.string.upload_state_done), state);
    }
}
