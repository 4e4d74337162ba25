/*
 * A screen with three swipeable tabs: nearby maps from NearbyPage, maps stored on the device, and
 * the user's tracks in the cloud. A MapsListLoader fills the device and cloud lists, and its
 * result is applied in onLoadFinished. On creation the screen leaves for MainActivity on a first
 * launch and for LoginActivity when the cloud session has no token; otherwise it wires adapters,
 * pager and tabs, starts the loader and checks the account. The account check, the unread count
 * and the cloud actions all run on one background executor and post their outcome back with
 * runOnUiThread, dropping it if the activity is finishing or destroyed. Between onStart and onStop
 * a local broadcast receiver reacts to upload, notification and login events. Checking device
 * cards drives an action mode whose Upload button opens the upload options dialog, which enqueues
 * the chosen maps.
 */
package dorvano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dorvano.MapEntry;
import dorvano.MapsOnCloudListAdapter;
import dorvano.MapsOnDeviceAdapter;
import dorvano.VisibilityUi;
import dorvano.loaders.MapsListLoader;
import dorvano.loaders.MapsListLoader.MapsLoaderResult;
import dorvano.model.AtomCloudModel;
import dorvano.v2.AccountState;
import dorvano.v2.ApiError;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginService;
import dorvano.v2.MyTracksService;
import dorvano.v2.NotificationsPollWorker;
import dorvano.v2.NotificationsService;
import dorvano.v2.UploadPollWorker;
import dorvano.v2.UploadQueue;
import dorvano.v2.UploadState;
import dorvano.v2.UploadStore;
import dorvano.v2.UploadTexts;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import map_tab.MapsModel;

import model.MMap;

import ui.MainActivitySingle;
import ui.UIInsets;

import utils.MyUtils;

/**
 * Lists maps: nearby, on the device and in the cloud.
 */
public class MapsListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<MapsLoaderResult> {
    /**
     * Tag used by each Log call in this class: the simple class name.
     */
    public static final String LOG_TAG = MapsListActivity.class.getSimpleName();
    /** Intent extras of a broadcast message shown in a dialog when the screen opens. */
    public static final String EXTRA_BROADCAST_TITLE = "broadcast_title";

    /**
     * Required for the dialog: showBroadcast shows nothing when the intent lacks this extra, while
     * the title extra is optional.
     */
    public static final String EXTRA_BROADCAST_BODY = "broadcast_body";

    private ViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Toggled against progressBar by blockUi: the content block is visible when the UI is
     * unblocked and hidden while the spinner shows.
     */
    private LinearLayout block;

    private View progressBar;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Second pager page: device maps, served by mapsOnDeviceAdapter.
     */
    private RecyclerView recyclerView2;
    /**
     * Third pager page: cloud tracks, served by mapsOnCloudAdapter.
     */
    private RecyclerView recyclerView3;
    private MapsOnDeviceAdapter mapsOnDeviceAdapter;
    private MapsOnCloudListAdapter mapsOnCloudAdapter;
    /**
     * Holds the most recently shown dialog (delete, upload, decision, visibility, account), so
     * onDestroy can dismiss it. The decision dialog's open-map button also reads it to dismiss
     * itself.
     */
    private AlertDialog dialog;

    /** The broadcast modal, kept as a reference so it can be dismissed in onDestroy(). */
    private AlertDialog broadcastDialog;
    /**
     * Non-null while the selection action mode is showing. syncActionMode sets it and
     * onDestroyActionMode clears it, so syncActionMode starts at most one mode at a time.
     */
    private ActionMode actionMode;
    private TabLayout tabLayout;

    /**
     * Prompt for a required client update, shown when a load or a cloud action reports that an
     * update is needed. It is driven by onStart, onStop and onDestroy.
     */
    private final UpdateGate updateGate = new UpdateGate(this, true);
    /**
     * Tells onDestroyActionMode whether to uncheck every device card. onCreateActionMode sets it
     * to true, so a mode closed by the user clears the checks; syncActionMode sets it to false
     * just before finishing a mode when no card is checked anyway.
     */
    private boolean unselectAllItems = true;
    /**
     * Account calls off the main thread. Single: a user action
     * waits behind the current call, never two at once.
     */
    private final ExecutorService cloudExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-account"));

    /** The first tab: nearby maps. */
    private NearbyPage nearbyPage;

    /** Unread cloud notifications for the badge; refreshed on start and on notification changes. */
    private int unreadNotifications;

    /** Badge on the bell's action view. */
    private TextView bellBadge;

