/*
 * Presents one fixed playlist of audio tracks in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, next and previous intents, while an AudioCacheService tracks
 * downloads and cached files for the same tracks. The activity's `playlist` is either built
 * straight from resource arrays or loaded and expanded by Audio221899_PlaylistManager, whose
 * broadcasts replace it and pass it to the player through syncServicePlaylist. onStart binds both
 * services and registers three broadcast receivers, and onStop undoes that, so service references
 * and cached views are null-checked throughout. Most player-facing actions first check
 * isPlaylistPlaying, which means the service holds a playlist matching this one, not merely that
 * audio is playing. Shuffle and repeat live in shared preferences and are read back on each use,
 * and the track context menu chains permission checks before a track is set as ringtone,
 * notification or alarm sound.
 */
package com.mivorio.dev492494.app700707;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio221899
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
  private static boolean isEnabled = true;
  /**
   * Shared by all instances; isParentReachable passes it this activity and the string "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Toolbar primary colour from onToolbarSwatchReady, also painted as the background of the music
   * controls bar; it is only set when a colour other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; saved as
   * "StatusText", re-applied in onCreate, and compared with the no_track string by the service
   * receiver before the title is cleared.
   */
  private String statusText;
  /**
   * Set from the binder's serviceRef in onServiceConnected; onStop unbinds without clearing it,
   * and onDestroy sets it to null.
   */
  private AudioService playerService;
  private AudioServiceReceiver serviceReceiver;
  /**
   * True from onServiceConnected until the service disconnects or onStop unbinds; playTrack binds
   * again when it is false.
   */
  private boolean serviceBound;
  /**
   * Bound cache service, null before its connection arrives and after onStop; cache actions then
   * either send an intent to AudioCacheService or do nothing.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cache sync started on each cache-service connection; onStop cancels it so its loop ends early.
   */
  private CacheSyncTask cacheCheckTask;
  /**
   * Custom content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset, so it stays null until that dialog has been
   * created once.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, captured on save and restored by a posted scrollTo in
   * onPrepareDialog; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Sections of the track info dialog; each null or empty section is hidden, and all of them
   * survive recreation through the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo" so
   * a recreated activity knows a lookup was under way, and cleared when a result or error arrives.
   */
  AudioItem pendingInfoItem;
  /**
   * Running info or metadata lookup, kept so cancelling dialog 3 or onDestroy can cancel it.
   */
  InfoTask infoTask;
  /**
   * Error text reported by the last failed metadata lookup, written from the MetadataTask listener
   * and saved under "LastBad7Html"; isNewErrorHtml compares its argument against it.
   */
  volatile String lastErrorHtml;
  /**
   * Whether saved playlist files exist for the track resources, per Playlist.hasSavedFiles; only
   * then does onRestart reload or re-expand the list and onStop save it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or bindPlaylistToList starts the first track and clears
   * the flag; onCreate sets it to false.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu; null before the menu is built or when the item was
   * removed because no refresh is needed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu repeats
   * it; saved as "StartProgressWhenActionReady".
   */
  private boolean showProgress;
  /**
   * Keeps the refresh item in the options menu; set when the playlist can be expanded and saved as
   * "NeedRefreshAction".
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be visible; the dialog's button and cancel listeners clear it,
   * and a saved true value makes onCreate ask for a playlist load with maximum age 0.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on screen; replaced wholesale when the playlist manager broadcasts a loaded or
   * expanded list, and becomes the very object the service holds when onServiceConnected adopts
   * the service's copy.
   */
  private Playlist playlist;
  private CacheStore pendingLoad;
  /**
   * Views found lazily with findViewById on first use; onStop clears seekBar and titleView so they
   * are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no theme colour chosen yet; onCreate replaces it with AppTheme.defaultColor, and
   * share texts fall back to its theme name.
   */
  int themeColor = -1;
  /**
   * Set-as request waiting on a permission: the context-menu type 1, 2 or 3 and the list position.
   * Both are -1 when nothing is pending, and every end of the permission flow resets them.
   */
  private int pendingPermissionType = -1;
  private int pendingRequestType = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Colour for the player icons and texts, with tintColor used for the shuffle and repeat
   * indicators in their off state; applyToolbarColors, which onCreate calls, replaces both.
   */
  private int iconColor = -536870913;
  private int tintColor = -536870913;
  /**
   * Stops onStart from binding the playback service a second time while an earlier bind has not
   * yet connected; reset when onStop unbinds.
   */
  private boolean bindRequested = false;
  private boolean cacheBound = false;
  /**
   * Switches for the track context menu entries and the share action; each is checked both when
   * the menu is built and when an entry is chosen.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;
  /**
   * Visibility the blinker applies on its next tick: true means the next tick shows the
   * current-time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, the main thread, so runnables posted by lookup
   * callbacks change dialogs and fields there.
   */
  private final Handler handler = new Handler();
  private int displayRotationValue = -1;
  
  /**
   * Connection to AudioService; on connect it reconciles the activity's playlist with the one the
   * service already holds, then refreshes the seek bar and the shuffle and repeat indicators.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        // The binder wraps the service in serviceRef, so the service instance is taken from that
        // reference rather than from the binder itself.
        playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
        serviceBound = true;
        // updateSeekBar reads playerService, so it runs only after the field is set.
        updateSeekBar();
        // A service left paused gets the blinking time back.
        if (playerService.getPlayerState() == AudioService.PlayerState.Paused &&
            blinker != null)
          blinker.start();
        if (Audio221899.this.playlist != null && Audio221899.this.playerService != null)
        {
          Playlist servicePlaylist = Audio221899.this.playerService.getPlaylist();
          // Three cases: the service holds a non-empty list matching ours and its instance is
          // adopted; it holds nothing and it gets ours; or it holds a different list and both are
          // left alone.
          if (servicePlaylist != null && servicePlaylist.size() != 0)
          { 
            if (Audio221899.this.playlist.matches(servicePlaylist))
            { 
              // Once both fields name the service's object, index and state changes made by the
              // player are seen directly by the list adapter.
              Audio221899.this.playlist = servicePlaylist;
              // startIndex 0 and auto-play off go with every hand-over or adoption of a playlist,
              // matching playTrack and the other call sites.
              Audio221899.this.playerService.startIndex = 0;
              Audio221899.this.playerService.setAutoPlay(false);
              
              PlaylistAdapter adapter = (PlaylistAdapter)Audio221899.this.recyclerView.getAdapter();
              if (adapter != null)
              {
                  adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else
          {
            Audio221899.this.playerService.setPlaylist(Audio221899.this.playlist);
            Audio221899.this.playerService.startIndex = 0;
            Audio221899.this.playerService.setAutoPlay(false);
          }
          // A pending refresh starts the first track as soon as the service is there.
          if (refreshPending)
          {
            playTrack(0);
            refreshPending = false;
          }
        }

        // Indicators are redrawn from the saved preferences, not from either playlist.
        Audio221899.this.updateShuffleIndicator(Audio221899.this.getShuffleMode());
        Audio221899.this.updateRepeatIndicator(Audio221899.this.getRepeatMode());
      }
      
      // Only the flag is cleared; playerService keeps its reference.
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        serviceBound = false;
      }
    };   
    /**
     * Connection to AudioCacheService; each connection selects this activity's cache file and,
     * once a playlist exists, starts a CacheSyncTask over it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        cacheBound = true;
        // Points the cache service at the state file for these tracks before any sync or download
        // uses it.
        cacheService.switchCache("Audio221899_cache.dat");
        if (playlist != null)
        {
          // The task reads everything through its activity field, which must be set before
          // execute.
          cacheCheckTask = new CacheSyncTask();
          cacheCheckTask.activity = Audio221899.this;
          cacheCheckTask.execute();
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        cacheBound = false;
        // pendingLoad is dropped together with the binding.
        pendingLoad = null;
      }
    };
    
    // Makes the current time blink while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
      @Override
      public void run() 
      {
        // Each tick shows the view when blinkVisible is true and hides it otherwise, then flips
        // the flag, so ticks alternate between visible and hidden.
        if (currentTimeView != null)
        {
          if (blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);  
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    }); 
    
    /**
     * Shows exactly one of the play and pause buttons; each button is looked up on first use and
     * kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
      // A playing service counts only when it holds this playlist, so playback of another list
      // leaves the play button showing here.
      isPlaying = isPlaying && isPlaylistPlaying();
      
      if (playButton == null)
      {
        playButton = (ImageButton)findViewById(R.id.play);    
      }
      if (playButton != null)
      {
        if (isPlaying)
          playButton.setVisibility(View.GONE);
        else
          playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
      {
        pauseButton = (ImageButton)findViewById(R.id.pause);   
      }
      if (pauseButton != null)
      {
        if (isPlaying)
          pauseButton.setVisibility(View.VISIBLE);
        else
          pauseButton.setVisibility(View.GONE);
      }

    }
    
    /**
     * Position polling: updates the bar and time once and reposts itself a second later only while
     * the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (playerService != null && seekBar != null)
        {
          int pos = playerService.getPosition();
          
          // -1 means the service has no position yet; the time then reads "0:00".
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));

          }
          else
          {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (playerService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };
    /**
     * Builds the share text for one item: e.g. title "Song", artist "Ann", empty album and year
     * "1999" give "Song (Ann, 1999)", followed by a space and the URL when showsUrl is true. An
     * item without a title uses its URL, or an empty string, and the result is formatted into the
     * listening_to resource.
     */
    private String buildNowPlayingText(AudioItem item)
    {
      String trackText = "";
      if (item != null)
      {
        trackText = item.title;
        
        if ((trackText != null) && (trackText.length() > 0))
        {
          String artist = item.artist;
          String album = item.album;
          String year = item.year;
          boolean showArtist = (artist != null) && (artist.length() > 0);
          boolean showAlbum = (album != null) && (album.length() > 0);
          boolean showYear = (year != null) && (year.length() > 0);
          // Parentheses appear only when at least one of artist, album or year is non-empty, and
          // the parts inside are joined by ", " in that order.
          if ((showArtist) || (showAlbum) || (showYear))
          {
            trackText = trackText + " (";
            
            if (showArtist)
            {
              trackText = trackText + artist;
              if (showAlbum)
                trackText = trackText + ", " + album;
              if (showYear)
                trackText = trackText + ", " + year;
            }
            else
            {
              if (showAlbum)
              {
                trackText = trackText + album;
                if (showYear)
                  trackText = trackText + ", " + year;
              }
              else
              {
                if (showYear)
                  trackText = trackText + year;
              }
            }
            trackText = trackText + ")";
          }
          if (item.showsUrl())
          {
            if (trackText.length() > 0)
              trackText = trackText + " ";
            trackText = trackText + item.url;
          }
        }
        else
        {
          String url = item.url;
          if ((url != null) && (url.length() > 0))
            trackText = item.url;
          else
            trackText = "";
        }
      }
      return getString(R.string.listening_to, trackText);
    }
    /**
     * Storage step of the set-as flow, reached once writing settings is allowed: it records type
     * and position, then either asks for the storage permission or, when it is already granted,
     * sets the track at once and clears the pending request.
     */
    private void requestStorageAndSetAs(final int type, final int position)
    {
      pendingPermissionType = type;
      pendingRequestType = position;
      // The permission answer arrives in onRequestPermissionsResult with the context-menu type as
      // request code.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
        // True when the user denied the permission before without choosing not to be asked again,
        // so the app's own explanation dialog comes first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
          showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              // Only the positive button goes on to the system permission prompt, reusing
              // pendingPermissionType as the request code so onRequestPermissionsResult can tell
              // ringtone, notification and alarm apart.
              case DialogInterface.BUTTON_POSITIVE: 
                ActivityCompat.requestPermissions(Audio221899.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio221899.this.pendingPermissionType);
                break;
              // Any other button falls through into the negative button's case, so both clear
              // the pending request the same way.
              default: 
                Audio221899.this.pendingPermissionType = -1;
                Audio221899.this.pendingRequestType = -1;
              case DialogInterface.BUTTON_NEGATIVE: 
                Audio221899.this.pendingPermissionType = -1;
                Audio221899.this.pendingRequestType = -1;
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              // Dismissing the dialog without a button also drops the pending request.
              Audio221899.this.pendingPermissionType = -1;
              Audio221899.this.pendingRequestType = -1;
            }
          });
        }
        else
        {
          // The context-menu type doubles as the request code here as well.
          ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
        }
      }
      else
      {
        // Context-menu types 1, 2, 3 map to the RingtoneManager types; alarm is TYPE_ALARM (4),
        // not 3, because getRingtoneTypeName accepts only those three types and throws on anything
        // else.
        switch (type)
        {
        case 1: 
          setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: 
          setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: 
          setTrackAs(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        // The request is finished, so the pending fields go back to -1.
        pendingPermissionType = -1;
        pendingRequestType = -1;
      }
    }
  
  /**
   * Asks the playlist manager service to load the saved playlist file, with maxAgeInMillis as an
   * extra; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
   * for this manager. Callers pass 0 or 86400000, which is one day in milliseconds.
   */
  private void startPlaylistLoad(long maxAgeInMillis)
  {
    Intent listIntent = new Intent("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.LOAD", null, this, Audio221899_PlaylistManager.class);
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", "Audio221899_playlist.json");
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(listIntent);
  }
  void showTrackInfo(final AudioItem item, final ItemResult result)
  {
    infoTask = null;
    pendingInfoItem = null;
    // Listener callbacks call this, so the UI work is posted to the handler rather than done in
    // place.
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          
          String lineEnding = System.getProperty("line.separator");
          // ItemResult.empty() marks a failed or skipped lookup and is compared by reference; only
          // a real result adds the station name and listener statistics.
          if ((result != null) && (result != ItemResult.empty()))
          {
            // With a station name the title becomes the item title, a blank line, then the station
            // name.
            if (result.getStationName().length() > 0)
              trackInfoTitle = (item.title + lineEnding + lineEnding + result.getStationName());
            else 
              trackInfoTitle = item.title;
            
            // One line each for online or offline (a status other than 0 means online), current
            // and unique listeners, peak, maximum and bitrate, joined by the system line
            // separator.
            trackInfoShoutcast = ((result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding + getString(R.string.metadata_bitrate, result.bitrate));
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked so onPrepareDialog hides those sections for
          // streams.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          
          // New info always opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorHtml(item.url);
        }
      });
    }
  }
  
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      
      getEventKey();
      
      getActivityTitleForAnalytics();
    }
  }
  
  private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = newMode;
      // SHUFFLE reorders the list right away; SEQUENTIAL only changes the mode field here.
      if (newMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = (playerService != null) ? playerService.getPlaylist() : null;
    
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's list is shuffled only when hasSameOrder reports that its order differs
        // from the activity's list, which has just been shuffled above.
        boolean sameOrder = playlist != null ? 
          servicePlaylist.hasSameOrder(playlist) : false;
        if (!sameOrder)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(newMode);
    
    // "PLAYLIST_MODE" in this preferences file is what getShuffleMode reads back; commit writes
    // synchronously, so the next read already sees the value.
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev492494.app700707.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
  }
  /**
   * Sets repeat mode on the service and the activity's list, redraws the indicator and stores the
   * name under "REPEAT_MODE" for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    if (playerService != null)
      playerService.setRepeatMode(newMode);
    if (playlist != null)
      playlist.repeatMode = newMode;
    updateRepeatIndicator(newMode);
    
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev492494.app700707.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }
  
  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in
   * iconColor; OFF and any other value show the plain icon in tintColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      switch (mode)
      {
      case ONE_TRACK: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
        repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
  }
  
  /**
   * Builds the per-track menu only for a valid position: each action is its own group id and the
   * position is the item id, which onContextItemSelected reads back. Groups added here are 6 info,
   * 1 ringtone, 2 notification, 3 alarm and 4 share.
   */
  @Override
  public final void onPopulateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        // The info entry needs an item; without one the header falls back to the generic title.
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a device with telephony.
      if ((showRingtoneOption) && (hasPhoneService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * True for a non-null argument that differs from lastErrorHtml; a null argument gives false.
   */
  private boolean isNewErrorHtml(String html)
  {
    return (html != null) && (!html.equals(lastErrorHtml));
  }
  
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
  }
  
  /**
   * Settings.System.canWrite exists only from API 23 (M); on older versions this returns true
   * without asking.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Decides whether a ringtone can apply: false only when TelephonyManager reports
   * PHONE_TYPE_NONE.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return true;
    }
    // PHONE_TYPE_NONE means a device with no telephony, where a ringtone cannot be set. A missing
    // TelephonyManager counts as having phone service.
    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }
  
  /**
   * Write-settings step of the set-as flow: it records the request and explains why it is needed,
   * and the flow resumes in onActivityResult after the system screen closes.
   */
  private void requestSettingsAndSetAs(final int type, final int position)
  {
    pendingPermissionType = type;
    pendingRequestType = position;
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        // The positive button opens the system write-settings screen for this package,
        // and onActivityResult with request code 50 resumes the request.
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The data URI names this package so the settings screen opens for this app.
          intent.setData(Uri.parse("package:com.mivorio.dev492494.app700707"));
          Audio221899.this.startActivityForResult(intent, 50);
          break;
        default: 
          Audio221899.this.pendingPermissionType = -1;
          Audio221899.this.pendingRequestType = -1;
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio221899.this.pendingPermissionType = -1;
          Audio221899.this.pendingRequestType = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio221899.this.pendingPermissionType = -1;
        Audio221899.this.pendingRequestType = -1;
      }
    });
  }
  
  /**
   * Reuses one Toast, changing its text, instead of making a new one per message; null or empty
   * messages show nothing.
   */
  private void showToast(String msg)
  {
    if ((msg != null) && (msg.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }
  
  /**
   * Works out iconColor and tintColor and paints the player controls: -1 means take iconColor from
   * the primary colour of the theme's toolbar style, otherwise the given colour is used. tintColor
   * starts equal to iconColor and is replaced by ThemeUtil.getTintColor when the toolbar style
   * resolves.
   */
  private void applyToolbarColors(int primary_color)
  {
    // When the style cannot be resolved either, iconColor keeps its previous value.
    if (primary_color == -1)
    {
      int resourceId = ThemeUtil.resolveStyleId(this, R.attr.toolbar_theme);
      if (resourceId != 0)
      {
        iconColor = ThemeUtil.getPrimaryColor(ThemeUtil.getStyle(this, resourceId));
      }
    }
    else
    {
      iconColor = primary_color;
    }
    tintColor = iconColor;
    
    int resourceId = ThemeUtil.resolveStyleId(this, R.attr.toolbar_theme);
    if (resourceId != 0)
    {

      tintColor = ThemeUtil.getTintColor(ThemeUtil.getStyle(this, resourceId), iconColor);
    }
    // Playback buttons, title and both times take iconColor; the shuffle and repeat indicators
    // take tintColor, which their update methods switch to iconColor for active modes.
    ImageView iconImage = (ImageView)findViewById(R.id.play);
    if (iconImage != null) {
      iconImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    iconImage = (ImageView)findViewById(R.id.pause);
    if (iconImage != null) {
      iconImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(iconColor);
    }
    TextView currentText = (TextView)findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(iconColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = (TextView)findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(iconColor);
    }
  }
  
  /**
   * Last step of the set-as flow, with type already a RingtoneManager constant: it checks storage,
   * the item, live streams and telephony in that order and shows a toast for the first that fails,
   * else hands item, playlist folder and type to SetRingtoneService.
   */
  private void setTrackAs(int position, int type)
  {
    String state = Environment.getExternalStorageState();
    // The storage state must be MEDIA_MOUNTED, because the ringtone service works with files on
    // external storage.
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);
        if (item != null)
        {
          // Live streams are refused with a message naming the sound type.
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

          }
          else if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            // On a device without telephony only the ringtone type is refused; notification and
            // alarm sounds still go ahead.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

          }
          else
          {
            // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR
            // broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev492494.app700707.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev492494.app700707.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev492494.app700707.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps a RingtoneManager type to its display name for toasts.
   */
  private String getRingtoneTypeName(int type)
  {
    String name;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM: 
      name = getString(R.string.alarm_sound);
      break;
    default: 
      // Only these three are valid; callers must convert context-menu type 3 to TYPE_ALARM first.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }
  
  /**
   * Looks the total-time view up on first use and ignores the call when the layout has none.
   */
  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null)
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (totalTimeView != null)
      totalTimeView.setText(timeText);
  }
  
  /**
   * Starts a track by index: moves the playlist's cursor, then, if the adapter has an item there
   * and the service is known, hands the playlist to the service and sends its play action with
   * TRACK_INDEX.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item comes from the adapter rather than the playlist; a null adapter or item means
    // nothing is sent.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if ((item != null) && (playerService != null))
    {
      playerService.setPlaylist(playlist);
      playerService.startIndex = 0;
      playerService.setAutoPlay(false);
      Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
      intent.putExtra("com.mivorio.dev492494.app700707.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      
      // Clearing titleView makes updateSeekBar fetch the new track title from the service.
      titleView = null;
      // If the binding was lost, the same play intent binds again and the connection callback
      // updates the seek bar.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      }
      else
      {
        // Already bound: the seek bar and controls are refreshed at once.
        updateSeekBar();
      }
    }
  }
  
  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null)
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  /**
   * statusText is stored even when no title view exists, so the text still reaches the saved
   * state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    
    if (titleView == null)
      titleView = ((TextView)findViewById(R.id.track_title));
    if (titleView != null)
      titleView.setText(title);
  }
  
  /**
   * Rebuilds the playlist from the track resource arrays through the manager: an unexpanded
   * playlist with this activity's key, modes and owner is placed in the manager, and the EXPAND
   * intent names the resource arrays and the save file. PlaylistManagerReceiver takes the
   * PLAYLIST_EXPANDED result, and the refresh action shows progress meanwhile.
   */
  private void refreshPlaylist()
  {
    Intent listIntent = new Intent("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221899_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // onCreate uses this same key when it builds the playlist straight from resources.
    expander.key = "Audio221899/playlist_700707_492494_221899";
    
    expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    
    expander.ownerName = getClass().getName();
    
    Audio221899_PlaylistManager.setPlaylist(expander.build());
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221899_track_files);
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221899_track_titles);
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221899_track_descriptions);
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221899_track_types);
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", "Audio221899_playlist.json");
    listIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(listIntent);
    showRefreshAction();
  }
  /**
   * Puts the current playlist into the RecyclerView, creating the adapter on first use and
   * swapping the list afterwards, then scrolls to the row saved by saveListPosition.
   */
  private void bindPlaylistToList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221899));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
        adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences state = getPreferences(MODE_PRIVATE);
      if (state != null)
      {
        // "listIndex" is the first fully visible row recorded on pause or before a refresh; 0 when
        // nothing was saved.
        int listPosition = state.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listPosition);
      }
      // With a refresh pending, the first track starts when the service is stopped, or paused on
      // some other playlist; a service paused on this playlist is left alone. The flag is cleared
      // either way.
      if ((refreshPending) && (playlist != null) && (playerService != null))
      {
        boolean matches = playlist.matches(playerService.getPlaylist());
        if ((playerService.isStopped()) || ((playerService.isPaused()) && (!matches)))
          playTrack(0);
        refreshPending = false;
      }
    }
  }
  
  // Carries the service's current track over to a newly loaded playlist
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((playerService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.reset();
        // Nothing is carried over when the service already holds the activity's current list;
        // otherwise the new list must match the service's, or the method returns leaving the
        // service untouched.
        if (!servicePlaylist.sameAs(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
            return;
          // The service's own index is trusted only when it points at the item the service reports
          // as current; otherwise that item is looked up in the new list, first as an item and
          // then by URL, giving -1 when absent.
          int pos = servicePlaylist.getCurrentIndex();
          if ((pos == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(pos), playerService.getCurrentItem())))
          {
            AudioItem serviceItem = playerService.getCurrentItem();
            if (serviceItem != null)
            {
              pos = newPlaylist.indexOf(serviceItem);
              if (pos == -1)
                pos = newPlaylist.indexOf(serviceItem.url);
            }
            else
            {
              pos = -1;
            }
          }
          // Example: the service plays the item found at index 4 of the new list, so the new
          // list's cursor moves to 4; -1 or any index outside the list leaves the cursor as it
          // was.
          if (newPlaylist.isValidIndex(pos))
            newPlaylist.setCurrentIndex(pos);
        }
        newPlaylist.playerState = playerService.getPlayerState();
      }
      // Unless the match check returned early, the service ends up holding the new list, also when
      // it held none before.
      playerService.setPlaylist(newPlaylist);
      playerService.startIndex = 0;
    }
  }
  
  /**
   * The activity title resource doubles as its analytics title.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio221899_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  /**
   * Reads "REPEAT_MODE" with OFF as default; valueOf throws IllegalArgumentException for a stored
   * name that is not a RepeatMode constant. The playlist, service and OFF fallbacks run only when
   * no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeat = null;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev492494.app700707.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      String repeatName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeat = Playlist.RepeatMode.valueOf(repeatName);
    }
    if (repeat == null)
    {
      if (playlist != null)
        repeat = playlist.repeatMode;
      else if (playerService != null)
        repeat = playerService.getRepeatMode();
      else
        repeat = Playlist.RepeatMode.OFF;
    }
    return repeat;
  }
  
  /**
   * Same scheme as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev492494.app700707.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      String shuffleMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle = Playlist.ShuffleMode.valueOf(shuffleMode);
    }
    if (shuffle == null)
    {
      if (playlist != null)
        shuffle = playlist.shuffleMode;
      else if (playerService != null)
        shuffle = playerService.getShuffleMode();
      else
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffle;
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * player state and current index, in this activity's private preferences; does nothing before
   * the layout manager exists.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {

      int curPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      if (curPosition == -1)
        curPosition = 0;
      SharedPreferences state = getPreferences(MODE_PRIVATE);
      if (state != null)
      {
        SharedPreferences.Editor editor = state.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", curPosition);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  /**
   * True when the service holds a playlist matching this one, whether or not it is playing at the
   * moment.
   */
  private boolean isPlaylistPlaying()
  {
    boolean playing = (playerService != null) && (playlist != null) && (playlist.matches(playerService.getPlaylist()));
    return playing;
  }
  /**
   * The refresh progress needs the menu item; until it exists showProgress records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.b(refreshMenuItem);
      showProgress = false;
    }
    else
    {
      showProgress = true;
    }
  }
  /**
   * The progress flag is cleared even without a menu item, so a later menu build does not show it.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.a(refreshMenuItem);
    showProgress = false;
  }
  
  /**
   * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
   * the service holds this playlist; its maximum is the service's duration, and the progress loop
   * restarts while playing.
   */
  private void updateSeekBar()
  {
    // The bar is looked up again on every call, since onStop clears the field.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((playerService != null) && (isPlaylistPlaying()))
      {
        seekBar.setEnabled(true);
        if (playerService.hasTrack())
        {
          seekBar.setMax(playerService.getDuration());
          // The title comes from the service only when titleView is null, which playTrack and
          // onStop arrange.
          if (titleView == null)
            setTrackTitle(playerService.getTrackTitle());
          int pos = playerService.getPosition();
          
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));

          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // pos is reused for the duration; -1 shows "0:00".
          pos = playerService.getDuration();
          if (pos != -1)
          {
            setTotalTimeText(TimeFormat.format(pos));

          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every call. Only user drags seek, and only while this
        // playlist is the service's; the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (playerService != null))
            {
              if (Audio221899.this.isPlaylistPlaying())
                playerService.seekTo(progress);
              Audio221899.this.setCurrentTimeText(TimeFormat.format(progress));
            }
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(playerService.isPlaying());
      }
      else
      {
        // A service holding another playlist, or no service at all, leaves the bar disabled.
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * Saves the current playlist: it is placed in the manager's static slot first, then the SAVE
   * intent names the file "Audio221899_playlist.json".
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.action.SAVE", null, this, Audio221899_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.FILENAME", "Audio221899_playlist.json");
    Audio221899_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }
  
  /**
   * handled is true for actions consumed here; the shuffle cases leave it false, so
   * super.onOptionsItemSelected still sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.refresh: 
      // The scroll position is saved before the list is rebuilt so bindPlaylistToList can restore
      // it.
      saveListPosition();
      refreshPlaylist();
      
      getEventKey();
      
      getActivityTitleForAnalytics();
      
      handled = true;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off: 
      // Repeat choices need a loaded playlist; without one super handles the item.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    // Stop goes through the service's stop action intent.
    case R.id.stop: 
      if (playerService != null)
      {
        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    
      
    // This entry only shows the no_current_track toast; the list does not move.
    case R.id.goto_current_track: 
       Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
       handled = true;
       break;
    case R.id.share:  
        // Share text preference: the service's track title, unless it is the no_track placeholder,
        // plus the URL when the item allows it; else the playlist's current item through
        // buildNowPlayingText; else the theme name.
        String nowPlayingText = "";
        if ((playerService != null) && (playerService.hasTrack()))
        {
          String stationName = playerService.getTrackTitle();
          if ((stationName != null) && (stationName.length() > 0) && (!stationName.equals(getString(R.string.no_track))))
            nowPlayingText = getString(R.string.listening_to, stationName);
          AudioItem currentItem = playerService.getCurrentItem();
          if ((currentItem != null) && (currentItem.showsUrl()))
          {
            if (nowPlayingText.length() > 0)
              nowPlayingText = nowPlayingText + " ";
            nowPlayingText = nowPlayingText + currentItem.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          AudioItem currentItem = playlist.getItem();
          nowPlayingText = buildNowPlayingText(currentItem);
        }
        if (nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.listening_to, AppTheme.themeName(this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * Decodes the menus built in onPopulateContextMenu: the item id is the track position and the
   * group id the action. An item id of -1 goes to the default case, so super handles it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    switch (position == -1 ? -1 : item.getGroupId())
    {
    // Info stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
    // lookup.
    case 6: 
      if (playlist != null)
      {
        AudioItem info = playlist.getItem(position);
        if (info != null)
        {
          pendingInfoItem = info;
          showDialog(3);

        }
        
      }
      
      break;
    // Share for one track uses the same text builder as the options-menu share, falling back to
    // the theme name when the text is empty.
    case 4: 
      if (showShareOption)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem info = playlist.getItem(position);
          if (info != null)
          {
            String nowPlayingText = buildNowPlayingText(info);
            if (nowPlayingText.length() == 0)
              nowPlayingText = getString(R.string.listening_to, AppTheme.themeName(this, themeColor));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // Set-as actions 1 to 3 go first through the write-settings step when that permission is
    // missing, then through the storage step; the menu type, not the RingtoneManager constant, is
    // passed on.
    case 3: 
      if (showAlarmOption) {
        if (canWriteSettings())
        {
          requestStorageAndSetAs(3, position);
        }
        else
        {
          requestSettingsAndSetAs(3, position);
        }
      }
      break;
    case 2: 
      if (showNotificationOption) {
        if (canWriteSettings())
        {
          requestStorageAndSetAs(2, position);
        }
        else
        {
          requestSettingsAndSetAs(2, position);
        }
      }
      break;
    case 1: 
      if (showRingtoneOption) {
        if (canWriteSettings())
        {
          requestStorageAndSetAs(1, position);
        }
        else
        {
          requestSettingsAndSetAs(1, position);
        }
      }
      break;
    // Pause and stop (16, 17) act only when this playlist is the service's and the row is
    // playable.
    case 16: 
      if ((playerService != null) && (playlist != null))
      {
        boolean samePlaylist = playlist.matches(playerService.getPlaylist());
        if ((samePlaylist) && (playlist.isPlayable(position)))
        {
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
          Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
      }
      break;
    case 17: 
      if ((playerService != null) && (playlist != null))
      {
        boolean samePlaylist = playlist.matches(playerService.getPlaylist());
        if ((samePlaylist) && (playlist.isPlayable(position)))
        {
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
      }
      break;
    // 14 and 15 both start the chosen track.
    case 14: 
      playTrack(position);
      
      getEventKey();
      
      getActivityTitleForAnalytics();
      break;
    // Downloads are offered only for remote items that are not live streams; with the cache
    // service unbound a DOWNLOAD intent is sent instead. The third argument to download mirrors
    // the AUTOPLAY extra: false here, true for group 11.
    case 12: 
      if (playlist != null)
      {
        AudioItem info = playlist.getItem(position);
        if ((info != null) && (info.isRemote()) && (!info.source.isLive()))
        {
          if (cacheService != null)
          {
            cacheService.download(info.url, false, false);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev492494.app700707.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", info.url);
            downloadIntent.putExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;
    case 11: 
      if (playlist != null)
      {
        AudioItem info = playlist.getItem(position);
        if ((info != null) && (info.isRemote()) && (!info.source.isLive()))
        {
          if (cacheService != null)
          {
            cacheService.download(info.url, false, true);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev492494.app700707.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", info.url);
            downloadIntent.putExtra("com.mivorio.dev492494.app700707.extra.AUTOPLAY", true);
            startService(downloadIntent);
          }
          getEventKey();
          
          getActivityTitleForAnalytics();
        }
      }
      break;
    case 15: 
      playTrack(position);
      
      getEventKey();
      
      getActivityTitleForAnalytics();
      break;
    // Cancelling a download needs the bound cache service; otherwise nothing happens.
    case 13: 
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem info = playlist.getItem(position);
        if (info != null)
          cacheService.cancelDownload(info.url);
      }
      break;
    // Rewind: when this playlist is the service's and the row is playable, the player seeks to 0
    // and the cached progress is reset; otherwise only the cached progress is reset, if the cache
    // service is bound. The list is redrawn only when something changed.
    case 18: 
      if ((playerService != null) && (playlist != null))
      {
        boolean updated = false;
        boolean samePlaylist = playlist.matches(playerService.getPlaylist());
        if ((samePlaylist) && (playlist.isPlayable(position)))
        {
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
          playerService.seekTo(0);
          if (cacheService != null)
          {
            cacheService.setPercent(playlist.getUrl(position), 0);
          }
          updated = true;
        }
        else if (cacheService != null)
        {
          cacheService.setPercent(playlist.getUrl(position), 0);
          updated = true;
        }
        if (updated)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Delete goes to the bound service, or as a DELETE intent to AudioCacheService when unbound.
    case 19: 
      if (playlist != null)
      {
        AudioItem info = playlist.getItem(position);
        if (info != null)
          if (cacheService != null)
          {
            cacheService.deleteCachedFile(info.url);
          }
          else
          {
            Intent deleteIntent = new Intent("com.mivorio.dev492494.app700707.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev492494.app700707.extra.FROM_URI", info.url);
            startService(deleteIntent);
          }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Handles the player control buttons. Play hands the current playlist to the service and asks it
   * to start at the playlist's current index, or 0 with no playlist, with player type 0; pause and
   * stop send the matching actions.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (playerService != null)
        {
          playerService.setPlaylist(playlist);
          playerService.startIndex = 0;
          Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          intent.putExtra("com.mivorio.dev492494.app700707.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          
          intent.putExtra("com.mivorio.dev492494.app700707.extra.PLAYER_TYPE", 0);
          startService(intent);
          
          getEventKey();
          
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (playerService != null)
        {
          Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (playerService != null)
        {
          Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // With this playlist in the service, previous and next go to the service; otherwise only
        // the local cursor moves and the list is redrawn to show it.
        if (isPlaylistPlaying())
        {
          Intent prevIntent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        boolean isPlaying = isPlaylistPlaying();
        if (isPlaying)
        {
          Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The shuffle button toggles between the two modes and the repeat button cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back, each change with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          
          break;
        }
      }
    }
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * The scroll position is saved on every pause, so returning to the activity restores it.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 shows the track info filled from the trackInfo* fields; each section is hidden when
    // its text is empty. Dialog 3 is the progress dialog that starts the lookup.
    if (id == 2)
    {
      // trackInfoView exists only after onCreateDialog built dialog 2, and showingTrackInfo is
      // false once the user closed it.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView text = null;
        View heading = null;
        View divider = null;
        
        text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            text.setText(trackInfoTitle);
          }
          else {
            // An empty title still shows the track_has_no_title text rather than hiding the
            // section.
            text.setText(getString(R.string.track_has_no_title));
          }
        }
        heading = trackInfoView.findViewById(R.id.artist_heading);
        divider = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        divider = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        divider = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        divider = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
              
            // The scroll is posted so it runs after layout, once the text has a height to scroll
            // over.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
            }
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the lookup for pendingInfoItem. Live streams use a MetadataTask only when
      // isNewErrorHtml accepts the stream URL; otherwise the empty result is shown at once.
      final AudioItem item = pendingInfoItem;
      if (item != null) {
        if (item.source.isLive())
        {
          boolean doTask = isNewErrorHtml(item.url);
          if (doTask)
          {
            pendingInfoItem = item;
            // Both metadata outcomes go through showTrackInfo, which posts to the main thread; an
            // error also records its text in lastErrorHtml.
            MetadataTask.Listener listener = new MetadataTask.Listener()
            {
              @Override
              public void onError(AudioItem item, String errorHtml)
              {
                lastErrorHtml = errorHtml;
                showTrackInfo(item, ItemResult.empty());
              }
              
              @Override
              public void onLoad(AudioItem item, ItemResult result)
              {
                showTrackInfo(item, result);
              }
            };
            MetadataTask metadataTask = new MetadataTask(item, listener);
            infoTask = metadataTask;
            metadataTask.execute(item.url);
          }
          else
          {
            showTrackInfo(item, ItemResult.empty());
          }
        }
        else
        {
          pendingInfoItem = item;
          // For files, an error shows the couldn't-get-info text as the description and success
          // shows the TrackInfo's string form; both post to the handler and swap dialog 3 for
          // dialog 2.
          InfoTask.Listener listener = new InfoTask.Listener()
          {
            @Override
            public void onError(final AudioItem item, String errorMessage)
            {
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null)
              {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);

                  trackInfoTitle = item.title;
                  trackInfoAlbum = "";
                  trackInfoArtist = "";
                  trackInfoYear = "";
                  trackInfoDescription = getString(R.string.error_couldnt_get_track_info);
                  trackInfoShoutcast = "";
                  
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
              }
            }
            
            @Override
            public void onLoad(final AudioItem item, final TrackInfo info)
            {
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null)
              {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                  
                  trackInfoTitle = item.title;
                  trackInfoAlbum = "";
                  trackInfoArtist = "";
                  trackInfoYear = "";
                  trackInfoDescription = info.toString();
                  trackInfoShoutcast = "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
              }
            }
          };
          // Assets are opened as file descriptors with the playlist folder as path prefix, e.g.
          // folder "audio" and URL "one.mp3" give "audio/one.mp3"; other items are fetched by URL
          // with a NetworkInfoTask.
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(item, listener);
            infoTask = assetTask;
            try
            {
              String filename = item.url;
              String folder = (playlist != null) ? playlist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
                filename = folder + "/" + filename;
              AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
              assetTask.execute(fileDescriptor);
            }
            catch (IOException ex)
            {
              // If the asset cannot be opened, the same error dialog as a failed lookup is shown
              // through the handler.
              ex.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = getString(R.string.error_couldnt_get_track_info);
                    trackInfoShoutcast = "";
                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            NetworkInfoTask networkTask = new NetworkInfoTask(item, listener);
            infoTask = networkTask;
            networkTask.execute(item.url);
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null)
    {
      SubMenu shuffleSub = shuffle.getSubMenu();
      if (shuffleSub != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem subItem = shuffleSub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu repeatSub = repeat.getSubMenu();
      if (repeatSub != null)
      {
        // OFF, and any mode not listed below, checks repeat_mode_off.
        int menuId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
        case ONE_TRACK: 
          menuId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          menuId = R.id.repeat_mode_all;
          break;
        }
        MenuItem subItem = repeatSub.findItem(menuId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Storage step result: when the first result is granted, the track at pendingRequestType is set
   * with the RingtoneManager type for the code; a denial sets nothing. The pending fields are
   * reset for every code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes here are the context-menu types passed to requestPermissions, so code 3
    // (alarm) is turned into TYPE_ALARM again, as in requestStorageAndSetAs.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setTrackAs(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setTrackAs(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setTrackAs(pendingRequestType, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingRequestType = -1;
  }
  
  /**
   * On return to a stopped activity with a saved playlist, an already expanded playlist is
   * expanded again from resources, and a saved one is reloaded with a one-day maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AppInitializer.resume();
      
      PlaylistStatus managerStatus = Audio221899_PlaylistManager.getStatus(this);
      if (managerStatus == PlaylistStatus.EXPANDED)
        refreshPlaylist();
      else if (managerStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Records that the instance is being retained across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes what onCreate reads back: the pending info item, the track info contents and scroll
   * offset taken from the live view, the refresh-action flags, the expandability flag and the
   * status text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", showProgress);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the playback service with a START intent and player type 0 unless it is bound or a bind
   * is already requested, binds the cache service, and registers each receiver that onStop
   * released.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;      
      Intent intent = new Intent("com.mivorio.dev492494.app700707.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev492494.app700707.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    // The cache connection's callback starts the cache sync once a playlist exists.
    bindService(new Intent("com.mivorio.dev492494.app700707.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if (serviceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev492494.app700707.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev492494.app700707.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev492494.app700707.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev492494.app700707.broadcast.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null)
        registerReceiver(serviceReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev492494.app700707.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }
    // When playerService is still null the bar stays disabled until onServiceConnected calls this
    // again.
    updateSeekBar();
  }
  
  /**
   * Undoes onStart: saves an expandable playlist unless the manager is saving already, cancels the
   * cache sync, unbinds both services, unregisters the three receivers and drops cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable)
    {
      if (!Audio221899_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheCheckTask != null)
    {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }
    // bindRequested is reset only together with an actual unbind, so the next onStart can bind
    // again.
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // onStart binds the cache service every time, so it is unbound every time.
    unbindService(cacheConnection);
    cacheBound = false;
    cacheService = null;
    if (serviceReceiver != null)
    {
      unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    
    hideRefreshAction();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Colours the controls bar with the toolbar's primary colour unless it is -1, then passes the
   * toolbar item colour to applyToolbarColors.
   */
  @Override
  protected void onToolbarSwatchReady(int primary_color, int toolbar_item_color)
  {
    if (primary_color != -1)
    {
      toolbarColor = primary_color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(toolbar_item_color);
  }
  
  /**
   * Builds the screen, restores saved state and decides how to get the playlist. If the manager is
   * not loading, saved files lead to a LOAD request and no saved files to a playlist built at once
   * from resource arrays; if it is loading, only the flags are set and the manager's broadcast
   * delivers the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio221899_activity_title);
    
    // The controls come from a ViewStub; when inflation gives no view the stub is hidden.
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null)
    {
      controls.setLayoutResource(R.layout.music_controls);
      
      // With View.NO_ID the inflated controls keep the ids from their layout.
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton iconButton = (ImageButton)findViewById(R.id.prev);
    if (iconButton != null)
    {
      iconButton.setOnClickListener(this);
    }
    iconButton = (ImageButton)findViewById(R.id.next);
    if (iconButton != null)
    {
      iconButton.setOnClickListener(this);
    }
    iconButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (iconButton != null)
    {
      iconButton.setOnClickListener(this);
    }
    iconButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (iconButton != null)
    {
      iconButton.setOnClickListener(this);
    }
    // playTrack and the receivers use recyclerView without a null check, so the layout must
    // contain R.id.recycler.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1)
      themeColor = AppTheme.defaultColor(this);
    boolean showInfo = false;
    // The restore mirrors onSaveInstanceState key for key; showInfo is true when a lookup was
    // pending or the info dialog was showing.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      showInfo = (pendingInfoItem != null) || (showingTrackInfo);
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is re-applied at once so the controls show it before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    if (!Audio221899_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.hasSavedFiles(this, R.array.Audio221899_track_types, R.array.Audio221899_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // A recreated activity that was showing track info loads with maximum age 0; otherwise
        // with one day (86400000 ms).
        startPlaylistLoad(showingTrackInfo || (showInfo) ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // refreshPlaylist uses this same key.
        expander.key = "Audio221899/playlist_700707_492494_221899";
        
        expander = expander.withResources(this,  R.array.Audio221899_track_files, 
                              R.array.Audio221899_track_titles, 
                              R.array.Audio221899_track_descriptions, 
                              R.array.Audio221899_track_types);
        
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        
        expander.ownerName = getClass().getName();
        
        // Built synchronously, so the list is bound here without waiting for any broadcast.
        playlist = expander.build();
        
        bindPlaylistToList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.hasSavedFiles(this, R.array.Audio221899_track_types, R.array.Audio221899_track_files);
        refreshNeeded = playlistExpandable;
      }
      // A refresh already running in the manager shows its progress action again.
      if (Audio221899_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys change media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AppInitializer.showAd(this, adLayout);
      
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotationValue = display.getRotation();
    }
    // -1 makes applyToolbarColors take its colours from the theme until onToolbarSwatchReady
    // supplies others.
    applyToolbarColors(-1);
  }
  
  /**
   * Inflates the options menu, pins the share action with its icon when enabled, and keeps the
   * refresh item only when refreshNeeded is set; a refresh started before the menu existed is
   * shown now through showProgress.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareItem;
    if (showShareAction)
    {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (showProgress)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Cancels any running info lookup and clears the pending item, then drops the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    
    playerService = null;
  }
  
  /**
   * Creates the two managed dialogs: 2 is the track info dialog around trackInfoView, 3 the
   * indeterminate progress shown while info loads.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      // The button and the cancel path both clear showingTrackInfo, so saved state and
      // onPrepareDialog treat the dialog as closed.
      dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).b();
      
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running lookup and removes the dialog; with no
      // lookup running nothing more happens.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  /**
   * Called from CacheSyncTask's background work with the task's activity; true only when the cache
   * service is bound and a file exists at the path it maps the URL to.
   */
  private static boolean isCachedFile(Audio221899 activity, String url)
  {
    return (activity.cacheService != null) && (url != null) && (url.length() > 0)
        && (new File(activity.cacheService.getFilePath(url)).exists());
  }
  
  /**
   * Request 50 is the return from the write-settings screen: if writing is now allowed and a
   * request is pending, the flow continues with the storage step; otherwise the pending request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      boolean canWrite = canWriteSettings();
      if (canWrite)
      {
        if ((pendingPermissionType != -1) && (pendingRequestType != -1)) {
          requestStorageAndSetAs(pendingPermissionType, pendingRequestType);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Always returns "audio_event".
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Updates the player controls from AudioService broadcasts; every broadcast is ignored unless
   * this playlist is the service's.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlaylistPlaying())
      {
        if ("com.mivorio.dev492494.app700707.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.STATE");
          
          intent.getIntExtra("com.mivorio.dev492494.app700707.extra.PLAYER_TYPE", 0);
          // valueOf throws IllegalArgumentException for a state name that is not a PlayerState
          // constant and NullPointerException when the extra is missing.
          switch (AudioService.PlayerState.valueOf(stateName))
          {
          // Stopped resets bar and time, shows play, stops blinking with the time visible, and
          // clears the title unless it already reads no_track.
          case Stopped: 
            if (seekBar == null)
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;
          // Playing reruns the seek bar sync, which also restarts the progress loop.
          case Playing: 
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            
            break;
          // Preparing shows the new title and the pause button, with the time at "0:00".
          case Preparing: 
            if (playerService != null)
              setTrackTitle(playerService.getTrackTitle());
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Paused starts the blinking time.
          case Paused: 
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            
            break;
          default: 
            break;
          }
          // The list is redrawn after every state change so rows are rebound with the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev492494.app700707.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev492494.app700707.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));

          }
          
        }
        else if ("com.mivorio.dev492494.app700707.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String titleText = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no_track placeholder; a stopped service with some other title
          // shown blanks it instead.
          if ((titleText == null) || (titleText.length() == 0))
            titleText = getString(R.string.no_track);
          else if ((playerService != null) && (playerService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            titleText = "";
          setTrackTitle(titleText);
        }
        else if ((!"com.mivorio.dev492494.app700707.broadcast.TRACK_CHANGED".equals(action))
            && ("com.mivorio.dev492494.app700707.broadcast.ERROR".equals(action)))
        {
          // Error messages replace the track title; TRACK_CHANGED broadcasts pass through without
          // effect.
          String msg = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.ERROR_MESSAGE");
          if (msg != null) {
            setTrackTitle(msg);
          }
        }
      }
    }
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and unregistered
   * in onStop.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev492494.app700707.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev492494.app700707.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the player and the files on disk
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; the background work reads the playlist and both
     * services through it.
     */
    Audio221899 activity;
    
    CacheSyncTask() {}
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean result = false;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        // Network state is read once per run and applied to every item.
        boolean wifiConnected = NetworkUtil.isWifiConnected();
        boolean mobileAllowed = NetworkUtil.isMobileAllowed();
        if (activity.playerService != null)
        {
          AudioItem currentItem;
          // Only a service holding this playlist has a current item worth comparing; otherwise a
          // placeholder from AudioItem.emptyItem() stands in.
          boolean playing = activity.playlist.matches(activity.playerService.getPlaylist());
          if (playing)
            currentItem = activity.playerService.getCurrentItem();
          else {
            currentItem = AudioItem.emptyItem();
          }
          boolean modified = false;
          int len = activity.playlist.size();
          // The loop checks isCancelled on each item, so onStop's cancel ends it between items.
          for (int i = 0; (i < len) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean playingItem = item.isSameAs(currentItem);
              if (activity.cacheService.contains(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  // A downloaded entry keeps its flag only when Wi-Fi is connected and the cached
                  // file exists; e.g. with Wi-Fi off every downloaded item in the list is marked
                  // not downloaded.
                  boolean fileExists = (wifiConnected) && (Audio221899.isCachedFile(activity, url));
                  if (!fileExists)
                  {
                    activity.cacheService.setDownloaded(url, false);
                    modified = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when mobile data is allowed, provided the item
                // is remote and not live.
                if ((mobileAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isRemote()) && (!item.source.isLive()))
                  {
                    activity.cacheService.download(item.url, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (
                  (!playing) || (!playingItem)))
                {
                  // An entry still marked PLAYING or STREAMING that is no longer the current item
                  // of this playlist is set to STOPPED.
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
              // The current item's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused; a stopped service leaves it unchanged.
              if ((playing) && (playingItem))
              {
                if (activity.playerService.isPlaying())
                {
                  if (activity.playerService.isStreaming())
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    modified = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    modified = true;
                  }
                }
                else if (activity.playerService.isPaused())
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
          result = modified;
        }
        else
        {
          // Without the playback service only the downloaded flags are checked, by the same rule.
          boolean modified = false;
          int len = activity.playlist.size();
          for (int i = 0; (i < len) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if ((activity.cacheService.contains(url)) && (activity.cacheService.getItem(url).downloaded)
                  && (!((wifiConnected) && (Audio221899.isCachedFile(activity, url)))))
              {
                activity.cacheService.setDownloaded(url, false);
                modified = true;
              }
            }
          }
          result = modified;
        }
      }
      return new Boolean(result);
    }
    
    /**
     * Runs on the main thread; redraws the list only when the background pass changed something
     * and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean modified = (Boolean)result;
      if ((!isCancelled()) && (modified.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Applies playlist manager results: loaded or expanded lists replace the activity's list and are
   * synced to the service, a failed load triggers an expansion from resources, and an expansion
   * error stops the refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean matches;
      String action = intent.getAction();
      Playlist p;
      if ("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // matches is taken before playlist is replaced, so it compares the service's list with the
        // old one; it is also true when the service holds no list.
        matches = (playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().matches(playlist)));
        
        // The saved modes override whatever the loaded list carries.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        
        p = Audio221899_PlaylistManager.getPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          
          bindPlaylistToList();
          
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          // A freshly loaded list is written back to the file at once.
          savePlaylist();
          // When the service held the old list, or none, it receives the new one.
          if (matches)
          {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
          }
          updateSeekBar();
          // A paused service keeps the time blinking after the reload.
          if ((playerService != null) && (isPlaylistPlaying()))
          {
            AudioService.PlayerState state = playerService.getPlayerState();
            if (state == AudioService.PlayerState.Paused)
            {
              if (blinker != null)
                blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be loaded, so the list is expanded from resources instead.
        refreshPlaylist();
      }
      else if ("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        matches = (playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().matches(playlist)));
        
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        
        p = Audio221899_PlaylistManager.getPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          
          bindPlaylistToList();
          
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (matches)
          {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
          }
        }
        // The refresh progress ends after an expansion whether or not a list came back.
        hideRefreshAction();
      }
      else if ((!"com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev492494.app700707.Audio221899.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev492494.app700707.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
}
