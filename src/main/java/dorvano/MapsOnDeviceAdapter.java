/*
 * Lists maps stored on the device, each with a title, an upload status line and a selection
 * checkbox. The status text comes from UploadTexts.localMapStatus, which gets the UploadStore
 * record for the entry's local id along with the entry's serverChecked and serverMatch values.
 * Entries already uploaded hide their checkbox. A checkbox click writes the new state into
 * MapEntry.selected before notifying the listener, so selection lives in the entries and is
 * restored on every bind.
 */
package dorvano;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dorvano.v2.UploadStore;
import dorvano.v2.UploadTexts;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.List;

public class MapsOnDeviceAdapter extends RecyclerView.Adapter<MapsOnDeviceAdapter.ViewHolder>
{

    private List<MapEntry> items = new ArrayList<MapEntry>();
    private OnItemClickListener onItemClickListener;


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewHolder viewHolder = new ViewHolder(inflater.inflate(R.layout.maps_on_device_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        MapEntry item = items.get(position);
        holder.title.setText(item.title);
        // With no local id there is no status to look up, and the null result hides the status
        // line.
        String status = item.map_id_local != null
                ? UploadTexts.localMapStatus(holder.itemView.getContext(),
                        UploadStore.get(holder.itemView.getContext(), item.map_id_local),
                        item.serverChecked, item.serverMatch)
                : null;
        holder.uploadState.setText(status);
        holder.uploadState.setVisibility(status != null ? View.VISIBLE : View.GONE);
        // Already-uploaded rows are cleared and hidden, so a reused holder never shows a tick from
        // a previous row.
        if (item.alreadyUploaded)
        {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }
        else
        {
            // The checked state is restored from the entry because holders are reused for other
            // positions.
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Returns the live backing list, so callers must notify the adapter after changing it.
     */
    public List<MapEntry> getItems()
    {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener _onItemCliclListener)
    {
        onItemClickListener = _onItemCliclListener;
    }

    public interface OnItemClickListener
    {
        /**
         * Fired for the delete button.
         */
        void onButtonClick(MapEntry item);
        void onItemClick(MapEntry item);
        /**
         * Fired after item.selected already holds the new checkbox state.
         */
        void onCheckboxClick(MapEntry item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        public TextView title;
        public TextView uploadState;
        public ImageButton deleteButton;
        public CheckBox checkBox;

        public ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            uploadState = itemView.findViewById(R.id.upload_state);
            deleteButton = itemView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(this);
            checkBox = itemView.findViewById(R.id.checkbox);
            checkBox.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view)
        {
            if(onItemClickListener != null)
            {
                // The guard stops items.get(-1) while the row is being removed or laid out.
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                if(view.getId() == R.id.delete)
                    onItemClickListener.onButtonClick(items.get(pos));
                else if(view.getId() == R.id.checkbox)
                {
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked()
                    // gives the state the user just chose.
                    items.get(pos).selected = checkBox.isChecked();
                    onItemClickListener.onCheckboxClick(items.get(pos));
                }
                else
                    onItemClickListener.onItemClick(items.get(pos));
            }
        }
    }


}
