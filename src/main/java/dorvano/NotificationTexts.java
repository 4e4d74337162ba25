package dorvano;

import android.content.Context;
import android.text.format.DateFormat;

import dorvano.v2.TrackMatcher;
import dorvano.v2.dto.NotificationsPage;

import com.mitavio.scid.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import utils.MyUtils;

/**
 * The texts of the notifications screen, resolved against {@code R.string} from the parsed notice.
 * An unknown notice type falls back to the track title.
 */
public final class NotificationTexts {

  /** {@code " · "} — the separator between parts of a line. */
  private static final String SEPARATOR = " · ";

  /** The notice types this screen shows. */
  private static final List<String> TYPES = Arrays.asList(
    "track_comment", "thread_reply", "thread_status", "glitch_report", "anomaly", "track_edit", "area_track", "area_anomaly");

  private NotificationTexts() {}

  /** Only notices of a known type that carry a track are shown. */
  public static boolean isShown(NotificationsPage.Item item) {
    // Every other method reads item.track without a null check, so only items that pass this test
    // may be handed to them.
    return item != null && item.track != null && TYPES.contains(item.type);
  }

  /**
   * Expects isShown(item) to be true; a null type would make the string switch throw
   * NullPointerException.
   */
  public static String title(Context ctx, NotificationsPage.Item item, boolean urh) {
    String actor = userName(ctx, item.actor);
    String subject = discussionSubject(ctx, item);
    // A count of zero or below is read as one notice, so the plural lookup never gets zero or a
    // negative quantity.
    int count = Math.max(1, item.count);
    switch (item.type) {
      case "track_comment":
        // Several comments collapse into one counted title. A single non-glitch comment names no
        // actor here, and whenLine shows the actor instead.
        if (count > 1) return messages(ctx, count, subject);
        return isGlitchReport(item)
          ? ctx.getString(R.string.notif_title_glitch, actor, subject)
          : ctx.getString(R.string.notif_title_track_comment);
      case "thread_reply":
        return count > 1 ? messages(ctx, count, subject) : ctx.getString(R.string.notif_title_reply, actor, subject);
      case "thread_status":
        // Any status other than done or review, including null, reads as open.
        if ("done".equals(item.status)) return ctx.getString(R.string.notif_title_status_done, actor, subject);
        if ("review".equals(item.status)) return ctx.getString(R.string.notif_title_status_review, actor, subject);
        return ctx.getString(R.string.notif_title_status_open, actor, subject);
      case "glitch_report":
        return count > 1 ? messages(ctx, count, subject) : ctx.getString(R.string.notif_title_glitch, actor, subject);
      case "anomaly": {
        // By tag when there is one, else by the track's author.
        String tag = tag(item);
        return tag != null
          ? ctx.getString(R.string.notif_title_anomaly_tag, tag)
          : ctx.getString(R.string.notif_title_anomaly_author, userName(ctx, item.track.author));
      }
      case "area_track":
        return ctx.getString(R.string.notif_title_area_track, areaName(item));
      case "area_anomaly":
        // Without a reported value the title leaves out the dose.
        return item.value != null
          ? ctx.getString(R.string.notif_title_area_anomaly, dose(ctx, item.value, urh), areaName(item))
          : ctx.getString(R.string.notif_title_area_anomaly_plain, areaName(item));
      case "track_edit":
        return edit(ctx, item, actor);
      default:
        return trackTitle(ctx, item);
    }
  }

  /** The track title, followed by the author's name or «your track» when there is one. */
  public static String trackLine(Context ctx, NotificationsPage.Item item, Long myId) {
    NotificationsPage.User author = item.track.author;
    // When the viewer or the author is unknown, the track is never «yours». A null author adds
    // nothing after the title.
    boolean mine = myId != null && author != null && author.id == myId;
    String byAuthor = mine ? ctx.getString(R.string.notif_your_track) : (author != null ? userName(ctx, author) : "");
    String title = trackTitle(ctx, item);
    // For example, title «Walk» and author «Ann» give «Walk · Ann».
    return byAuthor.isEmpty() ? title : title + SEPARATOR + byAuthor;
  }

  /** The dose chip: the reported value, else the thread point's dose; none for area anomalies and non-glitch threads. */
  public static Double value(NotificationsPage.Item item) {
    // Order matters: area anomalies and non-glitch threads get no chip even when a value was
    // reported.
    if ("area_anomaly".equals(item.type)) return null;
    if (item.thread != null && !isGlitchReport(item)) return null;
    if (item.value != null) return item.value;
    return item.thread != null && item.thread.point != null ? item.thread.point.dose : null;
  }

