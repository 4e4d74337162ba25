/*
 * Shows the discussions of a cloud track: with a thread id of 0 it lists the track's threads and
 * lets a signed-in user start one, otherwise it shows one conversation and takes replies. Loading,
 * sending and read marks go through DiscussionsModel, and each change it reports makes render
 * rebuild the rows, composer, status line and buttons from the model's fields. Nearly every user
 * action and lifecycle callback first calls checkScope, which discards the model and closes the
 * screen once the account scope from the intent is no longer current or no longer matches the
 * local track link. Guest sign-in runs LoginActivity and reopens this screen under the new scope.
 */
package dorvano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorvano.v2.ApiError;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.LocalTrackLink;
import dorvano.v2.dto.TrackThreads;

import com.mitavio.scid.R;

import ui.UIInsets;

public class TrackDiscussionsActivity extends AppCompatActivity {
	private static final String TRACK = "trackId";
	private static final String THREAD = "threadId";
	/**
	 * These saved-state keys carry a pending login and a possibly delivered message across
	 * activity recreation.
	 */
	private static final String LOGIN_PENDING = "loginPending";
	private static final String UNCERTAIN_DELIVERY = "uncertainDelivery";

	private final UpdateGate updateGate = new UpdateGate(this, false);
	private DiscussionsModel model;
	private CloudAccountScope scope;
	/**
	 * These hold the last page and detail handed to rows, so render can tell by reference whether
	 * the model replaced them and skip rebuilding the list otherwise.
	 */
	private TrackThreads shownPage;
	private TrackThreads.Detail shownDetail;
	private DiscussionRows rows;
	private ListView list;
	private EditText draft;
	private Button send;
	private TextView status;
	private long trackId;
	private long threadId;
	/**
	 * Set from the sign-in tap until the login result arrives; while it is set a second tap is
	 * ignored and checkScope hides the screen without finishing it.
	 */
	private boolean loginPending;
	private LocalTrackLink localLink;

