package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the public folder for
 * that type, registers the copy with the media store and makes it the default; reports RINGTONE_SET
 * (extra URI) or ERROR (extra MESSAGE).
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.galmelia.forex.bitcoin.SetRingtoneService.";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try {
      Uri uri = copy(item, folder, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString());
    } catch (IOException | RuntimeException e) {
      result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", e.toString());
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Copies the track (the asset, else the cached file, else the file on the web) into the public
   * folder of the type, as a sound of that type in the media store; returns its media store row.
   */
  private Uri copy(AudioItem item, String folder, int type) throws IOException {
    AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
    File download = map != null && !item.isAsset() ? map.getDownloadedFile(item.uri) : null;
    String cached = download != null ? download.getPath() : null;
    String name = String.valueOf(Uri.parse(cached != null ? cached : item.uri).getLastPathSegment());
    int dot = name.lastIndexOf('.');
    String extension = dot >= 0 ? name.substring(dot) : "";
    String title = item.title.length() > 0 ? item.title : name.substring(0, name.length() - extension.length());
    String fileName = title.replace('/', '_') + extension;
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.MIME_TYPE,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", "").toLowerCase()));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
        : cached != null ? new FileInputStream(cached) : new URL(item.uri).openConnection().getInputStream()) {
      if (Build.VERSION.SDK_INT >= 29) {
        // Scoped storage: the media store makes the file in the folder; the copy is written through it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        write(in, getContentResolver().openOutputStream(uri));
        return uri;
      }
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      File file = new File(dir, fileName);
      write(in, new FileOutputStream(file));
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      return insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }
  }

  private static void write(InputStream in, OutputStream out) throws IOException {
    try (OutputStream output = out) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        output.write(buffer, 0, n);
      }
    }
  }

  private Uri insert(Uri collection, ContentValues values) throws IOException {
    Uri uri = getContentResolver().insert(collection, values);
    if (uri == null) {
      throw new IOException("The media store did not take " + values);
    }
    return uri;
  }
}
