/*
 * Turns upload states, local sync results and server error codes into user-facing strings from
 * resources. status maps each Status to its text; localMapStatus prefers an unfinished upload and
 * otherwise falls back to the server match; error translates an error code and supplies the reason
 * part of the failed texts in both status and notification.
 */
package dorvano.v2;

import android.content.Context;

import com.mitavio.scid.R;

// Тексты статусов, ошибок и уведомлений загрузки.
public final class UploadTexts {

    private UploadTexts() {}

    public static String status(Context context, UploadState state) {
        // No state or no status yields null, so callers show nothing.
        if (state == null || state.status == null) return null;
        switch (state.status) {
            case QUEUED:
                return context.getString(R.string.upload_state_queued);
            case SENDING:
                return context.getString(R.string.upload_state_sending);
            case SERVER_QUEUED:
                // The queue position is formatted into the text when the server reported one.
                return state.position != null
                        ? context.getString(R.string.upload_state_server_queued_position, state.position)
                        : context.getString(R.string.upload_state_server_queued);
            case PROCESSING:
                return context.getString(R.string.upload_state_processing);
            case DONE:
                // A replaced track wins over a duplicate; a plain DONE gets the generic done text.
                if (state.replaced) {
                    return context.getString(R.string.upload_state_replaced);
                }
                if (state.duplicate != null) {
                    return context.getString(R.string.upload_state_same);
                }
                return context.getString(R.string.upload_state_done);
            case NEEDS_DECISION:
                return context.getString(R.string.upload_state_decision);
            case NEEDS_LOGIN:
                return context.getString(R.string.upload_state_login);
            case NEEDS_UPDATE:
                return context.getString(R.string.upload_state_update);
            case FAILED:
                return context.getString(R.string.upload_state_failed, error(context, state.error));
            default:
                return null;
        }
    }

    // Статус локальной карты: сначала незавершённая загрузка, затем результат сверки с сервером.
    public static String localMapStatus(Context context, UploadState upload,
                                        boolean serverChecked, TrackMatcher.Match match) {
        // An unfinished ENRICH upload gets its own text instead of the per-status one.
        if (upload != null && upload.mode == UploadState.Mode.ENRICH
                && upload.status != UploadState.Status.DONE) {
            return context.getString(R.string.sync_state_legacy_enriching);
        }
        // Any other unfinished upload, including one with a null status, goes through status,
        // which returns null for the latter.
        if (upload != null && upload.status != UploadState.Status.DONE) {
            return status(context, upload);
        }
        // Before the server check, only a DONE upload produces text; with no upload at all the
        // result is null.
        if (!serverChecked) return status(context, upload);
        if (match == null) return null;
        // A changed match wins over its kind; CONTENT shows the matching track's title, or an
        // empty one, and other kinds fall back to the done text.
        if (match.changed) return context.getString(R.string.sync_state_changed);
        switch (match.kind) {
            case CONTENT:
                return context.getString(R.string.sync_state_copy,
                        match.track.title != null ? match.track.title : "");
            case LEGACY:
                return context.getString(R.string.sync_state_legacy);
            default:
                return context.getString(R.string.upload_state_done);
        }
    }

    // Текст ошибки по её коду
    public static String error(Context context, String code) {
        // A missing code still yields the generic message, with a question mark in place of the
        // code.
        if (code == null) return context.getString(R.string.upload_error_other, "?");
        switch (code) {
            case "file_too_large":
                return context.getString(R.string.upload_error_file_too_large);
            case "unpacked_too_large":
                // Packed and unpacked size limits share one message.
                return context.getString(R.string.upload_error_file_too_large);
            case "too_many_points":
                return context.getString(R.string.upload_error_too_many_points);
            case "corrupt_file":
                return context.getString(R.string.upload_error_corrupt_file);
            case "unsupported_format":
                return context.getString(R.string.upload_error_unsupported_format);
            case "unsupported_version":
                return context.getString(R.string.upload_error_unsupported_version);
            case "no_gps":
                return context.getString(R.string.upload_error_no_gps);
            case "demo_track":
                return context.getString(R.string.upload_error_demo_track);
            case "bad_clock":
                return context.getString(R.string.upload_error_bad_clock);
            case "privacy_empty":
                return context.getString(R.string.upload_error_privacy_empty);
            case "track_not_found":
                return context.getString(R.string.upload_error_track_not_found);
            case "user_blocked":
                return context.getString(R.string.upload_error_user_blocked);
            case "account_deleting":
                return context.getString(R.string.upload_error_account_deleting);
            case "map_missing":
                return context.getString(R.string.upload_error_map_missing);
            default:
                // Codes not listed here are shown raw inside the generic message.
                return context.getString(R.string.upload_error_other, code);
        }
    }

    // Строка системного уведомления по исходу загрузки.
    static String notification(Context context, UploadState state) {
        String name = state.mapName != null ? state.mapName : "";
        switch (state.status) {
            case DONE:
                // The same-track notice is used only for a duplicate that did not replace a track;
                // a replacement shows the done notice.
                return context.getString(state.duplicate != null && !state.replaced
                        ? R.string.upload_notif_same : R.string.upload_notif_done, name);
            case NEEDS_DECISION:
                return context.getString(R.string.upload_notif_decision, name);
            case NEEDS_LOGIN:
                return context.getString(R.string.upload_notif_login, name);
            case NEEDS_UPDATE:
                return context.getString(R.string.upload_notif_update, name);
            // Any status not listed, including FAILED and the active ones, gets the failed notice
            // with the error text.
            default:
                return context.getString(R.string.upload_notif_failed, name, error(context, state.error));
        }
    }
}
