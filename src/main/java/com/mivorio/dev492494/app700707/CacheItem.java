package com.mivorio.dev492494.app700707;

/**
 * One entry of the audio cache: where the downloaded file of a uri lives, whether it is complete,
 * how far playback or download got, and the entry's current state.
 */
public class CacheItem
{
  /**
   * An entry starts with "" as its path, not null, and counts as having no file.
   */
  public String path = "";
  public int percent;
  public boolean downloaded;
  /**
   * An entry stays NONE, with percent 0, until a state is set.
   */
  public CacheState state = CacheState.NONE;
  
  /**
   * A fresh entry that is not stored anywhere: no path, not downloaded, state NONE.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
  
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;
  }
}
