/*
 * Exercises the maps list screen of a signed-in user against the CloudServer running in the test
 * process: maps recorded on the phone are uploaded, re-uploaded, held as copies, cancelled or
 * refused, and cloud tracks are renamed, hidden, deleted with undo, moderated and counted in the
 * notification bell. Each test builds its maps straight into MapsDatabase, opens the screen and
 * waits for its cloud list to load, then acts through rows, the action mode and dialogs. Uploads
 * run as WorkManager work, which runWork releases round by round through the test driver; reload
 * reruns the screen's loader so rows reflect the server. Rows are found by laying the lists out at
 * a fixed size and matching titles. @After signs the process out for the next test.
 */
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
        // Signs in synchronously before any screen exists, so every test starts with a session for
        // the one registered account.
        assertEquals(LoginResult.Outcome.SUCCESS, LoginService.signIn(app, "anna", "first-secret").outcome);
        // Marks the first launch as passed before any screen is built.
        AtomCloudModel.instance(app).setFirstLaunch(false);
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        host.endCloudProcess();
    }

    /** A map recorded on the phone: points metres apart going north. */
    private void record(long id, String name, int points) {
        // Creates the map under the given id, then adds one marker per point; with points 0 only
        // the file call runs.
        MapsDatabase.instance().createFile(app, id, name);
        for (int i = 0; i < points; i++) {
            Location fix = new Location("gps");
            // Each point lies 0.0005 degrees of latitude north of the last, about 55 m; dose rises
            // by 0.01 per point and timestamps are 2 s apart, so three points give 0.12, 0.13 and
            // 0.14 at 0, 2 and 4 s.
            fix.setLatitude(55.75 + i * 0.0005);
            fix.setLongitude(37.61);
            fix.setAccuracy(4f);
            MapController controller = new MapController(app);
            model.MMarker m = MapController.createMarker(fix, 0.12f + i * 0.01f, 2, 0, 1, 10f, 2, id, 7f, 45f, 3, 21.5f, 745f);
            m.timestamp = 1_700_000_000_000L + i * 2000L;
            controller.addMarkerToDb(m);
        }
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        // Waits until the screen's private cloudListLoaded flag becomes true, which happens after
        // the cloud list has been fetched.
        host.waitFor(() -> !(boolean) ReflectionHelpers.getField(screen, "cloudListLoaded") ? false : true);
    }

    /** Runs the background work the app enqueued, as WorkManager would with a network. */
    private void runWork() throws Exception {
        runWork(null);
    }

    /** Runs only the work of this worker class, when one is given. */
    private void runWork(Class<?> only) throws Exception {
        // WorkManager was set up for tests by AndroidHost, so its TestDriver decides when enqueued
        // work may run.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        ShadowLooper.idleMainLooper();
        // Each round frees every enqueued work item allowed by the filter; work that finished work
        // enqueues is picked up in the next round, up to 30 rounds.
        for (int round = 0; round < 30; round++) {
            boolean ran = false;
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                // Filtering on the worker's class name tag leaves other work enqueued; a round
                // that frees nothing ends the loop even if such work remains.
                if (only != null && !work.getTags().contains(only.getName())) continue;
                driver.setAllConstraintsMet(work.getId());
                // Work with an initial delay also needs its delay marked met, otherwise it would
                // stay enqueued despite its constraints.
                if (work.getInitialDelayMillis() > 0) driver.setInitialDelayMet(work.getId());
                ran = true;
            }
            // Idling the main looper lets results that the work posts back to the main thread
            // reach the screen before the next round.
            ShadowLooper.idleMainLooper();
            if (!ran) return;
        }
    }

    private RecyclerView list(int id) {
        RecyclerView list = screen.findViewById(id);
        // Measured 480 px wide with an unspecified height and laid out 4000 px tall, so the
        // RecyclerView creates child rows; rows below 4000 px would not be children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row of a list showing this title. */
    private View row(int listId, String title) {
        RecyclerView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Titles are matched exactly; a missing title fails with an AssertionError naming it.
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return row;
        }
        throw new AssertionError(title + " not listed");
    }

    private void reload() throws InterruptedException {
        // Clearing the flag first lets the wait below see the new load finish rather than the
        // earlier one.
        ReflectionHelpers.setField(screen, "cloudListLoaded", false);
        ReflectionHelpers.callInstanceMethod(screen, "restartMapsLoader");
        host.waitFor(() -> (boolean) ReflectionHelpers.getField(screen, "cloudListLoaded"));
    }

    private void upload(String title, int visibility) throws Exception {
        // Checking a row's checkbox starts the action mode that send reads; all enqueued work is
        // then run.
        select(title);
        send(visibility);
        runWork();
    }

    private void select(String title) {
        row(R.id.recycler2, title).findViewById(R.id.checkbox).performClick();
    }

    private void send(int visibility) {
        ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        // The upload item uses an action view, so its view is clicked rather than the menu item;
        // the options dialog then takes the visibility radio button's id.
        mode.getMenu().findItem(R.id.upload).getActionView().performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) options.findViewById(visibility)).setChecked(true);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String state(String title) {
        // Upload state is read from the device maps list, recycler2; recycler3 holds the cloud
        // tracks in these tests.
        return ((TextView) row(R.id.recycler2, title).findViewById(R.id.upload_state)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }



    @Test
    public void aMapUploadedFromTheDeviceListBecomesACloudTrackAndIsMarkedUploaded() throws Exception {
        record(5, "Walk", 3);
        open();
        // Three recorded points arrive as three samples on one public track tied to map 5, and a
        // notification names the map.
        upload("Walk", R.id.visibility_public);
        List<CloudServer.Track> tracks = server.tracks(anna);
        assertEquals(1, tracks.size());
        assertEquals(5L, (long) tracks.get(0).clientMapId);
        assertEquals("public", tracks.get(0).visibility);
        assertEquals(3, tracks.get(0).samples.size());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Walk"));

        // A place name set on the server shows in the cloud row after reload, with the
        // public-track icon on the hide button.
        server.name(tracks.get(0), "Sokolniki park");
        reload();
        View cloudRow = row(R.id.recycler3, "Walk");
        assertEquals("Sokolniki park", ((TextView) cloudRow.findViewById(R.id.place)).getText().toString());
        assertEquals(R.drawable.ic_track_public_24, shadowOf(((android.widget.ImageButton) cloudRow.findViewById(R.id.hide)).getDrawable()).getCreatedFromResId());
        String state = ((TextView) row(R.id.recycler2, "Walk").findViewById(R.id.upload_state)).getText().toString();
        assertEquals(app.getString(R.string.upload_state_done), state);
    }

    @Test
    public void aReRecordedMapReplacesItsCloudTrackOnRequest() throws Exception {
        record(5, "Walk", 3);
        open();
        upload("Walk", R.id.visibility_private);
        // more readings come into the map
        record(5, "Walk", 0);
        Location fix = new Location("gps");
        fix.setLatitude(55.76);
        fix.setLongitude(37.62);
        fix.setAccuracy(4f);
        new MapController(app).addMarkerToDb(MapController.createMarker(fix, 0.3f, 2, 0, 1, 10f, 2, 5, 7f, 45f, 3, 21.5f, 745f));
        reload();
        // The extra reading makes the device row report the map as changed since its upload.
        assertEquals(app.getString(R.string.sync_state_changed), state("Walk"));

        row(R.id.recycler2, "Walk").performClick();
        // Confirming the row's dialog replaces the existing track: still one track, now with 4
        // samples.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runWork();
        List<CloudServer.Track> tracks = server.tracks(anna);
        assertEquals(1, tracks.size());
        assertEquals(4, tracks.get(0).samples.size());
        reload();
        assertEquals(app.getString(R.string.upload_state_done), state("Walk"));
    }

    @Test
    public void copiesUploadedTogetherAskAndAreUploadedAsNewOrLeftOut() throws Exception {
        // All three maps get the same points from record, so they are treated as copies when
        // uploaded together: only one becomes a track and the other two wait for a decision.
        record(5, "Walk", 3);
        record(6, "Walk copy", 3);
        record(7, "Walk again", 3);
        open();
        select("Walk");
        select("Walk copy");
        select("Walk again");
        send(R.id.visibility_private);
        runWork();
        assertEquals(1, server.tracks(anna).size());
        assertEquals(app.getString(R.string.upload_state_decision), state("Walk copy"));
        assertEquals(app.getString(R.string.upload_state_decision), state("Walk again"));

        row(R.id.recycler2, "Walk copy").performClick();
        // The neutral button uploads the copy as a new track and the negative button leaves it
        // out, so map 6 becomes the second track and map 7's upload is cancelled.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        row(R.id.recycler2, "Walk again").performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runWork();
        assertEquals(2, server.tracks(anna).size());
        assertEquals(6L, (long) server.tracks(anna).get(1).clientMapId);
        assertEquals("cancelled", server.uploadStatus(7));
        // the map left out has the same points as both tracks: the older one is marked its copy
        reload();
        String marks = ((TextView) row(R.id.recycler3, "Walk").findViewById(R.id.date)).getText().toString();
        assertTrue(marks, marks.contains(app.getString(R.string.cloud_duplicate_of_map, "Walk again")));
    }

    @Test
    public void deletingALocalMapCancelsItsUnfinishedUpload() throws Exception {
        record(5, "Walk", 3);
        open();
        select("Walk");
        send(R.id.visibility_private);
        // Running only the upload worker leaves the upload queued on the server while its other
        // work has not run.
        runWork(dorvano.v2.UploadWorker.class);
        assertEquals("queued", server.uploadStatus(5));

        row(R.id.recycler2, "Walk").findViewById(R.id.delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the map removes it locally and cancels its unfinished upload, so no track is
        // ever created.
        runWork();
        assertNull(MapsDatabase.instance().getFilenameById(app, 5));
        assertEquals("cancelled", server.uploadStatus(5));
        assertTrue(server.tracks(anna).isEmpty());
    }

    @Test
    public void aMapWithoutGpsFailsAndTellsWhy() throws Exception {
        MapsDatabase.instance().createFile(app, 8, "Indoors");
        // A Location with no coordinates set stands at zero latitude and longitude, so the map has
        // no GPS fix to upload.
        new MapController(app).addMarkerToDb(MapController.createMarker(new Location("none"), 0.2f, 2, 0, 1, 10f, 2, 8, 7f, 45f, 3, 21.5f, 745f));
        open();
        upload("Indoors", R.id.visibility_private);
        // The failure is explained in the dialog that opens on clicking the device row.
        row(R.id.recycler2, "Indoors").performClick();
        assertEquals(app.getString(R.string.upload_error_no_gps), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aMapIsUploadedByItselfAfterRecordingIntoItStops() throws Exception {
        record(5, "Walk", 3);
        android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // Auto upload is enabled and map 5 is the last used map, so a stop of recording concerns
        // that map.
        prefs.edit().putBoolean("cloud_auto_upload", true).putLong("lastusedMapid", 5).commit();
        // this process's start watches the recording
        ReflectionHelpers.setStaticField(dorvano.v2.AutoUpload.class, "listener", null);
        dorvano.v2.AutoUpload.register(app);
        prefs.edit().putBoolean("enable_gps", true).commit();
        // Turning GPS on and then off is the stop of recording the listener watches for; it
        // enqueues an UploadWorker with a 30 s initial delay.
        prefs.edit().putBoolean("enable_gps", false).commit();
        WorkInfo waiting = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromTags(dorvano.v2.UploadWorker.class.getName())).get().get(0);
        assertEquals(30_000L, waiting.getInitialDelayMillis());
        // runWork marks the 30 s delay met, so the upload runs at once.
        runWork();
        assertEquals(5L, (long) server.tracks(anna).get(0).clientMapId);
    }

    @Test
    public void aLegacyTrackOfAMapOnThePhoneIsTiedToIt() throws Exception {
        record(5, "Walk", 3);
        List<CloudServer.Point> samples = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++)
            samples.add(new CloudServer.Point(1_700_000_000_000L + i * 2000L, 55.75 + i * 0.0005, 37.61, 0.12f, 5f));
        CloudServer.Track legacy = server.addLegacyTrack(anna, "Old walk", samples);
        // the check the sign-in asked for
        runWork();
        assertEquals(5L, (long) legacy.clientMapId);
        assertNotNull(legacy.contentSha256);
        assertEquals(1, server.tracks(anna).size());
    }

    @Test
    public void aCloudTrackIsDeletedWithUndoAndItsVisibilityChangedUnlessModerated() throws Exception {
        record(5, "Walk", 3);
        open();
        upload("Walk", R.id.visibility_private);
        reload();
        CloudServer.Track track = server.tracks(anna).get(0);

        row(R.id.recycler3, "Walk").findViewById(R.id.hide).performClick();
        // The first choice of the hide dialog makes the private track public; the server is
        // updated in the background.
        shadowOf(dialog().getListView()).performItemClick(0);
        host.waitFor(() -> "public".equals(track.visibility));

        reload();
        row(R.id.recycler3, "Walk").findViewById(R.id.delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is confirmed and the snackbar appears; its action restores the track on the
        // server.
        host.waitFor(() -> track.deleted && screen.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        host.waitFor(() -> !track.deleted);

        // After moderation the reason shows in the track's date line, and the second choice leaves
        // the track public, asserted at once with no wait.
        server.moderate(track, "personal data");
        reload();
        assertTrue(((TextView) row(R.id.recycler3, "Walk").findViewById(R.id.date)).getText().toString().contains("personal data"));
        row(R.id.recycler3, "Walk").findViewById(R.id.hide).performClick();
        shadowOf(dialog().getListView()).performItemClick(1);
        assertEquals("public", track.visibility);
        row(R.id.recycler3, "Walk").findViewById(R.id.hide).performClick();
        // The third choice still makes the moderated track private.
        shadowOf(dialog().getListView()).performItemClick(2);
        host.waitFor(() -> "private".equals(track.visibility));
    }

    @Test
    public void theMenuOpensAndSharesTheSiteAndTheBellCountsUnreadNotices() throws Exception {
        CloudServer.Track walk = server.addTrack(anna, "Walk", "public", new java.util.ArrayList<>());
        CloudServer.User bob = server.register("bob", "bob@example.org", "bob-secret");
        // Three comments by a second user on the account's track give three unread notices.
        for (int i = 0; i < 3; i++) server.discuss(walk, bob, "Comment " + i);
        // as a silent sign-in with stored credentials leaves it
        ReflectionHelpers.callInstanceMethod(CloudSession.instance(app), "setLoginUpgradedNotice");
        screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        host.waitFor(() -> shows(screen.getWindow().getDecorView(), app.getString(R.string.login_upgraded)));
        // Rebuilding the options menu creates the bell badge, which shows the count once the
        // notices are fetched.
        screen.invalidateOptionsMenu();
        host.waitFor(() -> screen.findViewById(R.id.bell_badge) != null
                && "3".equals(((TextView) screen.findViewById(R.id.bell_badge)).getText().toString()));

        // Opening the site starts an intent whose data is the site address.
        menu(R.id.open_in_browser);
        android.content.Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals(dorvano.api.API.URL_TEST + "/", site.getDataString());
        menu(R.id.share);
        android.content.Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped send intent carries the site address as its text.
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(dorvano.api.API.URL_TEST + "/", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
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
}
