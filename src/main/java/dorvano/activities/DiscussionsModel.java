/*
 * ViewModel that loads either a track's thread list (threadId 0) or one thread, posts new threads
 * or replies, and marks thread messages read, announcing every change by setting changed to true.
 * Requests go through run, which keeps one active call, drops responses from calls that are no
 * longer active, and discards all state once the account scope stops being current. A write whose
 * outcome cannot be known sets uncertain, which blocks submit until a refresh with clearUncertain
 * succeeds. open must come first; nothing loads while scope is null.
 */
package dorvano.activities;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import dorvano.v2.ApiError;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.CommentBody;
import dorvano.v2.LocalTrackLink;
import dorvano.v2.NotificationsService;
import dorvano.v2.dto.TrackThreads;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Держит открытую страницу и ещё не подтверждённый ответ. */
public class DiscussionsModel extends ViewModel {
	/**
	 * Success handler; throwing IllegalStateException from it marks the body as unexpected.
	 */
	private interface Received<T> { void accept(T result); }
	private CloudAccountScope scope;
	/**
	 * readThrough is the highest position the server confirmed read; visibleThrough is the highest
	 * shown so far, possibly not yet sent.
	 */
	private long trackId, threadId, readThrough, visibleThrough;
	private LocalTrackLink localLink;
	private boolean discarded;
	private Context app;
	/**
	 * The only call whose response is accepted; null when idle.
	 */
	private Call<?> active;
	private Call<Void> readCall;
	final MutableLiveData<Boolean> changed = new MutableLiveData<>();
	TrackThreads page;
	TrackThreads.Detail detail;
	Throwable error;
	boolean writing, uncertain;
	long sentMessage, createdThread;
	boolean clearDraft;

	void open(Context context, long id, long thread, CloudAccountScope current,
			LocalTrackLink link, boolean uncertainRetry) {
		// Once trackId is set, later calls are ignored, so a second open keeps the first track,
		// thread and scope.
		if (trackId > 0)
			return;
		trackId = id;
		threadId = thread;
		localLink = link;
		app = context.getApplicationContext();
		scope = current;
		// The uncertain state passed in by the caller blocks submit on a fresh instance too.
		uncertain = uncertainRetry;
		refresh(false);
	}

	void refresh(boolean clearUncertain) {
		if (active != null || !isCurrent())
			return;
		// Old data is cleared before the request, so stale content is not shown while loading.
		error = null;
		page = null;
		detail = null;
		if (threadId == 0)
			run(ApiV2.getService().getTrackThreads(trackId, scope), result -> {
				if (result.threads == null || result.rights == null)
					throw new IllegalStateException();
				// With a local link, the list is accepted only if the user is the track author.
				if (localLink != null && !result.rights.trackAuthor)
					throw new IllegalStateException();
				page = result;
				if (clearUncertain)
					uncertain = false;
			});
		else
			run(ApiV2.getService().getThread(threadId, scope), result -> {
				// The detail must match the requested thread and track, and have every part
				// present; otherwise run records an error.
				if (result.thread == null || result.thread.id != threadId ||
						result.thread.trackId != trackId || result.track == null ||
						result.track.id != trackId || result.messages == null ||
						result.rights == null)
					throw new IllegalStateException();
				if (localLink != null && (result.track.author == null ||
						result.track.author.id != localLink.ownerId))
					throw new IllegalStateException();
				detail = result;
				if (clearUncertain)
					uncertain = false;
			});
	}

	boolean canWrite() {
		// Guests can never write. In thread mode a reply needs the reply right, kind "comment" and
		// no t value. In list mode it needs the create right and server support.
		if (!isCurrent() || scope.isGuest()) return false;
		if (detail != null)
			return detail.rights.reply && "comment".equals(detail.thread.kind) && detail.thread.t == null;
		return page != null && page.rights.create && page.supportsTrackThreads;
	}

