/*
 * Binds a replaceable Playlist to a RecyclerView. getItemCount and getItem treat a missing
 * playlist as empty, onCreateViewHolder inflates a row for each new RowHolder, and
 * onBindViewHolder refills that holder for whatever position it is reused at. RowHolder registers
 * itself as its row's click and context-menu listener once, when the holder is created. On each
 * event it passes its current adapter position to the matching listener interface, so the caller
 * can look the track up with getItem.
 */
package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the given layout, each with the track's title and description; the
 * current track's title is bold. A tap reports the row to the click listener, and a long press
 * has the context-menu listener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; a null value reads as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size and in which track is
        // current.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, null when there is none.
     */
    public AudioItem getItem(int position) {
        // With no playlist, or a position that isValidIndex rejects, this returns null instead of
        // reading the playlist.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the row's layout params are resolved.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here because binding is only asked for positions below
        // getItemCount, which is 0 with no playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both branches set the typeface because holders are reused, so a recycled row that was
        // bold must be set back to normal.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            // The listeners are set once per holder rather than on each bind, so the position is
            // read when the event happens.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) if the row was removed before
            // the tap is handled, and the listener then gets -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
