/*
 * Binds a playlist's tracks to rows of a RecyclerView, showing each track's title and description,
 * with the current track in bold and its indicator visible. Taps and context-menu requests on a
 * row go to the two listeners, carrying the row's adapter position at the moment of the event.
 * setPlaylist swaps the data and redraws every row.
 */
package com.RENDARIX.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one marked, and passes taps and long presses on.
 */
public class TrackItemAdapter extends RecyclerView.Adapter<TrackItemAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackItemClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_item_title);
            description = view.findViewById(R.id.track_item_description);
            indicator = view.findViewById(R.id.track_item_indicator);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    Playlist playlist;

    public TrackItemAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes all rows, since the new playlist may differ in size and in its current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder is never asked for a row of it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the indicator's space in the layout whether or not the
        // row is current.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time instead of capturing position, so the index stays
                // right after rows move; it can be RecyclerView.NO_POSITION (-1) while the row is
                // being removed.
                clickListener.onTrackItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same late lookup of the position for the long-press context menu.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
