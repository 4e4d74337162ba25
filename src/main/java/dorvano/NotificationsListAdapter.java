/*
 * Shows notices in a RecyclerView, one row per item, with every text, icon and dose chip computed
 * by NotificationTexts from the item plus the unit, own user id and threshold stored by
 * setAccount. Notice rows fill positions 0 to items.size() - 1; when the footer state is not NONE,
 * one footer row follows at position items.size(). setItems replaces the list and hides the
 * footer, append adds a page in front of the footer, and setFooter sends the insert, change or
 * remove event that matches the old and new footer states. Taps on a row or on the retry button go
 * to the Listener, if one is set.
 */
package dorvano;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dorvano.v2.dto.NotificationsPage;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One row per notice: icon, title, track line, dose chip, note, excerpt and date, with an unread
 * dot and background; plus an optional footer that shows loading progress or a retry button.
 */
public class NotificationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final int TYPE_NOTICE = 0;
  private static final int TYPE_FOOTER = 1;

  /** The footer's state: hidden, a spinner, or the retry button. */
  public enum Footer {NONE, LOADING, FAILED}

  public interface Listener {
    void onNoticeClick(NotificationsPage.Item item);

    void onRetryClick();
  }

  private final List<NotificationsPage.Item> items = new ArrayList<>();
  private Footer footer = Footer.NONE;
  /** The text of the retry button in a FAILED footer. */
  private CharSequence footerText;
  private Listener listener;
  private boolean urh = true;
  private Long myId;
  private Double threshold;
  /**
   * The reference time for every date line. It is taken again only in setItems, so rows added by
   * append or redrawn later are dated against the time of the last full load.
   */
  private long now = System.currentTimeMillis();

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Each of the three values feeds every row's texts, so all rows are redrawn.
   */
  public void setAccount(boolean urh, Long myId, Double threshold) {
    this.urh = urh;
    this.myId = myId;
    this.threshold = threshold;
    notifyDataSetChanged();
  }

  public void setItems(List<NotificationsPage.Item> page) {
    items.clear();
    items.addAll(page);
    // Hides the footer without its own remove event, because notifyDataSetChanged already covers
    // the whole list.
    footer = Footer.NONE;
    now = System.currentTimeMillis();
    notifyDataSetChanged();
  }

  public void append(List<NotificationsPage.Item> page) {
    int from = items.size();
    items.addAll(page);
    // The new rows land at the old size, where the footer was, so the footer moves down with no
    // event of its own.
    notifyItemRangeInserted(from, page.size());
  }

  /** Marks the notice read and redraws its row. */
  public void markRead(NotificationsPage.Item item) {
    // Found by indexOf. The item is marked read even when it is not in the list, but a row is
    // redrawn only when it is found.
    int position = items.indexOf(item);
    item.read = true;
    if (position >= 0) notifyItemChanged(position);
  }

  public void markAllRead() {
    for (NotificationsPage.Item item : items) item.read = true;
    // Covers only the notice rows, because the footer's position items.size() is outside the
    // range.
    notifyItemRangeChanged(0, items.size());
  }

  /**
   * The footer's position is always items.size(). It changes in place when it stays shown, is
   * removed when it hides and is inserted when it appears. When it was hidden and stays hidden, no
   * event is sent.
   */
  public void setFooter(Footer state, CharSequence message) {
    boolean shown = footer != Footer.NONE;
    footer = state;
    footerText = message;
    boolean now = state != Footer.NONE;
    if (shown && now) notifyItemChanged(items.size());
    else if (shown) notifyItemRemoved(items.size());
    else if (now) notifyItemInserted(items.size());
  }

  /** The number of notices, footer excluded. */
  public int getNoticeCount() {
    return items.size();
  }

  @Override
  public int getItemCount() {
    return items.size() + (footer != Footer.NONE ? 1 : 0);
  }

  @Override
  public int getItemViewType(int position) {
    // Any position past the notices is the footer, which only exists while its state is not NONE.
    return position < items.size() ? TYPE_NOTICE : TYPE_FOOTER;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == TYPE_FOOTER) {
      return new FooterHolder(inflater.inflate(R.layout.nearby_list_footer, parent, false));
    }
    return new NoticeHolder(inflater.inflate(R.layout.notification_item, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof FooterHolder) {
      FooterHolder f = (FooterHolder) holder;
      f.progress.setVisibility(footer == Footer.LOADING ? View.VISIBLE : View.GONE);
      f.retry.setVisibility(footer == Footer.FAILED ? View.VISIBLE : View.GONE);
      // Set in every state, but the button is only visible in FAILED.
      f.retry.setText(footerText);
      return;
    }
    NoticeHolder h = (NoticeHolder) holder;
    Context ctx = h.itemView.getContext();
    NotificationsPage.Item item = items.get(position);
    boolean unread = !item.read;
    // Unread rows get the unread background. Read rows are set back to transparent because holders
    // are reused.
    h.root.setBackgroundColor(unread ? ContextCompat.getColor(ctx, R.color.cloud_notice_unread_bg) : Color.TRANSPARENT);

    h.icon.setImageResource(NotificationTexts.icon(item));
    ImageViewCompat.setImageTintList(h.icon, ColorStateList.valueOf(
      ContextCompat.getColor(ctx, NotificationTexts.isWarning(item) ? R.color.cloud_notice_warn : R.color.app_icon_tint)));

    h.title.setText(NotificationTexts.title(ctx, item, urh));
    h.title.setTypeface(null, unread ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    h.track.setText(NotificationTexts.trackLine(ctx, item, myId));

    Double value = NotificationTexts.value(item);
    if (value != null) {
      h.value.setText(NotificationTexts.dose(ctx, value, urh));
      // The dot before the dose is tinted with its category colour.
      Drawable ring = AppCompatResources.getDrawable(ctx, R.drawable.cloud_notice_dot);
      if (ring != null) {
        // mutate keeps the tint on this row's copy, so dots in other rows with other doses keep
        // their own colours.
        ring = DrawableCompat.wrap(ring.mutate());
        DrawableCompat.setTint(ring, ContextCompat.getColor(ctx, NotificationTexts.categoryColor(value)));
      }
      // A null ring still clears any dot left over from a reused holder.
      h.value.setCompoundDrawablesRelativeWithIntrinsicBounds(ring, null, null, null);
      h.value.setVisibility(View.VISIBLE);
    } else h.value.setVisibility(View.GONE);

    show(h.excerpt, NotificationTexts.excerpt(item));
    show(h.note, NotificationTexts.note(ctx, item, threshold, urh));
    show(h.when, NotificationTexts.whenLine(ctx, item, now));

    // INVISIBLE keeps the dot's column, so the row does not shift when it becomes read.
    h.unread.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
    h.unread.setContentDescription(unread ? ctx.getString(R.string.notifications_unread_dot) : null);
    // Replaced on each bind, so a reused row reports the item it now shows.
    h.row.setOnClickListener(v -> {
      if (listener != null) listener.onNoticeClick(item);
    });
  }

  private static void show(TextView view, String text) {
    view.setText(text);
    // An empty or null text hides the view, so notices without an excerpt, note or date leave no
    // blank line.
    view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  static class NoticeHolder extends RecyclerView.ViewHolder {
    final View root;
    final View row;
    final ImageView icon;
    final ImageView unread;
    final TextView title;
    final TextView track;
    final TextView value;
    final TextView excerpt;
    final TextView note;
    final TextView when;

    NoticeHolder(View itemView) {
      super(itemView);
      root = itemView.findViewById(R.id.notice_root);
      row = itemView.findViewById(R.id.notice_row);
      icon = itemView.findViewById(R.id.notice_icon);
      unread = itemView.findViewById(R.id.notice_unread);
      title = itemView.findViewById(R.id.notice_title);
      track = itemView.findViewById(R.id.notice_track);
      value = itemView.findViewById(R.id.notice_value);
      excerpt = itemView.findViewById(R.id.notice_excerpt);
      note = itemView.findViewById(R.id.notice_note);
      when = itemView.findViewById(R.id.notice_when);
    }
  }

  /**
   * Not static, so the retry click can read the adapter's current listener.
   */
  class FooterHolder extends RecyclerView.ViewHolder {
    final View progress;
    final TextView retry;

    FooterHolder(View itemView) {
      super(itemView);
      progress = itemView.findViewById(R.id.footer_progress);
      retry = itemView.findViewById(R.id.footer_retry);
      retry.setOnClickListener(v -> {
        if (listener != null) listener.onRetryClick();
      });
    }
  }
}
