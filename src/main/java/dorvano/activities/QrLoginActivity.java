/*
 * Runs a three-panel flow (entry, progress, confirm) that lets the signed-in device allow or deny
 * a pending browser login. A scanned token, a link token or a typed code goes through startScan.
 * Without a session it first opens the sign-in screen and keeps the inputs so loginLauncher can
 * resume. Otherwise it calls QrLoginService.scan on a single background thread and posts the
 * result to the main thread. The seq counter is the shared guard: each posted result compares the
 * value it captured, so results from superseded actions, a back press or a destroyed activity are
 * dropped. On success a one-second ticker counts down to the request's expiry, and approve or deny
 * finishes the activity or maps the HTTP error to a message, dialog or new sign-in.
 */
package dorvano.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import dorvano.v2.ApiError;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudSession;
import dorvano.v2.QrLoginService;
import dorvano.v2.TrackMatcher;
import dorvano.v2.dto.QrLoginRequest;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ui.UIInsets;

/**
 * Confirms a browser login on the site from this device.
 *
 * The login request is reached in three ways: by scanning the QR code, by typing the code shown in
 * the browser, or by opening an {@code atomswift://} link. Each way goes through the server scan,
 * after which the request details are shown and the user can allow or deny the login.
 */
public class QrLoginActivity extends AppCompatActivity {

    private static final String TAG = QrLoginActivity.class.getSimpleName();

    /**
     * Route tags, one per way in; passed to QrLoginService.scan as via, logged, and kept in
     * pendingVia.
     */
    private static final String VIA_SCAN = "scan";
    private static final String VIA_CODE = "code";
    private static final String VIA_LINK = "link";

    /**
     * One worker thread, so scan and decision calls run one at a time off the main thread.
     * onDestroy shuts it down, after which run() drops new tasks.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-qr-login"));
    /**
     * Background results and the countdown are posted through this handler so UI work stays on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Receives the start, stop and destroy lifecycle calls, and commonError shows it on HTTP 426.
     */
    private final UpdateGate updateGate = new UpdateGate(this, true);

    /**
     * One shared Runnable instance, so removeCallbacks(tick) cancels exactly the pending repost
     * before a new one is queued.
     */
    private final Runnable tick = this::tick;

    // ---- UI ----
    private View entry, progress, confirm, decision;
    private TextView error, confirmTitle, browser, ip, shownAt, userAgent, countdown;
    private EditText code;
    private Button approve, deny, close;

    // ---- State ----
    /** Opened from an atomswift:// link. */
    private boolean fromLink;
    /** A bumped counter: an older, still-running scan/decision result must not get through. */
    private int seq;
    /**
     * True while an approve or deny call is in flight; decide ignores further taps until the
     * posted result resets it.
     */
    private boolean deciding;

    // The request we're approving (not yet confirmed) and its clock.
    private QrLoginRequest request;
    /**
     * Expiry on the SystemClock.elapsedRealtime scale. timedOut sets it to 0, so decide rejects
     * any later tap.
     */
    private long deadline;

    /** The token/code we'll finish the scan with once we're signed in on the device. */
    private String pendingToken;
    /**
     * Exactly one of pendingToken and pendingCode is set per route: the code route passes a null
     * token and the other routes a null code.
     */
    private String pendingCode;
    /**
     * Non-null once startScan has run; loginLauncher uses this to decide whether there is a scan
     * to resume.
     */
    private String pendingVia;

    /**
     * Only the most recent dialog is kept, so onDestroy dismisses that one.
     */
    private AlertDialog dialog;

    private enum Panel { ENTRY, PROGRESS, CONFIRM }

