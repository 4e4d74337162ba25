/*
 * Shows the signed-in account's notifications as a cursor-paged list with an unread counter and a
 * "mark all read" action. Network work runs on one background thread and results are posted back
 * to the main thread, where the generation counter seq drops any result started before a newer
 * load or before destruction. The list scope captured at each load ties paging and opening to that
 * account; if the account changed, these actions restart with a full load instead. A three-state
 * machine (LOADING, READY, ERROR) plus the item count decide through render which of the list, the
 * state block and the header are visible. Further pages are requested by scrolling or by a check
 * posted after each page arrives.
 */
package dorvano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dorvano.NotificationTexts;
import dorvano.NotificationsListAdapter;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.CloudSession;
import dorvano.v2.NotificationsPollWorker;
import dorvano.v2.NotificationsService;
import dorvano.v2.PushReadWorker;
import dorvano.v2.dto.NotificationsPage;
import dorvano.v2.dto.UserDto;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ui.UIInsets;

import utils.MyUtils;

/** Notifications screen: paged list with an unread counter. */
public class NotificationsActivity extends AppCompatActivity {
    private static final String TAG = NotificationsActivity.class.getSimpleName();
    /**
     * How many items from the end of the list the last visible item must be within to request the
     * next page.
     */
    private static final int PRELOAD = 5;

    private enum State { LOADING, READY, ERROR }
    /**
     * Single thread, so tasks run one at a time in submission order; it is shut down in onDestroy,
     * after which run drops new tasks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-notifications"));
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Its lifecycle is forwarded from onStart, onStop and onDestroy, and it is shown when a
     * request fails with an update-required error.
     */
    private final UpdateGate updateGate = new UpdateGate(this, true);
    private final NotificationsListAdapter adapter = new NotificationsListAdapter();

    private SwipeRefreshLayout refresh;
    private View header, stateBlock, stateProgress;
    private TextView unreadText, stateTitle, stateText;
    private Button markAll, stateRetry;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    /**
     * Account captured by the latest load; pages and opened links are only valid while it is still
     * current.
     */
    private CloudAccountScope listScope;

    private State state = State.LOADING;
    private Exception error;
    private int unread;
    /**
     * Cursor for the next page; null means no further pages, which stops checkLoadMore and
     * loadMore.
     */
    private String nextCursor;
    private boolean loadingMore, markingAll;
    /**
     * Generation counter: load and onDestroy increment it, while loadMore and markAllRead only
     * capture it, so a newer load makes their results stale.
     */
    private int seq;
    private boolean started;

