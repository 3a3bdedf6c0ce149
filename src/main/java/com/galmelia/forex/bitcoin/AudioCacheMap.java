package com.galmelia.forex.bitcoin;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galmelia.forex.bitcoin.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's index, keyed by source uri: each track's file in the cache folder, its
 * status and its stored play position. Thread-safe; kept in the app's files folder (save, load).
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleteResult(String key, String path, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** Told of every change of an item's status. */
  public volatile StatusListener statusListener;
  public volatile DeleteListener deleteListener;
  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** Takes the other map's entries; of an entry both hold, the other's wins unless it has no status. */
  public void merge(AudioCacheMap other) {
    Map<String, CacheItem> theirs;
    synchronized (other) {
      theirs = new HashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
        if (!items.containsKey(entry.getKey()) || entry.getValue().status != CacheItemStatus.NONE) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /** Whether the track's download is complete (its file may since have gone). */
  public synchronized boolean hasFile(String key) {
    CacheItem item = items.get(key);
    return item != null && item.downloaded && item.localPath.length() > 0;
  }

  /** The track's downloaded file when it is on this device, else null. */
  public synchronized File getDownloadedFile(String key) {
    File file = hasFile(key) ? new File(getFilePath(key)) : null;
    return file != null && file.exists() ? file : null;
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItemStatus getStatus(String key) {
    return getItem(key).status;
  }

  public void setStatus(String key, CacheItemStatus status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(key);
      changed = item.status != status;
      item.status = status;
    }
    StatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  /** Marks the download complete, or not; a track no longer downloaded forgets its file. */
  public synchronized void setDownloaded(String key, boolean downloaded) {
    CacheItem item = item(key);
    item.favorite = downloaded;
    item.downloaded = downloaded;
    if (!downloaded) {
      item.localPath = "";
    }
  }

  public synchronized void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  /** The full path of the track's file, or "" when it has none. */
  public synchronized String getFilePath(String key) {
    String name = getItem(key).localPath;
    return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
  }

  /** Keeps only the file's name: every cached file lives in getDirectory(). */
  public synchronized void setFilePath(String key, String path) {
    item(key).localPath = new File(path).getName();
  }

  /** A path in the cache folder that no file and no other track uses, named after the uri. */
  public synchronized String newFilePath(String key) {
    String name = Uri.parse(key).getLastPathSegment();
    name = name != null && name.length() > 0 ? name : "audio";
    String candidate = name;
    for (int i = 1; new File(getDirectory(), candidate).exists() || isInUse(candidate); i++) {
      candidate = i + "_" + name;
    }
    return new File(getDirectory(), candidate).getPath();
  }

  /** The one folder of cached audio: the app's own folder on external storage. */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
  }

  /** Writes the index to the app's files folder under the given name. */
  public synchronized void save(Context context, String fileName) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.status.name());
        out.writeBoolean(item.favorite);
        out.writeBoolean(item.downloaded);
        out.writeUTF(item.localPath);
        out.writeInt(item.progress);
      }
    }
  }

  /** Reads an index that save wrote; FileNotFoundException when there is none. */
  public static AudioCacheMap load(Context context, String fileName) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = new CacheItem();
        String key = in.readUTF();
        item.status = CacheItemStatus.valueOf(in.readUTF());
        item.favorite = in.readBoolean();
        item.downloaded = in.readBoolean();
        item.localPath = in.readUTF();
        item.progress = in.readInt();
        map.items.put(key, item);
      }
    }
    return map;
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private boolean isInUse(String name) {
    for (CacheItem item : items.values()) {
      if (item.localPath.equals(name)) {
        return true;
      }
    }
    return false;
  }
}
