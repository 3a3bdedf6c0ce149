package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells AudioCacheService how
 * it goes: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's
 * extras. A server's answer of an UNACCEPTABLE_MIME_TYPES type is an error. The file appears only
 * when complete. CANCEL (FROM_URI, TIMESTAMP) stops that uri's running or queued download.
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA = AudioCacheSaver.EXTRA;
  private static final String BROADCAST = "com.galmelia.forex.bitcoin.FileDownloader.broadcast.";
  private static final String CANCEL = "com.galmelia.forex.bitcoin.FileDownloader.action.CANCEL";
  /** The time of the last CANCEL of each uri: requests made up to then are cancelled. */
  private final Map<String, Long> cancels = new ConcurrentHashMap<>();

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Taken at once, not after the running download, which looks for it between reads.
    if (CANCEL.equals(intent.getAction())) {
      cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
          intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (CANCEL.equals(intent.getAction())) {
      return;
    }
    File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    File part = new File(target.getPath() + ".part");
    Intent result = new Intent(BROADCAST + "DOWNLOADED").putExtras(intent);
    try {
      download(intent, part);
      if (!part.renameTo(target)) {
        throw new IOException(target.getPath());
      }
    } catch (IOException e) {
      result.setAction(BROADCAST + (isCancelled(intent) ? "CANCELLED" : "ERROR"))
          .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
    }
    part.delete();
    send(result);
  }

  private void download(Intent request, File part) throws IOException {
    if (isCancelled(request)) {
      throw new InterruptedIOException();
    }
    HttpURLConnection http = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
    try {
      http.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
      int code = http.getResponseCode();
      if (code / 100 != 2) {
        throw new IOException(getString(R.string.download_http_error, code));
      }
      String type = String.valueOf(http.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
      List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type)) {
        throw new IOException(getString(R.string.download_unplayable, type));
      }
      send(new Intent(BROADCAST + "DOWNLOADING").putExtras(request));
      long total = http.getContentLength(), done = 0, shown = 0;
      try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
          if (isCancelled(request)) {
            throw new InterruptedIOException();
          }
          out.write(buffer, 0, n);
          done += n;
          // At most five progress reports a second.
          if (System.currentTimeMillis() - shown >= 200) {
            shown = System.currentTimeMillis();
            send(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
          }
        }
      }
    } finally {
      http.disconnect();
    }
  }

  private boolean isCancelled(Intent request) {
    Long cancelledAt = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
    return cancelledAt != null && cancelledAt >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
