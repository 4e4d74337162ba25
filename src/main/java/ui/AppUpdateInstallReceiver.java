/*
 * Receives the PackageInstaller session result broadcast sent to the IntentSender built by
 * AppUpdateInstaller. It repacks the status, message and confirmation intent into an
 * ACTION_INSTALL_STATUS intent and offers it to the listener registered with AppUpdateInstaller.
 * Only when no listener accepts it does the receiver act on its own: it opens the system
 * confirmation screen, or relaunches the app, recording an install error on failure. An aborted
 * install leads to no action.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

public class AppUpdateInstallReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing status extra is treated as a failure.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		Log.d(LOG_TAG, "Install session status=" + status + ", message=" + message);

		// The confirmation intent is only read for STATUS_PENDING_USER_ACTION, so it is null for
		// every other status.
		Intent confirmIntent = status == PackageInstaller.STATUS_PENDING_USER_ACTION
			? AppUpdateInstaller.getIntentExtra(intent, Intent.EXTRA_INTENT) : null;

		Intent statusIntent = new Intent(AppUpdateInstaller.ACTION_INSTALL_STATUS);
		statusIntent.putExtra(AppUpdateInstaller.EXTRA_MESSAGE, message);

		// Downgrading to failure means neither the listener nor the fallback below ever tries to
		// start a null confirmation intent.
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmIntent == null)
		{
			Log.e(LOG_TAG, "Install confirmation intent is missing");
			status = PackageInstaller.STATUS_FAILURE;
		}

		statusIntent.putExtra(AppUpdateInstaller.EXTRA_STATUS, status);
		statusIntent.putExtra(AppUpdateInstaller.EXTRA_CONFIRM_INTENT, confirmIntent);

		// A true result means the listener took the status, so the fallback handling is skipped.
		if (AppUpdateInstaller.dispatchInstallStatus(statusIntent))
			return;

		// Fallback path: if the confirmation screen cannot start, the app is relaunched with the
		// error flag instead.
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
		{
			if (!startConfirmation(context, confirmIntent))
				startApplication(context, true);
		}
		else if (status == PackageInstaller.STATUS_SUCCESS)
			startApplication(context, false);
		else if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
			return;
		else
			startApplication(context, true);
	}

	/**
	 * Returns false instead of throwing when the activity cannot be started. NEW_TASK is needed
	 * because the context here is not an activity.
	 */
	private static boolean startConfirmation(Context context, Intent confirmIntent)
	{
		try
		{
			confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(confirmIntent);
			return true;
		}
		catch (Exception exc)
		{
			Log.e(LOG_TAG, "Cannot show install confirmation: " + exc);
			return false;
		}
	}

	/**
	 * The error flag is written to preferences before the launch is attempted, so it persists even
	 * when no launch intent exists or startActivity throws.
	 */
	private static void startApplication(Context context, boolean showInstallError)
	{
		if (showInstallError)
		{
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.edit()
				.putBoolean(AppUpdateInstaller.PREF_PENDING_INSTALL_ERROR, true)
				.apply();
		}

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null)
		{
			Log.e(LOG_TAG, "Cannot find application launch intent after update");
			return;
		}

		// CLEAR_TOP with SINGLE_TOP reuses an existing top instance of the launch activity instead
		// of stacking a new one.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					   | Intent.FLAG_ACTIVITY_SINGLE_TOP
					   | Intent.FLAG_ACTIVITY_NEW_TASK);

		if (showInstallError)
			launchIntent.putExtra(AppUpdateInstaller.EXTRA_SHOW_INSTALL_ERROR, true);

		try
		{
			context.startActivity(launchIntent);
		}
		catch (Exception exc)
		{
			Log.e(LOG_TAG, "Cannot start application after install status: " + exc);

			// The toast is the only remaining way to report the failed install when the app cannot
			// be relaunched.
			if (showInstallError)
			{
				Toast.makeText(context.getApplicationContext(), R.string.app_update_install_error,
							   Toast.LENGTH_LONG).show();
			}
		}
	}

	private static final String LOG_TAG = AppUpdateInstallReceiver.class.getSimpleName();
}