    /**
     * Starts disabled; show() enables it only on the confirm panel and never when the activity
     * came from a link.
     */
    private final OnBackPressedCallback backToEntry = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // Back from the confirmation returns to the entry panel instead of closing the activity.
            seq++;
            // With request cleared, tick() stops at its null check even if a callback is already
            // running.
            request = null;
            main.removeCallbacks(tick);
            show(Panel.ENTRY);
        }
    };

    /* ---------------- Launchers ---------------- */

    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                // null when the scan was cancelled.
                onScanned(result.getContents());
            });

    /**
     * Granted leads straight to the scanner; a refusal goes to onCameraDenied for a rationale or
     * the settings dialog.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startScanner();
                else onCameraDenied();
            });

    private final ActivityResultLauncher<Intent> loginLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                CloudSession session = CloudSession.instance(this);
                // A session token alone is not enough: pendingVia must show that a scan was
                // started, and startScan then resumes it with the same stored arguments.
                if (session.hasToken() && pendingVia != null) {
                    // Signed in: resume the pending scan.
                    startScan(pendingToken, pendingCode, pendingVia);
                } else if (fromLink) {
                    // Sign-in abandoned after opening a link: nothing to return to.
                    finish();
                } else {
                    // The user backed out of the sign-in screen - back to the entry panel.
                    show(Panel.ENTRY);
                }
            });

    /* ---------------- Lifecycle ---------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other ApiV2 use, including getSiteUrl below.
        ApiV2.setApplicationContext(getApplicationContext());
        setContentView(R.layout.qr_login_activity);
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));
        setTitle(R.string.qr_login_title);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getOnBackPressedDispatcher().addCallback(this, backToEntry);

        entry = findViewById(R.id.qr_entry);
        progress = findViewById(R.id.qr_progress);
        confirm = findViewById(R.id.qr_confirm);
        decision = findViewById(R.id.qr_decision);
        error = findViewById(R.id.qr_error);
        code = findViewById(R.id.qr_code);
        confirmTitle = findViewById(R.id.qr_confirm_title);
        browser = findViewById(R.id.qr_browser);
        ip = findViewById(R.id.qr_ip);
        shownAt = findViewById(R.id.qr_shown_at);
        userAgent = findViewById(R.id.qr_user_agent);
        countdown = findViewById(R.id.qr_countdown);
        approve = findViewById(R.id.qr_approve);
        deny = findViewById(R.id.qr_deny);
        close = findViewById(R.id.qr_close);

        // The site's login page, named in the intro text.
        String site = Uri.parse(ApiV2.getSiteUrl()).getHost() + "/account/login";
        TextView intro = findViewById(R.id.qr_intro);
        intro.setText(getString(R.string.qr_login_intro, site));

        findViewById(R.id.qr_scan).setOnClickListener(v -> launchScanner());
        findViewById(R.id.qr_continue).setOnClickListener(v -> submitCode());
        code.setOnEditorActionListener((v, actionId, event) -> {
            // Only ACTION_DOWN counts, so one hardware Enter press does not submit twice on key
            // down and key up.
            boolean enter = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (actionId == EditorInfo.IME_ACTION_GO || enter) {
                submitCode();
                return true;
            }
            return false;
        });
        // Toggles the raw user agent line; onScanResult hides it and shows this toggle only when a
        // user agent is present.
        findViewById(R.id.qr_details).setOnClickListener(v ->
                userAgent.setVisibility(userAgent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        approve.setOnClickListener(v -> decide(true));
        deny.setOnClickListener(v -> decide(false));
        close.setOnClickListener(v -> finish());

        // Opened from an atomswift:// link.
        Uri data = getIntent().getData();
        // The scheme is compared case-sensitively; any other intent data falls through to the
        // entry panel.
        if (data != null && "atomswift".equals(data.getScheme())) {
            // A null result means the link's t parameter was not accepted, and the activity closes
            // without starting a scan.
            String linkToken = QrLoginService.linkToken(data.getQueryParameter("t"));
            if (linkToken == null) {
                Log.w(TAG, "QR link without a valid token ignored");
                finish();            // a link without a valid token - we don't touch it
                return;
            }
            // Set before startScan so the sign-in callback, the back handler and
            // showAccountProblem all see the link route.
            fromLink = true;
            startScan(linkToken, null, VIA_LINK);
        } else {
            show(Panel.ENTRY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateGate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateGate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bumping seq turns any result already posted to the main queue into a no-op after
        // destroy.
        seq++;
        main.removeCallbacks(tick);
        // shutdownNow attempts to interrupt the running call; later run() calls hit
        // RejectedExecutionException and are ignored.
        executor.shutdownNow();
        updateGate.onDestroy();
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ---------------- Code entry ---------------- */

    /** Starts the scanner, asking for the camera permission first if it isn't granted. */
    private void launchScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    /** Camera refused: explain why it's needed, or offer the app settings when denied permanently. */
    private void onCameraDenied() {
        // The code treats a false rationale flag after a refusal as a permanent denial and offers
        // the app settings screen.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showEntryError(getString(R.string.qr_login_camera_needed));
            return;
        }
        Log.i(TAG, "QR login: camera denied permanently");
        // Stored so onDestroy can dismiss it.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.qr_login_camera_title)
                .setMessage(R.string.qr_login_camera_text)
                .setPositiveButton(R.string.qr_login_camera_settings, (d, which) -> {
                    // Catches failures such as no activity handling the settings intent; the
                    // dialog then simply closes.
                    try {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    } catch (RuntimeException ignore) {
                        // The settings screen couldn't be opened.
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void startScanner() {
        // Restricted to QR codes, silent, with rotation left free.
        ScanOptions options = new ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt(getString(R.string.qr_login_scan_prompt))
                .setBeepEnabled(false)
                .setOrientationLocked(false);
        scanLauncher.launch(options);
    }

    private void onScanned(String contents) {
        if (contents == null) return;     // Scan cancelled - we stay on the entry panel.
        // A null result means the content is not a login QR code, so the user gets an error
        // instead of a scan.
        String token = QrLoginService.qrToken(contents);
        if (token == null) {
            showEntryError(getString(R.string.qr_login_not_atomcloud));
            return;
        }
        startScan(token, null, VIA_SCAN);
    }

    private void submitCode() {
        // Surrounding spaces are trimmed before validation, so a pasted code with padding is still
        // accepted.
        String entered = code.getText().toString().trim();
        if (!QrLoginService.isCode(entered)) {
            showEntryError(getString(R.string.qr_login_code_invalid));
            return;
        }
        // Hide the keyboard before the scan.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The input method manager may be null; the scan then starts without hiding the keyboard.
        if (imm != null) imm.hideSoftInputFromWindow(code.getWindowToken(), 0);
        startScan(null, entered, VIA_CODE);
    }

    /* ---------------- Scan ---------------- */

    /** Sends the scan to the server; without a session, signs in first and resumes afterwards. */
    private void startScan(String token, String pendingEntered, String via) {
        // Stored before the session check so the login callback can repeat this call with the same
        // arguments.
        pendingToken = token;
        pendingCode = pendingEntered;
        pendingVia = via;
        CloudSession session = CloudSession.instance(this);
        if (!session.hasToken()) {
            // The sign-in screen is opened with return_after_login set, and its result is handled
            // by loginLauncher.
            loginLauncher.launch(new Intent(this, LoginActivity.class)
                    .putExtra("return_after_login", true));
            return;
        }

        // Each scan claims a new seq value; only a result whose captured value still matches is
        // applied.
        int my = ++seq;
        show(Panel.PROGRESS);
        // This local copy shadows the EditText field named code inside the lambda.
        String code = pendingEntered;
        run(() -> {
            QrLoginService.Scan scan;
            Exception failure = null;
            // Any exception is caught here and handed to the main thread, so a failing call never
            // ends the worker silently.
            try {
                scan = QrLoginService.scan(token, code, via);
            } catch (Exception e) {
                scan = null;
                failure = e;
            }
            // Effectively final copies, so the main-thread lambda can capture them.
            QrLoginService.Scan result = scan;
            Exception error = failure;
            main.post(() -> {
                // The check is repeated on the main thread, where seq is only ever changed.
                if (my != seq || isFinishing()) return;   // Superseded by a newer action or finishing.
                if (error != null) onScanError(error);
                else onScanResult(result);
            });
        });
    }

    private void onScanResult(QrLoginService.Scan scan) {
        request = scan.request;
        Log.i(TAG, "QR login: scan ok, via " + pendingVia + ", site " + request.site);

        // Remaining lifetime is measured against the server's clock and counted down on the
        // monotonic clock.
        Long expiresAt = TrackMatcher.parseIso(request.expiresAt);
        // Expiry is measured against the server's clock, so a wrong device clock does not matter.
        // Expiry 10:00:30 with server time 10:00:00 gives 30000 ms left. An unparsable expiry
        // falls back to 60 s, and a negative value is clamped to 0, so the first tick times out at
        // once.
        long left = expiresAt != null ? expiresAt - scan.serverNowMs : 60_000L;
        deadline = SystemClock.elapsedRealtime() + Math.max(0L, left);

        confirmTitle.setText(getString(R.string.qr_login_confirm_title,
                request.site != null ? request.site : ""));
        browser.setText((request.browser != null ? request.browser : getString(R.string.qr_login_unknown_browser))
                + " · " + (request.os != null ? request.os : getString(R.string.qr_login_unknown_os)));
        ip.setText(getString(R.string.qr_login_ip, request.ip != null ? request.ip : "—"));
        Long createdAt = TrackMatcher.parseIso(request.createdAt);
        shownAt.setText(createdAt != null
                ? getString(R.string.qr_login_shown_at, timeOfDay(createdAt)) : "");
        shownAt.setVisibility(createdAt != null ? View.VISIBLE : View.GONE);
        userAgent.setText(request.userAgent != null ? request.userAgent : "");
        userAgent.setVisibility(View.GONE);            // behind the details toggle
        ((View) findViewById(R.id.qr_details)).setVisibility(
                request.userAgent != null ? View.VISIBLE : View.GONE);

        // Resets the controls a previous request's timeout may have changed (decision hidden,
        // close shown).
        deciding = false;
        decision.setVisibility(View.VISIBLE);
        approve.setEnabled(true);
        deny.setEnabled(true);
        close.setVisibility(View.GONE);
        show(Panel.CONFIRM);
        // Starts the countdown, which then reposts itself every second.
        tick();
    }

    private void onScanError(Exception failure) {
        // No network is checked first, before the ApiException branches.
        if (ApiV2.isNoNetwork(failure)) {
            showEntryError(getString(R.string.cloud_no_network_text));
            return;
        }
        if (!(failure instanceof ApiException)) {
            Log.w(TAG, "QR login: scan failed: " + failure.getClass().getSimpleName());
            showEntryError(getString(R.string.qr_login_failed, failure.getClass().getSimpleName()));
            return;
        }
        ApiError error = ((ApiException) failure).error;
        Log.i(TAG, "QR login: scan HTTP " + error.httpCode + " " + error.error);
        switch (error.httpCode) {
            // After sign-in, loginLauncher resumes the scan because pendingVia is already set.
            case 401:
                // The session is no longer valid: sign in again.
                loginLauncher.launch(new Intent(this, LoginActivity.class)
                        .putExtra("return_after_login", true));
                return;
            case 403:
                if (error.is("qr_other_device")) {
                    showEntryError(getString(R.string.qr_login_other_device));
                } else {
                    showAccountProblem(error);
                }
                return;
            // 410 means the request has expired on the server.
            case 410:
                showEntryError(getString(R.string.qr_login_expired));
                return;
            default:
                // Other codes, including 426, 429 and 5xx, go through commonError.
                showEntryError(commonError(error));
        }
    }

    /* ---------------- Decision ---------------- */

    private void decide(boolean approved) {
        // Ignored with no request, while a call is in flight, or once the deadline has passed,
        // including 0 after a timeout.
        if (request == null || deciding || SystemClock.elapsedRealtime() >= deadline) return;
        deciding = true;
        approve.setEnabled(false);
        deny.setEnabled(false);
        String id = request.id;
        // seq is read, not bumped: a back press or onDestroy can still invalidate this result, but
        // the decision itself supersedes nothing.
        int my = seq;
        run(() -> {
            Exception failure = null;
            try {
                if (approved) QrLoginService.approve(id);
                else QrLoginService.deny(id);
            } catch (Exception e) {
                failure = e;
            }
            Exception error = failure;
            main.post(() -> {
                if (my != seq || isFinishing()) return;
                // Reset before branching so a failed call allows another attempt.
                deciding = false;
                if (error == null) {
                    Log.i(TAG, "QR login: " + (approved ? "approved" : "denied"));
                    // The application context is used because the activity finishes right after
                    // the toast is shown.
                    Toast.makeText(getApplicationContext(),
                            approved ? R.string.qr_login_done : R.string.qr_login_denied,
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    onDecideError(error);
                }
            });
        });
    }

    private void onDecideError(Exception failure) {
        // 410: the request has expired.
        if (failure instanceof ApiException && ((ApiException) failure).error.httpCode == 410) {
            timedOut();
            return;
        }
        // Buttons come back for a retry before the message is chosen.
        approve.setEnabled(true);
        deny.setEnabled(true);

        final String text;
        if (ApiV2.isNoNetwork(failure)) {
            text = getString(R.string.cloud_no_network_text);
        } else if (failure instanceof ApiException) {
            ApiError error = ((ApiException) failure).error;
            Log.i(TAG, "QR login: decision HTTP " + error.httpCode + " " + error.error);
            // Both 401 and 403 go to showAccountProblem, which picks between the deleting dialog,
            // the blocked dialog or a new sign-in.
            if (error.httpCode == 403 || error.httpCode == 401) {
                showAccountProblem(error);
                return;
            }
            text = commonError(error);
        } else {
            text = getString(R.string.qr_login_failed, failure.getClass().getSimpleName());
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /* ---------------- Ticker ---------------- */

    private void tick() {
        // Clears any queued tick first, so a call from onScanResult never runs alongside an older
        // repost.
        main.removeCallbacks(tick);
        if (request == null) return;
        long leftMs = deadline - SystemClock.elapsedRealtime();
        if (leftMs <= 0) {
            timedOut();
            return;
        }
        // Rounds up: 61001 ms gives 62 s, shown as 1:02, and 1 ms gives 0:01, so 0:00 never shows
        // while time remains.
        long sec = (leftMs + 999) / 1000;
        countdown.setText(getString(R.string.qr_login_time_left,
                String.format(java.util.Locale.US, "%d:%02d", sec / 60, sec % 60)));
        main.postDelayed(tick, 1000);
    }

    private void timedOut() {
        main.removeCallbacks(tick);
        // Zero makes decide's deadline check fail for any later tap.
        deadline = 0;
        countdown.setText(R.string.qr_login_timed_out);
        decision.setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
    }

    /* ---------------- Common/UI ---------------- */

    /** Message for errors shared by the scan and the decision. */
    private String commonError(ApiError error) {
        switch (error.httpCode) {
            case 426:
                // The update gate is shown, and the returned text is used too.
                updateGate.show(true);
                return getString(R.string.update_required_text);
            case 429:
                // Retry-after in seconds is rounded up to minutes with a minimum of 1: 61 s gives
                // (61+59)/60 = 2, and 0 s gives 0, raised to 1.
                return getString(R.string.qr_login_too_many, Math.max(1, (error.retryAfterSec + 59) / 60));
            case 503:
                return getString(R.string.qr_login_later);
            default:
                // Every other 5xx gets the same try-later text as 503.
                if (error.httpCode >= 500) return getString(R.string.qr_login_later);
                return getString(R.string.qr_login_failed,
                        error.error != null ? error.error : "HTTP " + error.httpCode);
        }
    }

    /** Account problems: the account is being deleted ({@code account_deleting}), blocked (403),
     *  or the session is gone. */
    private void showAccountProblem(ApiError error) {
        show(Panel.ENTRY);
        // Only link-opened screens close after the dialog; otherwise the user stays on the entry
        // panel.
        Runnable finishAfter = fromLink ? this::finish : null;
        if (error.is("account_deleting")) {
            // The shared executor is handed to the dialog helper along with the finish callback.
            dialog = CloudDialogs.showAccountDeleting(this, null, executor, finishAfter, null);
        } else if (error.httpCode == 403) {
            // When opened from a link, close once the dialog is dismissed.
            dialog = CloudDialogs.showBlocked(this, error);
            if (finishAfter != null) dialog.setOnDismissListener(d -> finishAfter.run());
        } else {
            // The remaining cases, such as 401 from a decision, lead to a new sign-in handled by
            // loginLauncher.
            loginLauncher.launch(new Intent(this, LoginActivity.class)
                    .putExtra("return_after_login", true));
        }
    }

    private void show(Panel panel) {
        entry.setVisibility(panel == Panel.ENTRY ? View.VISIBLE : View.GONE);
        progress.setVisibility(panel == Panel.PROGRESS ? View.VISIBLE : View.GONE);
        confirm.setVisibility(panel == Panel.CONFIRM ? View.VISIBLE : View.GONE);
        // Back returns to the entry panel only from the confirmation, and not when opened from a link.
        backToEntry.setEnabled(panel == Panel.CONFIRM && !fromLink);
        // Leaving the confirm panel stops the countdown.
        if (panel != Panel.CONFIRM) main.removeCallbacks(tick);
        // Entering the entry panel hides any stale error; showEntryError sets its text only after
        // this call.
        if (panel == Panel.ENTRY) error.setVisibility(View.GONE);
    }

    private void showEntryError(String text) {
        show(Panel.ENTRY);
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    private String timeOfDay(long millis) {
        // Formats in the default time zone; the US locale keeps the digits ASCII.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    private void run(Runnable task) {
        try {
            // After onDestroy's shutdownNow this throws, and the task is dropped because nothing
            // is left to update.
            executor.execute(task);
        } catch (RejectedExecutionException ignore) {
            // We're closing - the executor has already been shut down on destroy.
        }
    }
}
