package dorvano.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

/** Blocking track mutations over {@link ServerApiV2}. */
public final class MyTracksService {

    private MyTracksService() {}

    /** Deletes a track on the server and surfaces the server error. */
    public static void delete(long trackId) throws IOException, ApiException {
        retrofit2.Response<com.google.gson.JsonObject> response =
            ApiV2.getService().deleteTrack(trackId).execute();
        // Network failures propagate as IOException; a non-2xx answer becomes ApiException with
        // the parsed error.
        if (!response.isSuccessful()) {
            throw new ApiException(ApiError.from(response));
        }
    }

    /**
     * Restores a deleted track. A success body may still reject the id, so an
     * empty {@code restored} list is a failure.
     */
    public static void restore(long trackId) throws IOException, ApiException {
        com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
        // The endpoint takes a list; exactly one id is sent.
        ids.add(trackId);
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.add("ids", ids);
        retrofit2.Response<com.google.gson.JsonObject> response =
            ApiV2.getService().restoreTracks(body).execute();
        com.google.gson.JsonObject result = response.body();
        if (!response.isSuccessful() || result == null) {
            throw new ApiException(ApiError.from(response));
        }
        // A missing or non-array "restored" counts as empty, which fails below.
        com.google.gson.JsonArray restored = (result.has("restored")
                                              && result.get("restored").isJsonArray())
                ? result.getAsJsonArray("restored")
                : new com.google.gson.JsonArray();
        // When "failed" is absent, the message shows null.
        if (restored.size() == 0) {
            // the server answered but restored nothing; report its "failed" part
            throw new java.io.IOException("Track " + trackId + " not restored: "
                + result.get("failed"));
        }
    }

    /** Changes the server visibility of a track. */
    public static void setVisibility(long trackId, String visibility)
            throws IOException, ApiException {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        // The value is sent as given, unchecked here.
        body.addProperty("visibility", visibility);
        retrofit2.Response<com.google.gson.JsonObject> response =
            ApiV2.getService().patchTrack(trackId, body).execute();
        if (!response.isSuccessful()) {
            throw new ApiException(ApiError.from(response));
        }
    }

}
