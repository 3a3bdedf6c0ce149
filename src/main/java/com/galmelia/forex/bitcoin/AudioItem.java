package com.galmelia.forex.bitcoin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an asset (a name relative to the playlist's audio folder), a web URL of
 * a file, a live stream, or a playlist list (M3U) that expands into entries.
 */
public class AudioItem implements Parcelable {

  /** The kind of entry; the track-type resource array names them in lower case. */
  public enum Type {
    AUDIO,
    LIVE_STREAM,
    M3U;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    /** The type a resource token names ("audio", "live_stream", "m3u"); AUDIO when unknown. */
    public static Type fromToken(String token) {
      if (token != null) {
        for (Type type : values()) {
          if (type.name().equalsIgnoreCase(token.trim())) {
            return type;
          }
        }
      }
      return AUDIO;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri != null ? uri : "";
    this.title = title != null ? title : "";
    this.description = description != null ? description : "";
    this.artist = "";
    this.album = "";
    this.year = "";
    this.type = type != null ? type : Type.AUDIO;
  }

  protected AudioItem(Parcel in) {
    uri = in.readString();
    title = in.readString();
    description = in.readString();
    artist = in.readString();
    album = in.readString();
    year = in.readString();
    type = Type.valueOf(in.readString());
  }

  public static AudioItem empty() {
    return new AudioItem("", "", "", Type.AUDIO);
  }

  public boolean isWebUrl() {
    String u = uri.toLowerCase();
    return u.startsWith("http://") || u.startsWith("https://");
  }

  /** An item with no scheme is an asset of the app, under the playlist's audio folder. */
  public boolean isAsset() {
    return uri.length() > 0 && !uri.contains(":");
  }

  /** Only files on the web can be downloaded into the cache. */
  public boolean isDownloadable() {
    return isWebUrl() && type == Type.AUDIO;
  }

  /** Trims the uri and drops a trailing slash, so two spellings of one address compare alike. */
  public static String normalizeUri(String uri) {
    if (uri == null) {
      return "";
    }
    String u = uri.trim();
    while (u.endsWith("/")) {
      u = u.substring(0, u.length() - 1);
    }
    return u;
  }

  /** Whether both items stand for the same track: the same normalized uri, case ignored. */
  public static boolean isSameItem(AudioItem a, AudioItem b) {
    return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
        && ObjectsUtil.equal(artist, other.artist) && ObjectsUtil.equal(album, other.album)
        && ObjectsUtil.equal(year, other.year) && type == other.type;
  }

  @Override
  public int hashCode() {
    return uri.hashCode() * 31 + title.hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
    dest.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
