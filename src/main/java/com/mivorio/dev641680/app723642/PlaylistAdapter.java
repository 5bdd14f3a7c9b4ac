/*
 * RecyclerView adapter that shows the items of a Playlist as rows built from a caller-chosen
 * layout. Each row has a title, an optional description and a marker for the current track's
 * playback state. A nested view holder looks up the row's views once. It forwards clicks and
 * context-menu requests, by adapter position, to the two listener interfaces declared here. The
 * playlist may be null, in which case the list is empty, and replacing it with setPlaylist rebinds
 * every row.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    private ContextMenuListener contextMenuListener;
    /**
     * Format with one integer slot, read from resources, used to name untitled tracks by their
     * 1-based position.
     */
    private String untitledFormat;
    private Playlist playlist;
    private final int itemLayoutRes;

    /**
     * When true, descriptions are parsed as HTML and shown as their plain text instead of raw.
     */
    private boolean showHtml = false;

    public PlaylistAdapter(Context context, ItemClickListener clickHandler, ContextMenuListener cxMenuListener, Playlist playlist, int layoutRes) {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.itemLayoutRes = layoutRes;
        untitledFormat = context.getResources().getString(R.string.track_n);

        clickListener = clickHandler;
        contextMenuListener = cxMenuListener;
    }

    public final Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public final void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item across reordering or removal.
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        return new TrackViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item;

        TrackViewHolder dataHolder = (TrackViewHolder)holder;
        if ((playlist != null) && (dataHolder != null)) {
            item = playlist.getItem(position);
            if (item != null) {
                if (dataHolder.titleView != null) {
                    if ((item.title != null) && (item.title.length() > 0)) {
                        dataHolder.titleView.setText(item.title);
                    } else {
                        // no title, invent one
                        if (getItemCount() > 1) {
                            // With several items, an untitled third item gets the format applied
                            // to 3, for example "Track 3" with the built-in fallback. A lone
                            // untitled item gets a fixed default title instead.
                            dataHolder.titleView.setText(String.format((untitledFormat != null ? untitledFormat : "Track %d"), (position + 1)));
                        } else {
                            dataHolder.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }

                if (dataHolder.descriptionView != null) {
                    if (showHtml) {
                        if ((item.description != null) && (item.description.length() > 0)) {
                            // fromHtml strips the markup, and toString drops any spans so only
                            // plain text is shown.
                            dataHolder.descriptionView.setText( Html.fromHtml(item.description).toString() );
                            dataHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // No description, clear and hide
                            dataHolder.descriptionView.setText("");
                            // GONE rather than INVISIBLE, so the empty description takes no space
                            // in the row.
                            dataHolder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if ((item.description != null) && (item.description.length() > 0)) {
                            dataHolder.descriptionView.setText(item.description);
                            dataHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // No description, clear and hide
                            dataHolder.descriptionView.setText("");
                            dataHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (dataHolder.playMarker != null) {
                    // Only the playlist's current item shows a marker: a stop or pause icon for
                    // those states, and a play icon for any other state.
                    if (playlist.isCurrentIndex(position)) {
                        // This item is currently loaded, mark it as being played, paused or stopped
                        if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            dataHolder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                            dataHolder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            dataHolder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }

                        dataHolder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the marker's space reserved in the row.
                        dataHolder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // A null item still gets a row, with an error text in place of its title. Its
                // marker and its description visibility are left as the recycled view had them.
                if (dataHolder.titleView != null) {
                    dataHolder.titleView.setText("Error: item " + position + " is null");
                }

                if (dataHolder.descriptionView != null) {
                    dataHolder.descriptionView.setText("");
                }
            }
        }
    }


    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Any of these views may be absent from the chosen layout, and binding skips the ones left
         * null.
         */
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.description);
            this.playMarker = (ImageView) itemView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View v) {
            // Position is read at click time, so it reflects the row's current place in the
            // adapter, not the place it was bound at.
            int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onItemContextMenu(menu, position);
        }
    }


    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
