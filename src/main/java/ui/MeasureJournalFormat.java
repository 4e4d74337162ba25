/*
 * Turns one journal entry's raw values into display strings, choosing units and number formats
 * from shared preferences or the passed flag. Every method is static and stateless, and the class
 * cannot be instantiated. The journal page list rows, its filter summary and its doserate filter
 * all read values through these helpers, so displayed text and filter comparisons use the same
 * rounding.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.mitavio.scid.Const;
import com.mitavio.scid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.MeasureJournalEntry;

import utils.MyUtils;

/**
 * Formatting of a single measurement journal entry.
 */
final class MeasureJournalFormat {

  private MeasureJournalFormat() {
  }

  /**
   * Returns true when the "units" preference is missing or equals "urh"; any other stored value
   * selects the other unit.
   */
  static boolean isUrh(SharedPreferences sp) {
    return "urh".equals(sp.getString("units", "urh"));
  }

  static String units(Context context, boolean urh) {
    return context.getString(urh ? R.string.units_urh : R.string.units_usvh);
  }

  /**
   * Doserate is scaled by Const.K and shown with two decimals in urh mode, or shown unscaled with
   * four decimals otherwise; Locale.US keeps a dot separator whatever the device locale.
   */
  static String doserate(float sieverts, boolean urh) {
    return urh
        ? String.format(Locale.US, "%.2f", sieverts * Const.K)
        : String.format(Locale.US, "%.4f", sieverts);
  }

  /**
   * Rounds to the same decimals as doserate(), so the filter compares the number the user sees:
   * 0.15678 without urh becomes round(1567.8) = 1568, which gives 0.1568.
   */
  static double shownDoserate(float sieverts, boolean urh) {
    if (urh) {
      return Math.round((sieverts * Const.K) * 100.0) / 100.0;
    }
    return Math.round(sieverts * 10000.0) / 10000.0;
  }

  /**
   * Relative error with one decimal, e.g. 12.34 gives "±12.3%"; the sigma suffix such as " (2σ)"
   * is appended only when sigma exceeds 1.
   */
  static String error(MeasureJournalEntry entry) {
    String result = String.format(Locale.US, "\u00b1%.1f%%", entry.error);
    if (entry.sigma > 1) {
      result += " (" + entry.sigma + "\u03c3)";
    }
    return result;
  }

  static String absoluteError(MeasureJournalEntry entry, boolean urh) {
    // Converts the percentage into an absolute doserate: 0.2 at 10% gives 0.02, printed as
    // "±0.0200" without urh.
    return "\u00b1" + doserate(entry.doserate * entry.error / 100F, urh);
  }

  /**
   * Count rate is stored per minute; the CPS form divides by 60, so 90 CPM shows as "CPS 1.5".
   */
  static String countRate(SharedPreferences sp, MeasureJournalEntry entry) {
    if (sp.getBoolean("show_cpm", true)) {
      return String.format(Locale.US, "CPM %.0f", entry.cpm);
    }
    return String.format(Locale.US, "CPS %.1f", entry.cpm / 60F);
  }

  /**
   * Rounds to whole seconds before splitting into h:mm:ss: 3725400 ms gives 3725 s, shown as
   * "1:02:05"; hours are not wrapped at 24.
   */
  static String duration(long durationMs) {
    long seconds = Math.round(durationMs / 1000.0);
    return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
  }

  /**
   * Builds a day/month/four-digit-year pattern arranged for the locale that MyUtils.getLocale
   * returns.
   */
  static String date(Context context, long timestamp) {
    Locale locale = MyUtils.getLocale(context);
    String datePattern = DateFormat.getBestDateTimePattern(locale, "ddMMyyyy");
    return new SimpleDateFormat(datePattern, locale).format(new Date(timestamp));
  }

  static String dateTime(Context context, long timestamp) {
    Locale locale = MyUtils.getLocale(context);
    // Uses a 24-hour pattern or a 12-hour pattern with am/pm, following the device setting;
    // seconds are always included.
    String dateTimePattern =
        DateFormat.getBestDateTimePattern(locale, DateFormat.is24HourFormat(context) ? "HHmmss" : "hmmssa");
    return date(context, timestamp) + "  " + new SimpleDateFormat(dateTimePattern, locale).format(new Date(timestamp));
  }

  static String stopReason(Context context, MeasureJournalEntry entry) {
    // Code 1 and code 2 put stopValue into their message; any other code falls back to the
    // manual-stop text.
    switch (entry.stopReason) {
      case 1:
        return context.getString(R.string.journal_stop_error, entry.stopValue);
      case 2:
        return context.getString(R.string.journal_stop_timer, entry.stopValue);
      default:
        return context.getString(R.string.journal_stop_manual);
    }
  }

  static String temperature(SharedPreferences sp, int celsius) {
    if ("c".equals(sp.getString("temp_units", "c"))) {
      return celsius + "\u00b0C";
    }
    // Fahrenheit is rounded to a whole degree: 25 °C gives 77.0 + ... = 77 °F.
    return Math.round(celsius * 1.8F + 32F) + "\u00b0F";
  }

  static String pressure(Context context, float mmHg) {
    return String.format(Locale.US, "%.0f %s", mmHg, context.getString(R.string.units_pressure_mmHg));
  }

  static String location(MeasureJournalEntry entry, boolean compactSeparator) {
    // The compact form puts a non-breaking space after the comma, so a wrapped row never splits
    // the coordinate pair.
    String separator = compactSeparator ? ",\u00a0" : ", ";
    return String.format(Locale.US, "%.6f" + separator + "%.6f", entry.latitude, entry.longitude);
  }
}
