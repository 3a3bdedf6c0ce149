package com.galmelia.forex.bitcoin;

/**
 * Held by the audio screen while the download cache service is connected.
 */
public class AudioCacheHelper {
}
