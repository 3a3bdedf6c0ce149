package com.galmelia.forex.bitcoin;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset, through its file descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, AudioInfo> {
  public AssetInfoTask(AsyncCallback<AudioInfo> callback) {
    super(callback);
  }

  @Override
  protected AudioInfo doInBackground(AssetFileDescriptor... fds) {
    return AudioInfo.read(fds[0]);
  }
}