	void submit(String text) {
		// text must be non-null; empty text, a call in flight or an uncertain earlier write refuse
		// the submit.
		if (active != null || uncertain || !canWrite() || text.isEmpty())
			return;
		// writing tells run that this call is a mutation, so a failure or unexpected body sets
		// uncertain.
		writing = true;
		error = null;
		Call<TrackThreads.Change> request = threadId > 0 ?
				ApiV2.getService().replyToThread(threadId, new CommentBody(text), scope) :
				ApiV2.getService().createTrackThread(trackId, new CommentBody(text), scope);
		run(request, result -> {
			// The answer must name a thread on this track, and a reply must stay in the same
			// thread.
			if (result.thread == null || result.thread.trackId != trackId || result.thread.id <= 0 ||
					(threadId > 0 && result.thread.id != threadId))
				throw new IllegalStateException();
			clearDraft = true;
			if (threadId == 0)
				createdThread = result.thread.id;
			else {
				if (result.message != null)
					sentMessage = result.message.id;
				// refresh works here because run cleared active before calling the handler; it
				// reloads the thread so the new message appears.
				refresh(false);
			}
		});
	}

	private boolean isCurrent() {
		return !discarded && scope != null && scope.isCurrent(app);
	}

	/**
	 * Responses from replaced or cancelled calls are ignored; if the scope changed meanwhile,
	 * everything is discarded and observers are told once.
	 */
	private boolean accept(Call<?> request) {
		if (active != request)
			return false;
		if (isCurrent())
			return true;
		discard();
		changed.setValue(true);
		return false;
	}

	private <T> void run(Call<T> request, Received<T> success) {
		active = request;
		changed.setValue(true);
		request.enqueue(new Callback<T>() {
			@Override public void onResponse(Call<T> call, Response<T> response) {
				if (!accept(request))
					return;
				// Captured before writing is reset so the handlers below still know whether this
				// was a write.
				boolean mutation = writing;
				active = null;
				writing = false;
				if (response.isSuccessful() && response.body() != null)
					try {
						success.accept(response.body());
					} catch (IllegalStateException unexpected) {
						error = unexpected;
						if (mutation)
							uncertain = true;
					}
				else {
					error = new ApiException(ApiError.from(response));
					// 401 and 404 drop the loaded page and detail.
					if (response.code() == 401 || response.code() == 404) {
						page = null;
						detail = null;
					}
					// The write may have applied after a success without a body, any 5xx, or 408,
					// so those set uncertain; a 403, for example, leaves it false.
					if (mutation)
						uncertain = response.isSuccessful() || response.code() >= 500 ||
								response.code() == 408;
				}
				changed.setValue(true);
			}

			@Override public void onFailure(Call<T> call, Throwable communication) {
				if (!accept(request))
					return;
				active = null;
				// A transport failure during a write always sets uncertain, since the request may
				// have reached the server.
				if (writing)
					uncertain = true;
				writing = false;
				error = communication;
				changed.setValue(true);
			}
		});
	}

	void markShown(Context context, long through) {
		// Recorded even when no request is sent, so the latest position goes out after the current
		// call ends.
		visibleThrough = Math.max(visibleThrough, through);
		// Skipped when not past both the confirmed and the server's last-read position, or while a
		// read call is pending.
		if (!isCurrent() || scope.isGuest() || detail == null ||
				through <= Math.max(readThrough, detail.lastRead) || readCall != null)
			return;
		JsonObject body = new JsonObject();
		body.addProperty("upTo", through);
		readCall = ApiV2.getService().markThreadRead(threadId, body, scope);
		readCall.enqueue(new Callback<Void>() {
			@Override public void onResponse(Call<Void> call, Response<Void> response) {
				if (readCall != call) return;
				readCall = null;
				if (!response.isSuccessful() || !isCurrent()) return;
				readThrough = through;
				NotificationsService.notifyChanged(context);
				// Пока шёл запрос, были показаны более новые сообщения: отмечаем и их.
				if (visibleThrough > through)
					markShown(context, visibleThrough);
			}

			@Override public void onFailure(Call<Void> call, Throwable failure) {
				// readThrough stays unchanged, so a later markShown retries.
				readCall = null;
			}
		});
	}

	void discard() {
		// Permanent: isCurrent stays false afterwards, so no further requests start.
		discarded = true;
		page = null;
		detail = null;
		error = null;
		sentMessage = 0;
		createdThread = 0;
		if (active != null)
			active.cancel();
		active = null;
		if (readCall != null)
			readCall.cancel();
		readCall = null;
	}

	@Override protected void onCleared() {
		discard();
	}
}
