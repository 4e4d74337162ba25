/*
 * Drives the cloud track viewer end to end under Robolectric, against the in-process CloudServer
 * stub. Before each test a user is registered and signed in and owns a public three-point track;
 * each test then reaches MapViewerActivity from a list row, a site link or a discussion screen.
 * The usual path runs through tapRow, which returns the Intent a list row started, and view, which
 * builds the viewer from that Intent and waits for its MapLoader to hold points. Private fields
 * are read through ReflectionHelpers, and background results are awaited with AndroidHost.waitFor.
 */
package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dorvano.api.API;
import dorvano.loaders.MapLoader;
import dorvano.model.AtomCloudModel;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginService;
import heatmap.ColorScale;
import heatmap.MapController;
import map_tab.MapsModel;
import model.MMap;
import model.MapsDatabase;
import stub.CloudServer;
import stub.MapStandIn;

/**
 * The maps package is instrumented so the MapStandIn shadow can replace the map, which lets a test
 * click a LatLng on it directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.maps", shadows = MapStandIn.class)
public class ViewerTest {
    /**
     * Base of the site links built by the link tests; the trailing slash lets paths such as
     * maps/show/<id> be appended as they are.
     */
    private static final String SITE = API.URL_TEST + "/";
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Shared by every test, both to wait on background work and to end the cloud process after
     * each test.
     */
    private final AndroidHost host = new AndroidHost();
    private CloudServer server;
    /**
     * The registered user and its track are kept so tests can read what the stub recorded, such as
     * the view count, threads and read marks.
     */
    private CloudServer.User anna;
    private CloudServer.Track walk;

    @Before
    public void signedInWithATrack() {
        // The stub is reset after starting, so users and tracks from an earlier test do not carry
        // over.
        server = CloudServer.start();
        server.reset();
        anna = server.register("anna", "anna@example.org", "first-secret");
        LoginService.signIn(app, "anna", "first-secret");
        AtomCloudModel.instance(app).setFirstLaunch(false);
        List<CloudServer.Point> samples = new ArrayList<>();
        // Three samples 2000 ms and 0.0005° of latitude apart, with intensities 0.12, 0.22 and
        // 0.32; later asserts rely on these exact values.
        for (int i = 0; i < 3; i++)
            samples.add(new CloudServer.Point(1_700_000_000_000L + i * 2000L, 55.75 + i * 0.0005, 37.61, 0.12f + i * 0.1f, 5f));
        walk = server.addTrack(anna, "Walk", "public", samples);
        // Gives the track the place name that the viewer's place label is expected to show.
        server.name(walk, "Sokolniki park");
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        host.endCloudProcess();
    }

    /** The row of a list of the cloud screen showing this title, tapped; what the screen starts. */
    private Intent tapRow(MapsListActivity screen, int listId, String title) throws InterruptedException {
        // Rows exist only once the screen has loaded its cloud list, which is read from the
        // private cloudListLoaded field.
        host.waitFor(() -> (boolean) ReflectionHelpers.getField(screen, "cloudListLoaded"));
        RecyclerView list = screen.findViewById(listId);
        // Robolectric does no layout pass on its own, so the list is measured 480 px wide with an
        // unspecified height and laid out 4000 px tall to make the adapter bind its rows as child
        // views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
                // Returns the Intent the click queued rather than starting it, so the caller
                // decides how to build the next activity.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // A title missing from the bound rows fails the test here.
        throw new AssertionError(title + " not listed");
    }

    private MapViewerFragment view(Intent open) throws InterruptedException {
        // setup() runs create, start and resume, so the fragment is attached when it is looked up
        // by its TAG.
        MapViewerActivity viewer = Robolectric.buildActivity(MapViewerActivity.class, open).setup().get();
        MapViewerFragment fragment = (MapViewerFragment) viewer.getSupportFragmentManager().findFragmentByTag(MapViewerFragment.TAG);
        // Waits until the fragment has created its MapLoader and the loader reports at least one
        // point, meaning the track data has arrived.
        host.waitFor(() -> loader(fragment) != null && loader(fragment).totalPoints > 0);
        return fragment;
    }

    private static MapLoader loader(MapViewerFragment fragment) {
        return ReflectionHelpers.getField(fragment, "mapLoader");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aCloudTrackFromItsRowShowsItsPointsPlaceScaleAndPointCardAndCountsAView() throws Exception {
        // Written with commit() before any screen starts, so the viewer finds the
        // experimental_baloon preference already set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("experimental_baloon", true).commit();
        MapsListActivity screen = start(MapsListActivity.class, null);
        // Cloud tracks are listed in recycler3 and local maps in recycler2; Walk is the track
        // added in setup.
        Intent open = tapRow(screen, R.id.recycler3, "Walk");
        assertEquals(MapViewerActivity.class.getName(), open.getComponent().getClassName());
        MapViewerFragment fragment = view(open);
        View root = fragment.requireView();
        // All three samples reach the tile provider, and the maximum is the third sample's 0.12 +
        // 2 × 0.1 = 0.32.
        assertEquals(3, loader(fragment).getTileProvider().getPoints().size());
        assertEquals(0.32f, loader(fragment).getMaxIntensity(), 1e-6f);
        host.waitFor(() -> "Sokolniki park".contentEquals(((TextView) root.findViewById(R.id.place_label)).getText()));
        host.waitFor(() -> root.findViewById(R.id.heat_scale).getVisibility() == View.VISIBLE);
        // Opening the track is expected to count exactly one view on the server.
        host.waitFor(() -> walk.views == 1);

        // The scale_mode button flips the stored log setting, whichever way it started.
        boolean log = ColorScale.isLog(app);
        root.findViewById(R.id.scale_mode).performClick();
        assertEquals(!log, ColorScale.isLog(app));

        // 55.7505, 37.61 is exactly the second sample (55.75 + 1 × 0.0005), so the card shown for
        // it is expected to carry a 2 in its title.
        MapStandIn.click(new LatLng(55.7505, 37.61));
        // Drains the main looper so work posted by the click runs before the card is checked.
        ShadowLooper.idleMainLooper();
        View card = root.findViewById(R.id.markerDetailsCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(((TextView) card.findViewById(R.id.markerDetailsTitle)).getText().toString().contains("2"));
    }

    @Test
    public void aLocalMapFromItsRowOpensInTheSameViewer() throws Exception {
        // Local map file 5; each marker below passes 5 in createMarker's map-id slot, so all four
        // belong to Garden.
        MapsDatabase.instance().createFile(app, 5, "Garden");
        for (int i = 0; i < 4; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(55.74 + i * 0.0005);
            fix.setLongitude(37.60);
            fix.setAccuracy(4f);
            new MapController(app).addMarkerToDb(MapController.createMarker(fix, 0.1f, 2, 0, 1, 10f, 2, 5, 7f, 45f, 3, 21.5f, 745f));
        }
        MapsListActivity screen = start(MapsListActivity.class, null);
        Intent open = tapRow(screen, R.id.recycler2, "Garden");
        // A local map reaches the viewer through the map_id_local extra rather than a server id.
        assertEquals(5L, open.getLongExtra("map_id_local", -1));
        assertEquals(4, loader(view(open)).getTileProvider().getPoints().size());
    }

    @Test
    public void aCloudMapIsSavedOnThePhoneUnderItsAuthorsName() throws Exception {
        MapsListActivity screen = start(MapsListActivity.class, null);
        MapViewerFragment fragment = view(tapRow(screen, R.id.recycler3, "Walk"));
        View save = fragment.requireView().findViewById(R.id.saveMapButton);
        // The save button is visible for a cloud track.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        host.waitFor(() -> {
            // Saving finishes in the background, so the local map list is polled for the name made
            // of [Me] and the track's title.
            for (MMap m : MapsModel.getMapsList(app)) if (m.name.equals("[Me] Walk")) return true;
            return false;
        });
        // Every saved copy under that name must hold all three samples.
        for (MMap m : MapsModel.getMapsList(app))
            if (m.name.equals("[Me] Walk")) assertEquals(3, MapsModel.queryAllMarkers(app, m._id).size());
    }

    @Test
    public void siteLinksToATrackOpenItInTheViewer() throws Exception {
        // The show link carries the track id in its path and a time in its fragment;
        // 1_700_000_002_000 is the second sample's time, start + 1 × 2000 ms.
        Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "maps/show/" + walk.id + "#t=1700000002000"));
        TrackLinkActivity link = start(TrackLinkActivity.class, show);
        // The viewer Intent is started asynchronously, so the test waits until one is queued
        // before taking it.
        host.waitFor(() -> shadowOf(link).peekNextStartedActivity() != null);
        Intent open = shadowOf(link).getNextStartedActivity();
        assertEquals(walk.id, open.getLongExtra("map_id_server", -1));
        assertEquals(1_700_000_002_000L, open.getLongExtra("select_t", -1));
        assertEquals(3, loader(view(open)).getTileProvider().getPoints().size());

        // Link visibility lets the track open by its token; the maps/t/ link's token and thread
        // number must arrive as the link_token and thread_id extras.
        walk.visibility = "link";
        Intent byToken = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "maps/t/" + walk.linkToken + "#thread=77"));
        TrackLinkActivity tokenLink = start(TrackLinkActivity.class, byToken);
        host.waitFor(() -> shadowOf(tokenLink).peekNextStartedActivity() != null);
        open = shadowOf(tokenLink).getNextStartedActivity();
        assertEquals(walk.linkToken, open.getStringExtra("link_token"));
        assertEquals(77L, open.getLongExtra("thread_id", -1));
    }

    @Test
    public void aTracksDiscussionIsStartedRepliedToAndRead() throws Exception {
        MapsListActivity screen = start(MapsListActivity.class, null);
        MapViewerFragment fragment = view(tapRow(screen, R.id.recycler3, "Walk"));
        // The discussions button starts TrackDiscussionsActivity from the viewer's activity, whose
        // queued Intent is then built by hand.
        fragment.requireView().findViewById(R.id.track_discussions).performClick();
        Intent discussions = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        TrackDiscussionsActivity list = start(TrackDiscussionsActivity.class, discussions);
        // The composer shows once the list is ready for a signed-in user; the guest test expects
        // it hidden.
        host.waitFor(() -> list.findViewById(R.id.discussions_composer).getVisibility() == View.VISIBLE);

        ((EditText) list.findViewById(R.id.discussions_text)).setText("see https://example.org");
        // A message containing a link is refused: progress ends, no thread is created on the
        // server and the status line shows the discussions_no_links text.
        list.findViewById(R.id.discussions_send).performClick();
        host.waitFor(() -> list.findViewById(R.id.discussions_progress).getVisibility() == View.GONE);
        assertTrue(walk.threads.isEmpty());
        assertEquals(app.getString(R.string.discussions_no_links), ((TextView) list.findViewById(R.id.discussions_status)).getText().toString());
        ((EditText) list.findViewById(R.id.discussions_text)).setText("High near the gate?");
        // A plain message creates the first thread with that text as its first message, and the
        // list then opens the thread.
        list.findViewById(R.id.discussions_send).performClick();
        host.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("High near the gate?", walk.threads.get(0).messages.get(0).text);

        Intent thread = shadowOf(list).getNextStartedActivity();
        // Kept as a controller so the window can be given focus later.
        ActivityController<TrackDiscussionsActivity> opened = Robolectric.buildActivity(TrackDiscussionsActivity.class, thread).setup();
        TrackDiscussionsActivity conversation = opened.get();
        host.waitFor(() -> conversation.findViewById(R.id.discussions_composer).getVisibility() == View.VISIBLE);
        ((EditText) conversation.findViewById(R.id.discussions_text)).setText("Yes, by the fence");
        conversation.findViewById(R.id.discussions_send).performClick();
        host.waitFor(() -> walk.threads.get(0).messages.size() == 2);
        // Focusing the conversation window marks it read: the server's lastRead for the user must
        // reach the id of the reply, the second message.
        opened.windowFocusChanged(true);
        host.waitFor(() -> walk.threads.get(0).lastRead.getOrDefault(anna, 0L) == walk.threads.get(0).messages.get(1).id);
    }

    @Test
    public void aGuestSeesTheThreadsAndSignsInToWrite() throws Exception {
        // One thread exists before the guest looks, and clearing the session signs the app out.
        server.discuss(walk, anna, "Gate reads high");
        CloudSession.instance(app).clear();
        // A maps/track/<id> link opens the track without a session.
        TrackLinkActivity link = start(TrackLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "maps/track/" + walk.id)));
        host.waitFor(() -> shadowOf(link).peekNextStartedActivity() != null);
        MapViewerFragment fragment = view(shadowOf(link).getNextStartedActivity());
        fragment.requireView().findViewById(R.id.track_discussions).performClick();
        TrackDiscussionsActivity list = start(TrackDiscussionsActivity.class, shadowOf(fragment.requireActivity()).getNextStartedActivity());
        // A guest sees the sign-in button and the one thread, while the composer stays hidden.
        host.waitFor(() -> list.findViewById(R.id.discussions_sign_in).getVisibility() == View.VISIBLE);
        assertEquals(1, ((android.widget.ListView) list.findViewById(R.id.discussions_list)).getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.discussions_composer).getVisibility());

        list.findViewById(R.id.discussions_sign_in).performClick();
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is not run: the test signs in directly, puts the captured account scope
        // into an Intent and returns it as a RESULT_OK for the login request.
        LoginService.signIn(app, "anna", "first-secret");
        Intent signedIn = new Intent();
        dorvano.v2.CloudAccountScope.capture(app).putInto(signedIn);
        shadowOf(list).receiveResult(login, Activity.RESULT_OK, signedIn);
        // On that result the list starts a fresh TrackDiscussionsActivity, whose composer is
        // visible, and finishes itself.
        Intent again = shadowOf(list).getNextStartedActivity();
        TrackDiscussionsActivity writer = start(TrackDiscussionsActivity.class, again);
        host.waitFor(() -> writer.findViewById(R.id.discussions_composer).getVisibility() == View.VISIBLE);
        assertTrue(list.isFinishing());
    }
}
