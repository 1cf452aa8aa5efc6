/*
 * Keeps a map of audio cache items keyed by URI and runs it as an Android service. The map is held
 * in cache, and every CacheStore call is forwarded to it. Downloads, saves and loads are handed to
 * other services by intent. Their result broadcasts come back through three receivers registered
 * in onCreate, which update item statuses and send this app's own AudioCache broadcasts. A status
 * change on the map triggers the listener installed in onCreate or after a load, which sends
 * STATUS_CHANGE and then calls any outside listener. Switching to another cache file saves the
 * loaded map first, and the saver's result then starts loading the file kept in pendingFileName.
 */
package com.mivorio.dev492494.app700707;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to whichever map is current. Each forwarding method returns
 * a neutral default while cache is null, which is the case after onDestroy.
 */
public class AudioCacheService
  extends Service
  implements CacheStore
{
  /**
   * The map that CacheStore calls forward to. A successful load replaces it with the map the
   * loader returns, and onDestroy sets it to null.
   */
  private CacheStore cache = new AudioCacheMap();
  private final Handler handler = new Handler();
  /**
   * Each receiver field is null until onCreate registers it and again after onDestroy unregisters
   * it.
   */
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Outside listener that is called after each status broadcast; it may be null.
   */
  private CacheStore.CacheListener listener;
  /**
   * Name of the file whose contents are in cache. While it is empty, switchCache loads directly
   * instead of saving first.
   */
  private String loadedFileName = "";
  private AudioCacheLoaderReceiver loaderReceiver;
  private boolean loading;
  /**
   * Name of the load in progress, or empty for none. The loader receiver ignores results for any
   * other name.
   */
  private String loadingFileName;
  /**
   * File to load once the current save reports SAVED, CANCELLED or ERROR; empty means nothing is
   * waiting.
   */
  private String pendingFileName = "";
  private AudioCacheSaverReceiver saverReceiver;
  private boolean saving;
  /**
   * Name of the save in progress, or empty for none. The saver receiver ignores results for any
   * other name.
   */
  private String savingFileName;
  
  /**
   * From API 33 on, RECEIVER_NOT_EXPORTED is passed so that only broadcasts from this app reach
   * the receiver; older versions use the two-argument form.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }
  
  /**
   * Hands the whole map to AudioCacheSaver as an extra. Empty or null names are skipped, and so is
   * a name already being saved, so repeated requests for one file start only one save. The cast
   * requires the current map to be an AudioCacheMap.
   */
  private void saveCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (this.cache != null) && (!fileName.equals(this.savingFileName)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      intent.putExtra("com.mivorio.dev492494.app700707.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
      intent.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
      this.saving = true;
      this.savingFileName = fileName;
      startService(intent);
    }
  }
  
  /**
   * This and the other CacheStore overrides forward to the current map. While cache is null they
   * return an empty item, an empty string, false or NONE instead.
   */
  @Override
  public final CacheItem getItem(String uri)
  {
    if (this.cache != null) {
      return this.cache.getItem(uri);
    }
    return CacheItem.empty();
  }
  
  @Override
  public final String getCachePath()
  {
    if (this.cache != null) {
      return this.cache.getCachePath();
    }
    return "";
  }
  
  /**
   * Stores the outside listener here rather than on the map. The map's own listener, set in
   * onCreate or after a load, calls this one after broadcasting.
   */
  @Override
  public final void setListener(CacheStore.CacheListener cacheListener)
  {
    this.listener = cacheListener;
  }
  
  @Override
  public final void setPercent(String uri, int percent)
  {
    if (this.cache != null) {
      this.cache.setPercent(uri, percent);
    }
  }
  
  @Override
  public final void setPercentStatus(String uri, int percent, CacheItem.CacheState state)
  {
    if (this.cache != null) {
      this.cache.setPercentStatus(uri, percent, state);
    }
  }
  
  @Override
  public final void setStatus(String uri, CacheItem.CacheState state)
  {
    if (this.cache != null) {
      this.cache.setStatus(uri, state);
    }
  }
  
  @Override
  public final void setPath(String uri, String path)
  {
    if (this.cache != null) {
      this.cache.setPath(uri, path);
    }
  }
  
  @Override
  public final void setDownloaded(String uri, boolean downloaded)
  {
    if (this.cache != null) {
      this.cache.setDownloaded(uri, downloaded);
    }
  }
  
  /**
   * Returns true when the file is already on disk or a download was started. It returns false for
   * a null or empty URI, a null cache, or when offline without a usable cached copy.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay)
  {
    if ((this.cache != null) && (uri != null) && (uri.length() > 0))
    {
      // With overwrite set, this shortcut is skipped and the file is always fetched again.
      if ((!overwrite) && (this.cache.isCached(uri)))
      {
        String filePath = this.cache.getFilePath(uri);
        // A cache entry can outlive its file. For example, if overwrite is false and the entry is
        // cached but the file was removed, the code falls through and downloads again.
        if (new File(filePath).exists())
        {
          this.cache.setStatus(uri, CacheItem.CacheState.READY);
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", uri);
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.TO_PATH", filePath);
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", autoplay);
          sendBroadcast(broadcast);
          return true;
        }
      }
      if (NetworkUtil.isOnline())
      {
        // Setting QUEUED first makes the map listener send STATUS_CHANGE before the downloader
        // starts.
        this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // Ensures the cache directory exists; the mkdirs result is not checked.
        new File(this.cache.getCachePath()).mkdirs();
        String path = this.cache.generatePath(uri);
        // The path must be stored before getFilePath is called so that TO_PATH points at the newly
        // generated location.
        this.cache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev492494.app700707.extra.TO_PATH", this.cache.getFilePath(uri));
        intent.putExtra("com.mivorio.dev492494.app700707.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", autoplay);
        // The overwrite argument only controls the cache check above; the downloader always
        // receives false here.
        intent.putExtra("com.mivorio.dev492494.app700707.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev492494.app700707.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Sends ERROR with an empty FILE and no message. It is used for failed loads and saves, and for
   * downloader errors that carry no text.
   */
  final void broadcastError()
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILE", "");
    sendBroadcast(broadcast);
  }
  
  /**
   * The status travels as the enum constant's name, so receivers must compare it against
   * CacheState names.
   */
  final void broadcastStatus(String uri, CacheItem.CacheState state)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.STATUS_CHANGE");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev492494.app700707.extra.STATUS", state.name());
    broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILE", uri);
    sendBroadcast(broadcast);
  }
  
  @Override
  public final boolean contains(String uri)
  {
    if (this.cache != null) {
      return this.cache.contains(uri);
    }
    return false;
  }
  
  @Override
  public final boolean isCached(String uri)
  {
    if (this.cache != null) {
      return this.cache.isCached(uri);
    }
    return false;
  }
  
  @Override
  public final CacheItem.CacheState getStatus(String uri)
  {
    if (this.cache != null) {
      return this.cache.getStatus(uri);
    }
    return CacheItem.CacheState.NONE;
  }
  
  @Override
  public final String getFilePath(String uri)
  {
    if (this.cache != null) {
      return this.cache.getFilePath(uri);
    }
    return "";
  }
  
  @Override
  public final String getFileName(String uri)
  {
    if (this.cache != null) {
      return this.cache.getFileName(uri);
    }
    return "";
  }
  
  @Override
  public final String generatePath(String uri)
  {
    if (this.cache != null) {
      return this.cache.generatePath(uri);
    }
    return "";
  }
  
  /**
   * Starts AudioCacheLoader unless the same name is already loading. If the name equals the
   * pending one, pending is cleared so the saver receiver will not load it a second time.
   */
  final void loadCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (this.cache != null) && (!fileName.equals(this.loadingFileName)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
      this.loading = true;
      this.loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(this.pendingFileName)) {
        this.pendingFileName = "";
      }
    }
  }
  
  /**
   * Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and saves "a.dat";
   * when the save result arrives, the saver receiver loads "b.dat". switchCache("a.dat") only
   * clears pending, and with nothing loaded the file is loaded at once. An empty name does
   * nothing, and the name must not be null because length() is called on it.
   */
  public final void switchCache(String fileName)
  {
    if (fileName.length() > 0)
    {
      if ((this.loadedFileName != null) && (this.loadedFileName.length() != 0))
      {
        if (!fileName.equals(this.loadedFileName))
        {
          // save the current cache first; the pending one is loaded once saving finishes
          this.pendingFileName = fileName;
          saveCache(this.loadedFileName);
        }
        else
        {
          this.pendingFileName = "";
        }
      }
      else {
    	  loadCache(fileName);
      }
    }
  }
  
  /**
   * A cancel request goes to the downloader only while the item is DOWNLOADING. The CANCELLED
   * status is set later, when the downloader's broadcast arrives.
   */
  public final void cancelDownload(String uri)
  {
    if ((this.cache != null) && (uri != null) && (uri.length() > 0))
    { 
      CacheItem.CacheState state = this.cache.getStatus(uri);
      if ((state != CacheItem.CacheState.QUEUED) && (state == CacheItem.CacheState.DOWNLOADING))
      {
        Intent intent = new Intent("com.mivorio.dev492494.app700707.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", uri);
        startService(intent);
      }
    }
  }
  
  /**
   * Requires a non-empty URI, a cached entry and a network connection, and returns false
   * otherwise. An existing file is deleted asynchronously and the call returns true before
   * deletion ends. If the file is already gone, the entry is marked not downloaded and READY at
   * once.
   */
  public final boolean deleteCachedFile(final String uri)
  {
    boolean result = true;
    if ((this.cache != null) && (uri != null) && (uri.length() > 0) && (NetworkUtil.isOnline()) && (this.cache.isCached(uri)))
    {
      final String filePath = this.cache.getFilePath(uri);
      if ((filePath != null) && (filePath.length() > 0))
      {
        if (new File(filePath).exists())
        {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onResult(boolean deleted)
            {
              if (deleted)
              {
                // The entry stays in the map as READY with downloaded false, so it can be fetched
                // again.
                AudioCacheService.this.setDownloaded(uri, false);
                AudioCacheService.this.setStatus(uri, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.DELETED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", uri);
                broadcast.putExtra("com.mivorio.dev492494.app700707.extra.TO_PATH", filePath);
                AudioCacheService.this.sendBroadcast(broadcast);
              }
              else
              {
                // On failure the message names the file path, while the FILE extra carries the
                // URI.
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.ERROR");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev492494.app700707.extra.ERROR_MESSAGE", message);
                broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILE", uri);
                AudioCacheService.this.sendBroadcast(broadcast);
              }
            }
          });
          deleteTask.execute(filePath);
        }
        else
        {
          this.cache.setDownloaded(uri, false);
          this.cache.setStatus(uri, CacheItem.CacheState.READY);
        }
      }
    }
    else
    {
      result = false;
    }
    return result;
  }
  
  /**
   * Reports a cancelled load or save, identified by its file name.
   */
  final void broadcastCancelled(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
    sendBroadcast(broadcast);
  }
  
  /**
   * Each bind returns a binder wrapping this service, so clients can call its methods directly.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }
  
  /**
   * Replaces a null or EMPTY map with a fresh one and attaches the rebroadcasting listener. Each
   * receiver is registered only if its field is still null.
   */
  @Override
  public void onCreate()
  {
    if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
      this.cache = new AudioCacheMap();
    }
    this.cache.setListener(new CacheStore.CacheListener()
    {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheState state)
      {
        AudioCacheService.this.broadcastStatus(uri, state);
        if (AudioCacheService.this.listener != null) {
          AudioCacheService.this.listener.onStatusChanged(uri, state);
        }
      }
    });
    if (this.downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev492494.app700707.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev492494.app700707.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev492494.app700707.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        registerAppReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        registerAppReceiver(this.saverReceiver, filter);
        // The in-progress markers are reset as the receiver is registered, so no stale name can
        // block a save.
        this.saving = false;
        this.savingFileName = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        registerAppReceiver(this.loaderReceiver, filter);
        this.loading = false;
        // The load markers are reset for the same reason, so no stale name can block a load.
        this.loadingFileName = "";
      }
    }
  }
  
  /**
   * Unregisters all receivers, then asks the saver to persist the loaded map; nothing is saved if
   * no file was ever loaded. Because the saver receiver is already gone, this instance does not
   * handle the result of that last save. Dropping the map afterwards makes later CacheStore calls
   * return their defaults.
   */
  @Override
  public void onDestroy()
  {
    if (this.downloaderReceiver != null)
    {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saving = false;
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null)
    {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loading = false;
      this.loadingFileName = "";
    }
    saveCache(this.loadedFileName);
    if (this.cache != null) {
      this.cache.setListener(null);
    }
    this.cache = null;
  }
  
  /**
   * Dispatches on the intent action. START and SET_ITEM only keep the service started.
   * START_NOT_STICKY means the system does not recreate the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (action.equals("com.mivorio.dev492494.app700707.AudioCache.action.START"))
    {
      // nothing to do
    }
    else if (action.equals("com.mivorio.dev492494.app700707.AudioCache.action.SAVE_CACHE"))
    {
      String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0)) {
          // Save and load fall back to the same default file name when none is given.
          fileName = "com.mivorio.dev492494.app700707_cache.dat";
      }
      saveCache(fileName);
    }
    else if (action.equals("com.mivorio.dev492494.app700707.AudioCache.action.LOAD_CACHE"))
    {
      String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0)) {
    	  fileName = "com.mivorio.dev492494.app700707_cache.dat";
      }
      loadCache(fileName);
    }
    else if (action.equals("com.mivorio.dev492494.app700707.AudioCache.action.SET_ITEM"))
    {
      // nothing to do
    }
    else if (action.equals("com.mivorio.dev492494.app700707.AudioCache.action.DOWNLOAD"))
    {
      String uri = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev492494.app700707.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", false);
      download(uri, overwrite, autoplay);
    }
    else if (action.equals("com.mivorio.dev492494.app700707.AudioCache.action.DELETE"))
    {
      deleteCachedFile(intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind for later clients instead of onBind.
    return true;
  }
  
  /**
   * Acts only on results whose FILENAME matches loadingFileName, so stale or foreign loader
   * results are dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
        if ((fileName == null) || (!fileName.equals(loadingFileName))) {
          return;
        }
        loadedFileName = fileName;
        // The whole map is replaced by the one from the loader, and existing items are not merged.
        cache = ((AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev492494.app700707.extra.AUDIO_CACHE"));
        if (fileName.equals(pendingFileName)) {
          pendingFileName = "";
        }
        // The new map gets the same rebroadcasting listener as in onCreate, so status changes keep
        // reaching the broadcasts and the outside listener.
        cache.setListener(new CacheStore.CacheListener()
        {
          @Override
          public final void onStatusChanged(String uri, CacheItem.CacheState state)
          {
            AudioCacheService.this.broadcastStatus(uri, state);
            if (AudioCacheService.this.listener != null) {
              AudioCacheService.this.listener.onStatusChanged(uri, state);
            }
          }
        });
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcast);
        // The markers are cleared only after LOADED is broadcast.
        loading = false;
        loadingFileName = "";
      }
      else if ("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(loadingFileName)))
        {
          broadcastCancelled(fileName);
          loading = false;
          loadingFileName = "";
        }
      }
      else if ("com.mivorio.dev492494.app700707.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(loadingFileName)))
        {
          broadcastError();
          loading = false;
          loadingFileName = "";
        }
      }
    }
  }
  
  /**
   * Each of the three outcomes for savingFileName clears the save markers and then loads any
   * pending file. A switch therefore proceeds even when the save fails or is cancelled.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
        if ((fileName == null) || (!fileName.equals(savingFileName))) {
          return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcast);
        saving = false;
        savingFileName = "";
        if ((pendingFileName != null) && (pendingFileName.length() > 0))
        {
          // pendingFileName is cleared here as well, because loadCache clears it only when the
          // name matches.
          loadCache(pendingFileName);
          pendingFileName = "";
        }
      } else if ("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
          if ((fileName != null) && (fileName.equals(savingFileName)))
          {
            broadcastCancelled(fileName);
            saving = false;
            savingFileName = "";
            if ((pendingFileName != null) && (pendingFileName.length() > 0))
            {
              loadCache(pendingFileName);
              pendingFileName = "";
            }
          }
        } else if ("com.mivorio.dev492494.app700707.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFileName)))
        {
          broadcastError();
          saving = false;
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0))
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }
  
  /**
   * Maps downloader broadcasts to item statuses, but only for URIs already in the map; unknown
   * URIs are ignored. Status changes reach STATUS_CHANGE through the map listener.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev492494.app700707.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri)))
        {
          String toPath = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.TO_PATH");
          cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", uri);
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.TO_PATH", toPath);
          AudioCacheService.this.sendBroadcast(broadcast);
        }
      }
      // This is a plain if rather than else if, but since one action matches at most one string,
      // only one branch runs.
      if ("com.mivorio.dev492494.app700707.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri)))
        {
          String toPath = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.TO_PATH");
          // The downloaded flag is set before the status, so a listener reacting to DOWNLOADED
          // already sees it as true.
          cache.setDownloaded(uri, true);
          cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", false);
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.DOWNLOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", uri);
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.TO_PATH", toPath);
          broadcast.putExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", autoplay);
          AudioCacheService.this.sendBroadcast(broadcast);
        }
      }
      else if ("com.mivorio.dev492494.app700707.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri))) {
          // Only the status is updated on cancel; the STATUS_CHANGE broadcast comes from the map
          // listener.
          cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
        }
      }
      else if ("com.mivorio.dev492494.app700707.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.contains(uri)))
        {
          cache.setStatus(uri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.ERROR_MESSAGE");
          // A non-empty downloader message is sent in the FILE extra of the ERROR broadcast.
          // Without one, the generic error with an empty FILE is sent.
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev492494.app700707.AudioCache.broadcast.ERROR");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev492494.app700707.extra.FILE", errorMessage);
            AudioCacheService.this.sendBroadcast(broadcast);
          }
          else
          {
        	  broadcastError();
          }
        }
      }
    }
  }
}
