/*
 * Installs an APK as an update of the running package through a PackageInstaller session on a
 * worker thread, and routes the result back. install starts the thread. commitSession creates the
 * session, copies the file into it and commits with an IntentSender aimed at
 * AppUpdateInstallReceiver. That receiver calls dispatchInstallStatus, which forwards the status
 * to the single weakly held listener. Failures before the commit reach InstallCallback. Results
 * after the commit arrive only through the broadcast.
 */
package ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.mitavio.scid.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class AppUpdateInstaller
{
	public static final String ACTION_INSTALL_STATUS = "com.mitavio.scid.action.APP_UPDATE_INSTALL_STATUS";

	public static final String EXTRA_STATUS = "app_update_install_status";
	public static final String EXTRA_MESSAGE = "app_update_install_message";
	public static final String EXTRA_CONFIRM_INTENT = "app_update_install_confirm_intent";
	public static final String EXTRA_SHOW_INSTALL_ERROR = "app_update_show_install_error";

	/**
	 * Set by AppUpdateInstallReceiver when a failed install is reported without a listener.
	 */
	static final String PREF_PENDING_INSTALL_ERROR = "pending_app_update_install_error";

	/**
	 * onError runs on the worker thread, not the main thread.
	 */
	public interface InstallCallback
	{
		void onError(Throwable t);
	}

	interface InstallStatusListener
	{
		void onInstallStatus(Intent intent);
	}

	private AppUpdateInstaller()
	{
	}

	/**
	 * Replaces any earlier listener; only one is held at a time.
	 */
	static synchronized void registerInstallStatusListener(InstallStatusListener listener)
	{
		installStatusListener = new WeakReference<>(listener);
	}

	/**
	 * Clears only when the given listener is the current one, so a late unregister from an older
	 * listener cannot remove a newer registration.
	 */
	static synchronized void unregisterInstallStatusListener(InstallStatusListener listener)
	{
		if (installStatusListener.get() == listener)
			installStatusListener.clear();
	}

	/**
	 * The reference is read under the class lock, but the listener is called outside it. Returns
	 * false when no listener is alive or the listener throws a RuntimeException, which lets the
	 * receiver fall back to its own handling.
	 */
	static boolean dispatchInstallStatus(Intent intent)
	{
		InstallStatusListener listener;

		synchronized (AppUpdateInstaller.class)
		{
			listener = installStatusListener.get();
		}

		if (listener == null)
			return false;

		try
		{
			listener.onInstallStatus(intent);
			return true;
		}
		catch (RuntimeException exc)
		{
			Log.e(LOG_TAG, "Cannot deliver install status to activity: " + exc);
			return false;
		}
	}

	/**
	 * Returns at once. The worker keeps only the application context, not the passed context.
	 */
	public static void install(Context context, File apkFile, InstallCallback callback)
	{
		Context appContext = context.getApplicationContext();

		new Thread(() ->
		{
			try
			{
				commitSession(appContext, apkFile);
			}
			catch (Throwable t)
			{
				Log.e(LOG_TAG, "Install session failed: " + t);
				// Any Throwable is reported, Errors included, and always on the worker thread.
				callback.onError(t);
			}
		}, "app-update-install").start();
	}

	private static void commitSession(Context appContext, File apkFile) throws IOException
	{
		PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		// Limits the session to updating this app's own package.
		params.setAppPackageName(appContext.getPackageName());
		int sessionId = installer.createSession(params);
		Log.d(LOG_TAG, "Install session " + sessionId + " created for " + apkFile.getAbsolutePath());

		// The session is closed by try-with-resources after commit. From then on, the outcome is
		// reported only to the IntentSender.
		try (PackageInstaller.Session session = installer.openSession(sessionId))
		{
			writeApkToSession(session, apkFile);
			session.commit(createStatusIntentSender(appContext));
		}
		catch (IOException exc)
		{
			// The session is abandoned on any write or commit failure. RuntimeExceptions are
			// wrapped so callers see a single IOException type.
			abandonSilently(installer, sessionId);
			throw exc;
		}
		catch (RuntimeException exc)
		{
			abandonSilently(installer, sessionId);
			throw new IOException(exc);
		}
	}

	/**
	 * Uses the typed lookup on API 33 and later and the deprecated one before that. Returns null
	 * when the extra is absent or reading it throws.
	 */
	@SuppressWarnings("deprecation")
	public static Intent getIntentExtra(Intent intent, String name)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				return intent.getParcelableExtra(name, Intent.class);

			return intent.getParcelableExtra(name);
		}
		catch (Exception exc)
		{
			Log.e(LOG_TAG, "Cannot read intent extra " + name + ": " + exc);
			return null;
		}
	}

	/**
	 * The declared length comes from the file size. fsync makes the copied bytes durable before
	 * commit reads them.
	 */
	private static void writeApkToSession(PackageInstaller.Session session, File apkFile) throws IOException
	{
		try (InputStream input = new FileInputStream(apkFile);
		     OutputStream output = session.openWrite(SESSION_FILE_NAME, 0, apkFile.length()))
		{
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int read;
			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);
			output.flush();
			session.fsync(output);
		}
	}

	private static IntentSender createStatusIntentSender(Context appContext)
	{
		Intent statusIntent = new Intent(appContext, AppUpdateInstallReceiver.class);

		// FLAG_MUTABLE is required from API 31 so the system can fill in the status extras.
		// FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent across installs.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flags |= PendingIntent.FLAG_MUTABLE;

		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, STATUS_REQUEST_CODE,
																 statusIntent, flags);
		return pendingIntent.getIntentSender();
	}

	/**
	 * Failures are only logged, so the original exception from commitSession still propagates.
	 */
	private static void abandonSilently(PackageInstaller installer, int sessionId)
	{
		try
		{
			installer.abandonSession(sessionId);
		}
		catch (Exception exc)
		{
			Log.e(LOG_TAG, "abandon install session failed: " + exc);
		}
	}

	private static final String LOG_TAG = AppUpdateInstaller.class.getSimpleName();
	private static final int STATUS_REQUEST_CODE = 7301;
	/**
	 * 64 * 1024 = 65536 bytes per read.
	 */
	private static final int COPY_BUFFER_SIZE = 64 * 1024;
	private static final String SESSION_FILE_NAME = "atomswift_update.apk";

	/**
	 * A weak reference lets a registered listener be collected even if it is never unregistered.
	 * The initial empty reference makes get() return null instead of the field being null.
	 */
	private static WeakReference<InstallStatusListener> installStatusListener =
			new WeakReference<>(null);
}