    /**
     * Registered only between onStart and onStop, so a login request sent while stopped is not
     * received here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("goto_login".equals(intent.getAction())) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiV2.setApplicationContext(getApplicationContext());
        // Without a token the activity finishes before setContentView, leaving refresh null;
        // onStart and onStop test refresh to skip all work in that case.
        if (!CloudSession.instance(this).hasToken()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.notifications_activity);
        refresh = findViewById(R.id.root);
        UIInsets.applySystemBarsPadding(refresh);
        setTitle(R.string.notifications_title);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        header = findViewById(R.id.notifications_header);
        unreadText = findViewById(R.id.notifications_unread);
        markAll = findViewById(R.id.notifications_mark_all);
        stateBlock = findViewById(R.id.notifications_state);
        stateProgress = findViewById(R.id.notifications_state_progress);
        stateTitle = findViewById(R.id.notifications_state_title);
        stateText = findViewById(R.id.notifications_state_text);
        stateRetry = findViewById(R.id.notifications_state_retry);

        list = findViewById(R.id.notifications_list);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
        adapter.setListener(new NotificationsListAdapter.Listener() {
            @Override public void onNoticeClick(NotificationsPage.Item item) { open(item); }
            @Override public void onRetryClick() { loadMore(); }
        });
        // Swipe-to-refresh only defers to the list when the list is shown and not at its top; over
        // the state block a pull always refreshes.
        refresh.setOnChildScrollUpCallback((parent, child) -> list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1));
        // The swipe spinner is hidden at once because the state block's own progress view shows
        // the reload.
        refresh.setOnRefreshListener(() -> { refresh.setRefreshing(false); load(); });
        markAll.setOnClickListener(v -> markAllRead());
        stateRetry.setOnClickListener(v -> load());
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (refresh == null) return;
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, new IntentFilter("goto_login"));
        updateGate.onStart();
        UserDto user = CloudSession.instance(this).getUser();
        // Metric is true when the "units" preference equals its default, including when it was
        // never set.
        boolean metric = "urh".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("units", "urh"));
        adapter.setAccount(metric, user != null ? Long.valueOf(user.id) : null, CloudSession.instance(this).getAnomalyThreshold());
        // Reloads on the first start, and on later starts only if the account changed since the
        // last load; otherwise the existing list is kept.
        if (!started || listScope == null || !listScope.isCurrent(this)) {
            started = true;
            load();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (refresh == null) return;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        updateGate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bumping seq makes every result still queued on the main handler return early;
        // shutdownNow then stops the worker thread.
        seq++;
        executor.shutdownNow();
        updateGate.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Loads (or reloads) the first page + unread counter. Stale result by seq. */
    private void load() {
        // Resets cursor, paging flag and items before the request, so an in-flight loadMore result
        // is dropped by the seq check rather than appended.
        final int my = ++seq;
        final CloudAccountScope scope = listScope = CloudAccountScope.capture(this);
        state = State.LOADING;
        nextCursor = null;
        loadingMore = false;
        adapter.setItems(new ArrayList<>());
        render();
        run(() -> {
            NotificationsPage result = null;
            Exception failure = null;
            try {
                result = NotificationsService.page(null, scope);
            } catch (Exception e) {
                failure = e;
                Log.w(TAG, "Notifications failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            final NotificationsPage page = result;
            final Exception fatal = failure;
            main.post(() -> {
                // Drops the result if a newer load started or the activity is finishing.
                if (my != seq || isFinishing()) return;
                if (fatal != null) {
                    error = fatal;
                    state = State.ERROR;
                    if (ApiV2.isUpdateRequired(fatal)) updateGate.show(true);
                } else {
                    // Negative counts from the server are clamped to 0.
                    unread = Math.max(0, page.unread);
                    NotificationsPollWorker.onUnreadSeen(getApplicationContext(), unread);
                    nextCursor = page.nextCursor;
                    adapter.setItems(shown(page.items));
                    list.scrollToPosition(0);
                    state = State.READY;
                }
                render();
                // Short lists never scroll: without this a single fetched page blocks
                // every further page of the feed.
                list.post(this::checkLoadMore);
            });
        });
    }

    /** Подгрузка хвоста, когда до конца списка остаётся не больше PRELOAD элементов. */
    private void checkLoadMore() {
        // Example: with 20 notices and PRELOAD 5, a last visible index of 15 or more requests the
        // next page; NO_POSITION (nothing laid out) never does.
        if (state != State.READY || loadingMore || nextCursor == null) return;
        int last = layoutManager.findLastVisibleItemPosition();
        if (last != RecyclerView.NO_POSITION && last >= adapter.getNoticeCount() - PRELOAD) {
            loadMore();
        }
    }

    private void loadMore() {
        // The same guards are repeated because the footer's retry button calls loadMore directly,
        // bypassing checkLoadMore.
        if (state != State.READY || loadingMore || nextCursor == null) return;
        final CloudAccountScope scope = listScope;
        // If the account changed, appending another account's page would mix feeds, so a full
        // reload runs instead.
        if (scope == null || !scope.isCurrent(this)) {
            load();
            return;
        }
        final int my = seq;
        final String cursor = nextCursor;
        loadingMore = true;
        adapter.setFooter(NotificationsListAdapter.Footer.LOADING, null);
        run(() -> {
            NotificationsPage result = null;
            Exception failure = null;
            try {
                result = NotificationsService.page(cursor, scope);
            } catch (Exception e) {
                failure = e;
                Log.w(TAG, "Notifications next page failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            final NotificationsPage page = result;
            final Exception fatal = failure;
            main.post(() -> {
                // When stale, loadingMore is left as is because the newer load already reset it.
                if (my != seq || isFinishing()) return;
                loadingMore = false;
                if (fatal != null) {
                    // The cursor is left unchanged on failure, so the footer's retry requests the
                    // same page again.
                    adapter.setFooter(NotificationsListAdapter.Footer.FAILED, errorTitle(fatal) + " · " + getString(R.string.retry));
                } else {
                    nextCursor = page.nextCursor;
                    adapter.setFooter(NotificationsListAdapter.Footer.NONE, null);
                    adapter.append(shown(page.items));
                    // A short page must still be able to pull the following one.
                    list.post(this::checkLoadMore);
                }
            });
        });
    }

    /** Оставляет только те элементы, которые умеем показать. */
    private static List<NotificationsPage.Item> shown(List<NotificationsPage.Item> items) {
        // Null input gives an empty list; items NotificationTexts cannot show are skipped, so a
        // page can shrink or come out empty while nextCursor still advances.
        List<NotificationsPage.Item> result = new ArrayList<>();
        if (items == null) return result;
        for (NotificationsPage.Item item : items) if (NotificationTexts.isShown(item)) result.add(item);
        return result;
    }

    private void open(NotificationsPage.Item item) {
        // A tap after the account changed reloads the list instead of opening the link.
        if (listScope == null || !listScope.isCurrent(this)) {
            load();
            return;
        }
        // The read mark is applied locally at once; the server update is queued through
        // PushReadWorker with the id as a string, and the counter cannot drop below 0.
        if (!item.read) {
            adapter.markRead(item);
            unread = Math.max(0, unread - 1);
            NotificationsPollWorker.onUnreadSeen(getApplicationContext(), unread);
            PushReadWorker.enqueue(getApplicationContext(), Long.toString(item.id));
            renderHeader();
        }
        CloudLinks.open(this, item.url, item.track != null ? item.track.title : null,
                false, listScope);
    }

    private void markAllRead() {
        // Ignored when nothing is unread or a request is already running; markingAll disables the
        // button through renderHeader.
        if (unread <= 0 || markingAll) return;
        markingAll = true;
        renderHeader();
        final int my = seq;
        run(() -> {
            Exception failure = null;
            try {
                NotificationsService.markAllRead();
            } catch (Exception e) {
                failure = e;
                Log.w(TAG, "Mark all read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            final Exception fatal = failure;
            main.post(() -> {
                // Cleared before the stale check so a reload during the request cannot leave the
                // button disabled on the next render.
                markingAll = false;
                if (my != seq || isFinishing()) return;
                if (fatal != null) {
                    // An update-required error opens the update gate; other failures show a
                    // snackbar that tells no network apart from any other failure.
                    if (ApiV2.isUpdateRequired(fatal)) updateGate.show(true);
                    else MyUtils.showRedSnackbar(getString(ApiV2.isNoNetwork(fatal)
                            ? R.string.cloud_no_network : R.string.notifications_mark_failed), this, true);
                } else {
                    unread = 0;
                    NotificationsPollWorker.onUnreadSeen(getApplicationContext(), 0);
                    adapter.markAllRead();
                    NotificationsService.notifyChanged(getApplicationContext());
                }
                renderHeader();
            });
        });
    }

    private void run(Runnable task) {
        try {
            // After onDestroy the executor rejects tasks; they are dropped silently because
            // nothing would consume their results.
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void render() {
        // The list is shown only in READY with at least one notice; READY with none shows the
        // empty message in the state block.
        boolean ready = state == State.READY && adapter.getNoticeCount() > 0;
        list.setVisibility(ready ? View.VISIBLE : View.GONE);
        stateBlock.setVisibility(ready ? View.GONE : View.VISIBLE);
        stateProgress.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        stateRetry.setVisibility(state == State.ERROR ? View.VISIBLE : View.GONE);
        // Texts are cleared first so LOADING shows only the progress view, and each text view is
        // hidden while its text is empty.
        stateTitle.setText("");
        stateText.setText("");
        if (state == State.READY && !ready) {
            stateTitle.setText(R.string.notifications_empty_title);
            stateText.setText(R.string.notifications_empty_text);
        } else if (state == State.ERROR) {
            stateTitle.setText(errorTitle(error));
            stateText.setText(errorText(error));
        }
        stateTitle.setVisibility(stateTitle.length() > 0 ? View.VISIBLE : View.GONE);
        stateText.setVisibility(stateText.length() > 0 ? View.VISIBLE : View.GONE);
        renderHeader();
    }

    private void renderHeader() {
        // The header follows the same rule as the list; the mark-all button appears only while
        // unread is above 0.
        header.setVisibility(state == State.READY && adapter.getNoticeCount() > 0 ? View.VISIBLE : View.GONE);
        unreadText.setText(unread > 0
                ? getString(R.string.notifications_unread, unread)
                : getString(R.string.notifications_all_read));
        markAll.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        markAll.setEnabled(!markingAll);
    }

    private String errorTitle(Exception e) {
        if (ApiV2.isNoNetwork(e)) return getString(R.string.cloud_no_network);
        if (ApiV2.isUpdateRequired(e)) return getString(R.string.update_required_title);
        return getString(R.string.notifications_load_failed);
    }

    private String errorText(Exception e) {
        if (ApiV2.isNoNetwork(e)) return getString(R.string.cloud_no_network_text);
        if (ApiV2.isUpdateRequired(e)) return getString(R.string.update_required_text);
        // API errors show the server's error text, or the HTTP code when it has none; other
        // exceptions show their class name, and null gives an empty text.
        if (e instanceof ApiException) {
            ApiException api = (ApiException) e;
            return api.error.error != null ? api.error.error : "HTTP " + api.error.httpCode;
        }
        return e != null ? e.getClass().getSimpleName() : "";
    }

}
