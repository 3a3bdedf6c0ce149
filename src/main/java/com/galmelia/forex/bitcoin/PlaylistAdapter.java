/*
 * Binds each playlist item to a row that shows its title, bold and activated when it is the
 * current index, plus a status line taken from the shared download cache by the item's uri. A tap
 * passes the adapter position to the selection listener and then redraws every row, so a changed
 * current index shows. A long press passes the menu and position to the context-menu listener.
 * setPlaylist swaps the list at any time and rebinds all rows.
 */
package com.galmelia.forex.bitcoin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each item's title, with its download state under it when the cache
 * has one; the current row is marked. A tap selects the row's track, a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface OnTrackSelectedListener {
    void onTrackSelected(int index);
  }

  public interface OnTrackContextMenuListener {
    void onTrackLongClick(ContextMenu menu, int position);
  }

  public Playlist playlist;
  private final LayoutInflater inflater;
  private final OnTrackSelectedListener selectedListener;
  private final OnTrackContextMenuListener contextMenuListener;

  public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
      OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.selectedListener = selectedListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    boolean current = playlist.isCurrentIndex(position);
    // An empty title falls back to the uri so the row is never blank; a null title would throw
    // here.
    holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.itemView.setActivated(current);
    int label = cacheLabel(item.uri);
    // A label of 0 hides the status row with GONE, so it takes no space, and setText is skipped
    // because 0 is not a string resource.
    holder.status.setVisibility(label != 0 ? View.VISIBLE : View.GONE);
    if (label != 0) {
      holder.status.setText(label);
    }
  }

  /** The label of the item's state in the screen's download cache; 0 for none. */
  private static int cacheLabel(String uri) {
    // The cache is looked up by its file name on every bind; a null map gives 0, so every status
    // row stays hidden.
    AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
    if (map == null) {
      return 0;
    }
    switch (map.getStatus(uri)) {
      case QUEUED:
        return R.string.playlist_queued;
      case DOWNLOADING:
        return R.string.playlist_downloading;
      case ERROR:
        return R.string.playlist_download_failed;
      case CANCELLED:
        return R.string.playlist_download_cancelled;
      // Any other status, such as NONE, READY or PAUSED, shows the downloaded label only when the
      // cache holds the file. For example, a PAUSED item with a file shows downloaded, and one
      // without a file shows nothing.
      default:
        return map.hasFile(uri) ? R.string.playlist_downloaded : 0;
    }
  }

  @Override
  public int getItemCount() {
    // A null playlist gives zero rows, so onBindViewHolder never runs without a playlist.
    return playlist != null ? playlist.getCount() : 0;
  }

  class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView status;

    ViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.audio_list_item_title);
      status = itemView.findViewById(R.id.audio_list_item_status);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      selectedListener.onTrackSelected(getAdapterPosition());
      // Redraws all rows because the position of the previously current row is not kept here.
      notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onTrackLongClick(menu, getAdapterPosition());
    }
  }
}
