package com.galmelia.forex.bitcoin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen's track list: the entries as the app lists them (tracks), the items they expand into,
 * the current item, and the shuffle and repeat rules that move it. The expander builds it, the
 * playlist file saves and loads it.
 */
public class Playlist {

  public enum StartMode { AUTOMATIC, MANUAL }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
  public enum AdvanceType { MANUAL, AUTOMATIC }

  /** The application context, for reading M3U assets where no context is handed in. */
  private static Context appContext;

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
  private int currentIndex = -1;

  Playlist() {
  }

  /** The playlist that the file has loaded. */
  public Playlist(PlaylistFile file, Context context) {
    remember(context);
    JSONObject json = file.json;
    id = path = json.optString("id");
    className = json.optString("className", null);
    startMode = StartMode.valueOf(json.optString("startMode"));
    shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
    repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
    JSONArray array = json.optJSONArray("items");
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.optJSONObject(i);
      AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
          AudioItem.Type.valueOf(o.optString("type")));
      item.artist = o.optString("artist");
      item.album = o.optString("album");
      item.year = o.optString("year");
      items.add(item);
    }
    array = json.optJSONArray("shuffleOrder");
    for (int i = 0; i < array.length(); i++) {
      shuffleOrder.add(array.optInt(i));
    }
    currentIndex = json.optInt("currentIndex", -1);
  }

  private static void remember(Context context) {
    appContext = context.getApplicationContext();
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
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  /** Moves to the previous item of the play order; false when it stops at the start. */
  public boolean previous() {
    return move(-1);
  }

  /** Moves to the next item of the play order; false when it stops at the end. */
  public boolean next(AdvanceType advanceType) {
    if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
      return isValidIndex(currentIndex);
    }
    return move(1);
  }

  /** Steps through the play order; past either end it wraps, unless repeat is off. */
  private boolean move(int step) {
    List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex) + step;
    if (position < 0 || position >= order.size()) {
      if (repeatMode == RepeatMode.OFF || order.isEmpty()) {
        return false;
      }
      position = step > 0 ? 0 : order.size() - 1;
    }
    currentIndex = order.get(position);
    return true;
  }

  /** The item indexes in playing order: the shuffle order while shuffling, else the list's. */
  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size()) {
      return shuffleOrder;
    }
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    return order;
  }

  /** Makes a new random shuffle order that starts at the current item. */
  public void shuffle() {
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        order.add(i);
      }
    }
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      order.add(0, currentIndex);
    }
    shuffleOrder = order;
  }

  /** The download cache's key of the item: its uri. */
  public String getItemKey(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** Whether the app's track list holds a playlist list (M3U) to expand. */
  public static boolean isExpandable(Context context) {
    remember(context);
    for (String type : context.getResources().getStringArray(R.array.Audio564387_track_types)) {
      if (AudioItem.Type.fromToken(type) == AudioItem.Type.M3U) {
        return true;
      }
    }
    return false;
  }

  /** Nothing needs preparing before two playlists are compared field by field: a no-op. */
  public static void prepare() {
  }

  /**
   * Builds a playlist from its entries: each M3U entry (an asset or a web address) is replaced by
   * the entries it lists, the others are kept as they are.
   */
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
    private volatile boolean cancelled;
    private List<AudioItem> tracks = new ArrayList<>();

    public PlaylistExpander(Context context) {
      remember(context);
    }

    /** Expands the given entries into the playlist of that id. */
    public PlaylistExpander(String id, List<AudioItem> tracks) {
      path = id;
      this.tracks = new ArrayList<>(tracks);
    }

    /** Replaces the entries by those of the four parallel arrays (types as tokens). */
    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      tracks = new ArrayList<>();
      for (int i = 0; i < files.length; i++) {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromToken(types[i])));
      }
      return this;
    }

    /** The expanded playlist, at its first item; null when cancelled or a list cannot be read. */
    public Playlist build() {
      state = PlaylistExpanderState.RUNNING;
      Playlist playlist = new Playlist();
      playlist.id = playlist.path = path;
      playlist.resourceType = resourceType;
      playlist.startMode = startMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.className = ownerClassName;
      playlist.title = title;
      playlist.album = album;
      playlist.artist = artist;
      playlist.genre = genre;
      playlist.tracks = tracks;
      try {
        for (AudioItem track : tracks) {
          if (cancelled) {
            state = PlaylistExpanderState.CANCELLED;
            return null;
          }
          if (track.type == AudioItem.Type.M3U) {
            playlist.items.addAll(readM3u(track, playlist.audioFolder));
          } else {
            playlist.items.add(track);
          }
        }
      } catch (IOException e) {
        state = PlaylistExpanderState.ERROR;
        return null;
      }
      playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
      playlist.shuffle();
      state = PlaylistExpanderState.FINISHED;
      return playlist;
    }

    /** The entries of an M3U list; #EXTINF gives a title, relative entries are relative to the list. */
    private static List<AudioItem> readM3u(AudioItem list, String audioFolder) throws IOException {
      InputStream in = list.isWebUrl() ? new URL(list.uri).openStream()
          : appContext.getAssets().open(audioFolder + "/" + list.uri);
      List<AudioItem> entries = new ArrayList<>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
        String title = null;
        for (String line; (line = reader.readLine()) != null; ) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            title = line.substring(line.indexOf(',') + 1).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            String uri = list.isWebUrl() ? new URL(new URL(list.uri), line).toString()
                : line.contains(":") ? line : list.uri.substring(0, list.uri.lastIndexOf('/') + 1) + line;
            entries.add(new AudioItem(uri, title != null ? title : line, "", AudioItem.Type.AUDIO));
            title = null;
          }
        }
      }
      return entries;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }
  }

  /**
   * The saved playlist: its items, id, modes, current index and the time it was written, as JSON in
   * the app's files folder.
   */
  public static class PlaylistFile {
    public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

    public volatile PlaylistFileState state = PlaylistFileState.IDLE;
    /** When the file was written, in milliseconds since the epoch. */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads the named file of the app's files folder; FileNotFoundException when there is none. */
    public void load(Context context, String name) throws IOException {
      state = PlaylistFileState.LOADING;
      StringBuilder text = new StringBuilder();
      try (Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
        char[] buffer = new char[4096];
        for (int n; !isCancelled() && (n = reader.read(buffer)) > 0; ) {
          text.append(buffer, 0, n);
        }
      }
      if (isCancelled()) {
        return;
      }
      try {
        json = new JSONObject(text.toString());
      } catch (JSONException e) {
        throw new IOException(e);
      }
      timestamp = json.optLong("timestamp");
      state = PlaylistFileState.LOADED;
    }

    /** Writes the playlist, stamped with the time now. */
    public void write(DataOutputStream out) throws IOException {
      timestamp = System.currentTimeMillis();
      try {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("artist", item.artist).put("album", item.album)
              .put("year", item.year).put("type", item.type.name()));
        }
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
            .put("className", playlist.className).put("startMode", playlist.startMode.name())
            .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
            .put("shuffleOrder", new JSONArray(playlist.shuffleOrder))
            .put("currentIndex", playlist.currentIndex).put("items", items);
        out.write(json.toString().getBytes("UTF-8"));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    public boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }
  }
}
