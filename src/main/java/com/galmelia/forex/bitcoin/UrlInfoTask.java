package com.galmelia.forex.bitcoin;

/**
 * SKELETON: reads the tags of a file at a uri.
 */
public class UrlInfoTask extends InfoTask<String, AudioInfo> {
  public UrlInfoTask(AsyncCallback<AudioInfo> callback) {
  }

  @Override
  protected AudioInfo doInBackground(String... uris) {
    return null;
  }
}
