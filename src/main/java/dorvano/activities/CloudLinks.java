package dorvano.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dorvano.v2.ApiV2;
import dorvano.v2.CloudAccountScope;

import com.mitavio.scid.Log;

import java.util.List;

/**
 * Открывает ссылку из уведомления: ссылки на треки и ленту уведомлений остаются в приложении,
 * прочие ссылки сайта уходят в браузер, чужие ссылки не открываются.
 */
public final class CloudLinks {
	private static final String TAG = CloudLinks.class.getSimpleName();

	private CloudLinks() {}

	/**
	 * Only https links on the site host are acted on. A null, empty or foreign url opens
	 * MapsListActivity.
	 */
	public static void open(Context context, String url, String trackTitle, boolean newTask, CloudAccountScope scope) {
		Uri uri = url == null || url.isEmpty() ? null : Uri.parse(url);
		if (uri != null && "https".equals(uri.getScheme()) && ApiV2.isSiteHost(uri.getHost())) {
			// Лента уведомлений открывается во встроенном экране.
			if (isNotificationsFeed(uri)) {
				start(context, newTask, new Intent(context, NotificationsActivity.class));
				return;
			}
			TrackLinkActivity.Target target = TrackLinkActivity.parse(uri);
			if (target != null) {
				// Track screens open only while the notification's account is still the current
				// one. Otherwise the maps list opens.
				if (scope != null && scope.isCurrent(context)) {
					// Links with a thread id or token go to TrackLinkActivity with the full uri.
					// Plain track links go straight to the map viewer.
					Intent intent = target.threadId > 0 || target.token != null
						? new Intent(context, TrackLinkActivity.class).setData(uri)
						: new Intent(context, MapViewerActivity.class)
							.putExtra("map_id_server", target.id.longValue())
							.putExtra("title", trackTitle)
							.putExtra("select_t", target.t)
							// url передаётся без фрагмента.
							.putExtra("url", uri.buildUpon().fragment(null).build().toString());
					// The started screen receives the account scope along with the link.
					scope.putInto(intent);
					start(context, newTask, intent);
					return;
				}
				start(context, newTask, new Intent(context, MapsListActivity.class));
				return;
			}
			// Site links that are not tracks or the feed leave the app.
			try {
				openInBrowser(context, uri, newTask);
			} catch (ActivityNotFoundException e) {
				// Браузера нет, открываем AtomCloud.
				start(context, newTask, new Intent(context, MapsListActivity.class));
			}
			return;
		}
		if (uri != null)
			Log.w(TAG, "Notification url not from the site, opening AtomCloud");
		// Ссылку не с сайта не открываем, вместо неё открываем AtomCloud.
		start(context, newTask, new Intent(context, MapsListActivity.class));
	}

	/**
	 * Открывает ссылку в браузере. Явный {@link Intent#setSelector selector} на обычный
	 * https-адрес выбирает браузер, а не экран этого приложения; если он не сработал,
	 * запускается простой {@link Intent#ACTION_VIEW}.
	 *
	 * @param newTask запускать в новой задаче
	 */
	public static void openInBrowser(Context context, Uri uri, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri)
			.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
			.addCategory(Intent.CATEGORY_BROWSABLE));
		try {
			start(context, newTask, intent);
		} catch (ActivityNotFoundException e) {
			// Если трюк с selector не сработал, то пытаемся запустить первый подходящий под ссылку браузер
			start(context, newTask, new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private static void start(Context context, boolean newTask, Intent intent) {
		// A context that is not an Activity, such as a service, can start an activity only with
		// FLAG_ACTIVITY_NEW_TASK.
		if (newTask || !(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static boolean isNotificationsFeed(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Matches exactly /maps/feed#notif. A longer path or any other fragment does not match.
		return segments.size() == 2 && "maps".equals(segments.get(0)) && "feed".equals(segments.get(1))
				&& "notif".equals(uri.getFragment());
	}
}
