/*
 * Binds NearbyTrack rows from a title, a meta line of date, mode icons and author, the max dose
 * rate, a flight marker, the distance and the place label, followed by at most one footer row.
 * setItems replaces all tracks and drops the footer, and append adds a page with a range-insert
 * notice. setFooter sends exactly one insert, remove or change notice by comparing the old and new
 * footer states. setUrh switches the unit of the max value and rebinds everything, and clicks on
 * tracks or the retry text go to the Listener.
 */
package dorvano;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import dorvano.v2.NearbyTrack;

import com.mitavio.scid.Const;
import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utils.MyUtils;

/**
 * The "Nearby" feed: rows with date/mode/author, the max as the
 * recognizable signature and the distance. Loading and error state live
 * in a footer row, so the list data never gets overwritten by a transient
 * state.
 */
public class NearbyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * onTrackClick gets the clicked NearbyTrack, and onRetryClick fires from the footer's retry
     * text.
     */
    public interface Listener
    {
        void onTrackClick(NearbyTrack track);
        void onRetryClick();
    }

    /**
     * NONE means there is no footer row, LOADING shows the progress view, and FAILED shows the
     * retry text.
     */
    public enum Footer { NONE, LOADING, FAILED }

    private static final int TYPE_TRACK = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * A middle dot with spaces around it separates the date, the icon group and the author in the
     * meta line.
     */
    private static final String SEPARATOR = " \u00b7 ";

    private final List<NearbyTrack> items = new ArrayList<>();
    private Footer footer = Footer.NONE;
    private CharSequence footerText;
    /**
     * When true, maxText scales the value by Const.K and uses the units_urh label, and when false
     * it shows the raw usvh value.
     */
    private boolean urh = true;
    private Listener listener;

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setUrh(boolean urh)
    {
        // An unchanged value returns early, which avoids a full rebind.
        if (this.urh == urh) return;
        this.urh = urh;
        notifyDataSetChanged();
    }

    public void setItems(List<NearbyTrack> newItems)
    {
        // The footer is reset quietly here, because notifyDataSetChanged already covers its
        // removal.
        items.clear();
        items.addAll(newItems);
        footer = Footer.NONE;
        notifyDataSetChanged();
    }

    public void append(List<NearbyTrack> newItems)
    {
        // The footer state is kept, and the inserted range starts at its old position, which
        // pushes the footer down. For example, with 20 tracks and a footer, appending 10 inserts
        // positions 20 to 29 and the footer moves to 30.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Collects the non-null whereSource of each track and passes them to PlaceLabels.sources.
     */
    public List<String> getPlaceSources()
    {
        List<String> out = new ArrayList<>();
        for (NearbyTrack t : items) if (t.whereSource != null) out.add(t.whereSource);
        return PlaceLabels.sources(out);
    }

    public void setFooter(Footer footer, CharSequence text)
    {
        // The footer always sits at position items.size(). LOADING to FAILED sends a change
        // notice, LOADING to NONE a removal, NONE to LOADING an insertion, and NONE to NONE
        // nothing.
        boolean hadFooter = this.footer != Footer.NONE;
        this.footer = footer;
        this.footerText = text;
        boolean hasFooter = footer != Footer.NONE;
        if (hadFooter && hasFooter) notifyItemChanged(items.size());
        else if (hadFooter) notifyItemRemoved(items.size());
        else if (hasFooter) notifyItemInserted(items.size());
    }

    public int getTrackCount()
    {
        return items.size();
    }

    @Override
    public int getItemCount()
    {
        return items.size() + (footer != Footer.NONE ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position)
    {
        return position < items.size() ? TYPE_TRACK : TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER)
            return new FooterHolder(
                    inflater.inflate(R.layout.nearby_list_footer, parent, false));
        return new TrackHolder(
                inflater.inflate(R.layout.nearby_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof FooterHolder)
        {
            FooterHolder fh = (FooterHolder) holder;
            fh.progress.setVisibility(footer == Footer.LOADING ? View.VISIBLE : View.GONE);
            fh.retry.setVisibility(footer == Footer.FAILED ? View.VISIBLE : View.GONE);
            // The text is set even when the retry view is hidden, so it is already in place when
            // the footer switches to FAILED.
            fh.retry.setText(footerText);
            return;
        }
        TrackHolder h = (TrackHolder) holder;
        Context ctx = h.itemView.getContext();
        NearbyTrack t = items.get(position);

        // A null, empty or whitespace-only title falls back to the nearby_untitled string.
        h.title.setText(t.title != null && !t.title.trim().isEmpty()
                ? t.title : ctx.getString(R.string.nearby_untitled));

        // The text size is passed so the mode icons scale with the meta text.
        h.meta.setText(meta(ctx, t, h.meta.getTextSize()));
        // The spoken version uses mode words in place of the icons, which screen readers cannot
        // read.
        h.meta.setContentDescription(metaDescription(ctx, t));

        // Tracks without a max value hide the view rather than showing an empty field.
        if (t.maxUsvh != null)
        {
            h.max.setText(maxText(ctx, t.maxUsvh, urh));
            h.max.setVisibility(View.VISIBLE);
        }
        else h.max.setVisibility(View.GONE);

        h.flight.setVisibility(t.flight ? View.VISIBLE : View.GONE);
        h.distance.setText(distanceText(ctx, t.km));
        h.place.setText(t.whereLabel);
        h.place.setVisibility(t.whereLabel != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Rounds km to meters and shows meters below 1000, otherwise km with one decimal below 100 km
     * and none above. For example, 0.4567 gives 457 m, 12.345 gives 12.3 km and 250.4 gives 250
     * km. 0.9996 rounds to 1000 m and so gives 1.0 km. Locale.US keeps the dot as the decimal
     * mark, and the non-breaking space keeps the number and unit on one line.
     */
    public static String distanceText(final Context ctx, final double km)
    {
        // Metric units only.
        final long meters = Math.round(km * 1000d);
        if (meters < 1000)
            return meters + "\u00A0" + ctx.getString(R.string.units_meters);
        String value = km < 100 ? String.format(Locale.US, "%.1f", km) : String.format(Locale.US, "%.0f", km);
        return value + "\u00A0" + ctx.getString(R.string.units_kmeters);
    }

    /**
     * In urh mode the value is Const.K times usvh with one decimal, otherwise usvh itself with two
     * decimals. Both use Locale.US formatting.
     */
    static String maxText(final Context ctx, final double usvh, final boolean urh)
    {
        if (urh)
        {
            double value = Const.K * usvh;
            return String.format(Locale.US, "%.1f %s", value, ctx.getString(R.string.units_urh));
        }
        return String.format(Locale.US, "%.2f %s", usvh, ctx.getString(R.string.units_usvh));
    }

    /**
     * A zero or negative dateMs gives an empty string, which meta and metaDescription then leave
     * out. A given tz ID sets the zone, and java.util.TimeZone maps an unknown ID to GMT.
     */
    private static String dateText(Context ctx, NearbyTrack t)
    {
        if (t.dateMs <= 0) return "";
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(
                java.text.DateFormat.MEDIUM, MyUtils.getLocale(ctx));
        if (t.tz != null && !t.tz.isEmpty())
            df.setTimeZone(java.util.TimeZone.getTimeZone(t.tz));
        return df.format(new java.util.Date(t.dateMs));
    }

    private static CharSequence meta(Context ctx, NearbyTrack t, float textSize)
    {
        android.text.SpannableStringBuilder out =
                new android.text.SpannableStringBuilder(dateText(ctx, t));
        boolean wroteIcon = false;
        // Modes with no known icon, or whose drawable fails to load, are skipped and add no
        // separator.
        for (String mode : t.modes)
        {
            int res = modeIcon(mode);
            Drawable icon = res != 0 ? AppCompatResources.getDrawable(ctx, res) : null;
            if (icon == null) continue;
            // Consecutive icons are joined by a thin space, and the separator goes only before the
            // first icon and only when a date was written.
            if (wroteIcon) out.append("\u2009");
            else if (out.length() > 0) out.append(SEPARATOR);
            wroteIcon = true;

            // mutate() keeps the tint from changing other drawables loaded from the same resource.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(ctx, R.color.app_text_secondary));
            // The icon is 1.25 times the text size, so 16 px text gives a 20 px icon.
            int iconSize = Math.round(textSize * 1.25f);
            icon.setBounds(0, 0, iconSize, iconSize);
            int from = out.length();
            // A single space is appended as the placeholder that the ImageSpan draws over.
            out.append(" ");
            out.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), from, from + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (t.author != null && !t.author.isEmpty())
        {
            // The separator is skipped when neither a date nor an icon came before the author.
            if (out.length() > 0) out.append(SEPARATOR);
            out.append(t.author);
        }
        return out;
    }

    /**
     * Builds the readable meta line as the date, the mode words and the author, joined with
     * commas, and skips empty parts.
     */
    private static String metaDescription(Context ctx, NearbyTrack t)
    {
        List<String> parts = new ArrayList<>();
        String date = dateText(ctx, t);
        if (!date.isEmpty()) parts.add(date);
        for (String mode : t.modes)
        {
            int res = modeWord(mode);
            if (res != 0) parts.add(ctx.getString(res));
        }
        if (t.author != null && !t.author.isEmpty()) parts.add(t.author);
        return TextUtils.join(", ", parts);
    }

    /**
     * 0 means the mode has no icon, and meta skips such modes.
     */
    private static int modeIcon(String mode)
    {
        if ("walk".equals(mode)) return R.drawable.ic_mode_walk_24;
        if ("car".equals(mode)) return R.drawable.ic_mode_car_24;
        if ("plane".equals(mode)) return R.drawable.ic_mode_plane_24;
        return 0;
    }

    /**
     * 0 means the mode has no word, and metaDescription leaves it out.
     */
    private static int modeWord(String mode)
    {
        if ("walk".equals(mode)) return R.string.nearby_mode_walk;
        if ("car".equals(mode)) return R.string.nearby_mode_car;
        if ("plane".equals(mode)) return R.string.nearby_mode_plane;
        return 0;
    }

    private class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView meta;
        final TextView max;
        final TextView flight;
        final TextView distance;
        final TextView place;

        TrackHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            meta = itemView.findViewById(R.id.meta);
            place = itemView.findViewById(R.id.place);
            max = itemView.findViewById(R.id.max);
            flight = itemView.findViewById(R.id.flight);
            distance = itemView.findViewById(R.id.distance);
            itemView.setOnClickListener(v -> {
                int pos = getBindingAdapterPosition();
                // The pos < items.size() check keeps a stale position from reading past the end
                // after the track list shrinks.
                if (listener != null && pos != RecyclerView.NO_POSITION && pos < items.size())
                    listener.onTrackClick(items.get(pos));
            });
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder
    {
        final View progress;
        final TextView retry;

        FooterHolder(@NonNull View itemView)
        {
            super(itemView);
            progress = itemView.findViewById(R.id.footer_progress);
            retry = itemView.findViewById(R.id.footer_retry);
            // Retry only informs the listener, and the footer state stays as it is until the
            // caller changes it.
            retry.setOnClickListener(v -> {
                if (listener != null) listener.onRetryClick();
            });
        }
    }
}
