/*
 * Drives the audio player screen and its playback services under Robolectric, checking that taps
 * on the screen reach the service and that the service's state comes back to the screen and its
 * notification. Setup binds the activity to service instances the test holds, so assertions can
 * query the service directly. Robolectric does not run started-service intents by itself, so each
 * UI action is followed by deliver, which feeds them to onStartCommand and then drains the main
 * looper. Every track is faked as 75 s long, which is why tests move the clock on by 76 s to reach
 * a track's end.
 */
package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Prefix for the intent actions, extras and preference file names below; each use appends a
     * suffix such as audio.action.PLAY.
     */
    private static final String X = "com.mivorio.dev492494.app700707.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio221899 screen;

    @Before
    public void bindPlayerScreen() {
        // Every track lasts 75 s ("1:15") and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        // The service is created here rather than through a bind, so the test keeps the one
        // instance the screen talks to and can read its state.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Bind requests for this intent are answered with this service's binder, so the activity
        // built below connects to the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The cache service gets the same registration, so a bind to it from the app also finds a
        // live instance.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The activity is built only after both bindings are registered, so its binds connect to
        // the instances above.
        screen = Robolectric.buildActivity(Audio221899.class).setup().get();
        // Drains posted work, such as service-connection callbacks, before any test begins.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the started AudioService intents to the service, as Android would. */
    private void deliver() {
        // Pops started-service intents until none are left; intents for other services, such as
        // the cache, are dropped, and each delivered one gets start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (AudioService.class.getName().equals(i.getComponent().getClassName()))
                service.onStartCommand(i, 0, 1);
        // Idling afterwards makes UI updates the service posts visible to the next assertion.
        idle();
    }

    /**
     * Clicks the view and then delivers whatever service intents the click started.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the action of each notification button, in order, from the intent saved in its
     * PendingIntent, so the button row can be compared as a list.
     */
    private static List<String> actionsOf(Notification n) {
        String[] actions = new String[n.actions.length];
        for (int i = 0; i < actions.length; i++)
            actions[i] = shadowOf(n.actions[i].actionIntent).getSavedIntent().getAction();
        return Arrays.asList(actions);
    }

    /**
     * Clicks the row-th laid-out child of the track list; row 0 plays Bell and row 2, the last of
     * the three, plays Drum.
     */
    private void tapRow(int row) {
        ((android.view.ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        deliver();
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveTheService() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Bell", text(R.id.track_title));
        // The faked 75000 ms duration is shown as minutes and seconds: 75 s is 1 min 15 s, so
        // 1:15.
        assertEquals("1:15", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bell", n.extras.getString(Notification.EXTRA_TEXT));
        // The second button is PAUSE while a track plays; after the pause click below it becomes
        // PLAY.
        assertEquals(Arrays.asList(X + "audio.action.REWIND", X + "audio.action.PAUSE", X + "audio.action.SKIP", X + "audio.action.STOP"), actionsOf(n));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser true) to 30000 ms; the service
        // seeks there and the current-time label reads 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(X + "audio.action.PLAY", actionsOf(shadowOf(service).getLastForegroundNotification()).get(1));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resume carries on from the seek point rather than restarting, so the position is at
        // least 30000.
        assertTrue("the paused track goes on", service.getPosition() >= 30000);

        // Next and then previous step from Bell to Chime and back again.
        click(R.id.next);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell", text(R.id.track_title));

        // Share starts an activity whose text names the current track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Bell", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop from the menu starts a service intent, so it must be delivered before the service
        // reflects it; then the title clears and the foreground notification is removed.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void modeButtonsPersistAndTheEndOfATrackFollowsRepeat() {
        // Each press of a mode button changes the service mode, shows a toast and stores the mode
        // in the AudioActivity preferences; the second shuffle press returns it to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", app.getSharedPreferences(X + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // Repeat cycles through its modes: the first press gives ONE_TRACK with the repeat-one
        // icon, the second ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(X + "AudioActivity", 0).getString("REPEAT_MODE", null));

        // Starting the last track and idling 76 s, one more than its 75 s length, lets it end;
        // with ALL_TRACKS playback wraps to the first track.
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76));
        assertEquals("after the last track comes the first", "Bell", service.getTrackTitle());
        assertTrue(service.isPlaying());

        // A third repeat press moves on from ALL_TRACKS; in that mode the end of the last track
        // stops playback and clears the title.
        click(R.id.indicator_repeat);
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76));
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void tappedRowInShuffleModeIsFollowedByEveryOtherTrackOnce() {
        // With shuffle on, each starting row plays first and then every other track plays once
        // before playback stops; the loop records the current title every 76 s until the service
        // stops.
        click(R.id.indicator_shuffle);
        String[] titles = { "Bell", "Chime", "Drum" };
        for (int row = 0; row < titles.length; row++) {
            tapRow(row);
            List<String> played = new java.util.ArrayList<>();
            while (service.isPlaying()) {
                played.add(service.getTrackTitle());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76));
            }
            assertEquals(titles[row], played.get(0));
            // The set comparison checks that each title appears, and the size check rules out
            // repeats.
            assertEquals(new java.util.HashSet<>(Arrays.asList(titles)), new java.util.HashSet<>(played));
            assertEquals(titles.length, played.size());
        }
    }

    @Test
    public void focusLossPausesAndOnlyAPassingOneResumes() {
        tapRow(0);
        // focusRequester is called directly, as the system would call it; a transient loss pauses
        // and the following gain resumes.
        service.focusRequester.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusRequester.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // A permanent loss also pauses, but the later gain leaves playback paused.
        service.focusRequester.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusRequester.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void unplayableStreamStopsAndTheScreenShowsTheError() {
        String url = "http://stream.invalid/radio";
        // Robolectric's media player is told to throw this IOException when this URL is set as its
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        Intent play = new Intent(X + "audio.action.URL", android.net.Uri.parse(url), app, AudioService.class);
        // The URL intent goes straight to onStartCommand, with no screen click involved.
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isStopped());
        // The error text is formatted with the last path segment of the URL, radio.
        assertEquals(app.getString(R.string.audio_error_playing, "radio"), text(R.id.track_title));
    }

    @Test
    public void soundboardRestartsThePlayingSoundAndObeysItsActions() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // The playlist is set through the instance held by the binder's serviceRef.
        SoundboardService bound = (SoundboardService) ((ServiceBinder<?>) board.onBind(null)).serviceRef.get();
        Playlist sounds = new Playlist("Audio221899/board", Arrays.asList(new AudioItem("bell.wav", "Bell", "", AudioItem.Source.ASSET),
                new AudioItem("chime.wav", "Chime", "", AudioItem.Source.ASSET), new AudioItem("drum.wav", "Drum", "", AudioItem.Source.ASSET)));
        bound.setPlaylist(sounds);
        String a = X + "soundboard.action.";
        // Track index 1 picks Chime from the three-sound playlist.
        Intent play = new Intent(a + "PLAY").putExtra(X + "extra.TRACK_INDEX", 1);
        board.onStartCommand(play, 0, 1);
        idle();
        assertTrue(board.isPlaying());
        // The notification text joins the title and the localised playing label in parentheses.
        assertEquals("Chime (" + app.getString(R.string.audio_notification_playing) + ")",
                shadowOf(board).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(board.getPosition() >= 10000);
        // The same PLAY intent again, with start id 2, starts the playing sound over instead of
        // ignoring or pausing it.
        board.onStartCommand(play, 0, 2);
        idle();
        assertTrue("a second press starts the sound over", board.getPosition() < 1000);
        assertTrue(board.isPlaying());

        board.onStartCommand(new Intent(a + "PAUSE"), 0, 3);
        assertTrue(board.isPaused());
        // SKIP and REWIND step one sound forward and back from Chime.
        board.onStartCommand(new Intent(a + "SKIP"), 0, 4);
        idle();
        assertEquals("Drum", board.getTrackTitle());
        board.onStartCommand(new Intent(a + "REWIND"), 0, 5);
        idle();
        assertEquals("Chime", board.getTrackTitle());
        board.onStartCommand(new Intent(a + "STOP"), 0, 6);
        assertTrue(board.isStopped());
        // A stopped board reports a position of -1.
        assertEquals(-1, board.getPosition());
    }
}
