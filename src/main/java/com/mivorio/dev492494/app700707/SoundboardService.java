/*
 * An AudioService subclass that plays sounds on demand, mapping the intent actions it receives to
 * the base class's playback methods and giving the base class the action strings it responds to.
 * onStartCommand sends each action to a playback method. onPrepared marks the player as Playing
 * and puts the track name in the notification. startPlayback rewinds a sound that is already
 * playing before it hands over to the base class. The progress, error, stream-closed, buffering
 * and reset callbacks are all left empty.
 */
package com.mivorio.dev492494.app700707;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final void restoreFocus() {
        // Focus is requested only when it is not already held and a requester exists; a denied
        // request leaves focusState unchanged, so a later call tries again.
        if ((focusState != FocusState.Focused) && (focusRequester != null) && focusRequester.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    protected final void onPlaybackReset() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the dispatch and falls through to the return.
        if (intent != null) {
            String action = intent.getAction();
            // equals is called on the constant, so a null action does not throw, and an action
            // that matches none of these is ignored.
            if ("com.mivorio.dev492494.app700707.soundboard.action.PLAY".equals(action))
                startPlayback(intent);
            else if ("com.mivorio.dev492494.app700707.soundboard.action.PAUSE".equals(action))
                pausePlayback(true);
            else if ("com.mivorio.dev492494.app700707.soundboard.action.SKIP".equals(action))
                skipTrack();
            else if ("com.mivorio.dev492494.app700707.soundboard.action.STOP".equals(action))
                stopPlayback();
            else if ("com.mivorio.dev492494.app700707.soundboard.action.REWIND".equals(action))
                rewindTrack();
            else if ("com.mivorio.dev492494.app700707.soundboard.action.URL".equals(action))
                startUrlPlayback(intent);
            else if ("com.mivorio.dev492494.app700707.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.mivorio.dev492494.app700707.soundboard.action.PLAY_IF_PAUSED".equals(action))
                resumeIfPaused(intent);
        }
        // START_NOT_STICKY is returned whatever action came in.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        // For a track named "Bell", this gives "Bell (" followed by the audio_notification_playing
        // string and then ")".
        String notifyText = getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(notifyText);
        updateNotification();
    }
    
    @Override
    protected final void onTrackProgress(String trackName, long progress) {
    }
    
    @Override
    protected final void onTrackError(String trackName) {
    }
    
    @Override
    protected final void onStreamClosed() {}
    
    @Override
    protected final void onBufferingStarted() {}
    
    @Override
    protected final void onBufferingEnded() {}
    
    @Override
    final void startPlayback(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if ((playerState == PlayerState.Playing) && (playbackControls != null)) {
            // When the controls cannot seek, the sound is not rewound, but super.startPlayback
            // still runs.
            if (playbackControls.isCommandSupported(Command.SEEK_TO)) {
                playbackControls.seekTo(0);
            }
        }
        super.startPlayback(intent);
    }

    @Override
    final int getStopMode() {
        return START_STICKY;
    }

    @Override
    final int getStartMode() {
        return START_NOT_STICKY;
    }

    /**
     * The action strings returned by these getters must match those tested in onStartCommand, so
     * that intents built from them are routed back to the right method.
     */
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev492494.app700707.soundboard.action.SKIP";
    }
    
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev492494.app700707.soundboard.action.REWIND";
    }
    
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev492494.app700707.soundboard.action.PLAY";
    }
    
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev492494.app700707.soundboard.action.PAUSE";
    }
    
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev492494.app700707.soundboard.action.STOP";
    }
}
