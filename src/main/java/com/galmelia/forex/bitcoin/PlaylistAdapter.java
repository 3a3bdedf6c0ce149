package com.galmelia.forex.bitcoin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * SKELETON (contract only; the playlist developer replaces the bodies).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface OnTrackSelectedListener {
    void onTrackSelected(int index);
  }

  public interface OnTrackContextMenuListener {
    void onTrackLongClick(ContextMenu menu, int position);
  }

  public Playlist playlist;

  public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
      OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(new TextView(parent.getContext()));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.getCount() : 0;
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    ViewHolder(View itemView) {
      super(itemView);
    }
  }
}
