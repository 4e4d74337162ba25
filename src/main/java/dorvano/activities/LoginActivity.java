/*
 * Signs the user into the cloud account, either through the form or, at start, silently with
 * stored credentials. Both paths run on one background thread and report back through the
 * main-thread handler to onSignInResult, which turns each outcome into the next step: opening the
 * maps list (or answering the caller when EXTRA_RETURN is set), an error snackbar or dialog, a
 * forced password change, a confirmation resend, or the update gate. The inProgress flag is set
 * when a task is queued and cleared when its result is applied, so onResume does not leave the
 * screen while a login runs. The click listener is built in an instance initializer, so it exists
 * before onCreate attaches it to the views.
 */
package dorvano.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import dorvano.model.AtomCloudModel;
import dorvano.v2.AccountState;
import dorvano.v2.ApiError;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudSession;
import dorvano.v2.LoginResult;
import dorvano.v2.LoginService;

import com.mitavio.scid.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ui.MainActivitySingle;
import ui.UIInsets;

import utils.MyUtils;

public class LoginActivity extends AppCompatActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    /* When set, the login returns a result to the caller instead of opening
     * the maps list. */
    public static final String EXTRA_RETURN = "return_after_login";

    /* Allowed length of a new password. */
    private static final int PASSWORD_MIN_LENGTH = 8;
    private static final int PASSWORD_MAX_LENGTH = 128;

    /**
     * Assigned by the instance initializer at the end of the class, which runs when the activity
     * is constructed, before onCreate reads this field.
     */
    private View.OnClickListener onClickListener;
    private EditText inputEmail;
    private EditText inputPassword;
    private Button btnLogin;
    private TextView signUp;
    private TextView restorePassword;
    private ViewGroup inputBlock;
    private ProgressBar progressBar;
    /**
     * Holds the dialog shown last, so onDestroy can dismiss it; each new dialog replaces the
     * reference, so onDestroy dismisses only the one held at that moment.
     */
    private AlertDialog dialog;
    /**
     * Follows this activity's start, stop and destroy calls, and is shown when a login answers
     * UPDATE_REQUIRED.
     */
    private final UpdateGate updateGate = new UpdateGate(this, true);

    /* One thread for the network calls made here. The results are applied
     * back on the main thread. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "cloud-login-ui"));
    /**
     * Results are posted through this handler because the views may only be touched on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /* Set while a background task runs; onResume then stays on this screen. */
    private boolean inProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_fragment);
        // The cloud client gets the application context here, before either login path below can
        // start a request.
        ApiV2.setApplicationContext(getApplicationContext());
        // Called with the context before the argument-free instance() calls used for the saved
        // login here and in runSilentLogin.
        AtomCloudModel.instance(getApplicationContext());

        /* Edge-to-edge: pad the root by the system bars. */
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));

        // The up button is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        inputBlock = findViewById(R.id.inputBlock);
        progressBar = findViewById(R.id.progressBar);
        // Hidden at start; showProgressBar and hideProgressBar swap it with the input block.
        progressBar.setVisibility(View.INVISIBLE);

        signUp = findViewById(R.id.sign_up);
        signUp.setOnClickListener(onClickListener);
        restorePassword = findViewById(R.id.restore_password);
        restorePassword.setOnClickListener(onClickListener);
        findViewById(R.id.nearby).setOnClickListener(onClickListener);
        inputEmail = findViewById(R.id.input_login);
        inputPassword = findViewById(R.id.input_password);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(onClickListener);

        // Only on a fresh start; after recreation, the field keeps the text the user had typed.
        if (savedInstanceState == null) {
            String savedLogin = AtomCloudModel.instance().getLogin();
            if (savedLogin != null)
                inputEmail.setText(savedLogin);
        }

        /* With stored credentials, log in without asking. */
        if (LoginService.canSilentLogin(this))
            runSilentLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Already signed in: go straight on, unless a login is running. */
        if (!inProgress && CloudSession.instance(this).hasToken())
            openMaps();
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
        // Queued tasks are dropped and a running one is interrupted; results posted later return
        // early on the isFinishing/isDestroyed checks in onSignInResult, runResend and
        // onPasswordChangeFailed.
        executor.shutdownNow();
        // Dismissed so that no dialog outlives the activity's window.
        if (dialog != null)
            dialog.dismiss();
        updateGate.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With EXTRA_RETURN, the activity finishes without calling setResult, so the caller
        // receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            /* Opened to return after login: just go back to the caller. */
            if (getIntent().getBooleanExtra(EXTRA_RETURN, false)) {
                finish();
                return true;
            }
            // Otherwise the main screen is opened and this one finishes; the call then falls
            // through to super and returns its value.
            Intent intent = new Intent(this, MainActivitySingle.class);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void validateInput() {
        String login = inputEmail.getText().toString().trim();
        String password = inputPassword.getText().toString();

        /* Empty fields are not sent. */
        if (login.isEmpty()) {
            inputEmail.setError(getString(R.string.login_error_empty_fields));
            return;
        }
        if (password.isEmpty()) {
            inputPassword.setError(getString(R.string.login_error_empty_fields));
            return;
        }

        // The keyboard is hidden before the progress bar replaces the input block.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);

        runSignIn(login, password);
    }

    /* The network call always runs off the main thread: Android rejects it
     * there (NetworkOnMainThreadException). */
    private void runSignIn(String login, String password) {
        Context appContext = getApplicationContext();
        runInBackground(() -> {
            // The account check runs in the same task and only after SUCCESS, so both network
            // calls stay off the main thread and run one after the other.
            LoginResult result = LoginService.signIn(appContext, login, password);
            AccountState account = result.outcome == LoginResult.Outcome.SUCCESS
                    ? LoginService.checkAccount(appContext) : null;
            // The typed password is passed along so that a retry after EMAIL_NOT_CONFIRMED can
            // send it again.
            mainHandler.post(() -> onSignInResult(result, account, login, password, false));
        });
    }

    /* Logs in again with the stored credentials. */
    private void runSilentLogin() {
        Context appContext = getApplicationContext();
        // Read on the main thread before the task starts; it feeds the e-mail check and the resend
        // option if the answer is EMAIL_NOT_CONFIRMED.
        String login = AtomCloudModel.instance().getLogin();
        runInBackground(() -> {
            // A null result means no attempt was made, so outcome is read only after the null
            // check.
            LoginResult result = LoginService.silentLogin(appContext);
            AccountState account = result != null && result.outcome == LoginResult.Outcome.SUCCESS
                    ? LoginService.checkAccount(appContext) : null;
            mainHandler.post(() -> {
                if (result == null) {
                    /* No silent login was made: show the form, or go on if
                     * a token exists. */
                    inProgress = false;
                    hideProgressBar();
                    if (CloudSession.instance(appContext).hasToken())
                        openMaps();
                    return;
                }
                // The password is null here, because a retry after a silent login goes through
                // runSilentLogin again.
                onSignInResult(result, account, login, null, true);
            });
        });
    }

    private void runInBackground(Runnable task) {
        // Set before execute, so an onResume during the task sees it; the main-thread result
        // handlers clear it.
        inProgress = true;
        showProgressBar();
        try {
            // The single-thread executor runs tasks one at a time, in the order they were
            // submitted.
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            /* The executor is already shut down and will not run the task. */
            inProgress = false;
        }
    }

    /* `password` is the one the user typed; null after a silent login. */
    private void onSignInResult(LoginResult result, AccountState account,
                                String login, String password, boolean silent) {
        // Once the activity is going away, the result is dropped, and the progress state is left
        // as it is.
        if (isFinishing() || isDestroyed())
            return;
        // Cleared before the switch so each branch starts with the form shown; branches that start
        // new work set it again through runInBackground.
        inProgress = false;
        hideProgressBar();

        switch (result.outcome) {
            case SUCCESS:
                /* The account is being deleted: tell the user before going
                 * on. */
                if (account != null && account.kind == AccountState.Kind.DELETING) {
                    // The dialog is handed openMaps(result) as the step to continue with, so the
                    // maps are not opened here.
                    dialog = CloudDialogs.showAccountDeleting(this, account.purgeAfter, executor,
                            () -> openMaps(result), null);
                    break;
                }
                openMaps(result);
                break;
            case INVALID_CREDENTIALS:
                // The rejected password is cleared from the field.
                inputPassword.setText("");
                /* A failed silent login gets its own message. */
                showErrorDialog(getString(silent
                        ? R.string.login_silent_failed
                        : R.string.login_error_invalid_credentials));
                break;
            case AMBIGUOUS_LOGIN:
                showAmbiguousLogin();
                break;
            case INVALID_FIELDS:
                showErrorDialog(getString(R.string.login_error_empty_fields));
                break;
            case EMAIL_NOT_CONFIRMED:
                showEmailNotConfirmed(login, password, silent);
                break;
            case PASSWORD_CHANGE_REQUIRED:
                // The token carried in the error is the one runPasswordChange later sends with the
                // new password.
                showPasswordChange(result.error.token, login, silent);
                break;
            case USER_BLOCKED:
                inputPassword.setText("");
                dialog = CloudDialogs.showBlocked(this, result.error);
                break;
            case UPDATE_REQUIRED:
                updateGate.show(true);
                break;
            case RATE_LIMITED: {
                // Seconds are rounded up to whole minutes, with at least 1: 61 s gives (61+59)/60
                // = 2, and 0 s gives 59/60 = 0, which is raised to 1.
                int minutes = Math.max(1, (result.error.retryAfterSec + 59) / 60);
                dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.login_error_rate_limited, minutes))
                        .setPositiveButton(R.string.ok, null)
                        .show();
                break;
            }
            case RETRY_LATER:
                // A null error means no server answer came, so the network message is shown;
                // otherwise the server-unavailable message is shown.
                showErrorDialog(getString(result.error == null
                        ? R.string.login_error_network : R.string.login_error_server_unavailable));
                break;
            default:
                showErrorDialog(getString(R.string.login_error_generic));
                break;
        }
    }

    /* Offers a retry and, when the login looks like an e-mail, resending the
     * confirmation mail. */
    private void showEmailNotConfirmed(String login, String password, boolean silent) {
        // The check uses the login as given, while the resend below sends it trimmed.
        boolean canResend = LoginService.looksLikeEmail(login);
        String message = getString(R.string.email_not_confirmed_msg);
        if (!canResend)
            message += "\n\n" + getString(R.string.email_not_confirmed_use_email);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.email_not_confirmed_title)
                .setMessage(message)
                .setPositiveButton(R.string.login_retry, (d, which) -> {
                    // A retry repeats the kind of attempt that failed: stored credentials after a
                    // silent login, or the typed login and password otherwise.
                    if (silent)
                        runSilentLogin();
                    else
                        runSignIn(login, password);
                })
                .setNegativeButton(R.string.cancel, null);
        // Without an e-mail-like login, the message gets the extra hint above and the dialog has
        // no resend button.
        if (canResend)
            builder.setNeutralButton(R.string.email_not_confirmed_resend,
                    (d, which) -> runResend(login.trim()));
        dialog = builder.show();
    }

    private void runResend(String email) {
        runInBackground(() -> {
            boolean sent = LoginService.resendConfirmation(email);
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed())
                    return;
                // Cleared here because this result does not pass through onSignInResult.
                inProgress = false;
                hideProgressBar();
                if (sent)
                    MyUtils.showGreenSnackbar(getString(R.string.email_not_confirmed_sent), this, true);
                else
                    showErrorDialog(getString(R.string.login_error_network));
            });
        });
    }

    /* The login matches more than one account: let the user correct it in
     * the login field. */
    private void showAmbiguousLogin() {
        inputEmail.requestFocus();
        // The whole login is selected, so typing replaces it.
        inputEmail.selectAll();
        inputEmail.setError(getString(R.string.login_error_ambiguous));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(inputEmail, 0);
    }

    private void showPasswordChange(String token, String login, boolean silent) {
        // On first showing there is no error to display.
        showPasswordChange(token, login, silent, null);
    }

    /* `error` is set when the dialog is shown again after a failed attempt,
     * and is shown on the new password field. */
    private void showPasswordChange(String token, String login, boolean silent, String error) {
        View view = getLayoutInflater().inflate(R.layout.dialog_password_change, null);
        EditText newPassword = view.findViewById(R.id.new_password);
        EditText repeatPassword = view.findViewById(R.id.repeat_password);
        // The reason from the last attempt is shown on the new-password field, and focus is moved
        // there.
        if (error != null) {
            newPassword.setError(error);
            newPassword.requestFocus();
        }

        // The positive listener is null here, because the buttons exist only once the dialog is
        // shown; the real listener is attached in setOnShowListener.
        AlertDialog changeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.password_change_title)
                .setView(view)
                .setPositiveButton(R.string.password_change_save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        /* The click is taken over from the listener: Android would close the
         * dialog on its own, and a rejected password closes nothing. */
        changeDialog.setOnShowListener(d ->
                changeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String password = newPassword.getText().toString();
                    // Both bounds are inclusive: 8 to 128 characters pass, while 7 or 129 are
                    // rejected.
                    if (password.length() < PASSWORD_MIN_LENGTH
                            || password.length() > PASSWORD_MAX_LENGTH) {
                        newPassword.setError(getString(R.string.password_change_length));
                        return;
                    }
                    // The repeat field is compared only once the length check passes, so at most
                    // one field is marked per click.
                    if (!password.equals(repeatPassword.getText().toString())) {
                        repeatPassword.setError(getString(R.string.password_change_mismatch));
                        return;
                    }
                    // Dismissed before the request, so a failure can open a fresh dialog through
                    // onPasswordChangeFailed.
                    changeDialog.dismiss();
                    runPasswordChange(token, login, password, silent);
                }));

        // Stored so onDestroy can dismiss it.
        dialog = changeDialog;
        changeDialog.show();
    }

    private void runPasswordChange(String token, String login, String password, boolean silent) {
        Context appContext = getApplicationContext();
        runInBackground(() -> {
            LoginResult result = LoginService.setNewPassword(appContext, token, login, password);
            AccountState account = result.outcome == LoginResult.Outcome.SUCCESS
                    ? LoginService.checkAccount(appContext) : null;
            mainHandler.post(() -> {
                // Success goes through the normal handler as a form login (silent false) using the
                // new password.
                if (result.outcome == LoginResult.Outcome.SUCCESS)
                    onSignInResult(result, account, login, password, false);
                else
                    onPasswordChangeFailed(result, token, login, silent);
            });
        });
    }

    /* A rejected new password reopens the dialog with the reason; a password
     * equal to the old one is told apart from one of the wrong length. */
    private void onPasswordChangeFailed(LoginResult result, String token, String login, boolean silent) {
        if (isFinishing() || isDestroyed())
            return;
        ApiError error = result.error;
        // No error object means no server answer came.
        if (error == null) {
            inProgress = false;
            hideProgressBar();
            showErrorDialog(getString(R.string.login_error_network));
            return;
        }
        // A 400 with field details reopens the dialog: a password field value of "same" gives the
        // same-password message, and anything else gives the length message.
        if (error.httpCode == 400 && error.fields != null) {
            inProgress = false;
            hideProgressBar();
            showPasswordChange(token, login, silent,
                    "same".equals(error.field("password"))
                            ? getString(R.string.password_change_same)
                            : getString(R.string.password_change_length));
            return;
        }
        /* An expired token or a rejected request: nothing the user can
         * correct in the fields. */
        if (error.httpCode == 410 || error.httpCode == 400) {
            inProgress = false;
            hideProgressBar();
            showErrorDialog(getString(error.httpCode == 410
                    ? R.string.password_change_expired : R.string.login_error_generic));
            return;
        }
        /* Everything else goes through the general handling. */
        onSignInResult(result, null, login, null, silent);
    }

    private void openMaps() {
        openMaps(null);
    }

    /* `login`, when given, carries the session's scope, which is put into
     * the returned result. */
    private void openMaps(LoginResult login) {
        // Guards against a second finish, for example when onResume and a login result both get
        // here.
        if (isFinishing())
            return;
        /* Opened to return after login: answer the caller instead of opening
         * the maps list. */
        if (getIntent().getBooleanExtra(EXTRA_RETURN, false)) {
            Intent result = new Intent();
            // Without a scope, the result is still RESULT_OK, with an empty intent.
            if (login != null && login.scope != null)
                login.scope.putInto(result);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // This screen finishes after starting the maps list.
        startActivity(new Intent(this, MapsListActivity.class));
        finish();
    }

    /* Shows the message as a red snackbar, or a generic one if it is empty. */
    private void showErrorDialog(String error) {
        // A null or whitespace-only message is replaced with the generic one.
        MyUtils.showRedSnackbar(error == null || error.trim().isEmpty() ? getString(R.string.login_error_generic) : error, this, true);
    }

    private void showProgressBar() {
        // INVISIBLE, unlike GONE, keeps the block's space, so the layout does not shift.
        inputBlock.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        inputBlock.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    {
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Views are told apart by id: restore_password and sign_up open site pages built
                // from ApiV2.getSiteUrl() in WebBrowserActivity, and nearby opens NearbyActivity
                // without any login.
                if (view.getId() == R.id.btn_login) {
                    validateInput();
                } else if (view.getId() == R.id.restore_password) {
                    startActivity(new Intent(LoginActivity.this, WebBrowserActivity.class)
                            .putExtra("url", ApiV2.getSiteUrl() + "account/forgot")
                            .putExtra("title", getString(R.string.restore_password)));
                } else if (view.getId() == R.id.sign_up) {
                    startActivity(new Intent(LoginActivity.this, WebBrowserActivity.class)
                            .putExtra("url", ApiV2.getSiteUrl() + "account/register")
                            .putExtra("title", getString(R.string.registration)));
                } else if (view.getId() == R.id.nearby) {
                    startActivity(new Intent(LoginActivity.this, NearbyActivity.class));
                }
            }
        };
    }
}