  public static String dose(Context ctx, double usvh, boolean urh) {
    return NearbyListAdapter.maxText(ctx, usvh, urh);
  }

  /** The colour of the chip's dot by dose band. */
  public static int categoryColor(double usvh) {
    // Written as a negation so NaN falls into band 0. Upper bounds are exclusive: 0.29 gives band
    // 0, 0.5 band 1, 5 band 2, and 10 band 3.
    if (!(usvh >= 0.30)) return R.color.dose_category_0;
    if (usvh < 1.0) return R.color.dose_category_1;
    if (usvh < 10.0) return R.color.dose_category_2;
    return R.color.dose_category_3;
  }

  /** The note under anomaly notices, mentioning the threshold when it is known. */
  public static String note(Context ctx, NotificationsPage.Item item, Double threshold, boolean urh) {
    // The threshold is formatted in the same unit as the doses.
    String limit = threshold != null ? dose(ctx, threshold, urh) : null;
    if ("area_anomaly".equals(item.type))
      return limit != null ? ctx.getString(R.string.notif_note_area_anomaly, limit) : ctx.getString(R.string.notif_note_area_anomaly_plain);
    // Other types get an empty note, which the list hides.
    if (!"anomaly".equals(item.type)) return "";
    String tag = tag(item);
    if (limit != null)
      return tag != null ? ctx.getString(R.string.notif_note_anomaly_tag, tag, limit)
        : ctx.getString(R.string.notif_note_anomaly_author, limit);
    return tag != null ? ctx.getString(R.string.notif_note_anomaly_tag_plain, tag)
      : ctx.getString(R.string.notif_note_anomaly_author_plain);
  }

  /** The quoted message text; empty for anomalies and notices without a message. */
  public static String excerpt(NotificationsPage.Item item) {
    if ("anomaly".equals(item.type)) return "";
    // Trimmed so that a whitespace-only excerpt hides the row.
    return item.message != null && item.message.excerpt != null ? item.message.excerpt.trim() : "";
  }

  /** The date line, prefixed with the actor for a single track comment. */
  public static String whenLine(Context ctx, NotificationsPage.Item item, long now) {
    // A count of 0 or 1 matches title()'s Math.max(1, count), so the actor appears here exactly
    // when the title leaves it out.
    boolean collapsed = "track_comment".equals(item.type) && item.count <= 1 && !isGlitchReport(item);
    String actor = collapsed ? userName(ctx, item.actor) : "";
    // updatedAt wins over createdAt. When parsing yields null, the line is the actor alone or
    // empty.
    Long at = TrackMatcher.parseIso(item.updatedAt != null ? item.updatedAt : item.createdAt);
    String date = at != null ? when(ctx, at, now) : "";
    if (actor.isEmpty()) return date;
    return date.isEmpty() ? actor : actor + SEPARATOR + date;
  }

  /** The icon by notice type; unknown types get the message icon. */
  public static int icon(NotificationsPage.Item item) {
    switch (item.type) {
      case "glitch_report":
      case "anomaly":
      case "area_anomaly":
        return R.drawable.ic_notice_warning_24;
      case "thread_reply":
        return R.drawable.ic_notice_reply_24;
      case "thread_status":
        return R.drawable.ic_notice_status_24;
      case "area_track":
        return R.drawable.ic_notice_area_24;
      case "track_edit":
        // A glitch edit wears the warning, every other kind the status.
        return item.edit != null && "glitch".equals(item.edit.kind) ? R.drawable.ic_notice_warning_24 : R.drawable.ic_notice_status_24;
      default:
        return R.drawable.ic_notice_message_24;
    }
  }

  /** Whether the icon is tinted with the warning colour. */
  public static boolean isWarning(NotificationsPage.Item item) {
    // Derived from icon(), so any type given the warning icon there is tinted too.
    return icon(item) == R.drawable.ic_notice_warning_24;
  }

  private static String messages(Context ctx, int count, String subject) {
    // The first count selects the plural form and the second fills the first placeholder; the
    // subject fills the second.
    return ctx.getResources().getQuantityString(R.plurals.notif_title_messages, count, count, subject);
  }

