package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item from the given row layout: the title (android.R.id.text1) and, on the
 * current row, a mark (android.R.id.icon) telling whether it plays or is paused. A tap selects the
 * track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView mark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            mark = (ImageView) row.findViewById(android.R.id.icon);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, PlaylistItemListener itemListener, PlaylistContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(ctx);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.path);
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.mark.setImageResource(android.R.drawable.ic_media_play);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.mark.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            holder.mark.setImageDrawable(null);
        }
    }
}
