package dorvano.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.CloudSession;
import dorvano.v2.PushReadWorker;

/**
 * Push tap target. Trampoline activity with no UI of its own: marks the push as
 * read and opens its link inside the app. A broadcast push
 * ({@link #EXTRA_BROADCAST}, no url) opens the maps list with the broadcast
 * title and body instead.
 */
public class PushOpenActivity extends ComponentActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ID = "notification_id";
    public static final String EXTRA_BROADCAST = "broadcast";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiV2.setApplicationContext(getApplicationContext());
        Intent intent = getIntent();
        // The account the push was sent to.
        CloudAccountScope pushScope = CloudAccountScope.from(intent);
        String idValue = intent.getStringExtra(EXTRA_ID);
        String url = intent.getStringExtra(EXTRA_URL);
        // A link counts as a track only when TrackLinkActivity.trackTarget resolves it.
        boolean track = url != null && TrackLinkActivity.trackTarget(Uri.parse(url)) != null;
        // A track push is marked read only when it belongs to the current account.
        if (idValue != null && !idValue.isEmpty() && CloudSession.instance(this).hasToken()
                && (!track || pushScope != null && pushScope.isCurrent(this))) {
            // Non-track pushes are marked read whenever there is a token and a non-empty id,
            // whatever account they were sent to.
            PushReadWorker.enqueue(getApplicationContext(), idValue);
        }
        // A broadcast that carries a url takes the normal link path below.
        if (intent.getBooleanExtra(EXTRA_BROADCAST, false) && (url == null || url.isEmpty())) {
            startActivity(new Intent(this, MapsListActivity.class)
                    .putExtra("broadcast_title", intent.getStringExtra(EXTRA_TITLE))
                    .putExtra("broadcast_body", intent.getStringExtra(EXTRA_BODY))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            CloudLinks.open(this, url, titleFrom(intent.getStringExtra(EXTRA_BODY)),
                    true, pushScope);
        }
        // Always finishes immediately, since this activity has no UI of its own.
        finish();
    }

    /**
     * Title taken from between the first « and the last » of the body, or null.
     */
    private static String titleFrom(String body) {
        if (body == null) return null;
        int open = body.indexOf('\u00ab');
        int close = body.lastIndexOf('\u00bb');
        // The closing quote must be at least two characters after the opening one. Example: "New
        // «Run 1» added" gives "Run 1", while "«»" or a missing » gives null. lastIndexOf keeps
        // any inner quotes in the title.
        return open >= 0 && close > open + 1 ? body.substring(open + 1, close) : null;
    }
}
