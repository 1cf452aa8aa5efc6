package com.mivorio.dev492494.app700707;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset items from the app's assets, remote
 * files and live streams from their URLs. Clients start it with the action strings of the
 * get*Action methods and bind to it for its state; it reports changes by broadcasts and shows a
 * foreground notification with buttons while a track is loaded.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setPlayerState mirrors every change into the playlist's playerState.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Audio focus held by the service: none (play at full volume only when asked by the user),
     * lost for a moment with leave to play quietly, or held.
     */
    public enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    public enum Command { PLAY, PAUSE, SEEK_TO }

    static final String ACTION_START = "com.mivorio.dev492494.app700707.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev492494.app700707.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev492494.app700707.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev492494.app700707.audio.action.STOP";
    static final String ACTION_SKIP = "com.mivorio.dev492494.app700707.audio.action.SKIP";
    static final String ACTION_REWIND = "com.mivorio.dev492494.app700707.audio.action.REWIND";
    static final String ACTION_PREV = "com.mivorio.dev492494.app700707.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev492494.app700707.audio.action.NEXT";
    static final String ACTION_URL = "com.mivorio.dev492494.app700707.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev492494.app700707.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev492494.app700707.audio.action.PLAY_IF_PAUSED";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev492494.app700707.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev492494.app700707.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev492494.app700707.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev492494.app700707.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app700707.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev492494.app700707.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev492494.app700707.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev492494.app700707.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev492494.app700707.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev492494.app700707.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev492494.app700707.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev492494.app700707.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.mivorio.dev492494.app700707.extra.FROM_URI";

    static final String NOTIFICATION_CHANNEL_ID = "playback";
    /** Volume while another app has the focus but lets this one play quietly. */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Changed only through setPlayerState, so the broadcasts and the playlist stay in step.
     */
    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    FocusRequester focusRequester;
    /** Controls of the loaded player; null while no player exists. */
    PlaybackControls playbackControls;
    /** Track played when no valid index is asked for, and where autoplay starts. */
    int startIndex;

    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next reset or release; getPosition, getDuration and
     * hasTrack rely on it.
     */
    private boolean prepared;
    /**
     * Keeps onBufferingStarted and onBufferingEnded paired for network tracks; asset tracks never
     * buffer.
     */
    private boolean buffering;
    /** Set when playback paused for a passing loss of focus, so that regaining it resumes. */
    private boolean resumeOnFocusGain;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used only while there is no playlist; setRepeatMode writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Each play, URL or resume intent may replace it; otherwise the last value stays.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    private String notificationText = "";

    /**
     * Asks for and gives up the audio focus, and follows what other apps do with it.
     */
    final class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusRequester(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(int stream) {
            // Without an AudioManager both calls just report false.
            return (audioManager != null) && (audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        boolean abandonFocus() {
            return (audioManager != null) && (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    applyVolume();
                    // Only a pause for a passing loss sets resumeOnFocusGain, so a pause asked for
                    // by the user stays paused.
                    if (resumeOnFocusGain && isPaused())
                        resumePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NoFocusCanDuck;
                    // applyVolume drops to DUCK_VOLUME (0.1) until the focus comes back.
                    applyVolume();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = FocusState.NoFocusNoDuck;
                    if (isPlaying())
                        pausePlayback(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Another app took the focus for good: pause and stay paused.
                    focusState = FocusState.NoFocusNoDuck;
                    if (isPlaying())
                        pausePlayback(true);
                    break;
            }
        }
    }

    /**
     * What the loaded player can do now, and seeking in it.
     */
    final class PlaybackControls {
        boolean isCommandSupported(Command command) {
            // Nothing is supported before onPrepared, so pause and seek during Preparing are
            // ignored.
            if ((mediaPlayer == null) || !prepared)
                return false;
            switch (command) {
                case PLAY:
                    return (playerState != PlayerState.Playing);
                case PAUSE:
                    return (playerState == PlayerState.Playing);
                case SEEK_TO:
                    // A live stream has no fixed timeline to move in.
                    return (currentItem != null) && !currentItem.source.isLive();
            }
            return false;
        }

        void seekTo(int position) {
            // Callers check SEEK_TO first. The position is broadcast right away, not when the seek
            // completes.
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusRequester = new FocusRequester((AudioManager) getSystemService(AUDIO_SERVICE));
        // Channels exist from API 26 on; IMPORTANCE_LOW makes no sound. Creating the same id again
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY delivers a null intent, which does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            // START only keeps the service alive for the clients that bind to it.
            if (getPlayAction().equals(action))
                startPlayback(intent);
            else if (getPauseAction().equals(action))
                pausePlayback(true);
            else if (getStopAction().equals(action))
                stopPlayback();
            else if (getSkipAction().equals(action) || getNextAction().equals(action))
                skipTrack();
            else if (getRewindAction().equals(action) || getPrevAction().equals(action))
                rewindTrack();
            else if (ACTION_URL.equals(action))
                startUrlPlayback(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                resumeIfPaused(intent);
        }
        // Sticky while a track is loaded so the system restarts the service; once stopped it is
        // let go.
        return isStopped() ? getStopMode() : getStartMode();
    }

    @Override
    public void onDestroy() {
        // The player goes first, then the focus and the notification.
        releasePlayer();
        if (focusRequester != null)
            focusRequester.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        stopForeground(true);
        super.onDestroy();
    }

    /** Start mode returned by onStartCommand while a track is loaded. */
    int getStartMode() {
        return START_STICKY;
    }

    /** Start mode returned by onStartCommand once playback is stopped. */
    int getStopMode() {
        return START_NOT_STICKY;
    }

    /**
     * Subclasses may override these action strings: onStartCommand and the notification buttons
     * use the getters, while URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED are always matched on the
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the playlist item at the intent's TRACK_INDEX (or, when that is missing or out of
     * range, the playlist's current item, else the one at startIndex). The item already loaded
     * goes on from where it is: a paused one resumes.
     */
    void startPlayback(Intent intent) {
        // Taken before the playlist check, so it changes even when nothing can play.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 is never a valid index, so a missing extra falls through to the current item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A track picked in shuffle mode starts a new order, so every other track follows it once
        if ((playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) && playlist.isValidIndex(index)
                && !playlist.getItem(index).isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
            index = startIndex;
        playIndex(index);
    }

    /**
     * Plays the URL in the intent's data (or its FROM_URI extra): the playlist's item with that
     * URL when there is one, else the URL alone as a remote track.
     */
    void startUrlPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String url = intent.getDataString();
        if (url == null)
            url = intent.getStringExtra(EXTRA_FROM_URI);
        if ((url == null) || (url.length() == 0))
            return;
        int index = (playlist != null) ? playlist.indexOf(url) : -1;
        if (index != -1) {
            playIndex(index);
        } else {
            String name = Uri.parse(url).getLastPathSegment();
            playItem(new AudioItem(url, (name != null) ? name : url, "", AudioItem.Source.REMOTE));
        }
    }

    private void playIndex(int index) {
        if (!playlist.isValidIndex(index) || !playlist.isPlayable(index))
            return;
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The same item while not stopped is not restarted: a paused one resumes, a preparing one
        // is left to finish.
        if ((playerState != PlayerState.Stopped) && item.isSameAs(currentItem)) {
            if (isPaused())
                resumePlayback();
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // The player is reset before currentItem changes, so the reset position is broadcast
        // before the new track is.
        resetPlayer();
        onPlaybackReset();
        currentItem = item;
        setPlayerState(PlayerState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_CURRENT_ITEM, item);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
        broadcast(trackChanged);
        String text = getTrackName();
        setNotificationText(text);
        Intent nowPlaying = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        nowPlaying.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(nowPlaying);
        updateNotification();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(item));
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the descriptor be closed as soon as setDataSource returns.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.url);
                buffering = true;
                onBufferingStarted();
            }
            // Any failure up to here stops playback and reports the track by name.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    /** Path in the assets of an asset item: the playlist's folder, then the item's url. */
    private String assetPath(AudioItem item) {
        String folder = (playlist != null) ? playlist.folder : null;
        // E.g. folder "music" and url "a.mp3" give "music/a.mp3".
        return ((folder == null) || (folder.length() == 0)) ? item.url : folder + "/" + item.url;
    }

    /**
     * Pauses a playing track. byUser tells a pause the user asked for from a pause for a passing
     * loss of audio focus, after which regaining the focus resumes.
     */
    void pausePlayback(boolean byUser) {
        if ((playbackControls != null) && playbackControls.isCommandSupported(Command.PAUSE)) {
            mediaPlayer.pause();
            resumeOnFocusGain = !byUser;
            setPlayerState(PlayerState.Paused);
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pausePlayback(true);
    }

    void resumeIfPaused(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (isPaused())
            resumePlayback();
    }

    private void resumePlayback() {
        // Setting Playing is what starts the prepared player and takes the focus back.
        if ((playbackControls != null) && playbackControls.isCommandSupported(Command.PLAY)) {
            resumeOnFocusGain = false;
            setPlayerState(PlayerState.Playing);
            updateNotification();
        }
    }

    /** Plays the playlist's next item in play order; on the last one (no repeat) nothing changes. */
    void skipTrack() {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))
            changeTrack(playlist.getCurrentIndex());
    }

    /** Plays the playlist's previous item in play order; on the first one it starts that one over. */
    void rewindTrack() {
        if (playlist == null)
            return;
        // On the first item it seeks to 0, which a live stream ignores.
        if (playlist.previous())
            changeTrack(playlist.getCurrentIndex());
        else
            seekTo(0);
    }

    private void changeTrack(int index) {
        if (playlist.isValidIndex(index) && playlist.isPlayable(index)) {
            playlist.setCurrentIndex(index);
            playItem(playlist.getItem(index));
        } else {
            stopPlayback();
        }
    }

    void stopPlayback() {
        // Already stopped with no player: no second stopSelf or broadcasts. A track that fails
        // while Preparing still passes, as its state is not Stopped.
        if (isStopped() && (mediaPlayer == null))
            return;
        releasePlayer();
        currentItem = null;
        resumeOnFocusGain = false;
        if (focusRequester != null)
            focusRequester.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        onPlaybackReset();
        setPlayerState(PlayerState.Stopped);
        setNotificationText("");
        updateNotification();
        // The notification is gone by now, since updateNotification removes it once stopped.
        stopSelf();
    }

    /** Stops after a track failed to load or play, then reports it. */
    private void failTrack() {
        // Taken before stopPlayback clears currentItem, which would leave only the no_track text.
        String name = getTrackName();
        stopPlayback();
        onTrackError(name);
    }

    /** Takes the audio focus back if it is not held. */
    void restoreFocus() {
        // When the request is denied the state stays as it is, and setPlayerState starts playback
        // anyway.
        if ((focusState != FocusState.Focused) && (focusRequester != null) && focusRequester.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float volume = (focusState == FocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void resetPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Attributes are set once, when the player is made and before any data source.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            // Exists exactly as long as the player; releasePlayer sets it back to null.
            playbackControls = new PlaybackControls();
        } else {
            mediaPlayer.reset();
        }
        // A reset player is unprepared until onPrepared runs again.
        prepared = false;
        buffering = false;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playbackControls = null;
        prepared = false;
        buffering = false;
    }

    // Marks the player ready before handing over to onPrepared, which subclasses override.
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A network track counts as buffered once prepared, so the buffering text gives way to
            // the track name.
            if (buffering) {
                buffering = false;
                onBufferingEnded();
            }
            AudioService.this.onPrepared(mp);
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if ((what == MediaPlayer.MEDIA_INFO_BUFFERING_START) && !buffering) {
                buffering = true;
                onBufferingStarted();
                // true marks the info as handled.
                return true;
            }
            if ((what == MediaPlayer.MEDIA_INFO_BUFFERING_END) && buffering) {
                buffering = false;
                onBufferingEnded();
                return true;
            }
            return false;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Progress is shown only while buffering, so it never overwrites the track name during
            // playback.
            if (buffering)
                onTrackProgress(getTrackName(), percent);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is already true here, so setPlayerState starts the player.
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTrackName());
        updateNotification();
    }

    /**
     * At the end of a playlist track the playlist picks the next one by its repeat mode (the same
     * track, the next, the first again after the last, or none: then playback stops). A track
     * played by URL outside the playlist just stops. A live stream that ends was closed by its
     * server.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((currentItem != null) && currentItem.source.isLive()) {
            stopPlayback();
            onStreamClosed();
            return;
        }
        // A track played by URL outside the playlist is not its current item, so it stops at the
        // end.
        boolean inPlaylist = (playlist != null) && AudioItem.isSameItem(playlist.getItem(), currentItem);
        if (inPlaylist && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            changeTrack(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack();
        // true marks the error as handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    /** Called when the player is reset for another track or stopped: the position goes to 0. */
    protected void onPlaybackReset() {
        broadcastPosition(0);
    }

    /** Buffering progress (percent) of a network track while it buffers. */
    protected void onTrackProgress(String trackName, long progress) {
        setNotificationText(getString(R.string.audio_notification_buffering_progress, trackName, progress));
        updateNotification();
    }

    protected void onTrackError(String trackName) {
        broadcastError(getString(R.string.audio_error_playing, trackName));
    }

    /** A live stream ended: its server closed it. */
    protected void onStreamClosed() {
        broadcastError(getString(R.string.audio_stream_closed));
    }

    protected void onBufferingStarted() {
        setNotificationText(getString(R.string.audio_notification_buffering, getTrackName()));
        updateNotification();
    }

    protected void onBufferingEnded() {
        setNotificationText(getTrackName());
        updateNotification();
    }

    /**
     * Sets the state, starting the prepared player when it becomes Playing, and broadcasts
     * STATE_CHANGED with the state's name, the player type and the current item.
     */
    void setPlayerState(PlayerState state) {
        // Only a prepared player that is not already playing is started, after the focus and the
        // volume are set.
        if ((state == PlayerState.Playing) && prepared && (mediaPlayer != null) && !mediaPlayer.isPlaying()) {
            restoreFocus();
            applyVolume();
            mediaPlayer.start();
        }
        playerState = state;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Null once playback has stopped.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The current item's title, else its file name, else the no_track text. */
    String getTrackName() {
        AudioItem item = currentItem;
        if (item == null)
            return getString(R.string.no_track);
        if ((item.title != null) && (item.title.length() > 0))
            return item.title;
        if ((item.url != null) && (item.url.length() > 0)) {
            String name = Uri.parse(item.url).getLastPathSegment();
            return (name != null) ? name : item.url;
        }
        return getString(R.string.no_track);
    }

    /** The current item's title; the no_track text when there is no item or it has no title. */
    public String getTrackTitle() {
        AudioItem item = currentItem;
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
            return item.title;
        return getString(R.string.no_track);
    }

    void setNotificationText(String text) {
        notificationText = (text != null) ? text : "";
    }

    /**
     * Shows the foreground notification with the notification text and buttons for previous,
     * play or pause, next and stop; removes it once playback is stopped.
     */
    void updateNotification() {
        // A stopped service drops its foreground notification instead of showing one.
        if (isStopped()) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(!isPaused())
                .setShowWhen(false);
        // Each button has its own request code, so FLAG_UPDATE_CURRENT never merges two buttons
        // into one PendingIntent.
        builder.addAction(R.drawable.ic_prev, getString(R.string.audio_action_previous), serviceIntent(getRewindAction(), 1));
        if (isPaused())
            builder.addAction(R.drawable.ic_play, getString(R.string.audio_action_play), serviceIntent(getPlayAction(), 2));
        else
            builder.addAction(R.drawable.ic_pause, getString(R.string.audio_action_pause), serviceIntent(getPauseAction(), 3));
        builder.addAction(R.drawable.ic_next, getString(R.string.audio_action_next), serviceIntent(getSkipAction(), 4));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(getStopAction(), 5));
        // The id comes from the class name, so it stays the same for every update, and each call
        // replaces the shown notification.
        startForeground(getClass().getName().hashCode(), builder.build());
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        // getClass() sends the buttons to the running class, subclasses included.
        Intent intent = new Intent(action, null, this, getClass());
        // Android 12 and later refuse a PendingIntent without a mutability flag; FLAG_IMMUTABLE
        // exists from API 23 on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Keeps the broadcasts inside this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; with autoplay on, a stopped service plays its startIndex item. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without autoplay the new playlist waits for a play request.
        if (autoPlay)
            playStartIndex();
    }

    /** Autoplay: a stopped service plays the startIndex item now and whenever it gets a playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (autoPlay)
            playStartIndex();
    }

    private void playStartIndex() {
        // A service already playing or paused keeps its track.
        if (isStopped() && (playlist != null) && playlist.isValidIndex(startIndex))
            playIndex(startIndex);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the loaded track in milliseconds, -1 when no track is ready. */
    public int getPosition() {
        // prepared is false whenever the player is released, so mediaPlayer is not null here.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length of the loaded track in milliseconds, -1 when no track is ready. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public boolean hasTrack() {
        return prepared && (currentItem != null);
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Whether a network track (remote file or live stream) is loaded. */
    public boolean isStreaming() {
        return !isStopped() && (currentItem != null) && currentItem.isRemote();
    }

    /** Moves to position (ms) in the loaded track when it can seek, and broadcasts POSITION_CHANGED. */
    public void seekTo(int position) {
        if ((playbackControls != null) && playbackControls.isCommandSupported(Command.SEEK_TO))
            playbackControls.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins; without a playlist, the last mode set is used.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the order is always SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
