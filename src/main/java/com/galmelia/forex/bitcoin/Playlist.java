package com.galmelia.forex.bitcoin;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON (contract only; the playlist developer replaces the bodies).
 */
public class Playlist {

  public enum StartMode { AUTOMATIC, MANUAL }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
  public enum AdvanceType { MANUAL, AUTOMATIC }

  public String id;
  public List<AudioItem> items = new ArrayList<>();
  /** The entries before expansion, as the resource arrays list them. */
  public List<AudioItem> tracks = new ArrayList<>();
  public List<Integer> shuffleOrder = new ArrayList<>();
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public StartMode startMode = StartMode.AUTOMATIC;
  public String className;
  public String audioFolder = "audio";
  public String path;
  public PlaylistExpander.ResourcesType resourceType;
  public AudioService.State playerState = AudioService.State.Stopped;
  public String title, album, artist, genre;

  Playlist() {
  }

  public Playlist(PlaylistFile file, Context context) {
  }

  public int getCount() {
    return items.size();
  }

  public boolean matches(Playlist other) {
    return other != null && ObjectsUtil.equal(id, other.id);
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return null;
  }

  public int getCurrentIndex() {
    return -1;
  }

  public void setCurrentIndex(int index) {
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return false;
  }

  public boolean previous() {
    return false;
  }

  public boolean next(AdvanceType advanceType) {
    return false;
  }

  public void shuffle() {
  }

  public String getItemKey(int index) {
    return null;
  }

  public static boolean isExpandable(Context context) {
    return false;
  }

  public static void prepare() {
  }

  public static class PlaylistExpander {
    public enum ResourcesType { CONST_ARRAY_RESID }

    public enum PlaylistExpanderState { STARTING, RUNNING, FINISHED, CANCELLED, ERROR }

    public String path;
    public ResourcesType resourceType;
    public StartMode startMode = StartMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String title, album, artist, genre;
    public volatile PlaylistExpanderState state = PlaylistExpanderState.STARTING;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, List<AudioItem> tracks) {
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      return this;
    }

    public Playlist build() {
      return new Playlist();
    }

    public void cancel() {
    }

    public boolean isCancelled() {
      return false;
    }
  }

  public static class PlaylistFile {
    public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

    public volatile PlaylistFileState state = PlaylistFileState.IDLE;
    public long timestamp;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
    }

    public void load(Context context, String name) throws IOException {
    }

    public void write(DataOutputStream out) throws IOException {
    }

    public boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }
  }
}
