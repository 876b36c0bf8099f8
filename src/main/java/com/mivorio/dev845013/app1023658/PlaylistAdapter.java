/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from a layout the caller supplies. A row
 * shows the track's title, or its uri when the title is empty. The current row is marked activated
 * and gets a play or pause icon from the playlist's player state. Taps and context menus go to the
 * two optional listeners, with the row's position at the time of the event.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist. The current track's row shows whether the player is playing or
 * paused. A row tap and a row's context menu are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface TrackSelectionListener {
        /** position is RecyclerView.NO_POSITION (-1) for a row that has none. */
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Either view is null when the caller's row layout lacks that id, so binding checks both
     * before using them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            indicator = (ImageView) itemView.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist swaps it; while null, the list has no rows and getItem returns
     * null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist instance; the rows are redrawn. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing says which rows differ between the two instances, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public Object getItem(int position) {
        // Guards both a null playlist and an out-of-range index such as -1, so a NO_POSITION value
        // from a listener can be passed straight in.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        // Set once per holder. getAdapterPosition is read when the event fires, not the position
        // at bind time, so a recycled or shifted row reports where it is now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    selectionListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        String title = item != null ? item.title : null;
        // A missing item leaves title null, which clears the row's text.
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        if (holder.title != null) {
            holder.title.setText(title);
        }

        if (holder.indicator != null) {
            // Paused shows the pause icon, and any other non-null state except Stopped shows play.
            // No state, Stopped, or a row that is not current hides the icon; INVISIBLE keeps its
            // space, so titles stay aligned.
            boolean current = playlist != null && playlist.isCurrentIndex(position);
            AudioService.PlayerState state = playlist != null ? playlist.playerState : null;
            if (current && state == AudioService.PlayerState.Paused) {
                holder.indicator.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.indicator.setVisibility(View.VISIBLE);
            } else if (current && state != null && state != AudioService.PlayerState.Stopped) {
                holder.indicator.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.INVISIBLE);
            }
        }
        // Activated follows only the current index, so the current row stays marked even when the
        // player is stopped.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }
}
