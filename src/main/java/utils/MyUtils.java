/*
 * Collects static helpers for the app: color gradients, bit tests, code-to-text mappings, signal
 * and accuracy formatting, location fix comparison, locale selection, colored snackbars,
 * permission checks, storage volume listing and menu icon tinting. getLocale supplies the locale
 * that getLocalizedContext applies, and isBetterLocation and isNewerLocation both fall back on
 * isCandidateNewer to compare timestamps. Both Activity snackbar overloads route through
 * showActivitySnackbar. When called off the main thread, the Fragment snackbar overloads re-post
 * themselves to the main looper, and they fall back to a Toast when the fragment has no view.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.mitavio.scid.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyUtils
{
	/**
	 * Sixteen-step gradient running from blue through cyan, green and yellow to red, with index 0
	 * at the blue end.
	 */
	public static int[] ColorMap = new int[] { Color.rgb(1, 47, 255), Color.rgb(0, 96, 255), Color.rgb(0, 142, 254), Color.rgb(1, 190, 254), Color.rgb(0, 237, 255), Color.rgb(30, 255, 223), Color.rgb(79, 254, 175), Color.rgb(126, 255, 128), Color.rgb(175, 255, 78), Color.rgb(224, 255, 30), Color.rgb(254, 237, 1), Color.rgb(255, 190, 0), Color.rgb(255, 142, 1), Color.rgb(255, 95, 1), Color.rgb(255, 47, 0), Color.rgb(254, 0, 0), };

	/**
	 * Finer thirty-two-step gradient over the same blue-to-red range.
	 */
	public static int[] ColorMap32 = new int[] { Color.rgb(3, 25, 255), Color.rgb(1, 47, 255), Color.rgb(1, 71, 255), Color.rgb(0, 96, 255), Color.rgb(1, 117, 255), Color.rgb(0, 142, 254), Color.rgb(1, 166, 255), Color.rgb(1, 190, 255), Color.rgb(2, 214, 254), Color.rgb(1, 238, 254), Color.rgb(9, 254, 249), Color.rgb(38, 251, 219), Color.rgb(56, 255, 200), Color.rgb(79, 254, 175), Color.rgb(103, 255, 152), Color.rgb(126, 255, 128), Color.rgb(151, 255, 104), Color.rgb(175, 255, 78), Color.rgb(198, 255, 54), Color.rgb(224, 255, 30), Color.rgb(249, 254, 12), Color.rgb(255, 238, 6), Color.rgb(255, 214, 0), Color.rgb(255, 190, 0), Color.rgb(255, 166, 0), Color.rgb(255, 142, 1), Color.rgb(255, 119, 1), Color.rgb(255, 95, 1), Color.rgb(255, 71, 0), Color.rgb(255, 47, 0), Color.rgb(255, 21, 2), Color.rgb(255, 1, 3), };

	/**
	 * Bits are counted from 0 at the least significant end, so isBitSet(5, 2) is true because 5 is
	 * binary 101; a bit of 32 or more wraps, since Java masks int shift counts to five bits.
	 */
	public static boolean isBitSet(int value, int bit)
	{
		return (value & (1 << bit)) != 0;
	}

	/**
	 * Maps the numeric device codes 1 to 8 to display names; any other code, including 0 and
	 * negatives, yields "Unknown device".
	 */
	public static String getDeviceName(int device)
	{
		switch(device)
		{
			case 1:
				return "AtomTag";
			case 2:
				return "AtomSwift";
			case 3:
				return "AtomFast";
			case 4:
				return "AtomStart";
			case 5:
				return "AtomGamma";
			case 6:
				return "RadiaCode";
			case 7:
				return "AtomSpectra";
			case 8:
				return "Obsidian";


			default:
				return "Unknown device";
		}
	}

	/*
	 * Get signal quality in percent from RSSI
	 */
	public static int getQuality(long dBm)
	{
		// 0 dBm is treated like a missing reading. Between -100 and -50 the scale is linear at two
		// percent per dB, so -75 dBm gives (-75 + 100) * 2 = 50; positive nonzero values land in
		// the >= -50 branch and report 100.
		if(dBm <= -100 || dBm == 0) // unknown
			return 0;
		else if(dBm >= -50)
			return 100;
		else
			return (int)((dBm + 100) * 2); // -50dBm to -100dBm
	}

	/**
	 * Unlisted modes return an empty string, never null.
	 */
	public static String getSearchMode(int mode)
	{
		String sm = "";
		switch(mode)
		{
			case 0:
				sm = "fast";
				break;
			case 1:
				sm = "medium";
				break;
			case 2:
				sm = "slow";
				break;
		}
		return sm;
	}

	/*
	 * Format accuracy meters string
	 */
	public static String formatAccuracy(Context context, double accuracy_m)
	{
		// Input is in meters; zero, negatives, NaN and anything at or above ACCURACY_UNKNOWN_M
		// yield null, so callers must handle a missing label.
		if(accuracy_m > 0 && !(accuracy_m >= ACCURACY_UNKNOWN_M))
		{
			DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
			// Converts to centimeters with one decimal via whole millimeters: 0.0234 m becomes
			// round(23.4) = 23 mm, then 2.3 cm; anything that would round to 0 is shown as 0.1.
			double display_accuracy = Math.max(0.1, Math.round(accuracy_m * 1000.0) / 10.0);
			// Below 100 cm the label uses centimeters with at most one decimal; from 100 cm up it
			// switches to whole meters, at least 1, so 1.5 m gives round(1.5) = 2. Locale.US
			// symbols keep the decimal separator a period whatever the device language.
			if(display_accuracy < 100.0)
				return "±" + (new DecimalFormat("0.#", dfs)).format(display_accuracy) + " " + context.getString(R.string.units_centimeters);
			else
				return "±" + (new DecimalFormat("0", dfs)).format(Math.max(1, Math.round(accuracy_m))) + " " + context.getString(R.string.units_meters);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Threshold at or above which formatAccuracy treats an accuracy value as unknown.
	 */
	private static final double ACCURACY_UNKNOWN_M = 65535;

	/**
	 * Rounds half up through a double scale factor: round(1.2345f, 2) computes 123.45, rounds it
	 * to 123 and returns 1.23. A negative decimalPlace rounds to tens, hundreds and so on, and the
	 * float result can still carry binary representation error.
	 */
	public static float round(float d, int decimalPlace)
	{
		double p = Math.pow(10, decimalPlace);
		double tmp = Math.round(d * p);
		return (float) (tmp / p);
	}

	/**
	 * Turns a SensorManager accuracy status into a localized label; the no-contact status uses its
	 * full string rather than a short one, and any unrecognized status gets the not-available
	 * string.
	 */
	public static String getMagnetAccuracyToStrShort(Context context, int sensorAccuracy)
	{
		switch(sensorAccuracy)
		{
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
				return context.getString(R.string.SENSOR_STATUS_ACCURACY_HIGH_short);
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
				return context.getString(R.string.SENSOR_STATUS_ACCURACY_MEDIUM_short);
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
				return context.getString(R.string.SENSOR_STATUS_ACCURACY_LOW_short);
			case SensorManager.SENSOR_STATUS_UNRELIABLE:
				return context.getString(R.string.SENSOR_STATUS_UNRELIABLE_short);
			case SensorManager.SENSOR_STATUS_NO_CONTACT:
				return context.getString(R.string.SENSOR_STATUS_NO_CONTACT);
		}
		return context.getString(R.string.not_available);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location            The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		if(location == null)
		{
			// No new location to evaluate
			return false;
		}

		if(currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is more or less accurate
		boolean hasAccuracyFused = location.hasAccuracy();
		boolean hasAccuracyBest = currentBestLocation.hasAccuracy();
		// A lower getAccuracy means a tighter radius, so the smaller value wins; only an exact tie
		// falls through to the timestamp check.
		if(hasAccuracyFused && hasAccuracyBest)
		{
			if(location.getAccuracy() < currentBestLocation.getAccuracy())
			{
				return true;
			}
			if(location.getAccuracy() > currentBestLocation.getAccuracy())
			{
				return false;
			}
		}
		else
		{
			// When just one fix reports accuracy, that one is preferred; when neither does,
			// recency alone decides.
			if(hasAccuracyFused)
			{
				// Accuracy has value and best no, use fused
				return true;
			}
			else if(hasAccuracyBest)
			{
				return false;
			}
		}
		// Equal or no accuracy, prefer the newer fix
		return isCandidateNewer(location, currentBestLocation);
	}

	/**
	 * Determines whether one Location reading is more recent than the current
	 * Location fix
	 *
	 * @param location            The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 */
	public static boolean isNewerLocation(Location location, Location currentBestLocation)
	{
		if(location == null)
		{
			// No new location to evaluate
			return false;
		}

		if(currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Unlike isBetterLocation, this ignores accuracy entirely.
		return isCandidateNewer(location, currentBestLocation);
	}

	/**
	 * Elapsed-realtime timestamps come from a monotonic clock counted since boot, so wall-clock
	 * changes cannot reorder fixes; equal timestamps count as not newer.
	 */
	private static boolean isCandidateNewer(Location location, Location currentBestLocation)
	{
		// Check whether the new location fix is newer or older
		return location.getElapsedRealtimeNanos() > currentBestLocation.getElapsedRealtimeNanos();
	}

	public static Context getLocalizedContext(Context baseContext)
	{
		Configuration conf = baseContext.getResources().getConfiguration();
		// Copies the configuration first, because setLocale would otherwise modify the
		// Configuration owned by the base context's resources; baseContext itself stays unchanged.
		conf = new Configuration(conf);
		conf.setLocale(getLocale(baseContext));
		return baseContext.createConfigurationContext(conf);
	}

	public static void showGreenSnackbar(String text, Fragment f, boolean useLongTime)
	{
		if(f == null)
			return;

		// Snackbar and Toast must be created on the main thread, so an off-main call re-posts this
		// same method there and returns. By the time the posted call runs, the fragment may have
		// lost its view, and the checks below handle that.
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> showGreenSnackbar(text, f, useLongTime));
			return;
		}

		// Toast and Snackbar use separate duration constants, so one flag picks both.
		int tlen = Toast.LENGTH_SHORT;
		int slen = Snackbar.LENGTH_SHORT;
		if(useLongTime)
		{
			tlen = Toast.LENGTH_LONG;
			slen = Snackbar.LENGTH_LONG;
		}

		// Without a view there is nothing to attach a snackbar to, so the text falls back to a
		// Toast on the host activity. If the fragment is also detached from its activity, the text
		// is dropped.
		if(f.getView() == null)
		{
			if(f.getActivity() == null)
				return;
			Toast.makeText(f.getActivity(), text, tlen).show();
			return;
		}

		Snackbar snackbar = Snackbar.make(f.getView(), text, slen);
		View snackBarView = snackbar.getView();

		// If the fragment has no context at this point, the snackbar is built but never shown.
		Context ctx = f.getContext();
		if(ctx == null)
			return;

		snackBarView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.green_600));
		// Recolors the library's own message TextView to white for contrast on the green
		// background.
		TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);

		try
		{
			// Anchors the snackbar above the view with id tabs; setAnchorView throws when that id
			// cannot be found, and the catch then shows the snackbar unanchored.
			snackbar.setAnchorView(R.id.tabs);
			snackbar.show();
		}
		catch(Exception e)
		{
			snackbar.show();
		}
	}

	/**
	 * Delegates with the green color resource; unlike the Fragment overload, no tab anchor is
	 * used.
	 */
	public static void showGreenSnackbar(String text, Activity activity, boolean useLongTime)
	{
		showActivitySnackbar(text, activity, useLongTime, R.color.green_600);
	}

	/**
	 * Same flow as the Fragment green overload, differing only in the red background color.
	 */
	public static void showRedSnackbar(String text, Fragment f, boolean useLongTime)
	{
		if(f == null)
			return;

		if(Looper.myLooper() != Looper.getMainLooper())
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> showRedSnackbar(text, f, useLongTime));
			return;
		}

		int tlen = Toast.LENGTH_SHORT;
		int slen = Snackbar.LENGTH_SHORT;
		if(useLongTime)
		{
			tlen = Toast.LENGTH_LONG;
			slen = Snackbar.LENGTH_LONG;
		}

		if(f.getView() == null)
		{
			if(f.getActivity() == null)
				return;
			Toast.makeText(f.getActivity(), text, tlen).show();
			return;
		}
		Snackbar snackbar = Snackbar.make(f.getView(), text, slen);
		View snackbarView = snackbar.getView();

		Context ctx = f.getContext();
		if(ctx == null)
			return;

		snackbarView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.red_600));
		TextView textView = (TextView) snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);

		try
		{
			snackbar.setAnchorView(R.id.tabs);
			snackbar.show();
		}
		catch(Exception e)
		{
			snackbar.show();
		}
	}

	public static void showRedSnackbar(String text, Activity activity, boolean useLongTime)
	{
		showActivitySnackbar(text, activity, useLongTime, R.color.red_600);
	}

	/**
	 * Shared body of the Activity overloads; it runs on the calling thread, with no hop to the
	 * main looper like the Fragment overloads make.
	 */
	private static void showActivitySnackbar(String text, Activity activity, boolean useLongTime, int colorId)
	{
		if(activity == null)
			return;

		int tlen = Toast.LENGTH_SHORT;
		int slen = Snackbar.LENGTH_SHORT;
		if(useLongTime)
		{
			tlen = Toast.LENGTH_LONG;
			slen = Snackbar.LENGTH_LONG;
		}

		// Attaches to the activity's root content view, and shows a Toast when that view does not
		// exist yet.
		View view = activity.findViewById(android.R.id.content);
		if(view == null)
		{
			Toast.makeText(activity, text, tlen).show();
			return;
		}

		Snackbar snackbar = Snackbar.make(view, text, slen);
		View snackBarView = snackbar.getView();

		snackBarView.setBackgroundColor(ContextCompat.getColor(activity, colorId));
		TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);

		snackbar.show();
	}

	/**
	 * colorId goes straight to setBackgroundColor, so it must be a packed color value, not a
	 * resource id; showTime takes a Snackbar duration constant or a length in milliseconds.
	 */
	public static void showSnackBar(View view, String text, int colorId, int showTime)
	{
		Snackbar snackbar = Snackbar.make(view, text, showTime);
		View snackBarView = snackbar.getView();
		snackBarView.setBackgroundColor(colorId);
		TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}

	/**
	 * Check for bluetooth permissions like Manifest.permission.BLUETOOTH_SCAN and Manifest.permission.BLUETOOTH_CONNECT
	 *
	 * @param context The context.
	 * @return Returns true, if app has bluetooth permission.
	 */
	public static boolean appHasBluetoothPermissions(Context context)
	{
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (API
		// S), so older versions report true; from S on, both must be granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return true;
		else
			return ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Check for geolocation permissions like Manifest.permission.ACCESS_FINE_LOCATION
	 *
	 * @param context The context.
	 * @return Returns true, if app has location permission.
	 */
	public static boolean appHasLocationPermissions(Context context)
	{
		// Either fine or coarse location alone is enough for true.
		return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static Locale getLocale(Context ctx)
	{
		// Reads the system-wide configuration rather than the app's, so a locale already applied
		// to the app's resources does not shift this fallback; an empty locale list falls back to
		// the JVM default.
		LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
		Locale systemLocale = locales.get(0);
		if(systemLocale == null)
			systemLocale = Locale.getDefault();

		if(ctx == null)
			return systemLocale;

		// The "lang" preference picks the language; its absence, "default" or any unrecognized
		// code keeps the system locale.
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(ctx);
		String langKey = SP.getString("lang", "default");
		if(langKey == null)
			return systemLocale;

		Locale loc = switch(langKey)
		{
			case "en" -> Locale.forLanguageTag("en-US");
			case "ru" -> Locale.forLanguageTag("ru-RU");
			case "zh" -> Locale.forLanguageTag("zh-ZH");
			default -> systemLocale;
		};
		return loc;
	}

	/**
	 * Lists storage roots as Drive objects built from path, display name and removable flag.
	 * Returns null, never an empty array, when ctx is null, there is no storage manager, nothing
	 * usable is found, the version is below Android 7 (API N), or anything throws.
	 */
	public static Drive[] getDrives(Context ctx)
	{
		if(ctx == null)
			return null;

		try
		{
			StorageManager storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
			if(storageManager == null)
			{
				return null;
			}

			List<Drive> drives = new ArrayList<>();

			// From API R on, each StorageVolume can report its mount directory directly.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				List<StorageVolume> volumes;
				try
				{
					volumes = storageManager.getStorageVolumes();
				}
				catch(Throwable e)
				{
					return null;
				}

				if(volumes == null || volumes.isEmpty())
				{
					return null;
				}

				for(StorageVolume volume : volumes)
				{
					// Skips volumes without a directory and volumes whose description lookup
					// throws; a failing isRemovable alone only sets the flag to false.
					if(volume == null)
						continue;

					String path = null;
					try
					{
						File f = volume.getDirectory();
						if(f != null)
						{
							path = f.getAbsolutePath();
						}
					}
					catch(Throwable ignored)
					{
						continue;
					}

					if(path == null || path.isEmpty())
						continue;

					String name = null;
					boolean removable = false;
					try
					{
						name = volume.getDescription(ctx);
						try
						{
							removable = volume.isRemovable();
						}
						catch(Throwable ignored2)
						{
							removable = false;
						}
					}
					catch(Throwable ignored)
					{
						continue;
					}

					drives.add(new Drive(path, name, removable));
				}
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				// Android 7 to 10 path: derives each volume root from the app's per-volume
				// external files directory.
				File[] dirs = null;
				try
				{
					dirs = ctx.getExternalFilesDirs(null);
				}
				catch(Throwable ignored)
				{
					dirs = null;
				}

				if(dirs == null || dirs.length == 0)
				{
					return null;
				}

				for(File dir : dirs)
				{
					if(dir == null)
						continue;

					String absPath = null;
					try
					{
						absPath = dir.getAbsolutePath();
					}
					catch(Throwable ignored)
					{
						continue;
					}
					if(absPath == null || absPath.isEmpty())
						continue;

					// Cuts the path at "/Android/data/", so
					// "/storage/emulated/0/Android/data/<package>/files" gives root
					// "/storage/emulated/0" and name "0". An index of 0 would leave an empty root,
					// so only positive indexes are kept.
					int idx = -1;
					try
					{
						idx = absPath.indexOf("/Android/data/");
					}
					catch(Throwable ignored)
					{
						idx = -1;
					}
					if(idx <= 0)
						continue;

					String rootPath = absPath.substring(0, idx);
					boolean removable = false;
					try
					{
						// Asks about removability for the files directory itself, which lies on
						// the same volume as rootPath.
						removable = Environment.isExternalStorageRemovable(dir);
					}
					catch(Throwable ignored)
					{
						removable = false;
					}

					String name = new File(rootPath).getName();
					drives.add(new Drive(rootPath, name, removable));
				}
			}
			else
			{
				return null;
			}

			if(drives.isEmpty())
			{
				return null;
			}

			return drives.toArray(new Drive[0]);
		}
		catch(Throwable e)
		{
			return null;
		}
	}

	/**
	 * Tints every icon in menu, and recursively in its submenus, with the color resource colorRes;
	 * a null context or menu makes this a no-op.
	 */
	public static void tintMenuIcons(Context context, Menu menu, int colorRes)
	{
		if(context == null || menu == null)
			return;

		int color = ContextCompat.getColor(context, colorRes);

		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);

			Drawable icon = item.getIcon();
			if(icon != null)
			{
				// mutate keeps the tint from reaching other users of the same drawable resource,
				// which share constant state by default; wrapping lets DrawableCompat apply the
				// tint on older platform versions.
				icon = DrawableCompat.wrap(icon.mutate());
				DrawableCompat.setTint(icon, color);
				item.setIcon(icon);
			}

			if(item.hasSubMenu())
			{
				tintMenuIcons(context, item.getSubMenu(), colorRes); // recursive call to handle submenus
			}
		}
	}
}
