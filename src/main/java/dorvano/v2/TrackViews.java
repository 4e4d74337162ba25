package dorvano.v2;

import com.mitavio.scid.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/** Reports track card views in the background; failures are not retried. */
public final class TrackViews {
    private static final String TAG = TrackViews.class.getSimpleName();
    /**
     * One thread, so views are sent one at a time in call order.
     */
    private static final ExecutorService EXECUTOR =
        Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-track-view"));

    private TrackViews() {}

    /**
     * Reports a view of a track, by link token when one is given, otherwise by id. Anonymous
     * scopes (account id 0) send the X-AtomCloud header.
     */
    public static void send(long id, String sourceToken, CloudAccountScope scope) {
        // "1" only for anonymous scopes; for a signed-in scope the null value leaves the header
        // out.
        String sessionToken = scope.accountId == 0 ? "1" : null;
        EXECUTOR.execute(() -> {
            String what = sourceToken != null ? "by link" : "track " + id;
            try {
                // With a link token the id is not sent.
                Response<Void> response = sourceToken != null
                    ? ApiV2.getService().viewLinkTrack(sourceToken, sessionToken, scope).execute()
                    : ApiV2.getService().viewTrack(id, sessionToken, scope).execute();
                // Logs the server's X-AtomCloud-View header, or "null" when it is absent.
                Log.i(TAG, "View " + what + ": HTTP " + response.code()
                    + " " + response.headers().get("X-AtomCloud-View"));
            } catch (IOException e) {
                // Not retried.
                Log.i(TAG, "View " + what + ": no response, not retried: "
                    + e.getClass().getSimpleName());
            }
        });
    }
}