  private static String edit(Context ctx, NotificationsPage.Item item, String actor) {
    if (item.edit == null) return ctx.getString(R.string.notif_title_edit_other, actor);
    boolean mark = "mark".equals(item.edit.action);
    int res;
    // Any kind other than glitch or flight, including null, uses the ground strings. Any action
    // other than mark uses the unmark ones.
    if ("glitch".equals(item.edit.kind)) res = mark ? R.plurals.notif_title_edit_mark_glitch : R.plurals.notif_title_edit_unmark_glitch;
    else if ("flight".equals(item.edit.kind)) res = mark ? R.plurals.notif_title_edit_mark_flight : R.plurals.notif_title_edit_unmark_flight;
    else res = mark ? R.plurals.notif_title_edit_mark_ground : R.plurals.notif_title_edit_unmark_ground;
    // Here the actor fills the first placeholder and the number the second, the reverse of
    // messages().
    return ctx.getResources().getQuantityString(res, item.edit.n, actor, item.edit.n);
  }

  /** Name, else @username, else «someone»; a null user is a deleted account. */
  private static String userName(Context ctx, NotificationsPage.User user) {
    if (user == null) return ctx.getString(R.string.notif_deleted_user);
    // Names made only of whitespace count as absent.
    if (user.name != null && !user.name.trim().isEmpty()) return user.name.trim();
    if (user.username != null && !user.username.trim().isEmpty()) return "@" + user.username.trim();
    return ctx.getString(R.string.notif_someone);
  }

  private static String trackTitle(Context ctx, NotificationsPage.Item item) {
    String title = item.track.title != null ? item.track.title.trim() : "";
    return title.isEmpty() ? ctx.getString(R.string.notif_untitled) : title;
  }

  /** The anomaly's tag without its leading #, or null when there is none. */
  private static String tag(NotificationsPage.Item item) {
    if (item.why == null || item.why.tag == null) return null;
    String tag = item.why.tag.trim();
    // Only one leading # is removed: «##x» becomes «#x», and «#» alone becomes null.
    if (tag.startsWith("#")) tag = tag.substring(1);
    return tag.isEmpty() ? null : tag;
  }

  private static String areaName(NotificationsPage.Item item) {
    // A dash is shown for an absent or blank area name.
    return item.area != null && item.area.name != null && !item.area.name.trim().isEmpty() ? item.area.name.trim() : "—";
  }

  private static boolean isGlitchReport(NotificationsPage.Item item) {
    return "glitch_report".equals(item.type) || (item.thread != null && "glitch".equals(item.thread.kind));
  }

  /** The point of a glitch report (number and time in the track's timezone), else the map. */
  private static String discussionSubject(Context ctx, NotificationsPage.Item item) {
    // Non-glitch threads, and glitch threads without a time, refer to the map.
    if (!isGlitchReport(item) || item.thread == null || item.thread.t == null)
      return ctx.getString(R.string.notif_map_subject);
    // Locale.US keeps the digits of the time ASCII whatever the UI locale.
    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    String tz = item.track.tz;
    // A blank or missing zone falls back to the device's. TimeZone.getTimeZone returns GMT for an
    // ID it does not know.
    fmt.setTimeZone(tz != null && !tz.trim().isEmpty() ? TimeZone.getTimeZone(tz.trim()) : TimeZone.getDefault());
    String time = fmt.format(new Date(item.thread.t));
    Integer n = item.thread.point != null ? item.thread.point.n : null;
    // A point number of zero or below counts as absent, so only the time is shown.
    if (n != null && n > 0) {
      // Grouped in the app's locale; for example, 1234 becomes «1,234» in English.
      String number = NumberFormat.getIntegerInstance(MyUtils.getLocale(ctx)).format(n);
      return ctx.getString(R.string.notif_point, number, time);
    }
    return ctx.getString(R.string.notif_point_time, time);
  }

  /**
   * HH:mm for today, else the locale's day and month (plus the year outside the current one)
   * followed by the time, in the device's timezone.
   */
  private static String when(Context ctx, long at, long now) {
    Locale locale = MyUtils.getLocale(ctx);
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(at);
    Calendar today = Calendar.getInstance();
    today.setTimeInMillis(now);
    // Uses the device's zone, the same one the Calendars use, so the time agrees with the today
    // test.
    String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(at));
    boolean sameYear = then.get(Calendar.YEAR) == today.get(Calendar.YEAR);
    // «Today» means the same calendar day in the device's zone, so a stamp from yesterday evening
    // gets a date even if it is under 24 hours old.
    if (sameYear && then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) return time;
    // Skeletons instead of hand-written patterns, so each locale gets its own order.
    String skeleton = sameYear ? "dMMM" : "dMMMyyyy";
    String date = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
      .format(new Date(at))
      .replace(".", "") // drops the dots of abbreviated months
      .replaceAll("\\s*г$", ""); // and the Russian year suffix
    return date + ", " + time;
  }
}
