/*
 * Drives the track info dialog through the launched screen: a long press on a playlist row, the
 * track info choice, then a wait for the dialog, whose six text sections are read back as a list.
 * Asset tracks get their tags from the shadowed metadata retriever. Live streams get statistics
 * from a local HTTP server that launchWithStream seeds into the playlist, and each status request
 * is counted in asked. A new host is made before each test, and any server is stopped after it.
 */
package com.galmelia.forex.bitcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Status page served for the stream; the expected texts below read its fields 3 and 2 as current
   * listeners, 7 as peak, 100 as maximum and 128 as bitrate, and everything after the sixth comma,
   * commas included, as the song title.
   */
  private static final String PAGE = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
      + "<body>3,1,7,100,2,128,Desk, live - Part 2</body></html>";
  /**
   * Order of the sections that texts returns and that every expected list follows.
   */
  private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
      R.id.shoutcast_text, R.id.description_text};

  /**
   * Counts requests to the status path over one test; shared by the handler and the assertions.
   */
  private final AtomicInteger asked = new AtomicInteger();
  private AndroidHost host;
  private HttpServer server;

  @Before
  public void startHost() {
    host = new AndroidHost();
  }

  @After
  public void stopServer() {
    // Only tests that call launchWithStream create a server.
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void assetTrackShowsItsTagsElseItsOwnFieldsAndComesBackAfterRecreation() throws IOException {
    AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/intro.wav");
    // Keyed on the asset's descriptor, offset and length, so the shadowed retriever returns these
    // tags only when the app opens that same range.
    DataSource intro = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_TITLE, "Opening bell");
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The desk");
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    ActivityController<Audio564387> controller = host.launch();

    Dialog dialog = trackInfo(controller.get(), 0);
    // The shoutcast section stays hidden for an asset, and the description comes from the track's
    // own field.
    assertEquals(Arrays.asList("Opening bell", "The desk", "Mornings", "2021", null,
        "A short welcome to the market report."), texts(dialog));
    ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();

    // Row 1 has no registered tags, so only its own title and description show.
    List<String> plain = Arrays.asList("Market update", null, null, null, null, "Today's quick look at the markets.");
    assertEquals(plain, texts(trackInfo(controller.get(), 1)));

    // Recreating while the dialog is up must bring it back showing with the same texts, which
    // rests on the managed dialogs being saved and restored.
    controller.recreate();
    host.settle();
    dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(plain, texts(dialog));
    dialog.cancel();

    // Turned while the info is still being read: the list is loading again when the wait comes back.
    List<String> titles = host.longPress(AndroidHost.row(controller.get(), 1));
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView())
        .performItemClick(titles.indexOf(controller.get().getString(R.string.audio_context_menu_track_info)));
    controller.recreate();
    host.waitUntil("the track info dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    assertEquals(plain, texts(ShadowDialog.getLatestDialog()));
  }

  @Test
  public void liveStreamShowsItsServersStatisticsElsePlainInfoNotAskedAgain() throws IOException {
    AtomicReference<String> page = new AtomicReference<>(PAGE);
    Audio564387 activity = launchWithStream(exchange -> {
      byte[] body = page.get() != null ? page.get().getBytes("UTF-8") : new byte[0];
      // Without a page the server answers 404 with length -1, meaning no body.
      exchange.sendResponseHeaders(page.get() != null ? 200 : 404, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });

    Dialog dialog = trackInfo(activity, 0);
    String nl = System.lineSeparator();
    // The track title and the server's song title are split by a blank line, and the statistics
    // lines are joined with the system line separator.
    assertEquals(Arrays.asList("Radio" + nl + nl + "Desk, live - Part 2", null, null, null,
        activity.getString(R.string.metadata_status_online) + nl
            + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
            + activity.getString(R.string.metadata_peak_listeners, 7) + nl
            + activity.getString(R.string.metadata_max_listeners, 100) + nl
            + activity.getString(R.string.metadata_bitrate, 128), null), texts(dialog));
    dialog.cancel();

    // From here the status page fails, so the dialog falls back to the track title alone.
    page.set(null);
    List<String> plain = Arrays.asList("Radio", null, null, null, null, null);
    assertEquals(plain, texts(trackInfo(activity, 0)));
    ShadowDialog.getLatestDialog().cancel();
    assertEquals(plain, texts(trackInfo(activity, 0)));
    // One request for the page and one for the failed page; the second plain dialog did not ask
    // again.
    assertEquals(2, asked.get());
  }

  @Test
  public void cancellingTheProgressDialogDropsTheFetch() throws IOException {
    // Holds the server's reply until after the cancel; the wait gives up after five seconds so the
    // handler cannot hang.
    CountDownLatch answer = new CountDownLatch(1);
    Audio564387 activity = launchWithStream(exchange -> {
      try {
        answer.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = PAGE.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });

    // Tapped without settling: the fetch is still waiting for the server when the user cancels.
    List<String> titles = host.longPress(AndroidHost.row(activity, 0));
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView())
        .performItemClick(titles.indexOf(activity.getString(R.string.audio_context_menu_track_info)));
    // Waiting for the request guarantees the fetch is in flight when the progress dialog is
    // cancelled.
    host.waitUntil("the server asked", () -> asked.get() == 1);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    progress.onBackPressed();
    // Runs the cancel on the main thread before the server is let go.
    shadowOf(Looper.getMainLooper()).idle();
    answer.countDown();
    host.settle();

    // Had the fetch gone on to finish, a track info dialog would now be the latest one.
    assertEquals(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }

  private Audio564387 launchWithStream(HttpHandler statusPage) throws IOException {
    // Port 0 on loopback lets the system pick a free port, read back for the track address.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", exchange -> {
      asked.incrementAndGet();
      statusPage.handle(exchange);
    });
    server.start();
    // Must be seeded before launch so the first start loads this single live stream track.
    TestPlaylists.seed(RuntimeEnvironment.getApplication(),
        new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
        new String[]{"Radio"}, new String[]{"live_stream"});
    return host.<Audio564387>launch().get();
  }

  /** Taps "track info" on a row and waits for the track info dialog. */
  private Dialog trackInfo(Audio564387 activity, int row) {
    host.chooseFromContextMenu(AndroidHost.row(activity, row), activity.getString(R.string.audio_context_menu_track_info));
    // Requiring the title field tells the info dialog apart from the context menu and the progress
    // dialog.
    host.waitUntil("the track info dialog", () -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    });
    return ShadowDialog.getLatestDialog();
  }

  /** The dialog's texts, null for a section that is hidden. */
  private static List<String> texts(Dialog dialog) {
    String[] texts = new String[FIELDS.length];
    for (int i = 0; i < FIELDS.length; i++) {
      TextView view = (TextView) dialog.findViewById(FIELDS[i]);
      texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
    return Arrays.asList(texts);
  }
}
