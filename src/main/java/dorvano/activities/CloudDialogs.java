/*
 * Builds the alert dialogs shown when the cloud account is blocked or scheduled for deletion, and
 * turns server ISO timestamps into local date-time text for them. showBlocked builds its message
 * from the optional block details of an ApiError. showAccountDeleting sends the cancel request on
 * the caller's executor and reports the outcome back on the UI thread. Both dates go through
 * formatDate, which falls back to the raw string when no pattern matches.
 */
package dorvano.activities;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dorvano.v2.ApiError;
import dorvano.v2.LoginService;

import com.mitavio.scid.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

final class CloudDialogs {
	private CloudDialogs() {}

	/**
	 * Tried in order, milliseconds first; the literal 'Z' means only strings ending in Z parse, so
	 * an offset such as +03:00 falls through to the raw text.
	 */
	private static final String[] ISO_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
		"yyyy-MM-dd'T'HH:mm:ss'Z'"
	};

	static AlertDialog showBlocked(final Activity activity, final ApiError error) {
		StringBuilder message = new StringBuilder();
		// A null error, or one without hasBlock, yields only the offline notice.
		if (error != null && error.hasBlock) {
			// No end date is treated as a permanent block.
			if (error.blockUntil != null)
				message.append(activity.getString(R.string.user_blocked_until, formatDate(error.blockUntil)));
			else
				message.append(activity.getString(R.string.user_blocked_forever));
			String reason = error.blockReason;
			// A blank reason is skipped, and a shown one is trimmed.
			if (reason != null && !reason.trim().isEmpty())
				message.append('\n').append(activity.getString(R.string.user_blocked_reason, reason.trim()));
			message.append("\n\n");
		}
		message.append(activity.getString(R.string.user_blocked_offline));
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.user_blocked_title)
			.setMessage(message)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/** Информирует об удалении аккаунта и предлагает его отменить.
	 *  @param purgeAfter дата окончательного удаления, null если не пришла
	 *  @param executor исполнитель запроса отмены
	 *  @param onClosed вызывается при закрытии диалога
	 *  @param onCancelled вызывается, когда удаление отменено
	 *  @return показанный диалог */
	static AlertDialog showAccountDeleting(final Activity activity, String purgeAfter,
			final ExecutorService executor, Runnable onClosed, final Runnable onCancelled) {
		String body;
		if (purgeAfter != null)
			body = activity.getString(R.string.account_deleting_msg, formatDate(purgeAfter));
		else
			body = activity.getString(R.string.account_deleting_msg_no_date);
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.account_deleting_title)
			.setMessage(body)
			.setPositiveButton(R.string.account_deleting_cancel, (d, w) -> {
				// The toast uses the application context because the activity may be finishing by
				// the time the request returns.
				Context appContext = activity.getApplicationContext();
				try {
					// cancelDeletion returns its result synchronously, so it runs on the executor
					// and not on the UI thread.
					executor.execute(() -> {
						boolean kept = LoginService.cancelDeletion();
						activity.runOnUiThread(() -> {
							Toast.makeText(appContext,
									kept ? R.string.account_deleting_cancelled :
											R.string.account_deleting_cancel_failed,
									Toast.LENGTH_LONG).show();
							// The toast shows either way, but onCancelled runs only after a
							// successful cancel and only while the activity is still alive.
							if (kept && onCancelled != null && !activity.isFinishing() && !activity.isDestroyed())
								onCancelled.run();
						});
					});
				} catch (RejectedExecutionException e) {
					// Исполнитель уже остановлен, запрос не отправляем.
				}
			})
			.setNegativeButton(R.string.ok, null)
			.create();
		// The dismiss listener fires for both buttons and for any other dismissal; it is attached
		// after create and before show so no close is missed.
		if (onClosed != null)
			dialog.setOnDismissListener(d -> onClosed.run());
		dialog.show();
		return dialog;
	}

	static String formatDate(String iso) {
		for (String pattern : ISO_PATTERNS) {
			// A new formatter is built per pattern and call, so no instance is shared between
			// threads; UTC is set because the quoted Z is matched as text, not read as a zone.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = format.parse(iso);
				if (date != null)
					return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
			} catch (ParseException e) {
				// Пробуем следующий формат.
			}
		}
		return iso;
	}
}
