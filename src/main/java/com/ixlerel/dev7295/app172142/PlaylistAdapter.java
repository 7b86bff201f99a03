/*
 * Binds a Playlist to a RecyclerView. Each row shows the item's title, or its path when the title
 * is empty, and a mark taken from the playlist's current index and playbackState and, when
 * CacheOperations is set, from the cache entry for the item's path. Taps and context-menu creation
 * pass the holder's adapter position to the screen's listeners, and the cache and playback items
 * are added after the screen's own menu items. setPlaylist and setCacheOperations redraw every
 * row, because the marks depend on both.
 */
package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import static com.ixlerel.dev7295.app172142.AudioService.PlaybackState.Paused;
import static com.ixlerel.dev7295.app172142.AudioService.PlaybackState.Playing;
import static com.ixlerel.dev7295.app172142.AudioService.PlaybackState.Preparing;

/**
 * One row per playlist item from the given row layout: the title (android.R.id.text1) and a mark
 * (android.R.id.icon) telling whether the current row plays or is paused, or whether another row
 * is downloaded or downloading. A tap selects the track; a long press opens the row's context menu
 * with the screen's items and the cache and playback actions that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the views up once per row, so the row layout must contain the text1 and icon ids.
     */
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
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;
    /**
     * Optional; without it rows show no download marks and menus offer no download actions.
     */
    private CacheOperations cacheOperations;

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

    public void setCacheOperations(CacheOperations cacheOperations) {
        this.cacheOperations = cacheOperations;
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
        // The listeners are set once per holder and read the position when they fire, so a
        // recycled holder reports the row it currently shows.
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
                // These run after the screen's items; a position that is no longer valid adds
                // nothing, because getItem returns null.
                addCacheActions(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.path);
        boolean current = position == playlist.getCurrentIndex();
        // The activated state lets the row layout style the current track.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // Without cache operations an empty cache item is used, so only the play and pause marks
        // can appear.
        CacheItem cached = cacheOperations != null ? cacheOperations.getCacheItem(item.path) : CacheItem.empty();
        // The branch order sets priority: a playing or paused current row shows its playback mark
        // even when it is pinned or downloading.
        if (current && (state == Playing || state == Preparing)) {
            holder.mark.setImageResource(android.R.drawable.ic_media_play);
        } else if (current && state == Paused) {
            holder.mark.setImageResource(android.R.drawable.ic_media_pause);
        } else if (cached.pinned) {
            holder.mark.setImageResource(android.R.drawable.stat_sys_download_done);
        } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            holder.mark.setImageResource(android.R.drawable.stat_sys_download);
        } else {
            // The mark is cleared so that a recycled view does not keep the icon of an earlier
            // row.
            holder.mark.setImageDrawable(null);
        }
    }

    /**
     * The groups the screens' onContextItemSelected handles: 11 download and play, 12 download,
     * 13 cancel download, 14 play, 15 resume, 16 pause, 17 stop, 18 play from start, 19 delete
     * download. The item id is the row's position.
     */
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Only the current row has a playback state; every other row gets null and is offered
        // play.
        AudioService.PlaybackState state = position == playlist.getCurrentIndex() ? playlist.playbackState : null;
        if (state == Playing || state == Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            // A paused current row gets resume (15); any other row that is not playing gets play
            // (14).
            menu.add(state == Paused ? 15 : 14, position, 0, state == Paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        // Stop and play-from-start appear only for the current row while it is playing, preparing
        // or paused.
        if (state == Playing || state == Preparing || state == Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        // Download actions appear only for downloadable, non-live items: a queued or downloading
        // one offers cancel, a pinned one offers delete, and any other offers both download
        // choices.
        if (cacheOperations != null && item.isDownloadable() && !item.stream.isLive()) {
            CacheItem cached = cacheOperations.getCacheItem(item.path);
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.pinned) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
