package com.mivorio.dev492494.app700707;

/**
 * Keeps, per uri, the cached file and the state of an audio item. Setters create the entry of a
 * uri that is not there yet; getters answer with empty defaults for such a uri.
 */
public interface CacheStore
{
  /**
   * For a uri without an entry, this answers with the empty default rather than null.
   */
  CacheItem getItem(String uri);
  
  /** Directory the cached files are written to. */
  String getCachePath();
  
  void setListener(CacheListener listener);
  
  void setPercent(String uri, int percent);
  
  /**
   * Sets percent and state in one call instead of two separate updates.
   */
  void setPercentStatus(String uri, int percent, CacheItem.CacheState state);
  
  void setStatus(String uri, CacheItem.CacheState state);
  
  void setPath(String uri, String path);
  
  void setDownloaded(String uri, boolean downloaded);
  
  /**
   * Whether the uri has an entry at all, since getters answer even for unknown uris.
   */
  boolean contains(String uri);
  
  /** True when the entry is marked downloaded and has a file path. */
  boolean isCached(String uri);
  
  /**
   * An unknown uri gets the empty default state.
   */
  CacheItem.CacheState getStatus(String uri);
  
  /** Path of the uri's cached file, or "" when it has none. */
  String getFilePath(String uri);
  
  /** Name (last path part) of the uri's cached file, or "" when it has none. */
  String getFileName(String uri);
  
  /** A file path in the cache directory made from the uri, the same path for the same uri. */
  String generatePath(String uri);
  
  interface CacheListener
  {
    /** Called after the state of the entry of uri changed to state. */
    void onStatusChanged(String uri, CacheItem.CacheState state);
  }
}
