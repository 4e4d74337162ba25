/*
 * Drives the nearby-tracks list through three entry points against the cloud server: a signed-in
 * user with a location fix, a signed-in user without one, and a guest who picks a place on a map.
 * Before each test two users are registered. Each test then seeds tracks at measured distances
 * north of one base point and builds the screen under Robolectric. It polls with host.waitFor
 * until the list's adapter reaches the expected count, and the helpers titles and cards read the
 * list back.
 */
package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import dorvano.model.AtomCloudModel;
import dorvano.v2.LoginService;
import stub.CloudServer;
import stub.LocationStandIn;
import stub.MapStandIn;

/**
 * The Maps and location packages of Play services are instrumented so that the three listed shadow
 * classes can take effect on classes from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.maps", "com.google.android.gms.location"},
        shadows = {MapStandIn.class, MapStandIn.Fragment.class, LocationStandIn.class})
public class NearbyTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private CloudServer server;
    private CloudServer.User anna, bob;

    @Before
    public void twoUsers() {
        // The server comes from start() and is reset before any registration, so the users and
        // tracks a test relies on are the ones added after this line.
        server = CloudServer.start();
        server.reset();
        anna = server.register("anna", "anna@example.org", "first-secret");
        bob = server.register("bob", "bob@example.org", "bob-secret");
        // This is set before any activity is built, so every screen in these tests opens with the
        // first-launch flag already false.
        AtomCloudModel.instance(app).setFirstLaunch(false);
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        host.endCloudProcess();
    }

    /** A track of two readings around this place, the given distance north of Moscow's centre. */
    private CloudServer.Track track(CloudServer.User owner, String title, String visibility, double kmNorth) {
        List<CloudServer.Point> samples = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            samples.add(new CloudServer.Point(1_700_000_000_000L + i * 2000L, 55.75 + kmNorth / 111.2, 37.61 + i * 0.0002, 0.1f + i, 5f));
        return server.addTrack(owner, title, visibility, samples);
    }

    /** The cards' titles once the list has laid them out on a tall screen. */
    private static List<String> titles(View page) {
        RecyclerView list = page.findViewById(R.id.nearby_list);
        // A height spec of 0 is MeasureSpec UNSPECIFIED. The 480 by 20000 layout gives the list
        // room to create child views, and only laid-out children are read, so rows the layout does
        // not reach are absent from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Children without a title view are skipped instead of failing the lookup.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static int cards(View page) {
        RecyclerView list = page.findViewById(R.id.nearby_list);
        // A list that is not visible counts as zero cards. A state panel shown in place of the
        // list therefore never satisfies a wait for a positive count, even if the adapter still
        // holds rows.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void theCloudScreenListsPublicTracksAroundTheFixNearestFirst24APageAndOpensACard() throws Exception {
        LoginService.signIn(app, "anna", "first-secret");
        // Thirty public tracks at 1 to 30 km are added farthest first, so a nearest-first order
        // cannot come from insertion order. The private track at 0.5 km and the public one at 300
        // km must both be left out.
        for (int km = 30; km >= 1; km--) track(bob, "Walk " + km, "public", km);
        track(bob, "Hidden", "private", 0.5);
        track(bob, "Far", "public", 300);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        MapsListActivity screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        View page = screen.getWindow().getDecorView();
        // The first page holds 24 cards. The summary's 30 counts every public track within 50 km
        // and excludes the private track and the one at 300 km.
        host.waitFor(() -> cards(page) == 24);
        assertEquals("Within 50 km of you · 30", ((TextView) page.findViewById(R.id.nearby_summary)).getText().toString());
        List<String> first = titles(page);
        assertEquals("Walk 1", first.get(0));
        assertEquals("Walk 2", first.get(1));
        // After the layout in titles, the wait is for the remaining six cards: 30 minus the 24 of
        // the first page.
        host.waitFor(() -> cards(page) == 30);

        RecyclerView list = page.findViewById(R.id.nearby_list);
        // The first child is the nearest track, Walk 1, so its click must start the map viewer
        // with that title as an extra.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Walk 1", open.getStringExtra("title"));
    }

    @Test
    public void withoutLocationTheNewestOwnTrackIsTheCentreAndAWiderRadiusReachesFurther() throws Exception {
        LoginService.signIn(app, "anna", "first-secret");
        // No location permission is granted here, so the centre must come from the user's own
        // tracks. Old is added first and lies 500 km away; Newest is added later at the base
        // point.
        track(anna, "Old", "private", 500);
        track(anna, "Newest", "public", 0);
        track(bob, "Far", "public", 120);
        MapsListActivity screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        View page = screen.getWindow().getDecorView();
        // Only Newest lies within 50 km of the centre; Far at 120 km and Old at 500 km fall
        // outside.
        host.waitFor(() -> cards(page) == 1);
        assertEquals("Within 50 km of your last track · 1", ((TextView) page.findViewById(R.id.nearby_summary)).getText().toString());

        page.findViewById(R.id.nearby_radius).performClick();
        AlertDialog radii = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sixth entry of the radius dialog (index 5) must reach past 120 km, since picking it
        // brings Far in as a second card.
        shadowOf(radii.getListView()).performItemClick(5);
        host.waitFor(() -> cards(page) == 2);
        // Newest sits at distance 0 and Far at 120 km, so nearest-first order puts Newest first.
        assertEquals(List.of("Newest", "Far"), titles(page));
    }

    @Test
    public void aGuestFromTheSignInScreenPicksThePlaceOnAMap() throws Exception {
        // Nobody signs in during this test, so the login screen is reached as a guest. Riverside
        // is the only track, about 1.8 degrees of latitude north of the base point.
        track(bob, "Riverside", "public", 200);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.nearby).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(NearbyActivity.class.getName(), opened.getComponent().getClassName());
        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, opened).setup().get();
        // With no fix and no own tracks, the screen shows its state panel with a primary action
        // instead of the list.
        host.waitFor(() -> nearby.findViewById(R.id.nearby_state_primary).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.nearby_no_place_title), ((TextView) nearby.findViewById(R.id.nearby_state_title)).getText().toString());

        nearby.findViewById(R.id.nearby_state_primary).performClick();
        Intent pick = shadowOf(nearby).getNextStartedActivity();
        NearbyPlacePickerActivity picker = Robolectric.buildActivity(NearbyPlacePickerActivity.class, pick).setup().get();
        // Runs the main looper's queued tasks so the picker finishes its setup before the visible
        // map area is changed below.
        ShadowLooper.idleMainLooper();
        // the user pans the map to the river, 200 km north
        MapStandIn.visible = new LatLngBounds(new LatLng(57.53, 37.55), new LatLng(57.63, 37.67));
        // Riverside's readings sit at 55.75 + 200/111.2 ≈ 57.55 latitude and 37.61 longitude. That
        // is inside bounds of 57.53–57.63 by 37.55–37.67, so choosing this area must yield exactly
        // that track.
        picker.findViewById(R.id.picker_choose).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result intent is handed back to the nearby screen by hand, because
        // Robolectric does not route activity results between activities on its own.
        shadowOf(nearby).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        View page = nearby.getWindow().getDecorView();
        host.waitFor(() -> cards(page) == 1);
        assertEquals(List.of("Riverside"), titles(page));
    }
}
