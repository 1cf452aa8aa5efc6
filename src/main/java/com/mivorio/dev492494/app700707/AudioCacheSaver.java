package com.mivorio.dev492494.app700707;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the AUDIO_CACHE map as JSON to the app's private file FILENAME and broadcasts SAVED, or
 * ERROR when the request lacks either or the write fails. AtomicFile keeps the previous file
 * until the new one is complete. Requests still waiting when the service is destroyed are
 * answered with CANCELLED, so AudioCacheService does not wait for them forever.
 */
public class AudioCacheSaver
  extends IntentService
{
  /**
   * File names queued but not yet handled, so onDestroy can answer each with CANCELLED; a name
   * asked for twice is listed twice.
   */
  private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());
  
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }
  
  private void broadcast(String result, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast." + result);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.setPackage(getPackageName());
    intent.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
    sendBroadcast(intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Listed on the main thread before queuing, so it is answered even if the service dies first.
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
    // Removed before the checks, so requests ending in ERROR leave the list too.
    this.waiting.remove(fileName);
    AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev492494.app700707.extra.AUDIO_CACHE");
    if ((fileName == null) || (fileName.length() == 0) || (map == null))
    {
      broadcast("ERROR", fileName);
      return;
    }
    FileOutputStream out = null;
    AtomicFile file = null;
    try
    {
      // getFileStreamPath rejects names with a path separator; that ends in ERROR below.
      file = new AtomicFile(getFileStreamPath(fileName));
      // The JSON is built before startWrite, so a JSON error leaves the old file untouched and
      // skips failWrite.
      byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
      out = file.startWrite();
      out.write(bytes);
      file.finishWrite(out);
      // SAVED is sent only after finishWrite has put the new file in place.
      broadcast("SAVED", fileName);
    }
    catch (Exception e)
    {
      if (out != null) {
        // Reached only after startWrite gave a stream, so file is set; failWrite keeps the
        // previous file.
        file.failWrite(out);
      }
      broadcast("ERROR", fileName);
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Iterating a synchronized list needs its lock held by hand.
    synchronized (this.waiting)
    {
      for (String fileName : this.waiting) {
        broadcast("CANCELLED", fileName);
      }
      this.waiting.clear();
    }
  }
}
