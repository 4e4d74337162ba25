/*
 * Retrofit declarations for the v2 cloud API: each method maps one HTTP call to a path relative to
 * the service's base URL, and the caller executes or enqueues the returned Call. Requests are
 * shaped only by annotations here: a marker header that the comments below tie to requests made
 * without authorization, Authorization or X-AtomCloud values passed in by the caller, and a
 * CloudAccountScope attached as an OkHttp request tag rather than sent on the wire.
 */
package dorvano.v2;

import dorvano.v2.dto.CatalogMarkers;
import dorvano.v2.dto.CatalogTracks;
import dorvano.v2.dto.MeResponse;
import dorvano.v2.dto.MyTracksPage;
import dorvano.v2.dto.NotificationsPage;
import dorvano.v2.dto.PasswordChangeRequest;
import dorvano.v2.dto.QrLoginRequest;
import dorvano.v2.dto.SignInRequest;
import dorvano.v2.dto.SignInResponse;
import dorvano.v2.dto.TrackPoints;
import dorvano.v2.dto.TrackSummary;
import dorvano.v2.dto.TrackThreads;
import dorvano.v2.dto.UploadJob;
import dorvano.v2.dto.UploadJobList;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

public interface ServerApiV2 {
    String NO_AUTH = "X-AtomSwift-No-Auth";

    @POST("app/sessions")
    @Headers(NO_AUTH + ": 1")
    Call<SignInResponse> signIn(@Body SignInRequest body);

    /**
     * Temporary-password change; sent without the session token.
     */
    @POST("app/sessions/password")
    @Headers(NO_AUTH + ": 1")
    Call<SignInResponse> changeTemporaryPassword(@Body PasswordChangeRequest body);

    /**
     * The body is a free-form JsonObject built by the caller, so no field set is checked here, and
     * the reply comes back untyped.
     */
    @PATCH("app/sessions/current")
    Call<JsonObject> patchSession(@Body JsonObject body);

    /**
     * The Authorization value comes from the caller instead of the stored session, and the Void
     * type discards any response content.
     */
    @DELETE("app/sessions/current")
    Call<Void> signOut(@Header("Authorization") String bearer);

    /**
     * The scan body holds either token or code, plus via; approve and deny below send only an id
     * and return no body.
     */
    @POST("app/qr-login/scan")
    Call<QrLoginRequest> qrLoginScan(@Body JsonObject body);
    @POST("app/qr-login/approve")
    Call<Void> qrLoginApprove(@Body JsonObject body);
    @POST("app/qr-login/deny")
    Call<Void> qrLoginDeny(@Body JsonObject body);

    /**
     * Public app configuration; requested without authorization.
     */
    @GET("app/config")
    @Headers(NO_AUTH + ": 1")
    Call<JsonObject> getAppConfig();

    /**
     * Sends the marker header together with a fixed X-AtomCloud: 1.
     */
    @POST("auth/resend")
    @Headers({NO_AUTH + ": 1", "X-AtomCloud: 1"})
    Call<Void> resendConfirmation(@Body JsonObject body);

    @GET("me")
    Call<MeResponse> getMe();
    /**
     * Same path as getMe, but the caller supplies the Authorization value, so the account behind a
     * given bearer can be read.
     */
    @GET("me")
    Call<MeResponse> getSessionAccount(@Header("Authorization") String bearer);

    /**
     * Retrofit leaves out a query parameter whose value is null, so getMyTracks(null, 50) requests
     * me/tracks?limit=50; the page variant below takes limit as a primitive int, which is always
     * sent.
     */
    @GET("me/tracks")
    Call<MyTracksPage> getMyTracks(@Query("cursor") Long cursor, @Query("limit") Integer limit);

    /**
     * A sync page request that carries the Bearer token explicitly.
     */
    @GET("me/tracks")
    Call<MyTracksPage> getMyTracksPage(@Query("changedSince") String changedSince,
                                       @Query("cursor") Long cursor, @Query("limit") int limit,
                                       @Header("Authorization") String bearer);

    /**
     * A page of notifications of the account in {@code scope}.
     */
    @GET("me/notifications")
    Call<NotificationsPage> getNotifications(@Query("cursor") String cursor,
                                             @Query("limit") Integer limit,
                                             @Tag CloudAccountScope scope);

    /** Marks notifications as read. */
    @POST("me/notifications/read")
    Call<Void> markNotificationsRead(@Body JsonObject body);

    /** Notification counters. */
    @GET("me/notifications/counts")
    Call<JsonObject> getNotificationCounts();

