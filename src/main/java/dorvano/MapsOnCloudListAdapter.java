/*
 * Shows cloud maps in a RecyclerView, one row per MapEntry, with an extra attribution row after
 * all entries when any entry carries a place source. A track row shows the title, the place label,
 * the formatted timestamp with moderation and duplicate notes, and a visibility icon. Entries are
 * added by changing the list returned from getItems, and the adapter itself sends no change
 * notifications. Clicks on the row and on its delete and hide buttons go through ViewHolder to the
 * registered listener, along with the MapEntry at the bound position.
 */
package dorvano;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.scid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapsOnCloudListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private List<MapEntry> items = new ArrayList<MapEntry>();
    private OnItemClickListener onItemClickListener;
    /**
     * Uses the default locale and time zone, with day, month and year followed by 24-hour time to
     * the second.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Track rows fill positions 0 to items.size()-1, and the attribution row, when present, sits
     * at items.size().
     */
    private static final int TYPE_TRACK = 0;
    private static final int TYPE_ATTRIBUTION = 1;

    public interface OnItemClickListener
    {
        // Called for the delete and hide buttons.
        void onButtonClick(View view, MapEntry item);
        void onItemClick(MapEntry item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The attribution row gets an anonymous holder with no child lookups, and onBindViewHolder
        // casts its itemView to TextView, so that layout's root must be a TextView.
        if (viewType == TYPE_ATTRIBUTION)
            return new RecyclerView.ViewHolder(
                    inflater.inflate(R.layout.place_attribution_item, parent, false)) {};
        return new ViewHolder(inflater.inflate(R.layout.maps_on_cloud_item_new, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Any holder other than ViewHolder can only be the attribution row.
        if (!(holder instanceof ViewHolder))
        {
            PlaceLabels.bindAttribution((TextView) holder.itemView, placeSources());
            return;
        }
        ViewHolder vh = (ViewHolder) holder;
        MapEntry item = items.get(position);
        vh.title.setText(item.title);
        vh.place.setText(item.whereLabel);
        // The place line is removed from layout when there is no label, so rows without one take
        // no extra space.
        vh.place.setVisibility(item.whereLabel != null ? View.VISIBLE : View.GONE);
        Context ctx = vh.itemView.getContext();
        // timestamp is a Long, so an entry with a null timestamp would throw here when it is
        // unboxed.
        StringBuilder date = new StringBuilder(sdf.format(new Date(item.timestamp)));
        // A null moderation reason is passed as an empty string, so the format argument never
        // shows as "null".
        if (item.moderated)
            date.append(" · ").append(ctx.getString(R.string.cloud_moderated,
                    item.moderationReason != null ? item.moderationReason : ""));
        if (item.duplicateOfMap != null)
            date.append(" · ").append(ctx.getString(R.string.cloud_duplicate_of_map, item.duplicateOfMap));
        vh.date.setText(date);
        // Eye button shows the current visibility.
        vh.hideButton.setImageResource(VisibilityUi.iconRes(item.visibility));
        vh.hideButton.setContentDescription(VisibilityUi.description(ctx, item.visibility));
    }

    /**
     * Gathers the non-null whereSource of every entry and passes them to PlaceLabels.sources. This
     * runs again on each getItemCount and each attribution bind, so its cost grows with the list.
     */
    private List<String> placeSources()
    {
        List<String> out = new ArrayList<>();
        for (MapEntry e : items) if (e.whereSource != null) out.add(e.whereSource);
        return PlaceLabels.sources(out);
    }
    @Override
    public int getItemCount()
    {
        // +1 for the attribution row when there are place sources.
        return items.size() + (placeSources().isEmpty() ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position)
    {
        // With three entries, positions 0 to 2 are tracks and position 3 is the attribution row.
        return position < items.size() ? TYPE_TRACK : TYPE_ATTRIBUTION;
    }

    public List<MapEntry> getItems()
    {
        // Returns the live backing list, so callers must notify the adapter after changing it.
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener _onItemCliclListener)
    {
        onItemClickListener = _onItemCliclListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        public TextView title;
        public TextView place;
        public TextView date;
        public ImageButton deleteButton;
        public ImageButton hideButton;

        public ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            place = itemView.findViewById(R.id.place);
            date = itemView.findViewById(R.id.date);
            deleteButton = itemView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(this);
            hideButton = itemView.findViewById(R.id.hide);
            hideButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (onItemClickListener != null)
            {
                // NO_POSITION is returned while the row is being removed or laid out, and the
                // guard stops items.get(-1).
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The delete and hide buttons share one callback, and the passed view lets the
                // listener tell them apart by id. Attribution rows never reach here because they
                // use a different holder.
                if (view.getId() == R.id.delete || view.getId() == R.id.hide)
                    onItemClickListener.onButtonClick(view, items.get(pos));
                else
                    onItemClickListener.onItemClick(items.get(pos));
            }
        }
    }


}