    /**
     * Registered in onStart and unregistered in onStop, so these events reach the screen only
     * while it is started. It handles exactly the three actions added to the filter in onStart.
     */
    private BroadcastReceiver cloudBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A login request opens LoginActivity as a new task from the application context and
            // closes this screen.
            if ("goto_login".equals(intent.getAction())) {
                Context appContext = getApplicationContext();
                Intent loginScreenIntent = new Intent(appContext, LoginActivity.class);
                loginScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginScreenIntent);
                finish();
            } else if ("atomcloud.notifications.CHANGED".equals(intent.getAction())) {
                // Notifications changed: refresh the badge
                refreshUnreadCount();
            } else if ("atomcloud_upload_changed".equals(intent.getAction())) {
                // Statuses changed: redraw the device list, which reads them from the store
                mapsOnDeviceAdapter.notifyDataSetChanged();
                // The map id extra defaults to -1. The stored state may be null and is checked
                // before its status is read.
                UploadState state = UploadStore.get(getApplicationContext(),
                        intent.getLongExtra("map_id", -1));
                if (state != null && state.status == UploadState.Status.DONE) {
                    // Upload finished: reload the lists after a short delay
                    refreshLayout.removeCallbacks(reloadAfterUpload);
                    refreshLayout.postDelayed(reloadAfterUpload, RELOAD_AFTER_UPLOAD_DELAY_MS);
                }
            }
        }
    };

    /**
     * A single instance is kept in a field so that removeCallbacks in the receiver can cancel an
     * earlier post of it.
     */
    private final Runnable reloadAfterUpload = () -> restartMapsLoader();

    /**
     * Delay of 1.5 s between an upload reaching DONE and the list reload.
     */
    private static final long RELOAD_AFTER_UPLOAD_DELAY_MS = 1500L;

    /** How long the Undo snackbar of deleting a cloud track is shown. */
    private static final int UNDO_SNACKBAR_MS = 8000;

    /**
     * Cloud list callbacks: a row tap opens the track in the viewer, and the row buttons delete
     * the track or change its visibility.
     */
    private MapsOnCloudListAdapter.OnItemClickListener mapsOnCloudClick = new MapsOnCloudListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(MapEntry item) {
            // An entry whose cloud scope is missing, or no longer current according to isCurrent,
            // is not opened; the lists are reloaded instead so that the stale rows get replaced.
            if (item.cloudScope == null || !item.cloudScope.isCurrent(MapsListActivity.this)) {
                restartMapsLoader();
                return;
            }

            // The viewer gets the scope, the server id and the own-track flags. The track is
            // shareable only when it is not moderated, and the url extra is added only when it is
            // known.
            Intent mapIntent = new Intent(MapsListActivity.this, MapViewerActivity.class);
            item.cloudScope.putInto(mapIntent);
            mapIntent.putExtra("title", item.title);
            mapIntent.putExtra("map_id_server", item.map_id_cloud.longValue());
            mapIntent.putExtra("author", "Me");
            mapIntent.putExtra("own_track", true);
            mapIntent.putExtra("shareable", !item.moderated);
            if (item.url != null) {
                mapIntent.putExtra("url", item.url);
            }
            startActivity(mapIntent);
        }

        @Override
        public void onButtonClick(View v, final MapEntry item) {
            if (v.getId() == R.id.delete) {
                confirmDeleteTrack(item);
            } else if (v.getId() == R.id.hide) {
                chooseVisibility(item);
            }
        }
    };

    /**
     * Device list callbacks: a tap either prompts about the upload or opens the map, the button
     * deletes the map on the device, and a checkbox toggle updates the action mode.
     */
    private MapsOnDeviceAdapter.OnItemClickListener mapsOnDeviceItemClick = new MapsOnDeviceAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(MapEntry item) {
            // The stored upload state takes precedence: a pending decision is checked first, then
            // a failure, then a changed server match, and only a map with none of these opens
            // directly. For example, a FAILED status opens showUploadFailed even when
            // serverMatch.changed is true.
            UploadState upload = UploadStore.get(getApplicationContext(), item.map_id_local);
            if (upload != null && upload.status == UploadState.Status.NEEDS_DECISION) {
                showUploadDecision(item, upload.trackId, upload.trackTitle);
            } else if (upload != null && upload.status == UploadState.Status.FAILED) {
                showUploadFailed(item, upload);
            } else if (item.serverMatch != null && item.serverMatch.changed) {
                // The local map differs from its matching cloud track
                showUploadDecision(item, item.serverMatch.track.id, item.serverMatch.track.title);
            } else {
                openLocalMap(item);
            }
        }

        @Override
        public void onButtonClick(final MapEntry item) {
            // The confirmation is stored in dialog so that onDestroy can dismiss it if it is still
            // showing.
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsListActivity.this)
                    .setTitle(getString(R.string.delete_map))
                    .setMessage(getString(R.string.are_you_sure2))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the local id is set on the MMap passed to deleteMap.
                            MMap removableMap = new MMap();
                            removableMap._id = item.map_id_local;
                            MapsModel.deleteMap(getApplicationContext(), removableMap);
                            // The upload queue is told about the deletion. The row is then removed
                            // from the adapter's own list instead of reloading, and syncActionMode
                            // ends the action mode if the deleted map was the last checked one.
                            UploadQueue.onMapDeleted(getApplicationContext(), item.map_id_local);
                            mapsOnDeviceAdapter.getItems().remove(item);
                            mapsOnDeviceAdapter.notifyDataSetChanged();
                            syncActionMode();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onCheckboxClick(MapEntry item) {
            // Rescans all cards, so the action mode starts on the first check and ends when the
            // last one is cleared.
            syncActionMode();
        }
    };

    /**
     * Pull-to-refresh restarts the loader for the device and cloud lists and refreshes the nearby
     * page separately.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            restartMapsLoader();
            nearbyPage.refresh();
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Disable pull-to-refresh while the ViewPager is not idle
            refreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The guards come first. A first launch goes to MainActivity and a missing token goes to
        // LoginActivity; each returns before setContentView, so no views, adapters or nearbyPage
        // exist on those paths.
        super.onCreate(savedInstanceState);

        // Initializes the model with the application context before the argument-free instance()
        // call on the next line.
        AtomCloudModel.instance(getApplicationContext());
        if (AtomCloudModel.instance().isFirstLaunch()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        if (!CloudSession.instance(this).hasToken()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.maps_activity);
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));

        // Show the cloud site's host in the action bar so the user sees
        // which server the lists belong to
        String cloudHost = Uri.parse(ApiV2.getSiteUrl()).getHost();
        // getHost returns null for a URL without a host; in that case, or for an empty host, the
        // default title stays.
        if (cloudHost != null && !cloudHost.isEmpty()) {
            setTitle(cloudHost);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mapsOnCloudAdapter = new MapsOnCloudListAdapter();
        mapsOnDeviceAdapter = new MapsOnDeviceAdapter();

        block = (LinearLayout) findViewById(R.id.block);
        progressBar = (View) findViewById(R.id.progressBar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // The first tab shows nearby maps; its title carries their count once known
        nearbyPage = new NearbyPage(this, total -> {
            // tabLayout is assigned only later in onCreate, so the callback guards against null. A
            // negative total shows the bare title; a total of 12 shows the recent title followed
            // by (12).
            TabLayout.Tab tab = tabLayout != null ? tabLayout.getTabAt(0) : null;
            if (tab != null) {
                tab.setText(total >= 0 ? getString(R.string.maps_recent) + " (" + total + ")"
                        : getString(R.string.maps_recent));
            }
        });
        ViewGroup nearbyContainer = (ViewGroup) findViewById(R.id.nearby_container);
        // The page fills the whole container
        nearbyContainer.addView(nearbyPage.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView2 = (RecyclerView) findViewById(R.id.recycler2);


        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView2.setLayoutManager(layoutManager2);
        recyclerView2.setAdapter(mapsOnDeviceAdapter);

        // Adapter is created but it is empty because it is filled when loader finishes loading
        recyclerView3 = (RecyclerView) findViewById(R.id.recycler3);

        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this);
        layoutManager3.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView3.setLayoutManager(layoutManager3);
        recyclerView3.setAdapter(mapsOnCloudAdapter);

        refreshLayout.setOnRefreshListener(onRefreshListener);


        // Titles and page views are given in the same order: 0 nearby, 1 device, 2 cloud. This
        // matches PAGES_COUNT and the tab indices used in onLoadFinished and in the NearbyPage
        // callback.
        pagerAdapter = new ViewPagerAdapter(new String[]{getString(R.string.maps_recent),
                getString(R.string.maps_my), getString(R.string.maps_in_cloud)});
        pagerAdapter.setupPages(new View[]{nearbyContainer, recyclerView2, recyclerView3});


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 3 keeps all of them instantiated.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager.setAdapter(pagerAdapter);
        // The tabs take their first text from getPageTitle. onLoadFinished and the NearbyPage
        // callback later replace it with titles that carry counts.
        tabLayout.setupWithViewPager(viewPager);

        mapsOnCloudAdapter.setOnItemClickListener(mapsOnCloudClick);
        mapsOnDeviceAdapter.setOnItemClickListener(mapsOnDeviceItemClick);

        // An optional page extra selects the starting tab without animation; 0 is nearby, 1 device
        // and 2 cloud.
        if (getIntent() != null && getIntent().hasExtra("page")) {
            int page = getIntent().getIntExtra("page", 0);
            viewPager.setCurrentItem(page, false);
        }

        // Loading happens in separate thread
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // The notice is consumed when it is read, so the green snackbar appears only once for each
        // upgrade.
        if (CloudSession.instance(this).consumeLoginUpgradedNotice()) {
            MyUtils.showGreenSnackbar(getString(R.string.login_upgraded), this, false);
        }

        // Runs in the background; its result arrives later in onAccountChecked.
        checkAccount();

        // A null saved state means a fresh start, so the broadcast dialog is not shown again when
        // a configuration change recreates the activity.
        if (savedInstanceState == null) {
            showBroadcast(getIntent());
        }

    }

    /**
     * Shows a broadcast message passed in the intent extras. The reference is kept and the
     * dialog is dismissed in onDestroy(), so the window is not leaked.
     */
    private void showBroadcast(Intent intent) {
        // A missing intent or a missing body shows nothing.
        String body = intent != null ? intent.getStringExtra(EXTRA_BROADCAST_BODY) : null;
        if (body == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_BROADCAST_TITLE);
        SpannableStringBuilder text = new SpannableStringBuilder();
        // A non-empty title is prepended in bold and separated from the body by a blank line.
        if (title != null && !title.isEmpty()) {
            text.append(title, new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    .append("\n\n");
        }
        text.append(body);
        // show() returns the created dialog, which is kept for onDestroy. The close button has no
        // listener, so it only dismisses the dialog.
        broadcastDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.broadcast_dialog_title)
                .setMessage(text)
                .setPositiveButton(R.string.broadcast_dialog_close, null)
                .show();
    }

    /**
     * Checks the account state on the server off the main thread.
     */
    private void checkAccount() {
        // The account check is given the application context rather than the activity.
        Context appContext = getApplicationContext();
        try {
            // The check runs on the single cloud thread. Its result goes back to the main thread
            // through onAccountChecked, which drops it if the activity is already finishing or
            // destroyed.
            cloudExecutor.execute(() -> {
                AccountState state = LoginService.checkAccount(appContext);
                runOnUiThread(() -> onAccountChecked(state));
            });
        } catch (RejectedExecutionException ignored) {
            // The caller is already leaving; there is nobody to tell anything to
        }
    }

    /**
     * Acts on three account states: a pending deletion opens a dialog that reloads the lists
     * through its callback, a block shows a notice, and UNAUTHORIZED leads to the login screen.
     * All other kinds are ignored.
     */
    private void onAccountChecked(AccountState state) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        switch (state.kind) {
            case DELETING:
                // The deleting dialog is handed this screen's executor, so any call it makes
                // shares the single cloud thread. restartMapsLoader is its reload callback.
                dialog = CloudDialogs.showAccountDeleting(this, state.purgeAfter,
                        cloudExecutor, null, () -> restartMapsLoader());
                break;

            case BLOCKED:
                dialog = CloudDialogs.showBlocked(this, state.error);
                break;

            case UNAUTHORIZED:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;

            default: // Other states need no action here
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.qr_login) {
            startActivity(new Intent(this, QrLoginActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.open_in_browser) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiV2.getSiteUrl()));
            startActivity(browserIntent);
        }

        if (item.getItemId() == R.id.logout) {
            // Signs out and deletes the stored profile, then shows the login screen and closes
            // this one.
            LoginService.signOut(getApplicationContext());
            AtomCloudModel.instance().deleteProfile();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        // Up opens MainActivitySingle and finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivitySingle.class);
            startActivity(intent);
            finish();
        }

        // Shares the site URL as plain text through a chooser.
        if (item.getItemId() == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, ApiV2.getSiteUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The bell item uses a custom action view that carries the badge.
        getMenuInflater().inflate(R.menu.menu_maplist2, menu);
        MyUtils.tintMenuIcons(this, menu, R.color.app_icon_tint);
        MenuItem bell = menu.findItem(R.id.notifications);
        // bellView becomes non-null here; until then renderBell returns early. A count that
        // arrived before the menu existed is already stored in unreadNotifications and is drawn by
        // the renderBell call below.
        bellView = bell.getActionView();
        bellBadge = (TextView) bellView.findViewById(R.id.bell_badge);
        // The action view does not forward clicks to its menu item by itself
        bellView.setOnClickListener(v -> onOptionsItemSelected(bell));
        renderBell();
        return true;
    }

    /**
     * Action view of the notifications item, set in onCreateOptionsMenu; it is null until the menu
     * is created.
     */
    private View bellView;

    @Override
    protected void onResume() {
        // On each return to the screen the UI is unblocked and the device cards are redrawn, so
        // that upload statuses are read again from the store.
        super.onResume();
        blockUi(false);
        mapsOnDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The spinner is started by a post; onLoadFinished stops it with a later post on the same
        // queue, so the stop cannot run before this start.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // Reuses loader 0 when it exists, so each start reloads both lists.
        forceMapsLoaderLoad();
        // These three actions match the branches of cloudBroadcastReceiver. Events sent while the
        // screen was stopped were not received, which the reload and badge refresh below make up
        // for.
        IntentFilter filter = new IntentFilter();
        filter.addAction("atomcloud_upload_changed");
        filter.addAction("atomcloud.notifications.CHANGED");
        filter.addAction("goto_login");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(cloudBroadcastReceiver, filter);
        nearbyPage.onStart();
        updateGate.onStart();
        refreshUnreadCount();
        // Tell the upload worker that this screen is open
        UploadPollWorker.setScreenOpen(getApplicationContext(), true);
    }

    /**
     * Server count of unread cloud notifications, the bell's badge. A failing call leaves
     * the old badge alone.
     */
    private void refreshUnreadCount() {
        // Without a token there is nothing to ask for, and the badge keeps its value.
        if (!CloudSession.instance(this).hasToken()) {
            return;
        }
        Context app = getApplicationContext();
        try {
            cloudExecutor.execute(() -> {
                int count;
                try {
                    // Runs on the cloud thread. Any exception is logged and ends the task without
                    // touching the badge or the poller.
                    count = NotificationsService.unreadCount();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Unread count failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                    return;
                }
                // Let the background poller know the current count
                NotificationsPollWorker.onUnreadSeen(app, count);
                // The count is stored and drawn only if the activity is still alive when this UI
                // task runs.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        unreadNotifications = count;
                        renderBell();
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The caller is already leaving
        }
    }

    private void renderBell() {
        if (bellView == null) {
            return;
        }
        // Counts above 99 are capped in the text, so 150 shows 99+. Zero hides the badge and sets
        // the content description back to the plain notifications title.
        bellBadge.setText(unreadNotifications > 99 ? "99+" : Integer.toString(unreadNotifications));
        bellBadge.setVisibility(unreadNotifications > 0 ? View.VISIBLE : View.GONE);
        bellView.setContentDescription(unreadNotifications > 0
                ? getString(R.string.notifications_bell_cd, unreadNotifications)
                : getString(R.string.notifications_title));
    }

    @Override
    protected void onStop() {
        // Reverses the registrations made in onStart. The receiver is removed here, so later
        // upload or login events do not reach this screen until it starts again.
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cloudBroadcastReceiver);
        updateGate.onStop();
        // This screen is no longer in front of the user
        UploadPollWorker.setScreenOpen(getApplicationContext(), false);
    }

    /**
     * Opens the viewer by local id. The discussion link is attached only while isCurrent still
     * accepts it.
     */
    private void openLocalMap(MapEntry item) {
        Intent mapIntent = new Intent(this, MapViewerActivity.class);
        mapIntent.putExtra("title", item.title);
        mapIntent.putExtra("map_id_local", item.map_id_local.longValue());
        if (item.discussionLink != null
                && item.discussionLink.isCurrent(this)) {
            MapViewerActivity.putLocalTrackLink(mapIntent, item.discussionLink);
        }
        startActivity(mapIntent);
    }

    /**
     * Asks how to publish: the default visibility and privacy radius are preset but can be
     * changed for this upload only.
     */
    private void showUploadDialog(final List<MapEntry> maps) {
        // Receives the checked cards from the action mode; an empty list opens no dialog.
        if (maps.isEmpty()) {
            return;
        }

        final List<MapEntry> mapsToUpload = maps;

        // The session's defaults preset the radio buttons and the checkbox.
        CloudSession session = CloudSession.instance(this);
        final String defaultVisibility = session.getDefaultVisibility();
        final int defaultPrivacy = session.getDefaultPrivacyRadiusM();

        View view = getLayoutInflater().inflate(R.layout.dialog_upload_options, null);

        TextView mapsCount = (TextView) view.findViewById(R.id.maps_count);
        mapsCount.setText(getString(R.string.upload_dialog_maps, maps.size()));

        final RadioGroup visibility = (RadioGroup) view.findViewById(R.id.visibility);
        ((RadioButton) view.findViewById(R.id.visibility_public)).setText(VisibilityUi.label(this, "public"));
        ((RadioButton) view.findViewById(R.id.visibility_link)).setText(VisibilityUi.label(this, "link"));
        ((RadioButton) view.findViewById(R.id.visibility_private)).setText(VisibilityUi.label(this, "private"));
        // A default of private or link selects that button; any other value, null included,
        // selects public.
        visibility.check("private".equals(defaultVisibility) ? R.id.visibility_private
                : "link".equals(defaultVisibility) ? R.id.visibility_link
                : R.id.visibility_public);

        final CheckBox privacyHome = (CheckBox) view.findViewById(R.id.privacy_home);
        // Any positive default radius checks the home-privacy box.
        privacyHome.setChecked(defaultPrivacy > 0);

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.upload_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.upload, (d, which) -> {
                    int checked = visibility.getCheckedRadioButtonId();
                    final String chosenVisibility = checked == R.id.visibility_private ? "private"
                            : checked == R.id.visibility_link ? "link"
                            : "public";
                    // The checkbox maps to a radius of 200 or 0. With a default of 200 and the box
                    // left checked, 200 equals the default and null is passed; with a default of
                    // 500 and the box checked, 200 is passed.
                    final int chosenPrivacy = privacyHome.isChecked() ? 200 : 0;
                    // Only values that differ from the defaults are passed on
                    for (MapEntry item : mapsToUpload) {
                        // Each map is enqueued separately with the same choices; nothing is
                        // uploaded directly from here.
                        UploadQueue.enqueue(getApplicationContext(), item.map_id_local, item.title,
                                chosenVisibility.equals(defaultVisibility) ? null : chosenVisibility,
                                chosenPrivacy == defaultPrivacy ? null : chosenPrivacy);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks whether to upload the map as a new track or to replace the matching cloud track.
     */
    private void showUploadDecision(final MapEntry item, final Long trackId, String trackTitle) {
        // Falls back to the map's own title when the track title is unknown.
        String target = trackTitle != null ? trackTitle : item.title;
        // Cancel and a back-dismiss both clear the pending decision in the queue, and
        // upload-as-new is offered in every case.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.upload_decision_title)
                .setMessage(getString(R.string.upload_decision_msg, target))
                .setNeutralButton(R.string.upload_decision_new, (d, which) ->
                        UploadQueue.uploadAsNew(getApplicationContext(), item.map_id_local, item.title))
                .setNegativeButton(R.string.cancel, (d, which) ->
                        UploadQueue.dismissDecision(getApplicationContext(), item.map_id_local))
                .setOnCancelListener(d ->
                        UploadQueue.dismissDecision(getApplicationContext(), item.map_id_local));
        // Replacing needs a target track, so that button is added only when a track id is known.
        if (trackId != null) {
            builder.setPositiveButton(R.string.upload_decision_replace, (d, which) ->
                    UploadQueue.replaceTrack(getApplicationContext(), item.map_id_local,
                            item.title, trackId));
        }

        // Offer to open the local map instead
        if (item.discussionLink != null
                && item.discussionLink.isCurrent(this)) {
            // The extra button becomes the dialog's custom view. When clicked it dismisses the
            // dialog field, which by then holds this dialog because show() below assigns it.
            Button open = new Button(builder.getContext(), null, android.R.attr.borderlessButtonStyle);
            open.setText(R.string.upload_open_map);
            builder.setView(open);
            open.setOnClickListener(v -> {
                dialog.dismiss();
                openLocalMap(item);
            });
        }

        dialog = builder.show();
    }

    /** Deletes the cloud track, with an Undo snackbar to restore it. */
    private void confirmDeleteTrack(final MapEntry item) {
        // On OK the delete runs through runCloudAction. Only after it succeeds are the lists
        // reloaded and the Undo snackbar shown for 8 s; its action restores the track through
        // runCloudAction and reloads again.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_map)
                .setMessage(R.string.track_delete_msg)
                .setPositiveButton(R.string.ok, (d, which) -> runCloudAction(
                        () -> MyTracksService.delete(item.map_id_cloud),
                        () -> {
                            restartMapsLoader();
                            Snackbar.make(findViewById(android.R.id.content),
                                    R.string.track_deleted, UNDO_SNACKBAR_MS)
                                    .setAction(R.string.track_undo, v ->
                                            runCloudAction(
                                                    () -> MyTracksService.restore(item.map_id_cloud),
                                                    this::restartMapsLoader))
                                    .show();
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Offers VisibilityUi.VALUES as a single-choice list with the track's current value checked.
     * indexOf gives -1 for a value that is not in the list, which leaves nothing checked.
     */
    private void chooseVisibility(final MapEntry item) {
        final String[] values = VisibilityUi.VALUES;
        CharSequence[] labels = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = VisibilityUi.label(this, values[i]);
        }
        int current = Arrays.asList(values).indexOf(item.visibility);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_visibility_title)
                .setSingleChoiceItems(labels, current, (d, which) -> {
                    d.dismiss();
                    // Picking the value that is already checked does nothing beyond closing the
                    // list.
                    if (which == current) {
                        return;
                    }

                    // This check happens locally before any server call; cloudErrorText maps a
                    // server-side moderated error to the same text.
                    if (item.moderated && !"private".equals(values[which])) {
                        // A moderated track can only be made private
                        showErrorDialog(getString(R.string.track_moderated_error));
                        return;
                    }

                    runCloudAction(() -> MyTracksService.setVisibility(
                            item.map_id_cloud, values[which]), this::restartMapsLoader);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Cloud call off the main thread; the spinner shows pending. */
    private void runCloudAction(CloudCall call, Runnable onSuccess) {
        // The spinner turns on here and off on the UI thread once the call ends, whatever the
        // outcome, unless the activity is finishing or destroyed by then.
        refreshLayout.setRefreshing(true);
        try {
            cloudExecutor.execute(() -> {
                Exception error = null;
                try {
                    // Any exception from the call is kept and handed to the UI thread, and success
                    // runs onSuccess there.
                    call.run();
                } catch (Exception e) {
                    error = e;
                }
                final Exception result = error;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    refreshLayout.setRefreshing(false);
                    if (result == null) {
                        onSuccess.run();
                    } else {
                        Log.e(LOG_TAG, "Cloud action failed: "
                                + result.getClass().getSimpleName() + ": " + result.getMessage());
                        // An update-required error opens the update gate instead of the red error
                        // snackbar.
                        if (ApiV2.isUpdateRequired(result)) {
                            updateGate.show(true);
                        } else {
                            showErrorDialog(cloudErrorText(result));
                        }
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The caller is already leaving
        }
    }

    /** A cloud call run off the main thread (see {@link #runCloudAction}). */
    private interface CloudCall {
        /**
         * Unlike Runnable it may throw checked exceptions, which runCloudAction catches and
         * reports.
         */
        void run() throws Exception;
    }

    /** Error text for a failed cloud call. */
    private String cloudErrorText(Exception e) {
        // API errors use the server's error text, or HTTP followed by the status code when there
        // is none; for example, code 500 without text gives the failure string with HTTP 500. A
        // moderated visibility field gets its own message.
        if (e instanceof ApiException) {
            ApiError error = ((ApiException) e).error;
            if ("moderated".equals(error.field("visibility"))) {
                return getString(R.string.track_moderated_error);
            }
            return getString(R.string.cloud_action_failed,
                    error.error != null ? error.error : "HTTP " + error.httpCode);
        }
        // Errors other than API errors are checked for a missing network first; the rest fall back
        // to the exception message.
        if (ApiV2.isNoNetwork(e)) {
            return getString(R.string.cloud_no_network);
        }
        return getString(R.string.cloud_action_failed, e.getMessage());
    }

    /** Shows why the upload failed, with a button to open the local map. */
    private void showUploadFailed(final MapEntry item, UploadState upload) {
        // UploadTexts turns the stored upload error into readable text.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.upload_failed_title)
                .setMessage(UploadTexts.error(this, upload.error))
                .setPositiveButton(R.string.upload_open_map, (d, which) -> openLocalMap(item))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Put refreshed device list in the adapter while keeping the selection:
     * otherwise a list reload (screen return, refresh) unchecks everything.
     */
    private void replaceDeviceMaps(List<MapEntry> maps) {
        // The selection is carried over by local id. For example, if ids 4 and 7 are checked and
        // the reload returns 4, now already uploaded, and 7, then only 7 stays checked.
        Set<Long> selectedIds = new HashSet<>();
        for (MapEntry item : mapsOnDeviceAdapter.getItems()) {
            if (item.selected && item.map_id_local != null) {
                selectedIds.add(item.map_id_local);
            }
        }

        for (MapEntry map : maps) {
            // Already uploaded maps and entries without a local id are never kept checked.
            map.selected = !map.alreadyUploaded
                    && map.map_id_local != null && selectedIds.contains(map.map_id_local);
        }

        mapsOnDeviceAdapter.getItems().clear();
        mapsOnDeviceAdapter.getItems().addAll(maps);
        mapsOnDeviceAdapter.notifyDataSetChanged();
        // Ends the action mode if the reload left no card checked.
        syncActionMode();
    }

    /** Shows the ActionMode with its Upload button while any cards are checked, finishes it otherwise. */
    private void syncActionMode() {
        // Stops at the first checked card; only whether any card is checked matters.
        boolean anySelected = false;
        for (MapEntry item : mapsOnDeviceAdapter.getItems()) {
            if (item.selected) {
                anySelected = true;
                break;
            }
        }

        if (anySelected) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
        } else if (actionMode != null) {
            // Plain finish() would clear all the card checkboxes as well
            unselectAllItems = false;
            actionMode.finish();
        }
    }

    /**
     * Discards loader 0 and its data, then forces a fresh load. This is used after cloud actions,
     * uploads and retries.
     */
    private void restartMapsLoader() {
        Loader<MapsLoaderResult> mapsLoader = LoaderManager.getInstance(this).restartLoader(0, null, this);
        if (mapsLoader != null) {
            mapsLoader.forceLoad();
        }
    }

    /**
     * Keeps the existing loader when there is one and creates it only if absent, then forces a new
     * load either way.
     */
    private void forceMapsLoaderLoad() {
        Loader<MapsLoaderResult> mapsLoader = LoaderManager.getInstance(this).getLoader(0);
        if (mapsLoader == null) {
            mapsLoader = LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        mapsLoader.forceLoad();
    }

    @Override
    public Loader<MapsLoaderResult> onCreateLoader(int id, Bundle args) {
        // Only id 0 is used in this class; any other id gets no loader.
        if (id == 0) {
            Loader<MapsLoaderResult> myLoader = new MapsListLoader(this);
            return myLoader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<MapsLoaderResult> loader, MapsLoaderResult data) {
        // Posted rather than called directly, so it runs after the start post queued in onStart
        // and leaves the spinner off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });


        if (loader instanceof MapsListLoader) {
            MapsListLoader mapsLoader = (MapsListLoader) loader;
            // An error is reported, but whatever lists the result carries are still applied below.
            if (mapsLoader.getException() != null) {
                Exception e = mapsLoader.getException();
                Log.e(LOG_TAG, "Maps loader exception: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                // A timeout gets its own message, a missing network gets a retry snackbar, and
                // update-required goes to the gate; all other errors become a red snackbar.
                if (e instanceof InterruptedIOException) {
                    MyUtils.showRedSnackbar(getString(R.string.maps_load_timeout_error), this, true);
                } else if (ApiV2.isNoNetwork(e)) {
                    showNoNetwork();
                } else if (ApiV2.isUpdateRequired(e)) {
                    // The client has to be updated, not the network checked
                    updateGate.show();
                } else {
                    showErrorDialog(cloudErrorText(e));
                }
            }


            // A null cloud list leaves the previous rows in place. The cloudListLoaded flag keeps
            // the count off the tab until a cloud list has arrived once.
            if (data.getMapsOnCloud() != null) {
                mapsOnCloudAdapter.getItems().clear();
                mapsOnCloudAdapter.getItems().addAll(data.getMapsOnCloud());
                mapsOnCloudAdapter.notifyDataSetChanged();
                cloudListLoaded = true;
            }

            if (data.getMapsOnDevice() != null) {
                replaceDeviceMaps(data.getMapsOnDevice());
            }

            // The device tab shows the adapter's count; 5 maps shows the my-maps title followed by
            // (5).
            tabLayout.getTabAt(1).setText(getString(R.string.maps_my) + " (" + mapsOnDeviceAdapter.getItemCount() + ")");
            tabLayout.getTabAt(2).setText(cloudListLoaded
                    ? getString(R.string.maps_in_cloud) + " (" + mapsOnCloudAdapter.getItems().size() + ")"
                    : getString(R.string.maps_in_cloud));

            blockUi(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<MapsLoaderResult> loader) {
    }

    /**
     * Callback for the device-selection mode. Its upload action view collects the checked cards,
     * finishes the mode and then opens the upload dialog.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.context, menu);

            View view = menu.findItem(R.id.upload).getActionView();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<MapEntry> selected = new ArrayList<>();
                    for (int i = 0; i < mapsOnDeviceAdapter.getItemCount(); i++) {
                        if (mapsOnDeviceAdapter.getItems().get(i).selected) {
                            selected.add(mapsOnDeviceAdapter.getItems().get(i));
                        }
                    }

                    // Finishing runs onDestroyActionMode with unselectAllItems true, which clears
                    // the checks; the list collected above still holds the chosen entries.
                    actionMode.finish();
                    showUploadDialog(selected);
                }
            });

            // Reset for each new mode, so that a mode closed by the user clears all checks.
            unselectAllItems = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Nothing changes in the menu after creation, so false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Skipped when syncActionMode ends the mode because no card is checked.
            if (unselectAllItems) {
                for (int i = 0; i < mapsOnDeviceAdapter.getItemCount(); i++) {
                    mapsOnDeviceAdapter.getItems().get(i).selected = false;
                }
                mapsOnDeviceAdapter.notifyDataSetChanged();
            }

            // Cleared so that syncActionMode starts a new mode on the next check.
            MapsListActivity.this.actionMode = null;
        }
    };

    /**
     * Serves three fixed views supplied through setupPages. instantiateItem hands back the view
     * itself and isViewFromObject compares by equality, so each page's key object is its own view.
     */
    private static class ViewPagerAdapter extends PagerAdapter {
        public static final int PAGES_COUNT = 3;
        private String[] pageTitles;
        private View[] pages;

        public ViewPagerAdapter(String[] pageTitles) {
            this.pageTitles = pageTitles;
        }

        public void setupPages(View[] pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // setupPages must have been called before the pager asks for pages.
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        public String[] getPageTitles() {
            return pageTitles;
        }
    }

    /**
     * False until the first cloud list arrives; it decides whether the cloud tab shows a count.
     */
    private boolean cloudListLoaded;

    /**
     * Shows the message as a long red snackbar with white text.
     */
    private void showErrorDialog(String error) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(Color.RED);
        TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Uses the same red style plus a Retry action that turns the spinner on and restarts the
     * loader.
     */
    private void showNoNetwork() {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                R.string.cloud_no_network, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(Color.RED);
        TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setAction(R.string.retry, v -> {
            refreshLayout.setRefreshing(true);
            restartMapsLoader();
        });
        snackbar.show();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running cloud call, and later submissions are rejected, which
        // each execute site catches. UI tasks that were already posted check isDestroyed before
        // acting.
        super.onDestroy();
        cloudExecutor.shutdownNow();
        // nearbyPage is null when onCreate returned early.
        if (nearbyPage != null) {
            nearbyPage.destroy();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (broadcastDialog != null) {
            broadcastDialog.dismiss();
        }
        updateGate.onDestroy();
    }

    /**
     * true shows only the spinner and disables pull-to-refresh; false restores the content and
     * pull-to-refresh.
     */
    private void blockUi(boolean state) {
        if (state) {
            refreshLayout.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            block.setVisibility(View.GONE);
        } else {
            refreshLayout.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            block.setVisibility(View.VISIBLE);
        }
    }
}
