/*
 * Checks the playlist at two levels. Screen tests launch the activity through AndroidHost and read
 * the list through the adapter's playlist, the row views and the toolbar menu. managerEvents()
 * records the playlist manager's local broadcasts, so a launch can be traced as load, expand and
 * save steps. Unit tests build Playlist objects directly with PlaylistExpander, with no screen, to
 * trace next, previous, repeat and shuffle, and to expand an M3U list served by a local HTTP
 * server. close() tears a screen down fully so that the next launch goes through loading again.
 */
package com.galmelia.forex.bitcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.galmelia.forex.bitcoin.Playlist.AdvanceType;
import com.galmelia.forex.bitcoin.Playlist.PlaylistExpander;
import com.galmelia.forex.bitcoin.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Action prefix shared by the manager's broadcasts. The event name is whatever follows it.
   */
  private static final String BROADCAST = "com.galmelia.forex.bitcoin.Audio564387.PlaylistManager.broadcast.";
  /**
   * Titles of the shipped playlist in row order after expansion.
   */
  private static final List<String> SHIPPED = Arrays.asList("Intro", "Market update", "Latest news", "Closing words");
  private final Application app = RuntimeEnvironment.getApplication();
  private final AndroidHost host = new AndroidHost();

  /**
   * The playlist the list adapter currently displays, read from its field.
   */
  private static Playlist shown(Activity activity) {
    return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
  }

  /**
   * The row count comes from the playlist, and each row's text from its title view.
   */
  private static List<String> rowTitles(Activity activity) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < shown(activity).getCount(); i++) {
      titles.add(((TextView) AndroidHost.row(activity, i).findViewById(R.id.audio_list_item_title)).getText().toString());
    }
    return titles;
  }

  private static Menu menu(Activity activity) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  /**
   * Pauses, stops and destroys in lifecycle order, then settles so saving work finishes before a
   * new launch.
   */
  private void close(ActivityController<Audio564387> controller) {
    controller.pause().stop().destroy();
    host.settle();
  }

  /** The playlist manager's broadcasts, as "NAME:status" (the status it reports, or its stored one on a load). */
  private List<String> managerEvents() {
    // Registered on the application context and not removed, so it keeps collecting across
    // relaunches until the caller clears the list.
    List<String> events = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(BROADCAST + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String name = intent.getAction().substring(BROADCAST.length());
        // A load event is paired with the status the manager stored. Every other event uses its
        // STATUS extra, which reads as null when absent.
        events.add(name + ":" + (name.equals("PLAYLIST_LOADED") ? Audio564387_PlaylistManager.readStatus(app)
            : intent.getStringExtra("com.galmelia.forex.bitcoin.PlaylistManager.extra.STATUS")));
      }
    }, filter);
    return events;
  }

  @Test
  public void theListShowsEveryTrackWithTheM3uEntriesInItsPlace() {
    Activity activity = host.<Audio564387>launch().get();
    assertEquals(SHIPPED, rowTitles(activity));
  }

  @Test
  public void aTapOnTheSecondRowMakesItCurrent() {
    Activity activity = host.<Audio564387>launch().get();
    // The first row is current right after launch.
    assertTrue(AndroidHost.row(activity, 0).isActivated());
    AndroidHost.row(activity, 1).performClick();
    host.settle();
    assertEquals(1, shown(activity).getCurrentIndex());
    assertTrue(AndroidHost.row(activity, 1).isActivated());
    assertFalse(AndroidHost.row(activity, 0).isActivated());
  }

  @Test
  public void shuffleAndRepeatChosenInTheMenuAreKeptAcrossARestart() {
    ActivityController<Audio564387> controller = host.launch();
    // Both choices go through the menu. After a full close and relaunch they must be restored from
    // the saved playlist.
    menu(controller.get()).performIdentifierAction(R.id.shuffle_mode_on, 0);
    assertTrue(menu(controller.get()).performIdentifierAction(R.id.repeat_mode_all, 0));
    close(controller);
    controller = host.launch();
    Playlist playlist = shown(controller.get());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    assertEquals(RepeatMode.ALL_TRACKS, playlist.repeatMode);
    // The saved shuffle order is a permutation of the four rows.
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));
    assertTrue(menu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu(controller.get()).findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void theRepeatButtonCyclesOffOneTrackAllTracks() {
    Activity activity = host.<Audio564387>launch().get();
    // Starting from OFF, each click moves one step and shows its toast, so toasts[i] pairs with
    // modes[i].
    String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
    RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
    for (int i = 0; i < 3; i++) {
      activity.findViewById(R.id.indicator_repeat).performClick();
      host.settle();
      assertEquals(modes[i], shown(activity).repeatMode);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void theSavedPlaylistIsLoadedWhenFreshAndExpandedAgainWhenOld() throws Exception {
    List<String> events = managerEvents();
    ActivityController<Audio564387> controller = host.launch();
    File file = app.getFileStreamPath("Audio564387_playlist.json");
    assertTrue(file.exists());
    // First launch: there is no saved file (NOT_FOUND), so the list is expanded and then saved,
    // which creates the file.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), events.subList(0, 3));

    close(controller);
    events.clear();
    controller = host.launch();
    // The second launch finds the saved file FRESH and loads it without expanding.
    assertEquals("PLAYLIST_LOADED:FRESH", events.get(0));
    assertFalse(events.contains("PLAYLIST_EXPANDED:null"));
    assertEquals(SHIPPED, rowTitles(controller.get()));

    close(controller);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // Moves the saved timestamp back 25 hours (25 × 3600 × 1000 ms). The manager reports this as
    // STALE and expands again.
    json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
    Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    events.clear();
    controller = host.launch();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED:null"), events.subList(0, 2));
    assertEquals(SHIPPED, rowTitles(controller.get()));
  }

  @Test
  public void refreshExpandsAgainUnderASpinnerThatStops() {
    Activity activity = host.<Audio564387>launch().get();
    // Registered after launch, so only events caused by the refresh are seen.
    List<String> events = managerEvents();
    assertTrue(menu(activity).performIdentifierAction(R.id.refresh, 0));
    // While refreshing, the refresh item holds an action view as its spinner. After settling, the
    // view is removed.
    assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
    host.settle();
    assertTrue(events.toString(), events.contains("PLAYLIST_EXPANDED:null"));
    assertNull(menu(activity).findItem(R.id.refresh).getActionView());
    assertEquals(SHIPPED, rowTitles(activity));
  }

  @Test
  public void shareSendsTheCurrentTrackFromTheMenuAndTheRowsTrackFromItsMenu() {
    Activity activity = host.<Audio564387>launch().get();
    // The toolbar share item sends ACTION_SEND naming the current track, which is the first row.
    assertTrue(menu(activity).performIdentifierAction(R.id.share, 0));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Intro", sent.getStringExtra(Intent.EXTRA_TEXT));

    // The row's own Share item names that row's track, not the current one.
    host.chooseFromContextMenu(AndroidHost.row(activity, 2), "Share");
    assertEquals("Listening to Latest news", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Builds a playlist that uses each name as both key and title, passes an array of nulls as the
   * third argument, and gives every track the type "audio".
   */
  private static Playlist build(String... files) {
    String[] types = new String[files.length];
    Arrays.fill(types, "audio");
    PlaylistExpander expander = new PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.path = "test";
    return expander.setTracks(files, files, new String[files.length], types).build();
  }

  @Test
  public void nextAndPreviousFollowThePlayOrderAndTheRepeatRule() {
    Playlist p = build("a", "b", "c");
    assertEquals(0, p.getCurrentIndex());
    // With repeat off at index 0, previous fails. A manual next goes to 1 and an automatic next to
    // 2. A manual next at the end fails and stays at 2.
    assertFalse(p.previous());
    assertTrue(p.next(AdvanceType.MANUAL));
    assertTrue(p.next(AdvanceType.AUTOMATIC));
    assertFalse(p.next(AdvanceType.MANUAL));
    assertEquals(2, p.getCurrentIndex());

    // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
    p.repeatMode = RepeatMode.ALL_TRACKS;
    assertTrue(p.next(AdvanceType.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());

    // With ONE_TRACK, an automatic advance stays on 2, while a manual next still moves and wraps
    // to 0.
    p.repeatMode = RepeatMode.ONE_TRACK;
    assertTrue(p.next(AdvanceType.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());
    assertTrue(p.next(AdvanceType.MANUAL));
    assertEquals(0, p.getCurrentIndex());

    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Shuffling after setting index 1 puts the current track first in shuffleOrder. Next and
    // previous then walk that order.
    p.setCurrentIndex(1);
    p.shuffle();
    List<Integer> order = p.shuffleOrder;
    assertEquals(1, (int) order.get(0));
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
    p.next(AdvanceType.MANUAL);
    assertEquals(order.get(1), Integer.valueOf(p.getCurrentIndex()));
    p.next(AdvanceType.MANUAL);
    assertEquals(order.get(2), Integer.valueOf(p.getCurrentIndex()));
    p.previous();
    assertEquals(order.get(1), Integer.valueOf(p.getCurrentIndex()));
    // Keys stay by list position, unaffected by the shuffle order.
    assertEquals("c", p.getItemKey(2));
  }

  @Test
  public void aWebListExpandsRelativeToItsAddressAndAFailedOrCancelledExpansionGivesNothing() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Serves one M3U body at /lists/radio.m3u and 404 elsewhere. The body holds a relative entry,
    // an absolute entry, and an EXTINF title for the first entry.
    server.createContext("/lists/", exchange -> {
      byte[] body = "#EXTM3U\n#EXTINF:3,Morning show\nshow.mp3\nhttp://example.org/x.mp3\n".getBytes("UTF-8");
      boolean found = exchange.getRequestURI().getPath().equals("/lists/radio.m3u");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
      List<AudioItem> tracks = Arrays.asList(new AudioItem(base + "radio.m3u", "Radio", "", AudioItem.Type.M3U),
          new AudioItem("intro.wav", "Intro", "", AudioItem.Type.AUDIO));
      Playlist p = new PlaylistExpander("web", tracks).build();
      // The relative entry resolves against the list's own address and the absolute one is kept.
      // The plain audio item follows the expanded entries.
      assertEquals(Arrays.asList(base + "show.mp3", "http://example.org/x.mp3", "intro.wav"),
          Arrays.asList(p.getItemKey(0), p.getItemKey(1), p.getItemKey(2)));
      assertEquals("Morning show", p.getItem(0).title);
      // tracks keeps the unexpanded input items.
      assertEquals(tracks, p.tracks);

      PlaylistExpander missing = new PlaylistExpander("web", Arrays.asList(new AudioItem(base + "gone.m3u", "", "", AudioItem.Type.M3U)));
      // A 404 for the list makes build() return null, with state ERROR.
      assertNull(missing.build());
      assertEquals(PlaylistExpander.PlaylistExpanderState.ERROR, missing.state);
    } finally {
      server.stop(0);
    }
    // When cancelled before build, expansion yields null and state CANCELLED.
    PlaylistExpander cancelled = new PlaylistExpander("web", Arrays.asList(AudioItem.empty()));
    cancelled.cancel();
    assertNull(cancelled.build());
    assertTrue(cancelled.isCancelled());
    assertEquals(PlaylistExpander.PlaylistExpanderState.CANCELLED, cancelled.state);
    try {
      // Loading a playlist file that does not exist throws FileNotFoundException.
      new Playlist.PlaylistFile().load(RuntimeEnvironment.getApplication(), "none.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
  }
}
