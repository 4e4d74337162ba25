package dorvano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.mitavio.scid.R;

import dorvano.v2.CloudAccountScope;
import dorvano.v2.LocalTrackLink;
import dorvano.v2.TrackViews;
import ui.UIInsets;

/**
 * Shows a cloud track or a local map in MapViewerFragment, which gets this intent's extras as its
 * arguments, and opens the track's discussions. A cloud track counts a view when first shown; a
 * thread id in the intent opens that thread.
 */
public class MapViewerActivity extends AppCompatActivity {
    private static final String LINK_TRACK = "local_link_track";
    private static final String LINK_OWNER = "local_link_owner";
    private static final String LINK_SITE = "local_link_site";

    public static void putLocalTrackLink(Intent intent, LocalTrackLink link) {
        intent.putExtra(LINK_TRACK, link.trackId)
              .putExtra(LINK_OWNER, link.ownerId)
              .putExtra(LINK_SITE, link.siteUrl);
    }

    /** Null when the intent carries no link. */
    public static LocalTrackLink localTrackLink(Intent intent) {
        if (!intent.hasExtra(LINK_TRACK))
            return null;
        return new LocalTrackLink(intent.getLongExtra(LINK_TRACK, 0L),
                intent.getLongExtra(LINK_OWNER, 0L), intent.getStringExtra(LINK_SITE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_viewer);
        UIInsets.applySystemBarsPadding(findViewById(R.id.content_fragment));
        setTitle(getIntent().getStringExtra("title"));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            MapViewerFragment fragment = new MapViewerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_fragment, fragment, MapViewerFragment.TAG)
                    .commit();

            long trackId = serverTrackId();
            CloudAccountScope scope = CloudAccountScope.from(getIntent());
            if (trackId > 0 && scope != null) {
                TrackViews.send(trackId, getIntent().getStringExtra("link_token"), scope);
                long threadId = getIntent().getLongExtra("thread_id", 0L);
                if (threadId > 0)
                    TrackDiscussionsActivity.openThread(this, trackId, threadId, scope);
            }
        }
    }

    private long serverTrackId() {
        return getIntent().getLongExtra("map_id_local", -1L) >= 0 ? -1L
                : getIntent().getLongExtra("map_id_server", -1L);
    }

    /** A local map opens the discussions of the cloud track it was uploaded as. */
    public void openDiscussions(View view) {
        LocalTrackLink link = localTrackLink(getIntent());
        CloudAccountScope scope = CloudAccountScope.from(getIntent());
        if (link != null)
            TrackDiscussionsActivity.openForLocalMap(this, link);
        else if (serverTrackId() > 0 && scope != null)
            TrackDiscussionsActivity.open(this, serverTrackId(), scope);
    }

    /** Shown only where there are discussions to open. */
    public void updateDiscussionsButton(Button button) {
        LocalTrackLink link = localTrackLink(getIntent());
        boolean available = link != null ? link.isCurrent(this)
                : serverTrackId() > 0 && CloudAccountScope.from(getIntent()) != null;
        button.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
