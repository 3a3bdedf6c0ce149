package com.galmelia.forex.bitcoin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream's server for its statistics: the status page /7.html at the stream's scheme, host
 * and port. No answer, or a page of another form, gives IcecastMetadata.empty().
 */
public class IcecastMetadataTask extends InfoTask<String, IcecastMetadata> {
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final int TIMEOUT_MS = 5000;

  public IcecastMetadataTask(AsyncCallback<IcecastMetadata> callback) {
    super(callback);
  }

  @Override
  protected IcecastMetadata doInBackground(String... uris) {
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(uris[0]);
      connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // The server gives the page to browsers; other clients get the stream itself.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return IcecastMetadata.empty();
      }
      Matcher body = BODY.matcher(read(connection.getInputStream()));
      return body.find() ? IcecastMetadata.parse(body.group(1)) : IcecastMetadata.empty();
    } catch (IOException e) {
      return IcecastMetadata.empty();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
