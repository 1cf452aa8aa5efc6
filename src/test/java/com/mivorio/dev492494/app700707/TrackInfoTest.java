/*
 * Tests the track-info context action of the player screen: a progress dialog shows first, then a
 * background lookup held in screen.infoTask fills the info dialog. Asset tracks are read through
 * Robolectric's media metadata shadow, keyed by their offset in the asset package; live streams
 * query a local HttpServer, and its path log shows how many requests were made. startScreen binds
 * the two services before building the activity, startWithLiveStream swaps in a one-stream list,
 * and infoOf chooses the item and waits for the lookup. stopServer clears the manager's static
 * playlist so no test's list carries over into the next.
 */
package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The "track info" context menu item of the player screen (dialogs 3 = progress, 2 = info). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private AudioService player; // the binders hold their services weakly
    private AudioCacheService cache;
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list avoids
     * concurrent modification.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
        // The playlist is static, so it would otherwise outlive this test.
        Audio221899_PlaylistManager.setPlaylist(null);
    }

    /** Starts the player screen with its two services bound, as Android would bind them. */
    private ActivityController<Audio221899> startScreen() {
        Application app = RuntimeEnvironment.getApplication();
        String x = "com.mivorio.dev492494.app700707.";
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(x + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(x + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The binders are registered above, before setup() starts the activity; the idle then runs
        // the connection callbacks.
        ActivityController<Audio221899> controller = Robolectric.buildActivity(Audio221899.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "track info" in the context menu of the row at position. */
    private static Dialog askTrackInfo(Audio221899 screen, int position) {
        // The row position is passed as the item id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Right after the choice this is the progress dialog whenever a lookup starts.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the screen's lookup to end (its result reaches the main thread), then idles. */
    private static void finishLookup(InfoTask<?, ?> task) throws InterruptedException {
        // Up to 1000 rounds of 5 ms, about 5 seconds at least; each round idles because the task's
        // result is delivered on the main looper, and a null task skips the loop.
        for (int i = 0; (task != null) && (i < 1000) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
            idle();
            Thread.sleep(5);
        }
        // FINISHED is set while the result is being delivered, so this idle runs anything the
        // result handler posted in turn.
        idle();
    }

    private static Dialog infoOf(Audio221899 screen, int position) throws InterruptedException {
        askTrackInfo(screen, position);
        finishLookup(screen.infoTask);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of the info dialog, null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both GONE and INVISIBLE count as hidden.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * The shadow keys a descriptor by its object; assets all lie in the one resource package, so
     * their descriptors are keyed by their offset in it instead.
     */
    private static DataSource asset(String name) throws Exception {
        // The transform is installed on every call and maps any descriptor to "asset@" plus its
        // offset, so the key the screen's descriptor produces equals the one built here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the start offset is needed; try-with-resources closes the descriptor again.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio221899/" + name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /** Starts a status server on 127.0.0.1 answering every path with code and page; returns a stream URL on it. */
    private String startStation(int code, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath drops any query string, so only the request path is recorded.
            paths.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The given code is sent with the page's exact length, whether it is 200 or 404.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream path is /;stream.mp3, while the station test expects its only request at
        // /7.html, so the lookup asks another path on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Hands the screen a list of one live stream, the way the playlist manager does. */
    private Audio221899 startWithLiveStream(ActivityController<Audio221899> controller, String url) {
        // One track of type "live", titled "Radio Mivo" and described "Live talk".
        Audio221899_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio221899/live", "Radio")
                .expand(new String[] {url}, new String[] {"Radio Mivo"}, new String[] {"Live talk"}, new String[] {"live"}).build());
        // The package limits the broadcast to this app, and the default category lets the screen's
        // receiver pick it up.
        controller.get().sendBroadcast(new Intent(Audio221899_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(controller.get().getPackageName()));
        idle();
        return controller.get();
    }

    private static void assertStationShown(Dialog info) {
        // The page's trailing text "Song A, live" is kept whole, comma included, below the track
        // title.
        assertEquals("Radio Mivo\n\nSong A, live", shown(info, R.id.title_text));
        assertEquals("Station is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                shown(info, R.id.shoutcast_text));
        assertEquals("Live talk", shown(info, R.id.description_text));
    }

    @Test
    public void assetTrackShowsProgressThenItsTags() throws Exception {
        // asset() is called once per tag, and both calls build the same key for chime.wav.
        ShadowMediaMetadataRetriever.addMetadata(asset("chime.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Ringer");
        ShadowMediaMetadataRetriever.addMetadata(asset("chime.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio221899 screen = startScreen().get();

        Dialog progress = askTrackInfo(screen, 1);
        // The progress dialog must be showing before the lookup is allowed to finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finishLookup(screen.infoTask);

        Dialog info = ShadowDialog.getLatestDialog();
        // No dialog is registered under id 3 any more, so the screen removed the progress dialog.
        assertNull(shadowOf(screen).getDialogById(3)); // removed (Robolectric's removeDialog does not dismiss)
        assertTrue(info.isShowing());
        assertEquals("Chime", shown(info, R.id.title_text));
        assertEquals("Artist: Ann Ringer\nYear: 2019", shown(info, R.id.description_text));
        // An asset track shows no station section.
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void unreadableFileShowsThatItsInfoCouldNotBeRead() throws Exception {
        // Reading drum.wav throws, yet the dialog still shows the title with a fallback line.
        ShadowMediaMetadataRetriever.addException(asset("drum.wav"), new IllegalArgumentException("not a media file"));
        Dialog info = infoOf(startScreen().get(), 2);
        assertEquals("Drum", shown(info, R.id.title_text));
        assertEquals("Could not get the track info", shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServersListenerStatistics() throws Exception {
        String url = startStation(200, "<html><body>12,1,40,100,9,128,Song A, live</body></html>");
        Audio221899 screen = startWithLiveStream(startScreen(), url);
        assertStationShown(infoOf(screen, 0));
        // A single status request went to the server, to /7.html.
        assertEquals(Arrays.asList("/7.html"), paths);
    }

    /**
     * A 404 leaves only the title; asking again starts no lookup, shows the same dialog again and
     * sends no second request.
     */
    @Test
    public void failingStationShowsTheTitleAndIsNotAskedAgain() throws Exception {
        String url = startStation(404, "not here");
        Audio221899 screen = startWithLiveStream(startScreen(), url);
        Dialog info = infoOf(screen, 0);
        assertEquals("Radio Mivo", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        info.cancel();
        idle();

        askTrackInfo(screen, 0);
        // Checked straight after asking: no new lookup was created for this track.
        assertNull(screen.infoTask);
        idle();
        assertTrue(info.isShowing());
        assertEquals("Radio Mivo", shown(info, R.id.title_text));
        assertEquals(1, paths.size());
    }

    /**
     * The held executor keeps the lookup from running until the progress dialog is cancelled, then
     * runs it, so the result arrives for a task already cancelled.
     */
    @Test
    public void cancellingTheProgressDialogOpensNoInfo() throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the lookup waits until the cancel is handled
        Audio221899 screen = startScreen().get();
        Dialog progress = askTrackInfo(screen, 0);
        // Kept in a local because the test checks this task after the cancel.
        InfoTask<?, ?> task = screen.infoTask;
        progress.cancel();
        idle();
        held.forEach(Runnable::run);
        finishLookup(task);
        assertTrue(task.isCancelled());
        // No info dialog under id 2 and no showing flag: the cancelled result opened nothing.
        assertNull(shadowOf(screen).getDialogById(2));
        assertFalse(screen.showingTrackInfo);
    }

    /**
     * After recreation the showing flag survives, and showing dialog 2 again rebuilds the same
     * text from the kept result without a second request.
     */
    @Test
    public void rotationKeepsTheShownInfo() throws Exception {
        String url = startStation(200, "<html><body>12,1,40,100,9,128,Song A, live</body></html>");
        ActivityController<Audio221899> controller = startScreen();
        Dialog info = infoOf(startWithLiveStream(controller, url), 0);
        controller.recreate();
        idle();
        // Android shows a managed dialog again after recreation; Robolectric's dialog shadow keeps
        // none, so the test shows it as the framework would.
        Audio221899 again = controller.get();
        assertTrue(again.showingTrackInfo);
        again.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new Dialog object, filled again rather than carried over.
        assertNotSame(info, restored);
        assertStationShown(restored);
        assertEquals(1, paths.size());
    }
}
