package com.galmelia.forex.bitcoin;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: reads the tags of an asset.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, AudioInfo> {
  public AssetInfoTask(AsyncCallback<AudioInfo> callback) {
  }

  @Override
  protected AudioInfo doInBackground(AssetFileDescriptor... fds) {
    return null;
  }
}
