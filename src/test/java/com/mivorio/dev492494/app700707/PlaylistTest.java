/*
 * Tests the playlist manager service, the player screen and the Playlist model under Robolectric.
 * A local HttpServer on a free port answers every path with the same two-entry M3U body, and setUp
 * builds track arrays whose second track is a "playlist" entry pointing at that server. withArrays
 * swaps those arrays into the Resources seen by ArraysManager and ExpandableScreen. Manager tests
 * call onHandleIntent directly through send, which attaches the four array resource ids and
 * returns the last broadcast. Screen tests go through start, which binds the player and cache
 * services before building the activity. onRequest lets a test run code on the server thread while
 * a request is in flight.
 */
package com.mivorio.dev492494.app700707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of every action, extra and broadcast name built in this class.
     */
    private static final String X = "com.mivorio.dev492494.app700707.";
    /**
     * Saved in the app's private files, which is why the tests check it with getFileStreamPath.
     */
    private static final String FILE = "Audio221899_playlist.json";
    private HttpServer server;
    private Application app;
    private ArraysManager manager;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends Audio221899> controller;
    /**
     * Written on the test thread and read on the server's handler thread, so volatile makes the
     * write visible there.
     */
    private volatile Runnable onRequest;
    /**
     * The order (files, titles, descriptions, types) must match the rows of arrays and the extra
     * names in send, because index k links all three.
     */
    private static final int[] IDS = { R.array.Audio221899_track_files, R.array.Audio221899_track_titles,
            R.array.Audio221899_track_descriptions, R.array.Audio221899_track_types };
    /**
     * Static because withArrays is static and its Resources subclasses read it on every lookup;
     * setUp assigns it fresh for each test.
     */
    static String[][] arrays;

    /** base (same impl and class loader, so drawables and themes work), but the track arrays IDS come from arrays. */
    static Resources withArrays(Resources base) {
        // The subclass takes base's class loader and then base's implementation, so every lookup
        // it does not override goes to the real resources.
        Resources res = new Resources(base.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                // The rows are read from arrays at call time, not copied, so a lookup made later
                // sees whatever arrays holds then.
                for (int k = 0; k < IDS.length; k++) if (IDS[k] == id) return arrays[k];
                // Any id other than the four track arrays falls through to the app's real
                // resources.
                return super.getStringArray(id);
            }
        };
        res.setImpl(base.getImpl());
        return res;
    }

    /**
     * Wrapping getResources gives the manager the test rows for any of the four ids it resolves.
     */
    public static class ArraysManager extends Audio221899_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /** The player screen whose track list has a "playlist" entry, so it is expandable. */
    public static class ExpandableScreen extends Audio221899 {
        private Resources res;

        @Override
        public Resources getResources() {
            // The wrapper is built on the first call and kept in res, so later calls return the
            // same Resources object.
            return res != null ? res : (res = withArrays(super.getResources()));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads the real one back from getAddress,
        // and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs before any byte of the response is written, so code set here executes while the
            // client is still waiting for the body.
            if (onRequest != null) onRequest.run();
            // The relative "one.mp3" entry with duration 120 and the absolute entry with duration
            // -1 are what the expand test later finds as a REMOTE and a LIVE item.
            byte[] body = ("#EXTM3U\n#EXTINF:120,Song One\none.mp3\n#EXTINF:-1,Radio\n" + url("stream") + "\n").getBytes("UTF-8");
            // Writing can fail once a cancelled client has closed the connection; the exception is
            // ignored and the exchange is still closed below.
            try {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } catch (Exception ignored) {
                // the client went away (cancel)
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Must run after server.start, because url needs the bound port; the two tracks are an
        // asset and a playlist entry pointing at list.m3u on this server.
        arrays = new String[][] { { "bell.wav", url("list.m3u") }, { "Bell", "List" },
                { "A bell", "From the list" }, { "asset", "playlist" } };
        // A new manager instance per test, built from ArraysManager so it sees these rows.
        manager = Robolectric.buildService(ArraysManager.class).create().get();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Titles double as descriptions ("T0", "T1", ...) and every track is typed "remote".
     */
    private static Playlist list(String id, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "T" + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, "List").expand(urls, titles, titles, types).build();
    }

    /**
     * Handles the intent synchronously on the test thread; a null filename or a maxAge of 0 leaves
     * that extra out, while SAVE_AFTER_EXPANDING is always set to true.
     */
    private Intent send(String action, String filename, long maxAge) {
        Intent i = new Intent(X + "Audio221899.PlaylistManager.action." + action);
        String[] res = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
        for (int k = 0; k < res.length; k++) i.putExtra(X + "PlaylistManager.extra." + res[k] + "_RES_ID", IDS[k]);
        if (filename != null) i.putExtra(X + "PlaylistManager.extra.FILENAME", filename);
        if (maxAge != 0) i.putExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        i.putExtra(X + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(i);
        // The recorded broadcasts accumulate across calls, so the last element is the reply to
        // this call; if nothing was ever sent, get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(X + "PlaylistManager.extra.STATUS");
    }

    /** Starts the screen with its player and cache services bound, as AudioPlayerTest does. */
    private <A extends Audio221899> A start(Class<A> screen) {
        // Both binders are registered before setup(), so binds made while the activity starts
        // resolve to these service instances.
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup() runs the activity through create, start, resume and visible.
        ActivityController<A> started = Robolectric.buildActivity(screen).setup();
        controller = started;
        // Idling the main looper runs posted work, such as service connections, before the caller
        // inspects any views.
        shadowOf(Looper.getMainLooper()).idle();
        return started.get();
    }

    /**
     * getChildAt returns laid-out children, so row is an index among the rows currently attached
     * to the RecyclerView.
     */
    private static String rowTitle(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * The plain screen is not wrapped, so it shows the app's own three tracks rather than the two
     * rows of arrays.
     */
    @Test
    public void playerScreenListsTheTracksOfItsResources() {
        Audio221899 activity = start(Audio221899.class);
        RecyclerView rows = activity.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Bell", rowTitle(rows, 0));
        assertEquals("A low drum beat", ((TextView) rows.getChildAt(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals(3, player.getPlaylist().size());
    }

    /**
     * With the arrays list, the playlist entry is replaced by the two M3U entries, so the count
     * goes 2 - 1 + 2 = 3 rows: Bell, Song One, Radio.
     */
    @Test
    public void refreshItemExpandsTheListAgainAndWorksUntilExpanded() {
        ExpandableScreen screen = start(ExpandableScreen.class);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        while (shadowOf(app).getNextStartedService() != null) ; // the start's LOAD and service starts
        // By now the earlier loop has drained the start's services, so the next started service is
        // the one this press asks for.
        screen.onOptionsItemSelected(refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(X + "Audio221899.PlaylistManager.action.EXPAND", expand.getAction());
        assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());
        // Robolectric does not run started services, so the test hands the intent to its own
        // manager, then idles to deliver the broadcast.
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Song One", rowTitle(rows, 1));
    }

    /**
     * The overridden executor drops every task, so the info lookup never finishes and the progress
     * dialog is still up when the activity is recreated.
     */
    @Test
    public void rotationDuringAnAssetsInfoWhileTheListStillLoadsOpensTheInfo() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running at the rotation
        ExpandableScreen screen = start(ExpandableScreen.class);
        // The unexpanded arrays list is placed in the manager's static field, and the
        // PLAYLIST_LOADED broadcast with the default category makes the screen pick it up.
        Audio221899_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio221899/p", "Mine")
                .expand(arrays[0], arrays[1], arrays[2], arrays[3]).build());
        screen.sendBroadcast(new Intent(X + "Audio221899.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // Item id 0 is the row position, so the info is asked for the first track, Bell.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);

        // Recreating the activity with saved state stands in for a rotation.
        controller.recreate();
        // Android shows the managed progress dialog again; Robolectric does not, so the test does
        Audio221899 again = controller.get();
        again.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.showingTrackInfo);
        assertEquals("Bell", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * The empty list with id "Audio221899/p" is expanded from the arrays, saved because send sets
     * SAVE_AFTER_EXPANDING, and then loaded back from the file.
     */
    @Test
    public void expandFetchesTheM3uSavesItAndLoadsItBack() {
        Audio221899_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio221899/p", "Mine").build());
        Intent saved = send("EXPAND", FILE, 0);
        assertEquals(X + "Audio221899.PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // SAVED is the last broadcast, so the EXPANDED one sits just before it at size - 2.
        assertEquals(X + "Audio221899.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio221899_PlaylistManager.getPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio221899", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        AudioItem song = expanded.getItem(1);
        assertEquals(url("one.mp3"), song.url);
        assertEquals("Song One", song.title);
        assertEquals(AudioItem.Source.REMOTE, song.source);
        assertEquals(AudioItem.Source.LIVE, expanded.getItem(2).source);

        // Clearing the static list means the following LOAD can only succeed by reading the file.
        Audio221899_PlaylistManager.setPlaylist(null);
        assertEquals(X + "Audio221899.PlaylistManager.broadcast.PLAYLIST_LOADED", send("LOAD", FILE, 0).getAction());
        assertTrue(Audio221899_PlaylistManager.getPlaylist().sameAs(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio221899_PlaylistManager.getStatus(manager));
    }

    /**
     * The file is saved, then loaded after at least 20 ms with a 10 ms limit; 20 > 10, so the load
     * reports STALE.
     */
    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        Audio221899_PlaylistManager.setPlaylist(list("a/b", "http://h/1"));
        send("SAVE", FILE, 0);
        Thread.sleep(20);
        Intent stale = send("LOAD", FILE, 10);
        assertEquals(X + "Audio221899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        // A file that was never written reports NOT_FOUND.
        assertEquals("NOT_FOUND", status(send("LOAD", "missing.json", 0)));
        // Without a filename both actions end in an ERROR broadcast: ERROR_LOADING for LOAD and
        // ERROR_SAVING for SAVE.
        Intent noName = send("LOAD", null, 0);
        assertEquals(X + "Audio221899.PlaylistManager.broadcast.ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", status(noName));
        assertEquals("ERROR_SAVING", status(send("SAVE", null, 0)));
    }

    /**
     * The CANCEL arrives from the server thread while send is still inside onHandleIntent waiting
     * for the M3U body.
     */
    @Test
    public void cancelWhileExpandingKeepsTheOldList() {
        Playlist old = new Playlist.PlaylistExpander("Audio221899/p", "Mine").build();
        Audio221899_PlaylistManager.setPlaylist(old);
        onRequest = () -> manager.onStartCommand(new Intent(X + "Audio221899.PlaylistManager.action.CANCEL"), 0, 2);
        Intent error = send("EXPAND", FILE, 0);
        assertEquals("CANCELLED_EXPANDING", status(error));
        assertEquals("Audio221899/p", error.getStringExtra(X + "PlaylistManager.extra.PLAYLIST_ID"));
        // The very same instance is kept, and no file is written, because the expansion never
        // finished.
        assertSame(old, Audio221899_PlaylistManager.getPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /**
     * The Audio221898 manager uses its own action and broadcast prefix but the shared extra names,
     * and keeps its own static playlist.
     */
    @Test
    public void otherManagerSavesAndLoadsUnderItsOwnNames() {
        Playlist p = list("a/b", "http://h/1", "http://h/2");
        Audio221898_PlaylistManager.setPlaylist(p);
        Audio221898_PlaylistManager other = Robolectric.buildService(Audio221898_PlaylistManager.class).create().get();
        String y = X + "Audio221898.PlaylistManager.";
        other.onHandleIntent(new Intent(y + "action.SAVE").putExtra(X + "PlaylistManager.extra.FILENAME", "other.json"));
        Audio221898_PlaylistManager.setPlaylist(null);
        other.onHandleIntent(new Intent(y + "action.LOAD").putExtra(X + "PlaylistManager.extra.FILENAME", "other.json"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Indexes 0 and 1 hold because this test sends no other broadcast before them.
        assertEquals(y + "broadcast.PLAYLIST_SAVED", sent.get(0).getAction());
        assertEquals(y + "broadcast.PLAYLIST_LOADED", sent.get(1).getAction());
        assertTrue(Audio221898_PlaylistManager.getPlaylist().matches(p));
    }

    /**
     * Trace: -1, then MANUAL gives 0; under ONE_TRACK a COMPLETED stays at 0 but a MANUAL moves to
     * 1; under OFF two previous calls stop at 0; at index 2 MANUAL returns false and stays,
     * COMPLETED returns false and resets to -1; under ALL_TRACKS 2 wraps to 0 and previous wraps 0
     * back to 2.
     */
    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a/b", "u0", "u1", "u2");
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.previous();
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    /**
     * After shuffling five tracks from index 3, each COMPLETED advance must reach a not yet played
     * index until advance returns false and the index resets to -1.
     */
    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = list("a/b", "u0", "u1", "u2", "u3", "u4");
        Playlist copy = list("a/b", "u0", "u1", "u2", "u3", "u4");
        // Two lists built separately from the same URLs start in the same order.
        assertTrue(p.hasSameOrder(copy));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        assertFalse(p.hasSameOrder(copy));
        Set<Integer> played = new HashSet<>();
        // The current index is recorded first, so the five distinct indexes counted below include
        // the track the shuffle started from.
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) assertTrue(played.add(p.getCurrentIndex()));
        assertEquals(5, played.size());
        assertEquals(-1, p.getCurrentIndex());
    }

    /**
     * The retitled list has other titles and a "live" type yet still matches; sameAs also compares
     * titles; a different id or reversed URLs fail matches.
     */
    @Test
    public void matchesComparesIdAndUrlsSameAsAlsoTitles() {
        Playlist p = list("a/b", "u0", "u1");
        Playlist retitled = new Playlist.PlaylistExpander("a/b", "List").expand(new String[] { "u0", "u1" },
                new String[] { "x", "y" }, new String[] { "x", "y" }, new String[] { "remote", "live" }).build();
        assertTrue(p.matches(retitled));
        assertFalse(p.sameAs(retitled));
        assertTrue(p.sameAs(list("a/b", "u0", "u1")));
        assertFalse(p.matches(list("a/c", "u0", "u1")));
        assertFalse(p.matches(list("a/b", "u1", "u0")));
        // Index 2 is past the end of this two-track list.
        assertFalse(p.isPlayable(2));
    }
}
