/*
 * Binds each position of a Playlist to a row inflated from the layout id passed in. Each bind
 * reads the item text, the current index and the player state from the playlist, so a row changes
 * only when it is rebound. A null playlist shows an empty list. Each ViewHolder looks up its views
 * once and forwards taps and context-menu creation to the two listeners, with the adapter position
 * at that moment.
 */
package com.dev.app.aghani.chadia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. The current track's row is marked, with a play
 * or pause icon for the player state. Taps and context menus are forwarded with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener click, ItemLongClickListener longClick,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = click;
        this.longClickListener = longClick;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No item ids or diffing are used, so every visible row is rebound against the new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * Returns null for an invalid position or when there is no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);

        String title = "";
        String description = "";

        if (item != null) {
            // An empty or null title falls back to the uri; for example title "" and uri "a.mp3"
            // shows "a.mp3".
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }

        if (holder.title != null) {
            holder.title.setText(title);
        }

        if (holder.description != null) {
            if (description != null && description.length() > 0) {
                holder.description.setText(description);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                // GONE collapses the description's space, so rows without one are shorter; the
                // state icon below uses INVISIBLE instead, so that column keeps its width.
                holder.description.setVisibility(View.GONE);
            }
        }

        boolean current = playlist != null && playlist.isCurrentIndex(position);

        // Both states are set to the same value on every bind, so a recycled row that was current
        // is reset to false. A background reacting to either state marks the current row.
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);

        if (holder.state != null) {
            // 0 means no icon: non-current rows, and states other than Playing, Preparing and
            // Paused, end up hidden.
            int icon = 0;

            // The null check is required because a switch on a null enum throws
            // NullPointerException.
            if (current && playlist.playerState != null) {
                switch (playlist.playerState) {
                    case Playing:
                    case Preparing:
                        icon = R.drawable.ic_play;
                        break;
                    case Paused:
                        icon = R.drawable.ic_pause;
                        break;
                    default:
                        break;
                }
            }

            if (icon != 0) {
                holder.state.setImageResource(icon);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // The drawable is cleared so a recycled row cannot keep the previous row's icon.
                holder.state.setImageDrawable(null);
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The holder is an inner class so it can reach the adapter's two listeners. The title,
     * description and state views are null-checked when binding, so a row layout may leave any of
     * them out.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);

            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);

            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than kept from binding, because items may
            // have moved since. NO_POSITION means the row is removed or waiting for layout, and
            // such clicks are dropped.
            int position = getAdapterPosition();

            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();

            if (longClickListener != null && position != RecyclerView.NO_POSITION) {
                // The listener fills the menu itself; without a listener the menu gets no entries
                // from here.
                longClickListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
