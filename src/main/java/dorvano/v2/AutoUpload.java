package dorvano.v2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.mitavio.scid.Log;

import model.MapsDatabase;

import org.fe57.atomtag.Constants;

/**
 * Uploads a map to AtomCloud after the recording into it stops, when the
 * "auto-upload maps" setting is on.
 *
 * "Recording stops" is the {@code enable_gps} preference turning off, or the
 * active map {@code lastusedMapid} changing while the preference stays on.
 */
public final class AutoUpload {
    private static final String TAG = AutoUpload.class.getSimpleName();

    public static final String PREF_ENABLED = "cloud_auto_upload";
    private static final String PREF_RECORDING = "enable_gps";

    /** Delay before an automatic upload starts. */
    private static final long DELAY_MS = 30_000;

    /**
     * Kept in a static field because SharedPreferences holds its listeners only weakly; a local
     * listener could be collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;
    private static boolean recording;
    private static long recordingMapId;

    private AutoUpload() {}

    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ENABLED, false);
    }

    /**
     * Watches the recording state for the lifetime of the process.
     */
    public static synchronized void register(Context context) {
        // Only the first call registers, so callbacks are never doubled.
        if (listener != null)
            return;
        Context app = context.getApplicationContext();
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(app);
        // Starting state is taken from the stored preferences, so a recording already running when
        // this is called is tracked too.
        recording = sp.getBoolean(PREF_RECORDING, false);
        recordingMapId = sp.getLong("lastusedMapid", 0);

        listener = (prefs, key) -> onPreferenceChanged(app, prefs, key);
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

    private static synchronized void onPreferenceChanged(Context context,
                                                         SharedPreferences prefs,
                                                         String key) {
        if (PREF_RECORDING.equals(key)) {
            boolean nowRecording = prefs.getBoolean(PREF_RECORDING, false);
            // Uses the map id from before the change, then updates it below.
            if (recording && !nowRecording)
                recordingFinished(context, recordingMapId);
            recording = nowRecording;
            recordingMapId = prefs.getLong("lastusedMapid", 0);
        } else if ("lastusedMapid".equals(key)) {
            long mapId = prefs.getLong("lastusedMapid", 0);
            // The recording moved to another map: the previous one is finished.
            if (recording && mapId != recordingMapId)
                recordingFinished(context, recordingMapId);
            recordingMapId = mapId;
        } else if (PREF_ENABLED.equals(key)) {
            // Apply the changed setting right away.
            SessionSync.request(context);
        }
    }

    private static void recordingFinished(Context context, long mapId) {
        // 0 is the default map id when none is stored, so it never triggers an upload.
        if (!isEnabled(context) || mapId <= 0)
            return;
        if (Constants.demo_mode) {
            // No uploads in demo mode.
            return;
        }
        if (!CloudSession.instance(context).hasToken())
            return;
        // Skip a map that is already queued.
        UploadState state = UploadStore.get(context, mapId);
        // Only the QUEUED status is skipped; other states allow queueing again.
        if (state != null && state.status == UploadState.Status.QUEUED)
            return;
        String filename = MapsDatabase.instance().getFilenameById(context, mapId);
        if (filename == null)
            return;
        Log.i(TAG, "Recording finished in map " + mapId + ": auto upload in 30 s");
        UploadQueue.enqueueAuto(context, mapId,
                MapsDatabase.instance().getMapName(filename), DELAY_MS);
    }
}
