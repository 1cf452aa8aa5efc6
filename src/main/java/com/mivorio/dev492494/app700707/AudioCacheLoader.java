package com.mivorio.dev492494.app700707;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and broadcasts
 * LOADED with it as AUDIO_CACHE. A file that does not exist yet (the first start) is LOADED as an
 * empty map: AudioCacheService records the loaded file name only on LOADED, and saves to that name
 * on switch and shutdown, so an ERROR here would keep the first session's cache from ever being
 * saved. A file that cannot be read or parsed ends in ERROR. Requests still waiting when the
 * service is destroyed are answered with CANCELLED.
 */
public class AudioCacheLoader
  extends IntentService
{
  /**
   * File names queued but not yet handled, so onDestroy can answer each with CANCELLED. A name
   * asked for twice is listed twice.
   */
  private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());
  
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }
  
  private void broadcast(String result, String fileName, AudioCacheMap map)
  {
    Intent intent = new Intent("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast." + result);
    intent.addCategory("android.intent.category.DEFAULT");
    // Keeps the broadcast inside this app's own package.
    intent.setPackage(getPackageName());
    intent.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
    if (map != null) {
      intent.putExtra("com.mivorio.dev492494.app700707.extra.AUDIO_CACHE", map);
    }
    sendBroadcast(intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the request is queued, so the name is listed even if the
    // service dies before handling it.
    if ((intent != null) && (intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME") != null)) {
      this.waiting.add(intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME"));
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
    // Removed before any check, so requests that end in ERROR leave the list too; remove drops one
    // copy of a name listed twice.
    this.waiting.remove(fileName);
    if ((fileName == null) || (fileName.length() == 0))
    {
      broadcast("ERROR", fileName, null);
      return;
    }
    AudioCacheMap map;
    try
    {
      AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
      try
      {
        map = AudioCacheMap.fromJson(new String(file.readFully(), StandardCharsets.UTF_8));
      }
      catch (FileNotFoundException e)
      {
        map = new AudioCacheMap();
      }
    }
    catch (Exception e)
    {
      broadcast("ERROR", fileName, null);
      return;
    }
    broadcast("LOADED", fileName, map);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Iterating a synchronized list needs its lock held by hand; the worker thread may still be
    // removing names.
    synchronized (this.waiting)
    {
      for (String fileName : this.waiting) {
        broadcast("CANCELLED", fileName, null);
      }
      this.waiting.clear();
    }
  }
}
