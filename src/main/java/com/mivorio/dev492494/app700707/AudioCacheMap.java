/*
 * Holds per-uri cache entries that the CacheStore setters create on first use and the getters only
 * read, so a getter on an unknown uri returns defaults without adding it. toJson and fromJson
 * carry the entries to and from the file of AudioCacheLoader and AudioCacheSaver, while
 * writeToParcel and CREATOR must keep the same field order. generatePath names a cached file from
 * a hash of the uri inside getCachePath's folder. Status changes reach the single listener set by
 * setListener.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem. It travels between services as a Parcelable and
 * is stored in a file as JSON (a Parcel's bytes are not meant for storage). The methods are
 * synchronized because the activity's sync task works on the map from a background thread; the
 * listener is called outside the lock.
 */
public class AudioCacheMap
  implements CacheStore, Parcelable
{
  /** Shared empty map; AudioCacheService replaces it instead of changing it. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();
  
  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel in)
    {
      AudioCacheMap map = new AudioCacheMap();
      // Reads fields in exactly the order writeToParcel writes them: the count, then for each
      // entry the uri, path, percent, downloaded as 0 or 1, and the state's name.
      int count = in.readInt();
      for (int i = 0; i < count; i++)
      {
        CacheItem item = new CacheItem();
        String uri = in.readString();
        item.path = in.readString();
        item.percent = in.readInt();
        item.downloaded = (in.readInt() != 0);
        item.state = CacheItem.CacheState.valueOf(in.readString());
        map.items.put(uri, item);
      }
      return map;
    }
    
    @Override
    public AudioCacheMap[] newArray(int size)
    {
      return new AudioCacheMap[size];
    }
  };
  
  private final HashMap<String, CacheItem> items = new HashMap<>();
  private CacheStore.CacheListener listener;
  
  public AudioCacheMap() {}
  
  /**
   * Returns the stored item for uri, creating and storing an empty one first, so every setter
   * below adds the uri to the map; all its callers hold the lock.
   */
  private CacheItem entry(String uri)
  {
    CacheItem item = this.items.get(uri);
    if (item == null)
    {
      item = CacheItem.empty();
      this.items.put(uri, item);
    }
    return item;
  }
  
  private void notifyStatus(String uri, CacheItem.CacheState state)
  {
    // Reads the field once so a concurrent setListener(null) cannot clear it between the check and
    // the call; runs without the lock.
    CacheStore.CacheListener cacheListener = this.listener;
    if (cacheListener != null) {
      cacheListener.onStatusChanged(uri, state);
    }
  }
  
  @Override
  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = this.items.get(uri);
    // The empty item for an unknown uri is not stored, so contains stays false.
    return (item != null) ? item : CacheItem.empty();
  }
  
  /**
   * The "audio" folder in the app's external cache directory, or in its internal one when no
   * external storage is there.
   */
  @Override
  public String getCachePath()
  {
    Context context = MivorioApplication.getAppContext();
    if (context == null) {
      return "";
    }
    File dir = context.getExternalCacheDir();
    if (dir == null) {
      dir = context.getCacheDir();
    }
    return new File(dir, "audio").getPath();
  }
  
  @Override
  public synchronized void setListener(CacheStore.CacheListener cacheListener)
  {
    this.listener = cacheListener;
  }
  
  @Override
  public synchronized void setPercent(String uri, int percent)
  {
    entry(uri).percent = percent;
  }
  
  @Override
  public void setPercentStatus(String uri, int percent, CacheItem.CacheState state)
  {
    synchronized (this)
    {
      entry(uri).percent = percent;
    }
    // The lock is dropped before setStatus so the listener is called outside it, as in setStatus.
    setStatus(uri, state);
  }
  
  /** The listener hears only real changes of state. */
  @Override
  public void setStatus(String uri, CacheItem.CacheState state)
  {
    synchronized (this)
    {
      CacheItem item = entry(uri);
      if (item.state == state) {
        return;
      }
      item.state = state;
    }
    // Called after the lock is released, so a slow listener does not block other threads using the
    // map.
    notifyStatus(uri, state);
  }
  
  @Override
  public synchronized void setPath(String uri, String path)
  {
    // A null path is stored as empty, which isCached and getFileName treat as no file.
    entry(uri).path = (path != null) ? path : "";
  }
  
  @Override
  public synchronized void setDownloaded(String uri, boolean downloaded)
  {
    entry(uri).downloaded = downloaded;
  }
  
  @Override
  public synchronized boolean contains(String uri)
  {
    return this.items.containsKey(uri);
  }
  
  @Override
  public synchronized boolean isCached(String uri)
  {
    CacheItem item = this.items.get(uri);
    // An entry counts as cached only when marked downloaded and its path is non-empty; a percent
    // alone is not enough.
    return (item != null) && (item.downloaded) && (item.path != null) && (item.path.length() > 0);
  }
  
  @Override
  public synchronized CacheItem.CacheState getStatus(String uri)
  {
    CacheItem item = this.items.get(uri);
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }
  
  @Override
  public synchronized String getFilePath(String uri)
  {
    CacheItem item = this.items.get(uri);
    return ((item != null) && (item.path != null)) ? item.path : "";
  }
  
  @Override
  public String getFileName(String uri)
  {
    String path = getFilePath(uri);
    return (path.length() > 0) ? new File(path).getName() : "";
  }
  
  /**
   * The SHA-1 of the uri in hex, followed by the extension of the uri's last path part (such as
   * ".mp3") when it has a short one, inside getCachePath().
   */
  @Override
  public String generatePath(String uri)
  {
    String name = uri;
    // Query and fragment are cut off and only the last path part is kept, for the extension check
    // only; the hash below uses the whole uri.
    int end = name.indexOf('?');
    if (end >= 0) {
      name = name.substring(0, end);
    }
    end = name.indexOf('#');
    if (end >= 0) {
      name = name.substring(0, end);
    }
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String extension = "";
    // The extension is kept when it is one to five letters or digits: for a/b/song.MP3?x=1 the
    // name is song.MP3, dot is 4, 8 - 4 = 4, so .mp3 is appended.
    if ((dot >= 0) && (name.length() - dot <= 6) && (name.substring(dot + 1).matches("[A-Za-z0-9]+"))) {
      extension = name.substring(dot).toLowerCase(Locale.US);
    }
    StringBuilder hex = new StringBuilder();
    try
    {
      for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
        // Each of the 20 digest bytes becomes two lowercase hex digits, giving 40 characters.
        hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      // Without SHA-1 the shorter hex of the uri's String hash is used instead.
      hex.append(Integer.toHexString(uri.hashCode()));
    }
    return new File(getCachePath(), hex + extension).getPath();
  }
  
  /** The entries as JSON, for AudioCacheSaver. */
  synchronized JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> e : this.items.entrySet())
    {
      CacheItem item = e.getValue();
      JSONObject value = new JSONObject();
      value.put("path", item.path);
      value.put("percent", item.percent);
      value.put("downloaded", item.downloaded);
      value.put("state", item.state.name());
      json.put(e.getKey(), value);
    }
    return json;
  }
  
  /** A map read back from toJson()'s text, for AudioCacheLoader. */
  static AudioCacheMap fromJson(String text)
    throws JSONException
  {
    AudioCacheMap map = new AudioCacheMap();
    JSONObject json = new JSONObject(text);
    Iterator<String> keys = json.keys();
    while (keys.hasNext())
    {
      String uri = keys.next();
      // A value that is not an object throws JSONException and fails the whole read, which
      // AudioCacheLoader reports as ERROR.
      JSONObject value = json.getJSONObject(uri);
      CacheItem item = new CacheItem();
      // Missing fields fall back to an empty path, 0, false and NONE.
      item.path = value.optString("path", "");
      item.percent = value.optInt("percent", 0);
      item.downloaded = value.optBoolean("downloaded", false);
      try
      {
        item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
      }
      catch (IllegalArgumentException e)
      {
        item.state = CacheItem.CacheState.NONE;
      }
      map.items.put(uri, item);
    }
    return map;
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @Override
  public synchronized void writeToParcel(Parcel out, int flags)
  {
    // Field order here must match CREATOR.createFromParcel exactly, or every later entry is read
    // shifted.
    out.writeInt(this.items.size());
    for (Map.Entry<String, CacheItem> e : this.items.entrySet())
    {
      CacheItem item = e.getValue();
      out.writeString(e.getKey());
      out.writeString(item.path);
      out.writeInt(item.percent);
      out.writeInt(item.downloaded ? 1 : 0);
      out.writeString(item.state.name());
    }
  }
}
