/*
 * Turns an https link on the site into a track and opens it in MapViewerActivity. parse accepts
 * only site hosts with a path of the form maps/show, maps/track or maps/t followed by one value,
 * plus an optional t and thread in the fragment; any other link goes to the browser. load fetches
 * the track summary by id or link token on a background thread and posts the outcome to the main
 * thread, where the scope is checked again before the track opens or an error dialog appears. The
 * scope comes from saved state, else from the intent, else from the current account on first
 * creation.
 */
package dorvano.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import dorvano.v2.ApiError;
import dorvano.v2.ApiException;
import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;
import dorvano.v2.dto.TrackSummary;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import retrofit2.Response;

import ui.UIInsets;

public class TrackLinkActivity extends AppCompatActivity {
	private static final String TAG = TrackLinkActivity.class.getSimpleName();
	/**
	 * A single thread runs one request at a time; it is shut down in onDestroy, and any later
	 * submission is rejected.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "cloud-track-link"));
	private final Handler main = new Handler(Looper.getMainLooper());
	private CloudAccountScope scope;
	private Uri uri;
	private Target target;
	private AlertDialog dialog;
	/**
	 * Set by the dialog buttons and read by the dismiss listener to choose between reloading,
	 * staying open and finishing.
	 */
	private boolean retrying;
	private boolean downloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiV2.setApplicationContext(getApplicationContext());
		// After recreation the saved scope wins, so the activity keeps the account it started
		// with; the current account is captured only on first creation when the intent carries
		// none.
		scope = savedInstanceState != null ? CloudAccountScope.from(savedInstanceState) : CloudAccountScope.from(getIntent());
		if (scope == null && savedInstanceState == null) scope = CloudAccountScope.capture(this);
		if (!checkScope()) return;
		uri = getIntent().getData();
		target = parse(uri);
		if (target == null) {
			if (uri != null) {
				Log.i(TAG, "Link not handled in the app, opening the browser");
				CloudLinks.openInBrowser(this, uri, false);
			}
			finish();
			return;
		}
		setContentView(R.layout.track_link_activity);
		UIInsets.applySystemBarsPadding(findViewById(R.id.root));
		load();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the scope makes a recreated activity check the same scope instead of capturing a
		// new one.
		if (scope != null) scope.putInto(outState);
	}

	private boolean checkScope() {
		if (scope != null && scope.isCurrent(this)) return true;
		Toast.makeText(this, R.string.discussions_unavailable, Toast.LENGTH_SHORT).show();
		finish();
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		executor.shutdownNow();
		// The listener is cleared before dismissing, so dismissal during destroy neither reloads
		// nor calls finish.
		if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); }
	}

	static Target parse(Uri uri) { return uri != null && "https".equals(uri.getScheme()) && ApiV2.isSiteHost(uri.getHost()) ? trackTarget(uri) : null; }

	/**
	 * For "/maps/track/42#t=1500&thread=9" this gives id 42, t 1500 and threadId 9, and
	 * "/maps/t/Ab_c" gives token "Ab_c". A "show" value that is all digits becomes an id,
	 * otherwise it must be a valid token. Digit limits of 18 keep the values within a long.
	 * Fragment entries that fail their pattern are ignored, and a repeated entry overwrites the
	 * earlier one.
	 */
	static Target trackTarget(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 3 || !"maps".equals(segments.get(0))) return null;
		String value = segments.get(2);
		Target result = new Target();
		switch (segments.get(1)) {
			case "show":
				if (value.matches("\\d{1,18}")) result.id = Long.parseLong(value);
				else if (value.matches("[A-Za-z0-9_-]{1,128}")) result.token = value;
				else return null;
				break;
			case "track":
				if (!value.matches("\\d{1,18}")) return null;
				result.id = Long.parseLong(value);
				break;
			case "t":
				if (!value.matches("[A-Za-z0-9_-]{1,128}")) return null;
				result.token = value;
				break;
			default:
				return null;
		}
		String fragment = uri.getFragment();
		// An entry without '=' gets an empty parameter, which matches neither pattern.
		if (fragment != null) for (String item : fragment.split("&")) {
			int equals = item.indexOf('=');
			String name = equals < 0 ? item : item.substring(0, equals);
			String parameter = equals < 0 ? "" : item.substring(equals + 1);
			if ("t".equals(name) && parameter.matches("\\d{1,15}")) result.t = Long.parseLong(parameter);
			if ("thread".equals(name) && parameter.matches("\\d{1,18}")) result.threadId = Long.parseLong(parameter);
		}
		return result;
	}

	private void load() {
		// execute throws RejectedExecutionException once the executor is shut down, and the load
		// is then dropped.
		try { executor.execute(() -> {
		TrackSummary summary = null;
		Exception error = null;
		try {
			Response<TrackSummary> response = target.id != null
				? ApiV2.getService().getTrack(target.id, scope).execute()
				: ApiV2.getService().getLinkTrack(target.token, scope).execute();
			summary = response.body();
			// A non-success status or an empty body both become an ApiException built from the
			// response.
			if (!response.isSuccessful() || summary == null) throw new ApiException(ApiError.from(response));
		} catch (Exception exception) {
			error = exception;
		}
		TrackSummary result = summary;
		Exception failure = error;
		main.post(() -> {
			// The activity may have closed, or the account may have changed, while the request
			// ran.
			if (isFinishing() || isDestroyed() || !checkScope()) return;
			if (failure != null) showError(failure);
			else open(result);
		});
		}); } catch (RejectedExecutionException ignored) {}
	}

	private void open(TrackSummary summary) {
		Log.i(TAG, "Link opens track " + summary.id +
			(target.token != null ? " by link token" : "") + (target.threadId > 0L ? ", with discussion" :
			(target.t >= 0L ? ", point at t" : "")));
		Intent intent = new Intent(this, MapViewerActivity.class)
			.putExtra("map_id_server", summary.id)
			.putExtra("title", summary.title)
			.putExtra("author", author(summary))
			.putExtra("url", uri.buildUpon().fragment(null).build().toString());
		scope.putInto(intent);
		// The link token is passed on only for tracks that are not public.
		if (target.token != null && !"public".equals(summary.visibility)) intent.putExtra("link_token", target.token);
		if (scope.accountId > 0L && summary.author != null && summary.author.id == scope.accountId) intent.putExtra("own_track", true);
		// A thread id takes precedence over t, so only one of them is forwarded.
		if (target.threadId > 0L) intent.putExtra("thread_id", target.threadId);
		else if (target.t >= 0L) intent.putExtra("select_t", target.t);
		startActivity(intent);
		finish();
	}

	/**
	 * Prefers the trimmed display name, then "@" plus the username, else returns null.
	 */
	private static String author(TrackSummary summary) {
		if (summary.author == null) return null;
		if (summary.author.name != null && !summary.author.name.trim().isEmpty()) return summary.author.name.trim();
		return summary.author.username != null ? "@" + summary.author.username : null;
	}

	/**
	 * Builds one of three dialogs: no network with retry, update required with download, or a
	 * general failure with an option to open the site.
	 */
	private void showError(Exception error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (ApiV2.isNoNetwork(error))
			builder.setTitle(R.string.cloud_no_network).setMessage(R.string.cloud_no_network_text)
				.setPositiveButton(R.string.retry, (d, w) -> retrying = true);
		else if (ApiV2.isUpdateRequired(error))
			builder.setTitle(R.string.update_required_title).setMessage(R.string.update_required_text)
				.setPositiveButton(R.string.update_required_download, (d, w) -> { downloading = true; UpdateGate.download(this, this::finish); })
				.setNeutralButton(R.string.track_link_open_site, (d, w) -> CloudLinks.openInBrowser(this, uri, false));
		else {
			// Errors that are not ApiExceptions get code 0, which is logged by exception class
			// instead.
			int code = error instanceof ApiException ? ((ApiException) error).error.httpCode : 0;
			Log.i(TAG, "Link track failed: " + (code > 0 ? "HTTP " + code : error.getClass().getSimpleName()));
			builder.setTitle(code == 404 ? R.string.track_link_not_found : R.string.track_link_failed)
				.setPositiveButton(R.string.track_link_open_site, (d, w) -> CloudLinks.openInBrowser(this, uri, false));
			if (code != 404) builder.setMessage(error instanceof ApiException && ((ApiException) error).error.error != null
				? ((ApiException) error).error.error : "HTTP " + code);
		}
		dialog = builder.setNegativeButton(R.string.qr_login_close, null)
			// Retry reloads, a pending download keeps the activity, anything else closes it.
			.setOnDismissListener(d -> { if (downloading) return; if (retrying) { retrying = false; load(); } else finish(); })
			.show();
	}

	/**
	 * trackTarget sets either id or token, never both, and t and threadId stay -1 when the
	 * fragment lacks them.
	 */
	static final class Target {
		Long id;
		String token;
		long t = -1L;
		long threadId = -1L;
	}
}
