/*
 * Shows folders in a RecyclerView from a list of Category objects handed in by the caller, with no
 * media store query of its own. Each bind takes the Category at that position and shows the part
 * of its name after the last slash plus the size of its item list as a song count. It also tints
 * even rows purple and gives the last row a larger bottom margin. A tap passes the bound Category
 * and the adapter's tag to the listener. The list is stored by reference, so later changes to it
 * appear only in binds that happen after them.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.model.Category;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    private final ListInteractionListener listener;
    private List<Category> items;
    private Context context;
    private int tag;

    public FolderAdapter(Context context, ArrayList<Category> items, ListInteractionListener listener, int tag) {
        this.items = items;
        this.listener = listener;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_item, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderViewHolder holder, int position) {
        // Binding reads straight from the list by index, so getItemCount and the list must stay
        // the same size.
        holder.item = items.get(position);

        if(position%2==0) {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.head_6_purple_s));
        } else {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // lastIndexOf returns -1 when there is no slash, so the whole name is shown. "/music/rock"
        // gives "rock", and a name ending in a slash gives an empty title.
        String folderName = holder.item.getName().substring(holder.item.getName().lastIndexOf("/")+1);

        holder.title.setText(folderName);
        int numOfSongs = holder.item.getItems().size();
        // Both 0 and 1 take the singular, so the counts read "0 song", "1 song" and "3 songs".
        if (numOfSongs != 0 && numOfSongs != 1) {
            holder.subtitle.setText(numOfSongs + " songs");
        } else {
            holder.subtitle.setText(numOfSongs + " song");
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Notify the active listener
                    listener.onFolderClick(holder.item, tag);
                }
            }
        });

        // Only the last row gets a 10 px bottom margin. Both branches set new params because
        // holders are reused at other positions.
        if(position == items.size()-1){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 10;
            params.topMargin = 2;
            params.leftMargin = 20;
            params.rightMargin = 20;
            holder.cardView.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 0;
            params.topMargin = 2;
            params.leftMargin = 20;
            params.rightMargin = 20;
            holder.cardView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the row's views once when the layout is inflated.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
        RelativeLayout itemLayout;
        CardView cardView;
        public final View root;
        public Category item;

        public FolderViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.songListLayout1);
            icon = (ImageView) itemView.findViewById(R.id.album_art);
            title = (TextView) itemView.findViewById(R.id.litem1);
            subtitle = (TextView) itemView.findViewById(R.id.litem2);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
