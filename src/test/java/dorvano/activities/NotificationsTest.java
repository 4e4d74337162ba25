/*
 * Checks how cloud notices reach the signed-in user. The paths are the in-app notices list with
 * paging and read state, a push message shown as a system notification, polling when no push token
 * is registered, and broadcast pushes. Setup registers two users, signs one in, and gives that
 * user a public track that the other user's discussions attach to. Work the app enqueues is run by
 * hand through runWork, and server-side read flags are awaited only after it. Posted notifications
 * are read back from the shadowed NotificationManager, and a tap is imitated by building the
 * activity that a content intent names.
 */
package dorvano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorvano.api.API;
import dorvano.model.AtomCloudModel;
import dorvano.v2.CloudPushService;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginService;
import stub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private CloudServer server;
    private CloudServer.User anna, bob;
    private CloudServer.Track walk;

    @Before
    public void annaSignedInWithATrack() {
        server = CloudServer.start();
        server.reset();
        anna = server.register("anna", "anna@example.org", "first-secret");
        bob = server.register("bob", "bob@example.org", "bob-secret");
        // Sign-in happens before the track is added and before any screen is built, so every test
        // starts inside a session.
        LoginService.signIn(app, "anna", "first-secret");
        AtomCloudModel.instance(app).setFirstLaunch(false);
        List<CloudServer.Point> samples = new ArrayList<>();
        samples.add(new CloudServer.Point(1_700_000_000_000L, 55.75, 37.61, 0.12f, 5f));
        // Every discussion below is opened on walk, and that is how the signed-in owner receives
        // the notices the tests count.
        walk = server.addTrack(anna, "Walk", "public", samples);
    }

    /** The next test is another process: it starts without this one's session. */
    @After
    public void endProcess() {
        host.endCloudProcess();
    }

    /** Runs the enqueued work as WorkManager would once its constraints and delays are met. */
    private void runWork() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Only ENQUEUED work is driven. setPeriodDelayMet applies only to periodic work, whose
        // getPeriodicityInfo is non-null; one-time work only gets its constraints met.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            driver.setAllConstraintsMet(work.getId());
            if (work.getPeriodicityInfo() != null) driver.setPeriodDelayMet(work.getId());
        }
        // Idles the main looper so that main-thread callbacks queued while the work ran are
        // delivered before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The tap on a posted notification: the activity its content intent starts. */
    private static Intent tap(Notification notification) {
        // The shadow of the PendingIntent keeps the intent it was created with, so this returns
        // that intent without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theBellOpensTheNoticesWhichPageAreReadOneByOneOrAllAndOpenTheirThread() throws Exception {
        List<CloudServer.Discussion> threads = new ArrayList<>();
        // 22 discussions give 22 notices, two more than the first page of 20.
        for (int i = 0; i < 22; i++) threads.add(server.discuss(walk, bob, "Comment " + i));
        MapsListActivity screen = Robolectric.buildActivity(MapsListActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.notifications);
        Intent bell = shadowOf(screen).getNextStartedActivity();
        NotificationsActivity notices = Robolectric.buildActivity(NotificationsActivity.class, bell).setup().get();
        RecyclerView list = notices.findViewById(R.id.notifications_list);
        TextView unread = notices.findViewById(R.id.notifications_unread);
        // The first page holds 20 notices while the unread count already reflects all 22.
        host.waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(app.getString(R.string.notifications_unread, 22), unread.getText().toString());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        // The list is laid out on a tall area before waiting for the last two notices to join the
        // adapter.
        list.layout(0, 0, 480, 20000);
        host.waitFor(() -> list.getAdapter().getItemCount() == 22);

        // the newest notice first: a tap reads it and opens its thread
        list.getChildAt(0).findViewById(R.id.notice_row).performClick();
        // Unread drops from 22 to 21 on screen at once, before any enqueued work has run.
        assertEquals(app.getString(R.string.notifications_unread, 21), unread.getText().toString());
        Intent thread = shadowOf(notices).getNextStartedActivity();
        assertEquals(TrackLinkActivity.class.getName(), thread.getComponent().getClassName());
        // The thread id sits in the URI fragment. Swapping '#' for '?' lets Uri parse it as a
        // query parameter, so a link ending in #thread=42 yields 42.
        assertEquals(Long.toString(threads.get(21).id), Uri.parse(thread.getDataString().replace('#', '?')).getQueryParameter("thread"));
        runWork();
        // The tapped notice is the last one created, at index 21, and it becomes read on the
        // server only once the work runs. Index 20 stays unread.
        host.waitFor(() -> anna.notices.get(21).read);
        assertTrue(!anna.notices.get(20).read);

        // Mark-all must end with every notice on the server read, not only the rows shown on
        // screen.
        notices.findViewById(R.id.notifications_mark_all).performClick();
        host.waitFor(() -> app.getString(R.string.notifications_all_read).contentEquals(unread.getText()));
        for (CloudServer.Notice n : anna.notices) assertTrue(n.read);
    }

    @Test
    public void aPushIsShownAndItsTapReadsTheNoticeAndOpensTheThread() throws Exception {
        CloudServer.Discussion thread = server.discuss(walk, bob, "High near the gate?");
        // The discussion creates the only notice. The push carries that notice's id so a tap can
        // mark it read.
        CloudServer.Notice notice = anna.notices.get(0);
        RemoteMessage push = new RemoteMessage.Builder("app@fcm.googleapis.com").setData(Map.of(
                "type", "track_comment", "title", "New comment", "body", "bob on «Walk»: High near the gate?",
                "url", API.URL_TEST + "/maps/track/" + walk.id + "#thread=" + thread.id, "id", Long.toString(notice.id))).build();
        // setupService runs the service through its creation lifecycle, so onMessageReceived is
        // called on a prepared instance.
        CloudPushService service = Robolectric.setupService(CloudPushService.class);
        service.onMessageReceived(push);

        Notification shown = null;
        // Group summary notifications are skipped, and the last non-summary notification found is
        // kept.
        for (Notification n : posted()) if (!n.isGroupSummary()) shown = n;
        assertEquals("New comment", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = tap(shown);
        assertEquals(PushOpenActivity.class.getName(), tap.getComponent().getClassName());
        PushOpenActivity open = Robolectric.buildActivity(PushOpenActivity.class, tap).setup().get();
        // PushOpenActivity finishes during its own setup after starting the thread screen.
        assertTrue(open.isFinishing());
        Intent started = shadowOf(open).getNextStartedActivity();
        assertEquals(TrackLinkActivity.class.getName(), started.getComponent().getClassName());
        runWork();
        // The read flag reaches the server only after the enqueued work runs.
        host.waitFor(() -> notice.read);
    }

    @Test
    public void withoutPushTheAppPollsAndTellsOfNewNoticesThatOpenTheFeed() throws Exception {
        // the session report after the sign-in finds no push token registered
        host.waitFor(() -> {
            try {
                // Future.get throws checked exceptions, which this lambda cannot pass on, so they
                // are wrapped in an AssertionError that fails the wait.
                return !WorkManager.getInstance(app).getWorkInfosForUniqueWork("cloud-notifications-poll").get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        runWork();
        // A first poll, made while there are no notices, must post nothing.
        assertTrue(posted().isEmpty());
        server.discuss(walk, bob, "High near the gate?");
        server.discuss(walk, bob, "And by the fence");
        // The second poll sees both new notices and posts one notification for them. Its body uses
        // the plural form for a count of 2.
        runWork();
        host.waitFor(() -> !posted().isEmpty());
        Notification shown = null;
        for (Notification n : posted()) if (!n.isGroupSummary()) shown = n;
        assertEquals(app.getResources().getQuantityString(R.plurals.notif_poll_body, 2, 2), shown.extras.getString(Notification.EXTRA_TEXT));
        PushOpenActivity open = Robolectric.buildActivity(PushOpenActivity.class, tap(shown)).setup().get();
        // A poll notification leads to the notices feed rather than to a single thread.
        assertEquals(NotificationsActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBroadcastOpensTheCloudScreensDialogAndPushesWhileSignedOutAreDropped() throws Exception {
        CloudPushService service = Robolectric.setupService(CloudPushService.class);
        // A broadcast carries no url, only a type, title, body and id.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(Map.of(
                "type", "broadcast", "title", "Maintenance", "body", "The site rests tonight", "id", "7")).build());
        Notification shown = null;
        for (Notification n : posted()) if (!n.isGroupSummary()) shown = n;
        // Broadcasts are posted on the channel whose id is important.
        assertEquals("important", shown.getChannelId());
        PushOpenActivity open = Robolectric.buildActivity(PushOpenActivity.class, tap(shown)).setup().get();
        Intent started = shadowOf(open).getNextStartedActivity();
        assertEquals(MapsListActivity.class.getName(), started.getComponent().getClassName());
        // The started intent builds the list screen, which must show a dialog whose message ends
        // with the broadcast body.
        Robolectric.buildActivity(MapsListActivity.class, started).setup();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("The site rests tonight"));

        // Clearing the session stands for a sign-out. A push arriving after it must add no
        // notification, which is checked by comparing counts before and after.
        CloudSession.instance(app).clear();
        int before = posted().size();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(Map.of(
                "type", "track_comment", "title", "New comment", "body", "bob on «Walk»")).build());
        assertEquals(before, posted().size());
    }
}
