/*
 * Persists one UploadState per map as Gson JSON in a private SharedPreferences file, under the key
 * prefix plus the map id. Every method is static synchronized and so holds the UploadStore class
 * monitor that UploadQueue also locks explicitly. get and all deserialize fresh objects, so edits
 * to them last only once passed to put.
 */
package dorvano.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

// Состояния загрузок по картам в SharedPreferences.
public final class UploadStore {

    private static final String PREFS_NAME = "atomcloud_uploads";
    private static final String KEY_PREFIX = "map_";

    private static final Gson gson = new Gson();

    private UploadStore() {}

    public static synchronized UploadState get(Context context, long mapId) {
        String json = prefs(context).getString(KEY_PREFIX + mapId, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, UploadState.class);
        } catch (RuntimeException e) {
            // Битая запись — считаем, что состояния нет
            return null;
        }
    }

    // commit, а не apply: запись синхронная
    static synchronized void put(Context context, long mapId, UploadState state) {
        // Every put stamps the write time, so updatedAt reflects the last save.
        state.updatedAt = System.currentTimeMillis();
        prefs(context).edit().putString(KEY_PREFIX + mapId, gson.toJson(state)).commit();
    }

    static synchronized void remove(Context context, long mapId) {
        // apply updates the in-memory preferences at once, so a following get already returns
        // null, while the disk write finishes later.
        prefs(context).edit().remove(KEY_PREFIX + mapId).apply();
    }

    static synchronized Map<Long, UploadState> all(Context context) {
        Map<Long, UploadState> result = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (!e.getKey().startsWith(KEY_PREFIX) || !(e.getValue() instanceof String)) continue;
            try {
                // A key such as map_x fails to parse and is skipped like unreadable JSON.
                long mapId = Long.parseLong(e.getKey().substring(KEY_PREFIX.length()));
                UploadState state = gson.fromJson((String) e.getValue(), UploadState.class);
                if (state != null) result.put(mapId, state);
            } catch (RuntimeException ignore) {
                // битый ключ или запись — пропускаем
            }
        }
        return result;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
