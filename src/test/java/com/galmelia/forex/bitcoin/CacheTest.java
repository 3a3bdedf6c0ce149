/*
 * Each test serves the app's own WAV assets and an HTML page from a loopback HTTP server and seeds
 * a four-item playlist pointing at it. It starts a fresh AndroidHost process, opens the screen and
 * picks context-menu entries on its rows. It then checks the cache index the service keeps under
 * audio_cache.dat, the files on disk, the row status texts and the download notification.
 * market.wav is sent in two halves with a pause between them, so a test can catch a download
 * mid-way, queue another behind it, cancel it, or leave the screen while it runs. choose waits for
 * the app to go quiet; tap does not, because a held download would keep it busy.
 */
package com.galmelia.forex.bitcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelia.forex.bitcoin.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache, driven from the rows' context menus, with tracks a loopback server serves. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * INDEX is the index name the app reads its cache map under; LEGACY is an older index the app
   * merges once and then deletes.
   */
  private static final String INDEX = "audio_cache.dat";
  private static final String LEGACY = "Audio564387_cache.dat";

  private final Application app = RuntimeEnvironment.getApplication();
  /** Holds back the second half of market.wav, as a slow server does, until the test lets it go. */
  private final CountDownLatch slowRest = new CountDownLatch(1);
  private AndroidHost host;
  private HttpServer server;
  /**
   * The server runs its handlers on this pool, and a cached pool adds threads as needed, so a
   * handler held back on market.wav does not stop other files from being served.
   */
  private final ExecutorService handlers = Executors.newCachedThreadPool();
  private String[] urls;
  private ActivityController<Audio564387> controller;
  private Audio564387 activity;

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system choose a free port, which is read back when the base URL is built.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(handlers);
    server.createContext("/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring(1);
      byte[] body = name.endsWith(".html") ? "<html>moved</html>".getBytes("UTF-8") : asset(name);
      exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // The response headers already declare the full length, so the client keeps waiting after
        // the first half. For a 10000-byte file, 5000 bytes are sent at once and the other 5000
        // only after the latch opens.
        int half = name.equals("market.wav") ? body.length / 2 : body.length;
        out.write(body, 0, half);
        out.flush();
        if (half < body.length) {
          // The timeout keeps a handler from hanging forever if a test never releases the latch.
          slowRest.await(5, TimeUnit.SECONDS);
        }
        out.write(body, half, body.length - half);
      } catch (InterruptedException | IOException e) {
        // the app hung up
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // The order of these URLs is the order of the rows, so urls[i] is the track at row i; the last
    // entry is seeded as a live stream, not as audio.
    urls = new String[]{base + "intro.wav", base + "market.wav", base + "moved.html", base + "live"};
    TestPlaylists.seed(app, urls, new String[]{"Intro", "Market update", "Moved", "Live"},
        new String[]{"audio", "audio", "audio", "live_stream"});
  }

  @After
  public void stop() {
    // Opening the latch first lets any handler still holding back market.wav finish before the
    // server and its pool are shut down.
    slowRest.countDown();
    server.stop(0);
    handlers.shutdownNow();
  }

  @Test
  public void downloadFetchesTheFileAndTheRowShowsIt() throws IOException {
    launch();
    choose(0, R.string.audio_context_menu_download);

    assertArrayEquals(asset("intro.wav"), Files.readAllBytes(Paths.get(map().getFilePath(urls[0]))));
    assertEquals(CacheItemStatus.DOWNLOADED, map().getStatus(urls[0]));
    assertEquals("Downloaded", rowStatus(0));
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    // A live stream can be played but not downloaded, so its menu must not offer a download.
    List<String> live = host.longPress(AndroidHost.row(activity, 3));
    assertTrue(live.toString(), live.contains(activity.getString(R.string.audio_context_menu_play))
        && !live.contains(activity.getString(R.string.audio_context_menu_download)));
  }

  @Test
  public void downloadAndPlayPlaysTheLocalFileWhenDone() {
    launch();
    choose(0, R.string.audio_context_menu_download_and_play);

    AudioService player = host.service(AudioService.class);
    host.waitUntil("playing", player::isPlaying);
    assertEquals(urls[0], player.getCurrentItem().uri);
    // isStreaming being false shows the player used the cached file rather than the URL.
    assertFalse("played from the download, not the web", player.isStreaming());
    assertTrue(map().hasFile(urls[0]));
  }

  @Test
  public void aDownloadAndPlayGoesOnWhileTheScreenIsAway() throws IOException {
    launch();
    // tap rather than choose: settling would wait on the download thread, which stays busy until
    // the second half is released.
    tap(1, R.string.audio_context_menu_download_and_play);
    host.waitUntil("downloading", () -> map().getStatus(urls[1]) == CacheItemStatus.DOWNLOADING);
    controller.pause().stop();
    host.waitUntil("the cache service kept", () -> host.service(AudioCacheService.class) != null);
    // The rest of the file is released only after the screen has stopped, so the download and the
    // playback after it must finish without the activity.
    slowRest.countDown();

    host.waitUntil("playing", () -> host.service(AudioService.class) != null && host.service(AudioService.class).isPlaying());
    AudioService player = host.service(AudioService.class);
    assertEquals(urls[1], player.getCurrentItem().uri);
    assertFalse("played from the download", player.isStreaming());
    assertArrayEquals(asset("market.wav"), Files.readAllBytes(Paths.get(map().getFilePath(urls[1]))));
    assertEquals(CacheItemStatus.DOWNLOADED, map().getStatus(urls[1]));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    // Bringing the screen back checks that the row rebuilds its status from the index.
    controller.restart().resume();
    host.settle();
    assertEquals("Downloaded", rowStatus(1));
  }

  @Test
  public void cancelOfARunningAndAQueuedDownloadLeavesNoFile() {
    launch();
    tap(1, R.string.audio_context_menu_download);
    // A progress above zero means the first half has arrived and row 1 is actively downloading, so
    // the next download has to queue.
    host.waitUntil("the progress notification", () -> {
      Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
      return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
    });
    tap(0, R.string.audio_context_menu_download);
    host.waitUntil("queued", () -> "Queued".equals(rowStatus(0)));
    assertEquals("Downloading", rowStatus(1));

    tap(1, R.string.audio_context_menu_cancel_download);
    tap(0, R.string.audio_context_menu_cancel_download);
    // An empty started-service queue means the host has delivered both cancel intents before the
    // held data is released.
    host.waitUntil("the cancels delivered", () -> shadowOf(app).peekNextStartedService() == null);
    slowRest.countDown();
    host.waitUntil("cancelled", () -> map().getStatus(urls[0]) == CacheItemStatus.CANCELLED);
    host.settle();

    assertEquals(CacheItemStatus.CANCELLED, map().getStatus(urls[1]));
    // An empty cache directory shows that neither the partial nor the queued download left a file
    // behind.
    assertEquals("[]", Arrays.toString(new File(map().getDirectory()).list()));
    assertEquals("Download cancelled", rowStatus(0));
    assertEquals("Download cancelled", rowStatus(1));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    List<String> offered = host.longPress(AndroidHost.row(activity, 1));
    assertTrue(offered.toString(), offered.contains(activity.getString(R.string.audio_context_menu_download)));
  }

  @Test
  public void deleteDownloadRemovesTheFile() {
    launch();
    choose(0, R.string.audio_context_menu_download);
    File file = new File(map().getFilePath(urls[0]));
    assertTrue(file.exists());

    choose(0, R.string.audio_context_menu_delete_download);

    assertFalse(file.exists());
    assertFalse(map().hasFile(urls[0]));
    // A null status means the status view is no longer visible on the row.
    assertNull(rowStatus(0));
  }

  @Test
  public void aPageInsteadOfAudioEndsInError() {
    launch();
    // Row 2 is served as text/html with status 200, so the failure must come from the content
    // type, not from an HTTP error.
    choose(2, R.string.audio_context_menu_download);

    assertEquals(CacheItemStatus.ERROR, map().getStatus(urls[2]));
    assertEquals("Download failed", rowStatus(2));
    assertEquals("[]", Arrays.toString(new File(map().getDirectory()).list()));
  }

  @Test
  public void resetProgressForgetsWhereTheTrackWasLeft() {
    launch();
    choose(0, R.string.audio_context_menu_play);
    AudioService player = host.service(AudioService.class);
    host.waitUntil("playing", player::isPlaying);
    // The device clock moves on by one second so that the stored progress reaches at least 1000
    // ms.
    host.advance(1000);
    choose(0, R.string.audio_context_menu_pause);
    choose(0, R.string.audio_context_menu_stop);
    assertTrue(player.isStopped());
    assertTrue(map().getItem(urls[0]).progress >= 1000);

    choose(0, R.string.audio_context_menu_reset_progress);

    assertEquals(0, map().getItem(urls[0]).progress);
    List<String> offered = host.longPress(AndroidHost.row(activity, 0));
    assertFalse(offered.toString(), offered.contains(activity.getString(R.string.audio_context_menu_reset_progress)));
  }

  @Test
  public void theIndexOutlivesTheScreenAndTheApp() throws Exception {
    launch();
    choose(0, R.string.audio_context_menu_download);
    String path = map().getFilePath(urls[0]);
    // The next launch builds a new AndroidHost, which clears the in-memory cache maps, so the path
    // can only come back from the saved index.
    controller.pause().stop().destroy();
    host.settle();

    launch();
    host.waitUntil("the index loaded", () -> map().hasFile(urls[0]));
    assertEquals(path, map().getFilePath(urls[0]));
    assertEquals("Downloaded", rowStatus(0));
  }

  @Test
  public void anOlderScreenIndexIsMergedOnceAndRemoved() throws Exception {
    // Builds an index in the older format and saves it under the legacy name before the app
    // starts.
    AudioCacheMap older = new AudioCacheMap(null);
    File download = new File(older.getDirectory(), "market.wav");
    download.getParentFile().mkdirs();
    Files.write(download.toPath(), asset("market.wav"));
    older.setFilePath(urls[1], download.getPath());
    older.setDownloaded(urls[1], true);
    older.setStatus(urls[1], CacheItemStatus.DOWNLOADED);
    older.save(app, LEGACY);

    launch();
    host.waitUntil("merged", () -> map().hasFile(urls[1]));
    assertFalse(app.getFileStreamPath(LEGACY).exists());

    // The legacy file is written again, and its survival after a fresh process shows that the
    // merge is not repeated.
    older.save(app, LEGACY);
    controller.pause().stop().destroy();
    launch();
    assertTrue("not merged twice", app.getFileStreamPath(LEGACY).exists());
  }

  /** What a new process starts with: none of the last run's objects. */
  private void launch() {
    // A new host per launch resets the process-wide state, as a cold start would.
    host = new AndroidHost();
    controller = host.launch();
    activity = controller.get();
    // Row 3 is the last seeded track, so its presence means the whole playlist has been laid out.
    host.waitUntil("the tracks", () -> AndroidHost.row(activity, 3) != null);
  }

  private void choose(int row, int title) {
    host.chooseFromContextMenu(AndroidHost.row(activity, row), activity.getString(title));
  }

  /** Long-presses the row and taps the entry, not waiting for the app to be quiet: a download runs on. */
  private void tap(int row, int title) {
    AndroidHost.row(activity, row).performLongClick();
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
        shadowOf(items).performItemClick(i);
        return;
      }
    }
    // Fails when the menu shown has no entry with that title.
    throw new AssertionError(activity.getString(title));
  }

  /** The download state the row shows, null when none. */
  private String rowStatus(int row) {
    TextView status = (TextView) AndroidHost.row(activity, row).findViewById(R.id.audio_list_item_status);
    return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
  }

  private static AudioCacheMap map() {
    return AudioCacheService.getCacheMap(INDEX);
  }

  private NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static byte[] asset(String name) throws IOException {
    // Reads from the project's asset folder, relative to the working directory, so the bytes
    // served match the bytes compared.
    return Files.readAllBytes(Paths.get("src/main/assets/audio", name));
  }
}
