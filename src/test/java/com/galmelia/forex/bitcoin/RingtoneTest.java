/*
 * Checks setting a row's track as ringtone, notification or alarm sound from its context menu.
 * Each request passes two gates: the system's write-settings right and the storage permission.
 * start() resets the write-settings app op to MODE_DEFAULT before each launch.
 * chooseAndAllowSettings, clickPositive and answerStoragePermission play the user's part in the
 * rationale dialog, the settings screen and the permission screen, and deliver results to the
 * activity the way the system would. assertDefault waits until a type's default URI is set, then
 * checks the media-store row and the file behind it.
 */
package com.galmelia.forex.bitcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private AndroidHost host;
  private Audio564387 activity;

  @Test
  public void notificationAndAlarmSoundAreCopiesOfTheTrackMadeDefault() throws IOException {
    start();
    // The first choice passes through the rationale, the settings screen and the storage request,
    // in that order.
    chooseAndAllowSettings(0, R.string.audio_context_menu_notification_sound);
    answerStoragePermission(true);
    // The notification default is a copy of intro.wav in the notifications folder.
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset("intro.wav"));

    // Both rights are held now: the alarm sound is set at once.
    host.chooseFromContextMenu(AndroidHost.row(activity, 1), activity.getString(R.string.audio_context_menu_alarm_sound));
    assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("market.wav"));
  }

  @Test
  public void refusedPermissionSetsNothingAndALiveStreamIsNoSound() throws IOException {
    // Seeds a plain file and a live stream as the two rows.
    TestPlaylists.seed(app, new String[]{"intro.wav", "http://127.0.0.1:9/stream"}, new String[]{"Intro", "Radio"},
        new String[]{"audio", "live_stream"});
    start();
    chooseAndAllowSettings(0, R.string.audio_context_menu_notification_sound);
    answerStoragePermission(false);
    // The refusal leaves the notification default unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

    // After the refusal the app explains first, then asks again.
    host.chooseFromContextMenu(AndroidHost.row(activity, 1), activity.getString(R.string.audio_context_menu_notification_sound));
    // The rationale dialog comes first because the refusal set
    // shouldShowRequestPermissionRationale. Write settings is already allowed, so no settings
    // screen follows.
    clickPositive();
    answerStoragePermission(true);
    // Even with storage granted, a live stream cannot be set, and a toast says so.
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void aWebTrackIsCopiedFromTheServerThenFromItsDownloadAndAFailedCopyReportsAnError() throws IOException {
    // The server answers any path with the bytes of intro.wav.
    byte[] body = asset("intro.wav");
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/web.wav";
      // The second row's copy is expected to fail.
      TestPlaylists.seed(app, new String[]{web, "http://127.0.0.1:9/gone.wav"}, new String[]{"Web", "Gone"},
          new String[]{"audio", "audio"});
      // Storage is granted up front, and write settings is allowed after start() because start()
      // resets it. No dialog appears in this test.
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      start();
      writeSettings(AppOpsManager.MODE_ALLOWED);
      List<String> errors = new ArrayList<>();
      IntentFilter filter = new IntentFilter("com.galmelia.forex.bitcoin.SetRingtoneService.ERROR");
      // The default category is added so the filter matches error broadcasts sent with it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          errors.add(intent.getAction());
        }
      }, filter);

      host.chooseFromContextMenu(AndroidHost.row(activity, 0), activity.getString(R.string.audio_context_menu_ringtone));
      // The ringtone is copied straight from the server.
      assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, body);

      // Once downloaded, the track comes from the cache: the server is gone.
      host.chooseFromContextMenu(AndroidHost.row(activity, 0), activity.getString(R.string.audio_context_menu_download));
      // Waits until the cache map lists the downloaded file before stopping the server, so the
      // alarm copy can only come from the cache.
      host.waitUntil("the download", () -> AudioCacheService.getCacheMap("audio_cache.dat").hasFile(web));
      server.stop(0);
      host.chooseFromContextMenu(AndroidHost.row(activity, 0), activity.getString(R.string.audio_context_menu_alarm_sound));
      assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, body);

      host.chooseFromContextMenu(AndroidHost.row(activity, 1), activity.getString(R.string.audio_context_menu_notification_sound));
      // The second row's copy fails and is reported through the error broadcast.
      host.waitUntil("the error report", () -> !errors.isEmpty());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
      try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
        // Two sounds remain, the ringtone and alarm copies, so the failed copy added no
        // media-store entry.
        assertEquals("the failed copy left no sound behind", 2, sounds.getCount());
      }
    } finally {
      server.stop(0);
    }
  }

  /** The app as first installed: no right to change system settings yet. */
  private void start() {
    // Reset before launching, since an earlier test may have allowed it.
    writeSettings(AppOpsManager.MODE_DEFAULT);
    host = new AndroidHost();
    activity = host.<Audio564387>launch().get();
  }

  /** The user's switch on the system's "modify system settings" screen. */
  private void writeSettings(int mode) {
    // Sets the op for this process's uid and package, which the app reads as the settings switch.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  /** Taps the menu entry, agrees to the rationale, turns the switch on and comes back. */
  private void chooseAndAllowSettings(int row, int title) {
    host.chooseFromContextMenu(AndroidHost.row(activity, row), activity.getString(title));
    clickPositive();
    // The rationale's positive button opens the system settings screen for a result.
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The request code must match the one the activity expects back.
    assertEquals(50, settings.requestCode);
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // The settings screen sets no result; back is RESULT_CANCELED.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    // Settling lets the activity check the right again, now allowed, and go on to request storage
    // permission.
    host.settle();
  }

  private void clickPositive() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
  }

  /** Android's permission screen: the user answers, the system records it and hands the answer back. */
  private void answerStoragePermission(boolean grant) {
    // The runtime permission request appears as an activity started for a result, whose intent
    // lists the permissions asked for.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
    if (grant) {
      shadowOf(app).grantPermissions(permissions);
    } else {
      // On refusal the rationale flag is set, so the next attempt explains first.
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
    }
    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    // The answer returns as RESULT_OK, with the names and a results array of matching length.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    host.settle();
  }

  /** The type's default sound is a media-store sound of that type, a file in its folder holding these bytes. */
  private void assertDefault(int type, String folder, byte[] bytes) throws IOException {
    host.waitUntil("the default sound", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    File file;
    // Picks the media-store column that flags the sound's type.
    String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
        : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
      row.moveToFirst();
      file = new File(row.getString(0));
      // Column 0 is the file path; column 1 is the type flag, which must be 1.
      assertEquals(1, row.getInt(1));
    }
    // The file sits directly in the type's folder on external storage.
    assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
  }

  private byte[] asset(String name) throws IOException {
    // The bundled tracks live under audio/ in the app's assets.
    try (InputStream in = app.getAssets().open("audio/" + name)) {
      return in.readAllBytes();
    }
  }
}
