package com.galmelia.forex.bitcoin;

/**
 * SKELETON: asks a stream's server for its statistics.
 */
public class IcecastMetadataTask extends InfoTask<String, IcecastMetadata> {
  public IcecastMetadataTask(AsyncCallback<IcecastMetadata> callback) {
  }

  @Override
  protected IcecastMetadata doInBackground(String... uris) {
    return IcecastMetadata.empty();
  }
}
