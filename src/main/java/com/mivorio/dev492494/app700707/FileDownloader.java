package com.mivorio.dev492494.app700707;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. It broadcasts DOWNLOADING when the
 * download starts, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI,
 * TO_PATH and AUTOPLAY. The data goes to a ".part" file beside TO_PATH that is renamed only when
 * complete, so a file at TO_PATH is always a whole download; with OVERWRITE false such a file is
 * kept and reported as DOWNLOADED. A reply whose Content-Type is one of UNACCEPTABLE_MIME_TYPES
 * (or that is not a 2xx reply) ends in ERROR and leaves no file.
 * The CANCEL action, handled in onStartCommand while the download of its FROM_URI runs, stops it.
 */
public class FileDownloader
  extends IntentService
{
  static final String ACTION_CANCEL = "com.mivorio.dev492494.app700707.FileDownloader.action.CANCEL";
  /**
   * Every extra name is this prefix plus FROM_URI, TO_PATH and so on; senders must use the same
   * prefix.
   */
  private static final String EXTRA = "com.mivorio.dev492494.app700707.extra.";
  
  /**
   * These are volatile because the worker thread writes them and onStartCommand reads them on the
   * main thread.
   */
  private volatile String currentUri;
  private volatile boolean cancelled;
  private volatile HttpURLConnection connection;
  
  public FileDownloader()
  {
    super("FileDownloader");
  }
  
  private void broadcast(String result, String uri, String toPath, boolean autoplay, String errorMessage)
  {
    // The action is the prefix plus the result, so each result needs its own receiver filter.
    Intent intent = new Intent("com.mivorio.dev492494.app700707.FileDownloader.broadcast." + result);
    intent.addCategory("android.intent.category.DEFAULT");
    // Limits delivery to this app's own receivers.
    intent.setPackage(getPackageName());
    intent.putExtra(EXTRA + "FROM_URI", uri);
    intent.putExtra(EXTRA + "TO_PATH", toPath);
    intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
    if (errorMessage != null) {
      intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
    }
    sendBroadcast(intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      // A cancel for another uri, or when nothing is running, is ignored; a queued request for
      // that uri still runs later.
      if ((uri != null) && (uri.equals(this.currentUri)))
      {
        this.cancelled = true;
        // Disconnecting makes a read that waits for data fail at once. It runs on its own thread
        // because disconnect can wait for the reading thread, and this is the main thread.
        final HttpURLConnection running = this.connection;
        if (running != null)
        {
          new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              running.disconnect();
            }
          }).start();
        }
      }
    }
    // CANCEL is queued too (onHandleIntent ignores it) so the service still stops itself.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if ((intent == null) || (ACTION_CANCEL.equals(intent.getAction()))) {
      return;
    }
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
    if ((uri == null) || (uri.length() == 0) || (toPath == null) || (toPath.length() == 0))
    {
      // No DOWNLOADING broadcast comes before this ERROR. The uri may be null, hence valueOf.
      broadcast("ERROR", uri, toPath, autoplay, getString(R.string.download_failed, String.valueOf(uri)));
      return;
    }
    File target = new File(toPath);
    if ((!intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) && (target.exists()))
    {
      // An existing file is reported with no DOWNLOADING broadcast before it.
      broadcast("DOWNLOADED", uri, toPath, autoplay, null);
      return;
    }
    String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
    ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
    File part = new File(toPath + ".part");
    // Reset for each request so that an earlier cancel cannot stop this download.
    this.cancelled = false;
    this.currentUri = uri;
    broadcast("DOWNLOADING", uri, toPath, autoplay, null);
    String error = null;
    boolean done = false;
    HttpURLConnection conn = null;
    try
    {
      conn = (HttpURLConnection)new URL(uri).openConnection();
      this.connection = conn;
      // Waits 15 s to connect and 30 s between reads; a timeout throws and ends in ERROR.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      if ((accept != null) && (accept.length() > 0)) {
        conn.setRequestProperty("Accept", accept);
      }
      int code = conn.getResponseCode();
      String type = conn.getContentType();
      // Drops parameters and lowercases the type: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
      // list entries must use that form.
      String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
      if ((code < 200) || (code > 299)) {
        error = getString(R.string.download_failed_http, code, uri);
      } else if ((unacceptable != null) && (unacceptable.contains(mime))) {
        error = getString(R.string.download_unacceptable_type, mime, uri);
      }
      else
      {
        File dir = part.getParentFile();
        if (dir != null) {
          dir.mkdirs();
        }
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try
        {
          byte[] buffer = new byte[8192];
          int n;
          // The flag is checked before each read, so a cancel stops the loop at the next 8192-byte
          // chunk at the latest.
          while ((!this.cancelled) && ((n = in.read(buffer)) != -1)) {
            out.write(buffer, 0, n);
          }
        }
        finally
        {
          out.close();
          in.close();
        }
        if (!this.cancelled)
        {
          // Only an OVERWRITE request gets here with a file at TO_PATH: the old file is replaced.
          target.delete();
          done = part.renameTo(target);
          if (!done) {
            error = getString(R.string.download_failed, uri);
          }
        }
      }
    }
    catch (IOException | RuntimeException e)
    {
      // A non-HTTP uri, such as file:, fails the cast and ends up here.
      error = getString(R.string.download_failed, uri) + " (" + e + ")";
    }
    finally
    {
      if (conn != null) {
        conn.disconnect();
      }
      // Cleared so that a later cancel finds nothing to disconnect.
      this.connection = null;
      this.currentUri = null;
    }
    // A cancel that comes after the file was renamed is too late: the download counts.
    if (done) {
      broadcast("DOWNLOADED", uri, toPath, autoplay, null);
    }
    else
    {
      // The part file is removed after every failure or cancel, so no partial data is left behind.
      part.delete();
      // Checked before the error, so a read that fails because cancel disconnected it reports
      // CANCELLED rather than ERROR.
      if (this.cancelled) {
        broadcast("CANCELLED", uri, toPath, autoplay, null);
      } else {
        broadcast("ERROR", uri, toPath, autoplay, error);
      }
    }
  }
}
