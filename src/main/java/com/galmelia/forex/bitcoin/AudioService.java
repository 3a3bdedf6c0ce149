/*
 * Started intents arrive at onStartCommand, which hands them to play, pause, stop or the
 * playlist's next and previous moves. A play request for a playlist the service does not hold is
 * parked, and the playlist's load intent is fired; the playlist manager later passes the playlist
 * in through the static hooks, which find the instance in running. playTrack saves the old track's
 * position, releases its player and prepares a fresh one. From there, onPrepared, onCompletion and
 * onError take over. Play positions are kept in the cache map registered under "audio_cache.dat",
 * and every state change goes through setState.
 */
package com.galmelia.forex.bitcoin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: app assets, downloads the cache holds and web
 * addresses (streamed). Screens bind it and drive it with started intents (play, pause, stop, next,
 * previous); it reports every change on LocalBroadcastManager and plays on, in the foreground,
 * after the screen has gone.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Paused can be reached while still preparing; onPrepared then leaves the track unstarted until
   * play resumes it.
   */
  public enum State { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.galmelia.forex.bitcoin.audio.action.";
  private static final String BROADCAST = "com.galmelia.forex.bitcoin.broadcast.";
  private static final String EXTRA = "com.galmelia.forex.bitcoin.extra.";
  private static final String CHANNEL = "audio_player";
  /**
   * onError re-prepares the same source up to this many times; the next error stops playback and
   * broadcasts ERROR. retryCount returns to zero only when a source prepares.
   */
  private static final int MAX_RETRIES = 3;

  /** The instance Android runs, for the playlist manager's hand-over. */
  private static AudioService running;

  /** Retries of the current source since it last prepared. */
  public int retryCount;

  private Playlist playlist;
  private State state = State.Stopped;
  private MediaPlayer player;
  /**
   * True only between onPrepared and release; every call that reads or moves the player's position
   * checks it first.
   */
  private boolean prepared;
  /**
   * Set only when the track is read from a web address; a track played from its downloaded file
   * counts as not streaming.
   */
  private boolean streaming;
  /** The track loaded (preparing, playing or paused) and its download cache key; null when stopped. */
  private AudioItem currentItem;
  /**
   * The key of the current track in the cache map, taken from the playlist; its stored progress is
   * read and written under it.
   */
  private String itemKey;
  /** A play request that waits for its playlist to be loaded. */
  private String requestedPlaylistId;
  private int requestedIndex;
  private boolean playWhenReady;
  /**
   * stopSelf with this id stops the service only if no later start command has arrived since.
   */
  private int lastStartId;

  public static void onPlaylistLoaded(Playlist playlist) {
    handOver(playlist);
  }

  public static void onPlaylistExpanded(Playlist playlist) {
    handOver(playlist);
  }

  /** The manager calls from its worker thread; the service takes the playlist on the main thread. */
  private static void handOver(final Playlist playlist) {
    // running can be null by the time the post runs; the playlist is then dropped.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (running != null) {
        running.onPlaylistArrived(playlist);
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onDestroy clears this only while it still points here, so a newer instance stays registered.
    running = this;
    // From API 26 a notification needs a channel, so the foreground notification in setState
    // relies on this one.
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
          CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    // Must come before release, because release clears prepared and saveProgress then records
    // nothing.
    saveProgress();
    release();
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    String action = intent.getAction();
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
        playTrack(playlist.getCurrentIndex());
      }
    } else if (getPreviousAction().equals(action)) {
      if (playlist != null && playlist.previous()) {
        playTrack(playlist.getCurrentIndex());
      }
    }
    // A service killed by the system is not restarted, so playback does not resume by itself.
    return START_NOT_STICKY;
  }

  /** TRACK_INDEX picks the track (-1: the playlist's current one); the paused track resumes. */
  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    // A request naming a playlist other than the one held returns at once; playback starts in
    // onPlaylistArrived once that playlist is handed over.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      requestedPlaylistId = playlistId;
      requestedIndex = index;
      playWhenReady = true;
      PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      if (load != null) {
        try {
          load.send();
        } catch (PendingIntent.CanceledException e) {
          // The loader is gone; the request waits for the playlist to come another way.
        }
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    if (index < 0) {
      // With no index given, the playlist's current track plays; a current index of -1 becomes 0,
      // the first track.
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    // Only a paused track that is the same one (uri trimmed, trailing slashes dropped, case
    // ignored) resumes where it was; anything else starts afresh.
    if (state == State.Paused && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
      resume();
    } else {
      playTrack(index);
    }
  }

  private void onPlaylistArrived(Playlist arrived) {
    // Playlists that arrive without a matching pending request are ignored, even when their id is
    // the one already held.
    if (requestedPlaylistId != null && requestedPlaylistId.equals(arrived.id)) {
      requestedPlaylistId = null;
      playlist = arrived;
      if (playWhenReady) {
        playWhenReady = false;
        playTrack(requestedIndex);
      }
    }
  }

  private void playTrack(int index) {
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }
    // The outgoing track's position is saved while its player is still prepared; after release it
    // would be lost.
    saveProgress();
    release();
    playlist.setCurrentIndex(index);
    currentItem = item;
    itemKey = playlist.getItemKey(index);
    setState(State.Preparing);
    broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    prepare();
  }

  /** Opens the current item from the download cache, the app's assets or the web. */
  private void prepare() {
    player = new MediaPlayer();
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    AudioCacheMap map = cacheMap();
    // The cache is tried first, so a downloaded web track plays from its file and is not counted
    // as streaming.
    File cached = map != null ? map.getDownloadedFile(itemKey) : null;
    streaming = false;
    try {
      if (cached != null) {
        player.setDataSource(cached.getPath());
      } else if (currentItem.isAsset()) {
        // Assets sit under the playlist's folder; folder "audio" and uri "a.mp3" open
        // "audio/a.mp3".
        AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
        fd.close();
      } else {
        streaming = currentItem.isWebUrl();
        player.setDataSource(currentItem.uri);
      }
      player.prepareAsync();
    } catch (IOException | IllegalArgumentException e) {
      // Failures while opening the source take the same retry path as errors the player reports
      // later.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    retryCount = 0;
    AudioCacheMap map = cacheMap();
    int position = map != null ? map.getItem(itemKey).progress : 0;
    // A saved position is used only when it lies strictly between 0 and the duration; 0 or a value
    // at or past the end starts the track from the beginning.
    if (position > 0 && position < mp.getDuration()) {
      mp.seekTo(position);
    }
    // Paused while preparing: stays paused until play.
    if (state == State.Preparing) {
      mp.start();
      setState(State.Playing);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    AudioCacheMap map = cacheMap();
    if (map != null) {
      // A finished track's progress is reset, so the next play starts it from the beginning.
      map.setProgress(itemKey, 0);
    }
    release();
    if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
      playTrack(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    release();
    if (retryCount < MAX_RETRIES) {
      retryCount++;
      prepare();
    } else {
      // The message is built before stop, which clears currentItem and would turn the text into
      // the no-track string.
      String message = getString(R.string.error_playing_track, getNowPlayingText());
      stop();
      broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
    // Returning true marks the error as handled, so the player does not also call onCompletion.
    return true;
  }

  private void pause() {
    // Only a playing player is paused; one still preparing just moves to Paused, and onPrepared
    // will not start it.
    if (state == State.Playing) {
      player.pause();
    }
    if (state == State.Playing || state == State.Preparing) {
      saveProgress();
      setState(State.Paused);
    }
  }

  private void resume() {
    if (prepared) {
      player.start();
      setState(State.Playing);
    } else {
      // The track is still preparing; going back to Preparing lets onPrepared start it when ready.
      setState(State.Preparing);
    }
  }

  private void stop() {
    saveProgress();
    release();
    currentItem = null;
    setState(State.Stopped);
    stopSelf(lastStartId);
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  /** Keeps the position of the loaded item in the download cache's map, to start it there next time. */
  private void saveProgress() {
    AudioCacheMap map = cacheMap();
    if (map != null && prepared) {
      // Skipped while unprepared, since the player has no position to give then.
      map.setProgress(itemKey, player.getCurrentPosition());
    }
  }

  private static AudioCacheMap cacheMap() {
    // Null while no map is registered under this name; positions are then neither restored nor
    // kept.
    return AudioCacheService.getCacheMap("audio_cache.dat");
  }

  private void setState(State newState) {
    // A repeated state sends no broadcast and leaves the foreground status as it is.
    if (state == newState) {
      return;
    }
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    // The service is in the foreground only while playing; any other state removes the
    // notification.
    if (newState == State.Playing) {
      startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText()).build());
    } else {
      stopForeground(true);
    }
    broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
  }

  private void broadcast(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public State getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  public boolean isStreaming() {
    return currentItem != null && streaming;
  }

  public boolean isTrackLoaded() {
    return currentItem != null;
  }

  public int getCurrentPosition() {
    // Gives -1 when no track is loaded and 0 while one is still preparing.
    return prepared ? player.getCurrentPosition() : currentItem != null ? 0 : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    // Seeks asked for before the track has prepared are dropped and not broadcast.
    if (prepared) {
      player.seekTo(position);
      broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  public String getNowPlayingText() {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    // A track with an empty title is shown by its uri.
    return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }
}