    /**
     * meta goes as a part named meta, while the file part carries its own name and filename inside
     * MultipartBody.Part; the Idempotency-Key header is chosen by the caller.
     */
    @Multipart
    @POST("tracks")
    Call<UploadJob> uploadTrack(@Header("Idempotency-Key") String idempotencyKey,
                                @Part("meta") RequestBody meta, @Part MultipartBody.Part file);

    @PATCH("tracks/{id}")
    Call<JsonObject> patchTrack(@Path("id") long id, @Body JsonObject body);

    @DELETE("tracks/{id}")
    Call<JsonObject> deleteTrack(@Path("id") long id);

    /** Restores deleted tracks. */
    @POST("me/tracks/restore")
    Call<JsonObject> restoreTracks(@Body JsonObject body);

    /**
     * ids is a single query value, so several ids must be joined by the caller.
     */
    @GET("uploads")
    Call<UploadJobList> getUploads(@Query("ids") String ids);

    @POST("uploads/check")
    Call<JsonObject> checkUploads(@Body JsonObject body);

    /**
     * Upload ids are strings, unlike the numeric track ids; the reply is the job itself.
     */
    @DELETE("uploads/{id}")
    Call<UploadJob> cancelUpload(@Path("id") String uploadId);

    @POST("uploads/{id}/decision")
    Call<UploadJob> decideUpload(@Path("id") String uploadId, @Body JsonObject body);

    /** Cancels a pending account deletion. */
    @DELETE("me/deletion")
    Call<Void> cancelDeletion();

    /**
     * The scope only travels as a request tag; nothing in this declaration puts it into the URL or
     * headers.
     */
    @GET("tracks/{id}")
    Call<TrackSummary> getTrack(@Path("id") long id, @Tag CloudAccountScope scope);

    @GET("tracks/{id}/points")
    Call<TrackPoints> getTrackPoints(@Path("id") long id, @Tag CloudAccountScope scope);

    /** Marks a track as viewed. */
    @POST("tracks/{id}/view")
    Call<Void> viewTrack(
        @Path("id") long id, @Header("X-AtomCloud") String csrf, @Tag CloudAccountScope scope);

    /**
     * The link token becomes a path segment, and Retrofit percent-encodes path values by default.
     */
    @GET("tracks/link/{token}")
    Call<TrackSummary> getLinkTrack(@Path("token") String token, @Tag CloudAccountScope scope);

    @GET("tracks/link/{token}/points")
    Call<TrackPoints> getLinkTrackPoints(@Path("token") String token, @Tag CloudAccountScope scope);

    /** Marks a track opened by link as viewed. */
    @POST("tracks/link/{token}/view")
    Call<Void> viewLinkTrack(
        @Path("token") String token, @Header("X-AtomCloud") String csrf,
        @Tag CloudAccountScope scope);

    /** Catalog tracks by ids. */
    @GET("catalog/tracks")
    Call<CatalogTracks> getCatalogTracks(
        @Query("ids") String ids, @Tag CloudAccountScope scope);

    /** Catalog markers. */
    @GET("catalog/markers")
    Call<CatalogMarkers> getCatalogMarkers(@Tag CloudAccountScope scope);

    /**
     * Thread calls add an X-AtomSwift-Require-Scope: 1 header on top of the scope tag; the split
     * string still forms one constant header name.
     */
    @GET("tracks/{id}/threads")
    @Headers("X-" + "AtomSwift-Require-Scope: 1")
    Call<TrackThreads> getTrackThreads(
        @Path("id") long id, @Tag CloudAccountScope scope);

    @POST("tracks/{id}/threads")
    @Headers("X-" + "AtomSwift-Require-Scope: 1")
    Call<TrackThreads.Change> createTrackThread(
        @Path("id") long id, @Body CommentBody body,
        @Tag CloudAccountScope scope);

    @GET("threads/{id}")
    @Headers("X-" + "AtomSwift-Require-Scope: 1")
    Call<TrackThreads.Detail> getThread(
        @Path("id") long id, @Tag CloudAccountScope scope);

    @POST("threads/{id}/messages")
    @Headers("X-" + "AtomSwift-Require-Scope: 1")
    Call<TrackThreads.Change> replyToThread(
        @Path("id") long id, @Body CommentBody body,
        @Tag CloudAccountScope scope);

    @POST("threads/{id}/read")
    @Headers("X-" + "AtomSwift-Require-Scope: 1")
    Call<Void> markThreadRead(
        @Path("id") long id, @Body JsonObject body,
        @Tag CloudAccountScope scope);
}
