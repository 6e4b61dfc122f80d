/*
 * Shows rows that pair an image resource with a text label in a RecyclerView, taking both from two
 * parallel lists indexed by row position. A tap on a row is passed to an optional listener along
 * with the row's current adapter position.
 */
package com.belnelix.suhayl.belnelix.Store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnelix.suhayl.Belnelix.R;

import java.util.List;

public class ImageTextAdapter extends RecyclerView.Adapter<ImageTextAdapter.ItemViewHolder> {
    private List<Integer> flagIds;
    private List names;
    private OnItemClickListener clickListener;

    public ImageTextAdapter(List<Integer> flagId, List name) {
        flagIds = flagId;
        names = name;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.titleView.setText(names.get(position).toString());
        holder.iconView.setImageResource(flagIds.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens, so the listener gets the row's
                    // current index rather than the one it had when it was bound.
                    clickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_img_txt_list, parent, false);
        return new ItemViewHolder(view);
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The row count comes from names, so flagIds must be at least as long; a shorter list
        // throws IndexOutOfBoundsException when a row is bound.
        return names.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_device_name);
            iconView = itemView.findViewById(R.id.item_ico);
        }
    }
}
