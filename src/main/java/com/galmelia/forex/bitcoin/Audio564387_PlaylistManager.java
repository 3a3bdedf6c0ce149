/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, keeping the
 * active playlist in a static field that other code reads through getCurrentPlaylist. Each
 * request's outcome goes out as a local broadcast and is also written to shared preferences by
 * setStatus, so readStatus and the is* helpers can check progress from any ContextWrapper. A
 * CANCEL request is handled on the main thread in onStartCommand and sets flags that the worker
 * checks once loading or expanding returns. onDestroy cancels work still running, except that a
 * playlist file is left alone while the status is SAVING.
 */
package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.galmelia.forex.bitcoin.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.galmelia.forex.bitcoin.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564387_PlaylistManager extends IntentService {

  /**
   * Static, so it is shared by every instance in the process. LOAD and EXPAND replace it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
   * cancel it on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Tracks the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast send its name as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
   * reports as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  /**
   * Constructs a new PlaylistManager IntentService.
   */
  public Audio564387_PlaylistManager() {
    super(Audio564387_PlaylistManager.class.getSimpleName());
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the playlist file keeps its state, so a write in progress is not marked
    // CANCELLED. The expander below is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.state == PlaylistFileState.LOADING || playlistFile.state == PlaylistFileState.SAVING)) {
        playlistFile.state = PlaylistFileState.CANCELLED;
      }
    }
    if (expander != null && (expander.state == PlaylistExpanderState.RUNNING || expander.state == PlaylistExpanderState.STARTING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is handled here because queued intents run one at a time, so a queued cancel could
      // not reach the request already running. The intent is still passed to super and queued, but
      // onHandleIntent matches no branch for it.
      if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile != null) playlistFile.state = PlaylistFileState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      int filesResId, titlesResId, descriptionsResId, trackTypesResId;
      String filename, saveFilename = "";
      boolean saveAfterExpanding;
      String action = intent.getAction();
      if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME");
        // With no extra the limit is one day. createLoadIntent passes 0, which accepts a playlist
        // of any age.
        long maxAge = intent.getLongExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist loadedPlaylist = null;
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancelled load reports an error even
          // when loadPlaylist returned a playlist. An expander left cancelled by an earlier EXPAND
          // in this instance also counts.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, or still LOADING
            // if the playlist file ended cancelled or in error without throwing.
            broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          // Reached when the FILENAME extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so that a concurrent setCurrentPlaylist cannot change which playlist
        // this request expands.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          Playlist expandedPlaylist = null;
          // All four ids must name string-array resources, because getStringArray throws
          // Resources.NotFoundException for an unknown id such as the default 0.
          filesResId = intent.getIntExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          saveFilename = intent.getStringExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME");
          // An empty file name turns saving off. A missing one does not, but savePlaylist then
          // rejects the null name and reports ERROR_SAVING.
          saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else {
            Resources res = getResources();
            if (res != null) {
              // Kept in the field, not a local, so that CANCEL and onDestroy can reach the running
              // expander.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.tracks);
              String[] files, titles, descriptions, trackTypes;
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              expander.title = playlistToExpand.title;
              expander.album = playlistToExpand.album;
              expander.artist = playlistToExpand.artist;
              expander.genre = playlistToExpand.genre;
              expandedPlaylist = expander
                .setTracks(files, titles, descriptions, trackTypes)
                .build();
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; currentPlaylist is replaced only after this call.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
            // The save starts only after PLAYLIST_EXPANDED is sent, and it ends in its own
            // PLAYLIST_SAVED or ERROR broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. savePlaylist sets SAVING again itself, because
        // EXPAND also calls it.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  /**
   * Reads the playlist file and accepts it only if it is neither cancelled nor in error and it
   * passes the age check. The result sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING,
   * or leaves it at LOADING. It returns null in every case except FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist loadedPlaylist = null;
    playlistFile = new Playlist.PlaylistFile();
    try {
      // The time is taken before load, so time spent reading the file does not count toward the
      // playlist's age.
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFileState.ERROR) {
        // Example: with maxAge of one day, a timestamp 25 hours old gives an age above maxAge, so
        // the result is STALE. A timestamp in the future gives a negative age and is rejected
        // whenever maxAge is positive.
        long age = now - playlistFile.timestamp;
        // A non-positive maxAge accepts a playlist of any age
        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
          loadedPlaylist = new Playlist(playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist before onHandleIntent makes it the current one.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        } else {
          loadedPlaylist = null;
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (FileNotFoundException e) {
      loadedPlaylist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      loadedPlaylist = null;
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return loadedPlaylist;
  }

  /**
   * Writes the playlist to a private app file and sends PLAYLIST_SAVED on success. A null
   * playlist, a null or empty name, or any IOException falls through to ERROR_SAVING and an ERROR
   * broadcast. The return after the success broadcast is what skips that fallthrough.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    DataOutputStream out = null;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      try {
        playlistFile.state = PlaylistFileState.SAVING;
        try {
          // A private file that replaces any existing file of that name.
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          playlistFile.write(out);
          playlistFile.state = PlaylistFileState.SAVED;
        } catch (IOException e) {
          // Marks the playlist file before rethrowing, so the outer catch falls through to the
          // ERROR_SAVING broadcast.
          playlistFile.state = PlaylistFileState.ERROR;
          throw e;
        } finally {
          // The nested finally closes the stream even if flush throws. An exception from flush or
          // close still reaches the outer catch, so the status becomes ERROR_SAVING even though
          // the file state was already set to SAVED.
          if (out != null) {
            try {
              out.flush();
            } finally {
              out.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as saving as well.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Builds an explicit LOAD intent for this service. A max age of 0 means any stored playlist is
   * accepted, however old.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent playlistLoadIntent = new Intent("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.action.LOAD", null, context, Audio564387_PlaylistManager.class);
    playlistLoadIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME", filename);
    playlistLoadIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return playlistLoadIntent;
  }

  /**
   * Sends the current status. FILENAME and PLAYLIST_ID are added only when they are non-null, so a
   * receiver must allow for either extra being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns the prefix shared by this service's actions.
   *
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    // Action and broadcast names in this class start with this prefix, but the extra keys do not.
    return "com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.";
  }
}
