package com.galmelia.forex.bitcoin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (contract only; the playback developer replaces the bodies).
 */
public class AudioService extends Service {

  public enum State { Preparing, Playing, Paused, Stopped }

  public int retryCount;

  public static void onPlaylistLoaded(Playlist playlist) {
  }

  public static void onPlaylistExpanded(Playlist playlist) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  public Playlist getPlaylist() {
    return null;
  }

  public void setPlaylist(Playlist playlist) {
  }

  public void setPlayWhenReady(boolean playWhenReady) {
  }

  public State getState() {
    return State.Stopped;
  }

  public boolean isPlaying() {
    return false;
  }

  public boolean isPaused() {
    return false;
  }

  public boolean isStopped() {
    return true;
  }

  public boolean isStreaming() {
    return false;
  }

  public boolean isTrackLoaded() {
    return false;
  }

  public int getCurrentPosition() {
    return -1;
  }

  public int getDuration() {
    return -1;
  }

  public void seekTo(int position) {
  }

  public String getNowPlayingText() {
    return "";
  }

  public AudioItem getCurrentItem() {
    return null;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
  }

  public Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return "com.galmelia.forex.bitcoin.audio.action.PLAY";
  }

  public String getPauseAction() {
    return "com.galmelia.forex.bitcoin.audio.action.PAUSE";
  }

  public String getStopAction() {
    return "com.galmelia.forex.bitcoin.audio.action.STOP";
  }

  public String getNextAction() {
    return "com.galmelia.forex.bitcoin.audio.action.NEXT";
  }

  public String getPreviousAction() {
    return "com.galmelia.forex.bitcoin.audio.action.PREVIOUS";
  }
}
