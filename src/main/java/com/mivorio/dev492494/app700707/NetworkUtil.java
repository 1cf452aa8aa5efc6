/*
 * Each call reads the state afresh through the context from MivorioApplication.getAppContext().
 * When that context is null, isOnline and isWifiConnected give false and isMobileAllowed gives
 * true.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state for the audio cache, read through the application context.
 */
public final class NetworkUtil
{
  /** Default shared preference: whether downloads may use mobile data (true when unset). */
  public static final String PREF_MOBILE_DOWNLOADS = "allow_mobile_downloads";
  
  private NetworkUtil() {}
  
  /**
   * Null when there is no context, no connectivity service or no active network, so callers treat
   * null as offline.
   */
  private static NetworkInfo activeNetwork()
  {
    Context context = MivorioApplication.getAppContext();
    if (context == null) {
      return null;
    }
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return (manager != null) ? manager.getActiveNetworkInfo() : null;
  }
  
  public static boolean isOnline()
  {
    NetworkInfo info = activeNetwork();
    return (info != null) && (info.isConnected());
  }
  
  public static boolean isWifiConnected()
  {
    NetworkInfo info = activeNetwork();
    // Only the active network counts, so a device on mobile data gives false even if Wi-Fi is also
    // available.
    return (info != null) && (info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_WIFI);
  }
  
  public static boolean isMobileAllowed()
  {
    Context context = MivorioApplication.getAppContext();
    // Without a context, mobile downloads are allowed, the same as when the preference was never
    // set.
    return (context == null) || (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_MOBILE_DOWNLOADS, true));
  }
}
