package com.galmelia.forex.bitcoin;

/**
 * Reads the tags of a file at a uri (a web address or a file path).
 */
public class UrlInfoTask extends InfoTask<String, AudioInfo> {
  public UrlInfoTask(AsyncCallback<AudioInfo> callback) {
    super(callback);
  }

  @Override
  protected AudioInfo doInBackground(String... uris) {
    return AudioInfo.read(uris[0]);
  }
}
