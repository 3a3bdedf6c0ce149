/*
 * Drives the audio screen the way a user would and checks both the views and the AudioService
 * behind them. Each test calls start(), which launches the activity through AndroidHost and then
 * registers a local receiver that appends each broadcast playback state to states. Actions go
 * through view clicks, list-row taps and toolbar menu items, each followed by host.settle() so
 * queued work finishes before anything is checked. host.advance moves playback time forward by the
 * given milliseconds. Service state is read through service(), and views by id through the small
 * helpers.
 */
package com.galmelia.forex.bitcoin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmelia.forex.bitcoin.AudioService.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Playback as a person drives it on the audio screen: the list, the controls and the menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private AndroidHost host;
  private ActivityController<Audio564387> controller;
  private Audio564387 activity;
  /**
   * State names in broadcast order. Tests compare whole sequences, so a test that only cares about
   * later events clears it first.
   */
  private final List<String> states = new ArrayList<>();
  private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The extra holds the state name, such as "Preparing" or "Playing", which is the form the
      // assertions compare.
      states.add(intent.getStringExtra("com.galmelia.forex.bitcoin.extra.STATE"));
    }
  };

  @Before
  public void setUp() {
    // A new host for each test, so no launched activity or service carries over between tests.
    host = new AndroidHost();
  }

  /**
   * Must run before any helper that touches activity. The receiver is registered only after
   * launch, so broadcasts made during launch itself are not recorded.
   */
  private void start() {
    controller = host.launch();
    activity = controller.get();
    LocalBroadcastManager.getInstance(activity).registerReceiver(stateReceiver,
        new IntentFilter("com.galmelia.forex.bitcoin.broadcast.STATE_CHANGED"));
  }

  private AudioService service() {
    return host.service(AudioService.class);
  }

  /**
   * Clicks the list row at that position. Settling lets the play request reach the service before
   * the caller checks state.
   */
  private void tap(int row) {
    AndroidHost.row(activity, row).performClick();
    host.settle();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    host.settle();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private SeekBar seekBar() {
    return (SeekBar) activity.findViewById(R.id.seekbar);
  }

  /**
   * A track counts as playing only when its title is shown, the service reports Playing and the
   * pause button has replaced the play button.
   */
  private void assertPlaying(String title) {
    assertEquals(title, text(R.id.track_title));
    assertEquals(State.Playing, service().getState());
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
  }

  @Test
  public void tapOrPlayStartsATrackWithTitleTotalTimeAndAMovingSeekBar() {
    start();
    // With no row tapped yet, play starts the current track, which is the first row.
    click(R.id.play);
    assertEquals(asList("Preparing", "Playing"), states);
    assertPlaying("Intro");

    // Tapping another row prepares again, so the state sequence grows by a second Preparing,
    // Playing pair.
    tap(1);
    assertEquals(asList("Preparing", "Playing", "Preparing", "Playing"), states);
    assertPlaying("Market update");
    // The total time shows whole seconds while the seek bar max is the duration in milliseconds,
    // so a track longer than 3000 ms still reads 0:03.
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(service().getDuration(), seekBar().getMax());
    assertTrue(seekBar().getMax() > 3000);
    // After 1500 ms the shown time reads 0:01, whole seconds only. Progress only has to reach
    // 1000, which allows for the update interval.
    host.advance(1500);
    assertTrue(String.valueOf(seekBar().getProgress()), seekBar().getProgress() >= 1000);
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void pauseShowsPlayAndBlinksTheTimeUntilPlayResumes() {
    start();
    tap(1);
    host.advance(1000);
    click(R.id.pause);
    assertEquals(State.Paused, service().getState());
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    // The position at pause is kept to prove that no playback time passes while paused.
    int paused = service().getCurrentPosition();
    Set<Integer> seen = new HashSet<>();
    // Six steps of 250 ms sample the current-time view over 1.5 s. Seeing both VISIBLE and
    // INVISIBLE shows that it blinks.
    for (int i = 0; i < 6; i++) {
      host.advance(250);
      seen.add(activity.findViewById(R.id.time_current).getVisibility());
    }
    assertEquals(new HashSet<>(asList(View.VISIBLE, View.INVISIBLE)), seen);
    assertEquals(paused, service().getCurrentPosition());

    click(R.id.play);
    assertPlaying("Market update");
    // Resuming continues from the paused position, within 100 ms, rather than restarting.
    assertTrue(service().getCurrentPosition() - paused < 100);
    host.advance(1000);
    // After resuming the time view is visible again, so blinking has stopped.
    assertTrue(shown(R.id.time_current));
    assertTrue(service().getCurrentPosition() >= paused + 1000);
  }

  @Test
  public void nextAndPreviousChangeTheTrack() {
    start();
    tap(0);
    click(R.id.next);
    assertPlaying("Market update");
    click(R.id.next);
    assertPlaying("Latest news");
    click(R.id.prev);
    assertPlaying("Market update");
    assertEquals(1, service().getPlaylist().getCurrentIndex());
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    start();
    tap(1);
    SeekBar bar = seekBar();
    // Calls the seek bar listener directly with fromUser true, as a drag would, asking for 3000
    // ms.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
    host.settle();
    assertEquals("0:03", text(R.id.time_current));
    assertEquals(3000, bar.getProgress());
    // At 3000 ms, a track whose total reads 0:03 has less than a second left. Another 600 ms
    // reaches its end, and with repeat off playback moves to the next row.
    host.advance(600);
    assertPlaying("Latest news");
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatAndShuffleRules() {
    start();
    tap(0);
    // 2100 ms passes the end of the first track, so playback moves on by itself.
    host.advance(2100);
    assertPlaying("Market update");

    // The last row ends with repeat off, so the service stops instead of wrapping.
    tap(3);
    host.advance(2600);
    assertEquals(State.Stopped, service().getState());
    assertTrue(shown(R.id.play));

    // Each repeat click steps OFF, ONE_TRACK, ALL_TRACKS, OFF, so two clicks from OFF give
    // ALL_TRACKS.
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    // With ALL_TRACKS, the end of the last row wraps to the first.
    tap(3);
    host.advance(2600);
    assertPlaying("Intro");

    // Two more clicks go from ALL_TRACKS to OFF to ONE_TRACK.
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    states.clear();
    // With ONE_TRACK the same track is prepared again from its start, as the fresh Preparing,
    // Playing pair and a position under 1000 ms show.
    host.advance(2100);
    assertEquals(asList("Preparing", "Playing"), states);
    assertPlaying("Intro");
    assertTrue(service().getCurrentPosition() < 1000);

    click(R.id.indicator_repeat);
    click(R.id.indicator_shuffle);
    Playlist playlist = service().getPlaylist();
    // The expected next track is read at position 1 of the shuffle order, which relies on the
    // current track being first in that order.
    String next = playlist.getItem(playlist.shuffleOrder.get(1)).title;
    host.advance(2100);
    assertPlaying(next);
  }

  private void stopFromMenu() {
    ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
    host.settle();
  }

  @Test
  public void stopFromTheMenuResetsTheControls() {
    start();
    tap(1);
    host.advance(1500);
    stopFromMenu();
    assertEquals(State.Stopped, service().getState());
    // After stop the service reports position -1, and the controls return to zero with no title.
    assertEquals(-1, service().getCurrentPosition());
    assertTrue(shown(R.id.play));
    assertEquals(0, seekBar().getProgress());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("", text(R.id.track_title));
  }

  /** On a phone held sideways, the list shows about one row at a time. */
  @Test
  @Config(qualifiers = "land")
  public void goToCurrentTrackBringsThePlayingRowIntoView() {
    start();
    gotoCurrentTrack();
    assertEquals("No track is playing right now.", ShadowToast.getTextOfLatestToast());
    tap(3);
    LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    // Scrolls back to the top so that, in landscape, row 3 is out of view.
    rows.scrollToPosition(0);
    host.settle();
    assertTrue(rows.findLastVisibleItemPosition() < 3);

    ShadowToast.reset();
    gotoCurrentTrack();
    // Going to the current track scrolls until row 3 is the last visible row, and shows no toast.
    assertTrue(rows.findFirstVisibleItemPosition() > 0);
    assertEquals(3, rows.findLastVisibleItemPosition());
    assertEquals(0, ShadowToast.shownToastCount());

    // Once stopped there is again no current track, so the toast returns.
    stopFromMenu();
    gotoCurrentTrack();
    assertEquals("No track is playing right now.", ShadowToast.getTextOfLatestToast());
  }

  private void gotoCurrentTrack() {
    ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
    host.settle();
  }

  @Test
  public void playbackGoesOnWhileTheScreenIsAwayAndTheScreenPicksItUp() {
    start();
    tap(0);
    // Sends the screen to the background. The service keeps playing, and 2500 ms later it has
    // passed the end of the first track into the next.
    controller.pause().stop();
    host.advance(2500);
    assertEquals(State.Playing, service().getState());
    assertEquals("Market update", service().getNowPlayingText());

    // The returning screen must show the track the service moved to on its own, with the seek bar
    // set from the service's duration and position.
    controller.restart().resume();
    host.settle();
    assertPlaying("Market update");
    assertTrue(seekBar().getMax() > 3000);
    assertTrue(seekBar().getProgress() > 0);
  }

  @Test
  public void aWebTrackStreamsAndOneThatFailsShowsTheErrorAfterItsRetries() throws Exception {
    byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/news.wav"));
    AtomicInteger failures = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is read back below to build the base address.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only /good.wav is served. Any other path gets 404 with no body (length -1) and is counted,
    // which measures how often the service asks again.
    server.createContext("/", exchange -> {
      boolean good = exchange.getRequestURI().getPath().equals("/good.wav");
      if (!good) {
        failures.incrementAndGet();
      }
      exchange.sendResponseHeaders(good ? 200 : 404, good ? wav.length : -1);
      if (good) {
        exchange.getResponseBody().write(wav);
      }
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // The playlist is seeded before start(), so the launched screen lists these two web tracks.
      TestPlaylists.seed(RuntimeEnvironment.getApplication(), new String[]{base + "good.wav", base + "gone.wav"},
          new String[]{"Good", "Gone"}, new String[]{"audio", "audio"});
      start();
      tap(0);
      assertPlaying("Good");
      assertTrue(service().isStreaming());
      assertTrue(service().getDuration() > 1600);

      tap(1);
      // Four requests for the missing track reach the server before the service gives up, stops
      // and shows the error in place of the title.
      assertEquals(4, failures.get());
      assertEquals(State.Stopped, service().getState());
      assertEquals(activity.getString(R.string.error_playing_track, "Gone"), text(R.id.track_title));
      assertTrue(shown(R.id.play));
    } finally {
      // Stops the server with no delay, even when an assertion has failed.
      server.stop(0);
    }
  }

  @Test
  public void aTrackStartsWhereItWasLeftUntilItsProgressIsReset() {
    start();
    tap(1);
    host.advance(1500);
    click(R.id.pause);
    int left = service().getCurrentPosition();
    stopFromMenu();
    // After a stop, tapping the same row starts within 100 ms of where it was left.
    tap(1);
    assertTrue(left + " " + service().getCurrentPosition(), left > 1000 && Math.abs(service().getCurrentPosition() - left) < 100);

    // The row's reset-progress item sets the playing position back to the start at once.
    host.chooseFromContextMenu(AndroidHost.row(activity, 1), activity.getString(R.string.audio_context_menu_reset_progress));
    assertTrue(service().getCurrentPosition() < 100);
    assertEquals("0:00", text(R.id.time_current));
    // After the reset, a stop and a new tap start from the beginning.
    stopFromMenu();
    tap(1);
    assertTrue(service().getCurrentPosition() < 100);
  }

  @Test
  public void aPlayRequestForAPlaylistTheServiceLacksLoadsItFirst() {
    start();
    Playlist playlist = service().getPlaylist();
    // A new service instance, created apart from the running one, so it holds no playlist.
    AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
    Intent load = Audio564387_PlaylistManager.createLoadIntent(activity, "Audio564387_playlist.json");
    // The request names track 3 and the running service's playlist id. It also carries a
    // PendingIntent wrapping the manager's load intent, which the service can use when it lacks
    // that playlist.
    fresh.onStartCommand(new Intent(fresh.getPlayAction()).putExtra("com.galmelia.forex.bitcoin.extra.TRACK_INDEX", 3)
        .putExtra("com.galmelia.forex.bitcoin.extra.PLAYLIST_ID", playlist.id)
        .putExtra("com.galmelia.forex.bitcoin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0)), 0, 1);
    // Waits rather than settles, since the load must finish before playback starts.
    host.waitUntil("playing", fresh::isPlaying);
    assertEquals("Closing words", fresh.getNowPlayingText());
    // The fresh service ends with its own loaded playlist: equal in content, but a different
    // object.
    assertTrue(playlist.matches(fresh.getPlaylist()));
    assertNotSame(playlist, fresh.getPlaylist());
  }
}