	/**
	 * Any account scope change re-runs checkScope, which closes this screen if its scope is no
	 * longer current.
	 */
	private final BroadcastReceiver accountChanged = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { checkScope(); } };
	/**
	 * The pending flag is cleared first, so a failed check below may finish the screen. The screen
	 * reopens under the new scope only if the login started here, succeeded, and returned a
	 * current, non-guest scope for the same site whose generation is exactly one above the guest
	 * scope (a guest generation of 4 accepts only 5); any other result just rechecks and
	 * refreshes.
	 */
	private final ActivityResultLauncher<Intent> login = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		boolean wasPending = loginPending;
		loginPending = false;
		CloudAccountScope newScope = result.getData() == null ? null : CloudAccountScope.from(result.getData());
		if (wasPending && result.getResultCode() == RESULT_OK && scope != null && scope.isGuest() &&
			newScope != null && !newScope.isGuest() && newScope.siteUrl.equals(scope.siteUrl) &&
			newScope.generation == scope.generation + 1L && newScope.isCurrent(this)) {
			// The scope is read from the intent only in onCreate, so a fresh instance is started
			// with the new scope and this one ends.
			startActivity(intent(this, trackId, threadId, newScope));
			finish();
		} else if (checkScope() && model != null) model.refresh(false);
	});
	/**
	 * On return from a thread screen the list is refreshed so it shows changes made there.
	 */
	private final ActivityResultLauncher<Intent> conversation = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if (checkScope() && model != null) model.refresh(false);
	});

	/**
	 * putInto writes the scope as extras, and CloudAccountScope.from reads them back in onCreate.
	 */
	private static Intent intent(Context context, long trackId, long threadId, CloudAccountScope scope) {
		Intent intent = new Intent(context, TrackDiscussionsActivity.class)
			.putExtra(TRACK, trackId)
			.putExtra(THREAD, threadId);
		scope.putInto(intent);
		return intent;
	}

	public static void open(Context context, long trackId, CloudAccountScope scope) {
		context.startActivity(intent(context, trackId, 0L, scope));
	}

	/**
	 * Opens the thread list for a track linked to a local map, and attaches the link so the new
	 * screen keeps checking track, owner and site in checkScope.
	 */
	static void openForLocalMap(Context context, LocalTrackLink link) {
		CloudAccountScope scope = CloudAccountScope.capture(context);
		// Only open when the current account owns the linked track on the same site.
		if (scope == null || scope.accountId != link.ownerId || !scope.siteUrl.equals(link.siteUrl)) return;
		Intent intent = intent(context, link.trackId, 0L, scope);
		MapViewerActivity.putLocalTrackLink(intent, link);
		context.startActivity(intent);
	}

	/**
	 * Launched through the conversation launcher so that returning refreshes this list; the local
	 * link is passed on so the thread screen applies the same ownership check.
	 */
	private void showConversation(long threadId) {
		if (!checkScope()) return;
		Intent intent = intent(this, trackId, threadId, scope);
		if (localLink != null) MapViewerActivity.putLocalTrackLink(intent, localLink);
		conversation.launch(intent);
	}

	/**
	 * Returns true only while the scope is current and, when a local link exists, the link names
	 * this track, this account as owner and the same site. On failure it discards the model and
	 * blanks the views so no stale content stays visible. Unless a login is pending or the screen
	 * is already finishing, it then shows a toast and finishes. Every failure returns false.
	 */
	private boolean checkScope() {
		if (scope != null && scope.isCurrent(this) &&
			(localLink == null || (localLink.trackId == trackId && localLink.ownerId == scope.accountId &&
				scope.siteUrl.equals(localLink.siteUrl)))) return true;
		if (model != null) model.discard();
		// draft is still null when the check fails in onCreate before the layout is set, so the
		// views are touched only once they exist.
		if (draft != null) {
			draft.setText("");
			list.setAdapter(null);
			findViewById(R.id.root).setVisibility(View.INVISIBLE);
		}
		// While a login is pending the screen stays open but hidden, so the login callback can
		// still reopen it.
		if (!loginPending && !isFinishing()) {
			Toast.makeText(this, R.string.discussions_session_changed, Toast.LENGTH_SHORT).show();
			finish();
		}
		return false;
	}

	public static void openThread(Context context, long trackId, long threadId, CloudAccountScope scope) {
		context.startActivity(intent(context, trackId, threadId, scope));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackId = getIntent().getLongExtra(TRACK, 0L);
		threadId = getIntent().getLongExtra(THREAD, 0L);
		// trackId must be positive and threadId either 0 (the list) or positive; anything else
		// closes the screen.
		if (trackId <= 0L || threadId < 0L) { finish(); return; }
		ApiV2.setApplicationContext(getApplicationContext());
		scope = CloudAccountScope.from(getIntent());
		// A recreated activity keeps the pending flag, so it does not close before the login
		// result is delivered.
		loginPending = savedInstanceState != null && savedInstanceState.getBoolean(LOGIN_PENDING);
		localLink = MapViewerActivity.localTrackLink(getIntent());
		if (!checkScope()) return;
		LocalBroadcastManager.getInstance(this).registerReceiver(accountChanged, new IntentFilter("dorvano.v2.ACCOUNT_SCOPE_CHANGED"));
		setContentView(R.layout.track_discussions_activity);
		UIInsets.applySystemBarsPadding(findViewById(R.id.root));
		setTitle(threadId == 0L ? R.string.track_discussions : R.string.discussions_thread);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		status = findViewById(R.id.discussions_status);
		draft = findViewById(R.id.discussions_text);
		draft.setHint(threadId == 0L ? R.string.discussions_new : R.string.discussions_reply);
		send = findViewById(R.id.discussions_send);
		list = findViewById(R.id.discussions_list);
		rows = new DiscussionRows(this);
		list.setAdapter(rows);
		model = new ViewModelProvider(this).get(DiscussionsModel.class);
		// The adapter's row id is passed as the thread id, and clicks do nothing in a single
		// thread or while a send runs.
		list.setOnItemClickListener((parent, view, position, id) -> { if (threadId == 0L && !model.writing) showConversation(id); });
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			// The last visible row is reported through markVisible only after scrolling stops, not
			// on every scroll step.
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) { if (scrollState == SCROLL_STATE_IDLE) markVisible(); }
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		findViewById(R.id.discussions_retry).setOnClickListener(v -> {
			if (checkScope()) model.refresh(true);
		});
		findViewById(R.id.discussions_sign_in).setOnClickListener(v -> {
			// Sign-in is offered only to guests, and only one login can be in flight.
			if (!checkScope() || !scope.isGuest() || loginPending) return;
			loginPending = true;
			login.launch(new Intent(this, LoginActivity.class).putExtra("return_after_login", true));
		});
		send.setOnClickListener(v -> {
			if (!checkScope()) return;
			// The text is trimmed, so whitespace-only input shows the required error instead of
			// being sent.
			String text = draft.getText().toString().trim();
			if (text.isEmpty()) draft.setError(getString(R.string.discussions_required));
			else model.submit(text);
		});
		// The saved flag tells the model that a send may have reached the server before
		// recreation.
		model.open(this, trackId, threadId, scope, localLink, savedInstanceState != null && savedInstanceState.getBoolean(UNCERTAIN_DELIVERY));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The observer is added only when onCreate went through and created the model.
		if (model != null) model.changed.observe(this, ignored -> render());
	}

	@Override protected void onStart() { super.onStart(); updateGate.onStart(); }

	@Override
	protected void onResume() {
		super.onResume();
		checkScope();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(LOGIN_PENDING, loginPending);
		// A send still running at save time is stored as uncertain, since its outcome cannot be
		// known after recreation.
		outState.putBoolean(UNCERTAIN_DELIVERY, model != null && (model.writing || model.uncertain));
		super.onSaveInstanceState(outState);
	}

	@Override protected void onStop() { updateGate.onStop(); super.onStop(); }

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(accountChanged);
		updateGate.onDestroy();
		super.onDestroy();
	}

	@Override public boolean onSupportNavigateUp() { finish(); return true; }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Posting defers the read mark until the list has laid out its rows.
		if (hasFocus && list != null && checkScope()) list.post(this::markVisible);
	}

	private void markVisible() {
		// Read marks apply only to a loaded single thread, for a signed-in account, while the
		// window has focus.
		if (model == null || model.detail == null || !hasWindowFocus() || !checkScope() || scope.isGuest()) return;
		int last = list.getLastVisiblePosition();
		// getLastVisiblePosition is negative when no row is shown, and the count check guards
		// against an adapter that changed in the meantime.
		if (last >= 0 && last < rows.getCount()) model.markShown(getApplicationContext(), rows.getItemId(last));
	}

	/**
	 * Rebuilds the screen from the model's current page, detail, error and flags, and consumes the
	 * model's one-shot fields for scrolling, clearing the draft and opening a new thread.
	 */
	private void render() {
		if (!checkScope()) return;
		TrackThreads page = model.page;
		TrackThreads.Detail detail = model.detail;
		if (detail != null && "glitch".equals(detail.thread.kind)) {
			// Glitch threads are shown on the website instead.
			String fragment = (detail.thread.t != null ? "t=" + detail.thread.t + "&" : "") + "thread=" + threadId;
			Uri uri = Uri.parse(scope.siteUrl + "maps/track/" + trackId).buildUpon().encodedFragment(fragment).build();
			CloudLinks.openInBrowser(this, uri, false);
			finish();
			return;
		}
		if (page != shownPage || detail != shownDetail) {
			shownPage = page;
			shownDetail = detail;
			rows.set(page, detail, trackId);
			if (getSupportActionBar() != null && detail != null) getSupportActionBar().setSubtitle(detail.track.title);
			// After a send the list jumps once to the sent message; resetting it stops later
			// renders from jumping again.
			if (detail != null && model.sentMessage > 0L) {
				for (int i = 0; i < rows.getCount(); i++) {
					if (rows.getItemId(i) == model.sentMessage) { list.setSelection(i); break; }
				}
				model.sentMessage = 0L;
			}
			list.post(this::markVisible);
		}
		if (model.clearDraft) {
			model.clearDraft = false;
			draft.setText("");
		}
		boolean loaded = page != null || detail != null;
		boolean guest = scope.isGuest();
		boolean unsupported = page != null && !page.supportsTrackThreads;
		boolean canWrite = !guest && model.canWrite();
		findViewById(R.id.discussions_composer).setVisibility(canWrite ? View.VISIBLE : View.GONE);
		send.setEnabled(!model.writing && !model.uncertain);
		draft.setEnabled(!model.writing);
		boolean unauthorized = model.error instanceof ApiException && ((ApiException) model.error).error.httpCode == 401;
		// Guests get the sign-in button once data is loaded or after a 401, unless the server
		// lacks track threads.
		findViewById(R.id.discussions_sign_in).setVisibility(((loaded || unauthorized) && guest && !unsupported) ? View.VISIBLE : View.GONE);
		// && binds tighter than ||, so the progress shows during a first load without error, and
		// also at any time a send is running.
		findViewById(R.id.discussions_progress).setVisibility(!loaded && model.error == null || model.writing ? View.VISIBLE : View.GONE);
		// Retry shows on any error, or when delivery is uncertain after data has loaded.
		findViewById(R.id.discussions_retry).setVisibility(model.error == null && (!model.uncertain || !loaded) ? View.GONE : View.VISIBLE);
		String state = "";
		// Only one status line is shown, chosen in this order of priority: uncertain delivery,
		// error, old server, read-only, empty list.
		if (model.uncertain) state = getString(R.string.discussions_unknown_delivery);
		else if (model.error != null) state = errorMessage(model.error);
		else if (unsupported) state = getString(R.string.discussions_old_server);
		else if (loaded && !guest && !canWrite) state = getString(R.string.discussions_read_only);
		else if (loaded && rows.getCount() == 0) state = getString(R.string.discussions_empty);
		status.setText(state);
		status.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
		// The created thread id is cleared before navigating, so the next render does not open it
		// a second time.
		if (model.createdThread > 0L) {
			long created = model.createdThread;
			model.createdThread = 0L;
			showConversation(created);
		}
	}

	private String errorMessage(Throwable error) {
		if (ApiV2.isNoNetwork(error)) return getString(R.string.cloud_no_network);
		// Only when the screen was opened from a local link is an IllegalStateException reported
		// as unavailable.
		if (localLink != null && error instanceof IllegalStateException) return getString(R.string.discussions_unavailable);
		if (!(error instanceof ApiException)) return getString(R.string.discussions_failed);
		ApiError server = ((ApiException) error).error;
		if (server.is("email_not_confirmed")) return getString(R.string.discussions_verify);
		if (server.httpCode == 404) return getString(R.string.discussions_unavailable);
		if (server.httpCode == 401) return getString(R.string.discussions_sign_in);
		if (server.httpCode == 403) return getString(R.string.discussions_read_only);
		if (server.httpCode == 426) return getString(R.string.update_required_text);
		// retryAfterSec is rounded up to whole minutes with a minimum of 1: 61 seconds gives
		// (61+59)/60 = 2, and 0 gives 0, raised to 1.
		if (server.httpCode == 429) return getString(R.string.discussions_rate_limit, Math.max(1, (server.retryAfterSec + 59) / 60));
		// Only the reason for the text field is mapped; any other reason falls through to the
		// generic failure.
		if (server.is("invalid_fields")) {
			String reason = server.field("text");
			if ("required".equals(reason)) return getString(R.string.discussions_required);
			if ("too_long".equals(reason)) return getString(R.string.discussions_too_long);
			if ("too_many_links".equals(reason)) return getString(R.string.discussions_many_links);
			if ("links_not_allowed".equals(reason)) return getString(R.string.discussions_no_links);
		}
		return getString(R.string.discussions_failed);
	}
}
