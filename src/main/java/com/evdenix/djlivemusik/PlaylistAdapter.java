/*
 * Adapts a Playlist for a RecyclerView without copying it: the count, each row's track, which row
 * is current and the playback state are all read from the playlist when a row is bound. A change
 * to the playlist therefore shows only once the affected rows are rebound or setPlaylist is
 * called. A null playlist counts as an empty list. Each RowHolder wires its own view to the two
 * listeners and looks up its position when the event happens, which keeps taps and menus right
 * after rows move.
 */
package com.evdenix.djlivemusik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's RecyclerView, one row per track bound into the screen's
 * audio_list_row_* layout: the title, and on the current track an indicator of the playlist's
 * playback state. A tap reports the position to the OnItemClickListener; a long press opens a
 * context menu that the OnItemMenuListener fills (its choices reach the activity's
 * onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Told the position of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    } // interface OnItemClickListener

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnItemMenuListener {
        void onItemMenu(ContextMenu menu, int position);
    } // interface OnItemMenuListener

    /** How faint the indicator of a current track that is not playing is. */
    private static final float STOPPED_ALPHA = 0.35f;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;
    /**
     * Layout resource for every row; it must hold a TextView with id row_title and an ImageView
     * with id row_indicator, because every bind writes to both.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, OnItemClickListener clickListener,
                           OnItemMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    } // PlaylistAdapter()

    /**
     * Shows another playlist (or none).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may share nothing with the old one.
        notifyDataSetChanged();
    } // setPlaylist()

    /**
     * The track at a position, null when there is none.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    } // getItem()

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    } // getItemCount()

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params are resolved against it, but the row is
        // not attached, because RecyclerView adds it itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    } // onCreateViewHolder()

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : null;
        // An empty or missing title falls back to the track's uri, so a track titled "" with uri
        // "a.mp3" shows "a.mp3". A missing item leaves the text empty.
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        holder.titleView.setText(title);

        boolean current = playlist != null && playlist.isCurrent(position);
        // Every bind sets both the activated state and the typeface, because holders are reused: a
        // row that was current would otherwise stay bold when rebound to another track.
        holder.itemView.setActivated(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            AudioService.PlaybackState state = playlist.playbackState;
            // Paused shows the pause icon at full strength, and Playing or Preparing shows the
            // play icon at full strength. Any other state of the current track shows the play icon
            // at STOPPED_ALPHA.
            boolean paused = state == AudioService.PlaybackState.Paused;
            boolean playing = state == AudioService.PlaybackState.Playing
                    || state == AudioService.PlaybackState.Preparing;
            holder.indicatorView.setImageResource(paused ? android.R.drawable.ic_media_pause
                                                         : android.R.drawable.ic_media_play);
            holder.indicatorView.setAlpha((playing || paused) ? 1f : STOPPED_ALPHA);
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or
            // not their row is current.
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
    } // onBindViewHolder()

    /**
     * One row: taps and long presses report the row's current position.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final ImageView indicatorView;

        RowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            indicatorView = (ImageView) itemView.findViewById(R.id.row_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        } // RowHolder()

        @Override
        public void onClick(View view) {
            // The position is read at click time, not bind time, so it stays right after rows
            // move. NO_POSITION, for a row being removed or awaiting layout, is ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        } // onClick()

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onItemMenu(menu, position);
            }
        } // onCreateContextMenu()
    } // class RowHolder

} // class PlaylistAdapter
